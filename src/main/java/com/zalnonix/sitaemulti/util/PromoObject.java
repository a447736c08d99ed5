/*
 * Holds one promotion as four strings: company, name, date and description. Only the company can
 * be changed after construction, and the no-argument constructor leaves all four null.
 */
package com.zalnonix.sitaemulti.util;

public class PromoObject {

	private String compania;
	private String nombre;
	private String fecha;
	private String desc;

	public PromoObject() {
	}

	public PromoObject(String compania, String nombre, String fecha, String desc) {
		this.compania = compania;
		this.nombre = nombre;
		this.fecha = fecha;
		this.desc = desc;
	}

	public String getCompania() {
		return compania;
	}
	public void setCompania(String compania) {
		this.compania = compania;
	}
	public String getNombre() {
		return nombre;
	}
	public String getFecha() {
		return fecha;
	}
	public String getDesc() {
		return desc;
	}
}
