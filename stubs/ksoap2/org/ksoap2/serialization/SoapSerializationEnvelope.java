/*
 * Stand-in for ksoap2-android (not served by any registry reached here): the envelope of a .NET style call
 * (dotNet: parameters in the method's namespace); getResponse() gives the text of the method's result element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	public boolean dotNet;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public Object getResponse() throws SoapFault
	{
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		return bodyIn;
	}
}
