package com.zalnonix.sitaemulti.configuration;

public final class Parametros {

	public final static String URL = "http://203.0.113.10/multi/ventas/machine.asmx";
	public final static String NAMESPACE = "http://namespace-a.example/";
	public final static String URL_SISDECOM = "http://www.portal.example/ptv/";
	public final static String URL_TELCEL = "http://services.example:8085/tae/ws/service2?wsdl";
	public final static String NAMESPACE_TELCEL = "http://namespace-b.example";
	public final static String URL_TELCEL_PREV = "http://203.0.113.20/telcel/ventas/machine.asmx";
	public final static String urlDev = "http://services.example:8180/tae/resourses/";
}
