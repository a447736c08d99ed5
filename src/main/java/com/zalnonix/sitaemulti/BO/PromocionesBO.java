/*
 * Pairs an image string with a title string through plain getters and setters, with no checks or
 * defaults.
 */
package com.zalnonix.sitaemulti.BO;

public class PromocionesBO {

	private String imagen;
	private String titulo;
	
	public String getImagen() {
		return imagen;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	
}
