/*
 * Part of the stand-in backend (stubs/server): the parameters of one call, from a SOAP body, a url-encoded form
 * or a multipart form (whose file parts are kept as bytes).
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request
{
	final Map<String, String> params;
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> fileNames = new HashMap<String, String>();

	Request(Map<String, String> params)
	{
		this.params = params;
	}

	Request(String contentType, byte[] body) throws Exception
	{
		params = new HashMap<String, String>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (boundary.find())
			multipart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
		else
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
				if (pair.contains("="))
				{
					String name = URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8");
					if (!params.containsKey(name))
						params.put(name, URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
				}
	}

	private void multipart(byte[] body, byte[] boundary)
	{
		int start = indexOf(body, boundary, 0);
		while (start >= 0)
		{
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0)
				return;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find())
			{
				if (fileName.find())
				{
					files.put(name.group(1), content);
					fileNames.put(name.group(1), fileName.group(1));
				}
				else
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** the parameter's value; nil, absent and empty alike give "" */
	public String get(String name)
	{
		String value = params.get(name);
		return value == null ? "" : value;
	}
}
