/*
 * Binder that holds the RastroService it was built with.
 */
package br.com.lantera;

import android.os.Binder;

public class ServiceBinder extends Binder {
	final RastroService service;
	public ServiceBinder(RastroService service) {
		this.service = service;
	}

}
