/*
 * Stand-in for ksoap2-android (not served by any registry reached here): posts a SOAP 1.1 call over
 * HttpURLConnection (http and https) and reads the reply envelope: the first element of Body is the method's
 * response (or a Fault); its first child element's text is the result.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE
{
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	public final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		// This stub accepts only a SoapObject body and writes every parameter as an xsd string or
		// as nil. ksoap2 itself writes ints, booleans and nested objects with their own types.
		byte[] request = write((SoapObject) envelope.bodyOut);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", "ksoap2-android/stand-in");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("Connection", "close");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			// a reply other than a result or a SOAP fault (HTTP 500) carries no envelope
			InputStream in = status < 400 ? connection.getInputStream() : status == 500 ? connection.getErrorStream() : null;
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			envelope.bodyIn = read(readAll(in));
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static byte[] write(SoapObject call) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(bytes, "UTF-8");
		xml.setPrefix("i", XSI);
		xml.setPrefix("d", XSD);
		xml.setPrefix("c", ENC);
		xml.setPrefix("v", SoapEnvelope.ENV);
		xml.startTag(SoapEnvelope.ENV, "Envelope");
		xml.startTag(SoapEnvelope.ENV, "Header").endTag(SoapEnvelope.ENV, "Header");
		xml.startTag(SoapEnvelope.ENV, "Body");
		xml.setPrefix("", call.namespace);
		xml.startTag(call.namespace, call.name);
		xml.attribute(null, "id", "o0").attribute(ENC, "root", "1");
		for (int i = 0; i < call.propertyNames.size(); i++)
		{
			Object value = call.propertyValues.get(i);
			xml.startTag(call.namespace, call.propertyNames.get(i));
			if (value == null)
				xml.attribute(XSI, "null", "true");
			else
				xml.attribute(XSI, "type", "d:string").text(value.toString());
			xml.endTag(call.namespace, call.propertyNames.get(i));
		}
		xml.endTag(call.namespace, call.name);
		xml.endTag(SoapEnvelope.ENV, "Body");
		xml.endTag(SoapEnvelope.ENV, "Envelope");
		xml.endDocument();
		return bytes.toByteArray();
	}

	/** the text of the result element, a SoapFault, or null when the reply's body holds nothing */
	private static Object read(byte[] reply) throws IOException, XmlPullParserException
	{
		XmlPullParser xml = Xml.newPullParser();
		xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xml.setInput(new ByteArrayInputStream(reply), null);
		xml.nextTag();
		xml.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
		xml.nextTag();
		if (xml.getName().equals("Header"))
		{
			skip(xml);
			xml.nextTag();
		}
		xml.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Body");
		if (xml.nextTag() != XmlPullParser.START_TAG)
			return null;
		if (xml.getName().equals("Fault"))
		{
			String code = null;
			String text = null;
			while (xml.nextTag() == XmlPullParser.START_TAG)
			{
				String name = xml.getName();
				String value = xml.nextText();
				if (name.equals("faultcode"))
					code = value;
				else if (name.equals("faultstring"))
					text = value;
			}
			return new SoapFault(code, text);
		}
		if (xml.nextTag() != XmlPullParser.START_TAG)
			return null;
		// This stub returns the text of the response's first child element as a String. ksoap2
		// parses the body into SoapObject and SoapPrimitive values, so nested result elements are
		// lost here.
		return xml.nextText();
	}

	private static void skip(XmlPullParser xml) throws IOException, XmlPullParserException
	{
		int depth = 1;
		while (depth > 0)
		{
			int event = xml.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int length;
		while ((length = in.read(buf)) != -1)
			out.write(buf, 0, length);
		in.close();
		return out.toByteArray();
	}
}
