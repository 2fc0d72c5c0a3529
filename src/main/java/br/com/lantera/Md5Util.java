package br.com.lantera;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static String md5(String s) {
		return md5Hex(s, true);
	}
	
	public static String md5Hex(String s, boolean pad) {

		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("MD5");
			digester.update(s.getBytes());
			byte[] hash = digester.digest();
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				String str = Integer.toHexString(hash[i] & 0xff);
				if (pad && str.length() == 1)
					hex.append('0'); 
				hex.append(str);
			}
			return hex.toString(); 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
