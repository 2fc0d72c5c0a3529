/*
 * Keeps a Bluetooth serial link to the expansion board whose address is stored under the
 * bt_expansao preference, and polls it for readings. sendCommand opens or reopens the RFCOMM
 * socket when needed, may send a two-character command, then always asks for a status reply and
 * stores the parsed values on the service as a new ExpansionData. run calls sendCommand(null) on a
 * timer until the service's stop condition opens, and power-cycles the adapter after repeated
 * failures.
 */
package br.com.lantera;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class ExpansionThread extends Thread {
	final RastroService service;
	
	ExpansionThread(RastroService service) {
		this.service = service;
	}
	
	BluetoothDevice device = null;
	BluetoothSocket socket = null;
	/**
	 * Shared receive buffer for both replies; a single read takes at most 100 bytes.
	 */
	byte[] buffer = new byte[100];
	
	/**
	 * Synchronized because other classes also call it, so the device, socket and buffer fields are
	 * not used by two threads at once. It returns true when a socket is open after the exchange.
	 */
	public synchronized boolean sendCommand(String cmd) {
		if ( service.bluetoothAdapter.isEnabled() ) {
			String address = service.preferences.getString("bt_expansao", "");
			// Connects when an address is configured and either nothing is connected yet or the
			// stored address has changed. An empty address never disconnects here; an existing
			// socket keeps being used.
			if ( ( device == null && address != null && address.length() > 0 ) 
					|| ( device != null && address != null && address.length() > 0 && !device.getAddress().equals(address)) ) {
				if (socket!=null)
					try {
						socket.close();
					} catch (IOException e1) {
						socket=null;
						Log.d(RastroService.TAG,e1.toString());
					}					
				device = service.bluetoothAdapter.getRemoteDevice( address );
				try {
					Log.d(RastroService.TAG, "criando socket "+ address +"...");
					socket = device.createRfcommSocketToServiceRecord( UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") );
					// Discovery is cancelled before connect(), since an ongoing scan slows RFCOMM
					// connection attempts.
					service.bluetoothAdapter.cancelDiscovery();
					Log.d(RastroService.TAG, "conectando socket "+ address +"...");
					socket.connect();
					Log.d(RastroService.TAG, "conectado socket "+ address +"...");
				} catch ( IOException e ) {
					try {
						if (socket!=null)
							socket.close();
					} catch (IOException e1) {
					}
					// Clearing both fields makes the next call retry the connection from scratch.
					socket=null;
					device = null;
					Log.d(RastroService.TAG,e.toString());
				}
			}
			if (socket != null) {
				try {
					// Only commands of exactly two characters are sent, framed between "$09" and a
					// carriage return; for example "FF" is written as "$09FF\r". The reply is only
					// logged.
					if ( cmd != null && cmd.length() == 2) {
						Log.d(RastroService.TAG, "enviando comando p/ expansão");
						OutputStream os = socket.getOutputStream();
						os.write( ("$09"+cmd+"\r").getBytes() );
						try {
							// Gives the board time to answer before a single read, which returns
							// whatever bytes have arrived by then.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						InputStream is = socket.getInputStream();
						int count = is.read( buffer );
						if (count >= 1) {
							String rx = new String(buffer,0,count);
							Log.d(RastroService.TAG,rx);
						}
					}
					// The status request is sent on every call, whether or not a command was sent
					// first.
					Log.d(RastroService.TAG, "lendo dados da expansão");
					OutputStream os = socket.getOutputStream();
					os.write( ("$0A\r").getBytes() );
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					Log.d(RastroService.TAG, "pegandos dados");
					InputStream is = socket.getInputStream();
					int count = is.read( buffer );
					Log.d(RastroService.TAG, "lido "+ count+" bytes" );
					// Fewer than 14 characters cannot hold all four fields, so the reply is
					// ignored and the previous expansionData stays.
					if (count >= 14) {
						String rx = new String(buffer,0,count);
						Log.d(RastroService.TAG,rx);
						// reply carries hex fields: temperature, battery, inputs, outputs
						try {
							// Characters 2 to 5 are one four-digit field, so a reply whose
							// characters at those positions read "001A" gives temp 26; a non-hex
							// character throws and is caught below, leaving the old data.
							int temp = Integer.parseInt( rx.substring(2, 6), 16 );
							int bat = Integer.parseInt( rx.substring(6, 10), 16 );
							int entradas = Integer.parseInt( rx.substring(10, 12), 16 );
							int saidas = Integer.parseInt( rx.substring(12, 14), 16 );
							Log.d(RastroService.TAG, "temp="+temp+ ", bat="+bat+ ", entradas="+entradas +", saidas="+saidas);
							service.expansionData = new ExpansionData(service, temp, bat, entradas, saidas);
						} catch(Exception e) {
							Log.d(RastroService.TAG, e.toString() );
						}
					}
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException e1) {
					}
					// Any I/O failure drops the link so the next call reconnects.
					socket = null;
					device = null;
					Log.d(RastroService.TAG, "fechando socket bluetooth", e);
				}
			}
		} else {
			// With the adapter off, the socket is closed and forgotten.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}	
				socket = null;
				device = null;
			}
		}
		return socket != null;
	}
	
	@Override
	public void run() {
		// Counts consecutive failed polls; it is reset only after a Bluetooth restart.
		int erroCount=0;
		boolean active = true;
		String address;
		loop:
		do {
			active = false;
			address = service.preferences.getString("bt_expansao", "");
			if (address != null && address.length() > 0) {
				active = sendCommand(null);
				if ( !active ) {
					++erroCount;
					// Three failed polls in a row, or an adapter that is off, trigger a power
					// cycle of the adapter.
					if (erroCount >= 3 || !service.bluetoothAdapter.isEnabled()) {						
						Log.d(RastroService.TAG, "Reiniciando bluetooth...");
						if ( service.bluetoothAdapter.isEnabled() ) {
							Log.d(RastroService.TAG, "Desativando bluetooth...");
							service.bluetoothAdapter.disable();
							// Waits up to 30 seconds, checking each second, for the adapter to
							// turn off; a stop signal during any wait leaves the outer loop at
							// once.
							for(int i=0; i<30; ++i) {
								if ( service.stopCondition.block(1000) ) {
									break loop;
								}
								if ( !service.bluetoothAdapter.isEnabled() ) {
									break;
								}
							}
						}
						Log.d(RastroService.TAG, "Ativando bluetooth...");
						service.bluetoothAdapter.enable();
						for(int i=0; i<30; ++i) {
							if ( service.stopCondition.block(1000) ) {
								break loop;
							}
							if ( service.bluetoothAdapter.isEnabled() ) {
								break;
							}
						}
						// Marked active so the next poll comes after the shorter 10 second wait.
						active = true;
						erroCount = 0;
					}
				} 								
			}
			// Polls every 10 seconds while the link works and every 60 seconds when it fails or no
			// address is configured.
			if (!active) Log.d(RastroService.TAG, "end:"+ address +", erroCount:"+ erroCount);
		} while ( !service.stopCondition.block(active? 10000 : 60000) );
		// The socket is closed once the stop condition opens.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				socket = null;
				Log.d(RastroService.TAG, e.toString());
			}
		}
	}
}
