// Stand-in for ksoap2-android's HttpTransportSE: a small SOAP 1.1 client over HttpURLConnection.
// It posts the envelope's SoapObject as the body element, its properties in the method's
// namespace, and reads the response's body element back into envelope.bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * The envelope's version and dotNet fields are never read, so every request has this one SOAP
	 * 1.1 shape, whereas ksoap2 builds the envelope according to them.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
				+ "\"><soap:Body>" + write((SoapObject) envelope.bodyOut, true) + "</soap:Body></soap:Envelope>";

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();

		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		connection.disconnect();

		Element bodyElement = null;
		if (body.size() > 0) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Node soapBody = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray()))
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			bodyElement = soapBody == null ? null : firstElement(soapBody.getFirstChild());
		}
		if (bodyElement != null && "Fault".equals(bodyElement.getLocalName())) {
			// A fault comes out as a plain IOException with the fault's text, where ksoap2 throws
			// its SoapFault, an IOException subclass carrying the fault's fields.
			throw new IOException("SOAP fault: " + bodyElement.getTextContent().trim());
		}
		if (status >= 400 || bodyElement == null) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		envelope.bodyIn = read(bodyElement);
	}

	private static String write(SoapObject object, boolean withNamespace) {
		StringBuilder sb = new StringBuilder("<").append(object.name);
		if (withNamespace) {
			sb.append(" xmlns=\"").append(escape(object.namespace)).append('"');
		}
		sb.append('>');
		for (int i = 0; i < object.names.size(); i++) {
			Object value = object.values.get(i);
			if (value instanceof SoapObject) {
				sb.append(write((SoapObject) value, false));
			} else {
				String name = object.names.get(i);
				sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
						.append("</").append(name).append('>');
			}
		}
		return sb.append("</").append(object.name).append('>').toString();
	}

	/** An element with element children becomes a SoapObject, a leaf its text. */
	private static Object read(Element element) {
		Element child = firstElement(element.getFirstChild());
		if (child == null) {
			// A leaf becomes a String here, where ksoap2 gives a SoapPrimitive.
			return element.getTextContent();
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (; child != null; child = firstElement(child.getNextSibling())) {
			object.addProperty(child.getLocalName(), read(child));
		}
		return object;
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
