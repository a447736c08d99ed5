/*
 * Holds the fixed service addresses and namespaces, with an optional override of the host in URL
 * that is read from the sitaemulti.host system property.
 */
package com.zalnonix.sitaemulti.configuration;

public final class Parametros {

	/** "host:port" that replaces the host of every service address; unset, the addresses stay. */
	public final static String HOST = System.getProperty("sitaemulti.host");
	/**
	 * Only this address goes through host(). It must stay declared after HOST, because static
	 * fields initialize in text order and HOST would still be null here otherwise.
	 */
	public final static String URL = host("http://203.0.113.10/multi/ventas/machine.asmx");
	public final static String NAMESPACE = "http://namespace-a.example/";
	public final static String URL_SISDECOM = "http://www.portal.example/ptv/";
	public final static String URL_TELCEL = "http://services.example:8085/tae/ws/service2?wsdl";
	public final static String NAMESPACE_TELCEL = "http://namespace-b.example";
	public final static String URL_TELCEL_PREV = "http://203.0.113.20/telcel/ventas/machine.asmx";
	public final static String urlDev = "http://services.example:8180/tae/resourses/";

	public static String host(String url) {
		return HOST == null ? url : url.replaceFirst("//[^/]+", "//" + HOST);
	}
}
