/*
 * Stand-in for ksoap2-android (not served by any registry reached here): a SOAP 1.1 Fault of the reply.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException
{
	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring)
	{
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
