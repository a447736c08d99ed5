/*
 * Holds a top-up's success flag and message, both fixed at construction.
 */
package com.zalnonix.sitaemulti.util;

public class RecargaResult {

	private boolean exito;
	private String message;

	public RecargaResult(boolean exito, String message) {
		this.exito = exito;
		this.message = message;
	}

	public boolean getExito() {
		return exito;
	}
	public String getMessage() {
		return message;
	}
}
