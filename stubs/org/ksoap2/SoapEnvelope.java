// Stand-in for ksoap2-android's SoapEnvelope (no registry serves that library): the SOAP version
// constant that the app's web service callers pass.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
}
