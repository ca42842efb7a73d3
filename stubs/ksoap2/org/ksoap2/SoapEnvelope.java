/*
 * Stand-in for ksoap2-android (not served by any registry reached here): only the members the app calls.
 * A SOAP 1.1 envelope: the request body written by the transport, the parsed reply body read back.
 */
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	/** the outgoing method call */
	public Object bodyOut;
	/** the result element's text, or the SoapFault of the reply */
	public Object bodyIn;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}
}
