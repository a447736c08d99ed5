// Stand-in for ksoap2-android's SoapSerializationEnvelope: holds the request (bodyOut) and the
// response body element (bodyIn) that HttpTransportSE reads back.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public Object bodyOut;
	public Object bodyIn;
	public boolean dotNet;
	public final int version;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
