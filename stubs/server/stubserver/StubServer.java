/*
 * Stand-in backend for the app (not the real service): one small program on the JDK's HTTP server that answers every
 * host name of stubs/hosts on 127.0.0.1, http on port 80 and https on port 443. It serves the SOAP service
 * (/WebService/DocService.asmx, namespace Doc), the JSON endpoints doctor.*.go, the update server (the files of
 * stubs/www), keeps its data in memory loaded from stubs/server/seed.json, and serves every picture path as a small
 * plain PNG (or the picture uploaded under it). Each area's methods stand in their own class (Talk, ...) and work on
 * Data. Tests start it in-process; a second start finds it running.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer
{
	static final String UPDATE_ROOT = "/appfile/AppAndroid/www";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** version offered by the update server, and whether the update is forced */
	public static String version = System.getProperty("stub.version", "1.80");
	public static String isforceupdate = System.getProperty("stub.forceupdate", "false");

	private static boolean started;

	/**
	 * names of SOAP methods and .go endpoints (or paths) that fail, as the service does when a call breaks on its
	 * side: a SOAP method in faults answers a soap:Fault; one in down, like a .go endpoint there, gets no reply that
	 * can be read (HTTP 503). cleartext collects the names that were called over plain http.
	 */
	public static final Set<String> faults = ConcurrentHashMap.newKeySet();
	public static final Set<String> down = ConcurrentHashMap.newKeySet();
	public static final Set<String> cleartext = ConcurrentHashMap.newKeySet();

	/** a SOAP method or a .go endpoint: its reply (the SOAP result's JSON, or the .go reply's Content) */
	public interface Method
	{
		JSONObject call(Request request) throws Exception;
	}

	static final Map<String, Method> SOAP = new HashMap<String, Method>();
	static final Map<String, Method> GO = new HashMap<String, Method>();

	static
	{
		Talk.register();
		Catalog.register();
		DoctorCentre.register();
		DoctorCustomers.register();
		DoctorRecords.register();
		Customers.register();
		Accounts.register();
		More.register();
		Home.register();
	}

	/** starts the stand-in once per JVM; when another class loader already holds the ports it is running */
	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		started = true;
		InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		try
		{
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
			http.createContext("/", StubServer::handle);
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::handle);
			https.start();
			log("listening on 127.0.0.1:80 and :443");
		}
		catch (BindException e)
		{
			log("already running");
		}
	}

	private static SSLContext sslContext() throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static void log(String text)
	{
		System.out.println("[stub-server] " + text);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (StubServer.class)
			{
				route(exchange, path, body);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void route(HttpExchange exchange, String path, byte[] body) throws Exception
	{
		log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
		boolean isSoap = path.equals("/WebService/DocService.asmx") && exchange.getRequestMethod().equals("POST");
		Element call = isSoap ? soapCall(body) : null;
		String name = isSoap ? call.getLocalName() : path.matches("/doctor\\.[a-z]+\\.go") ? path.substring(1) : path;
		if (!(exchange instanceof HttpsExchange))
			cleartext.add(name);
		if (down.contains(name))
			send(exchange, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
		else if (isSoap && faults.contains(name))
			send(exchange, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server"
					+ "</faultcode><faultstring>" + name + " failed</faultstring></soap:Fault></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8));
		else if (isSoap)
			send(exchange, 200, "text/xml; charset=utf-8", soap(call).getBytes(StandardCharsets.UTF_8));
		else if (path.matches("/doctor\\.[a-z]+\\.go"))
			send(exchange, 200, "application/json; charset=utf-8",
					go(path.substring(1), new Request(exchange.getRequestHeaders().getFirst("Content-Type"), body))
							.toString().getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/appfile/AppAndroid/version_android.json"))
			send(exchange, 200, "application/json; charset=utf-8", updateInfo().toString().getBytes(StandardCharsets.UTF_8));
		else if (path.startsWith(UPDATE_ROOT + "/") && wwwFile(path).isFile())
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(wwwFile(path).toPath()));
		else if (path.equals("/Front/TextPage/MrTextPage.aspx"))
			send(exchange, 200, "text/html; charset=utf-8", Catalog.productPage(new Request(null, String.valueOf(
					exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/Front/TextPage/QiangGou.aspx"))
			send(exchange, 200, "text/html; charset=utf-8", More.salePage(new Request(null, String.valueOf(
					exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
		else if (Data.uploads.containsKey(path.replaceFirst("^/+", "")))
			send(exchange, 200, "application/octet-stream", Data.uploads.get(path.replaceFirst("^/+", "")));
		else if (isPicture(path))
			send(exchange, 200, "image/png", placeholderPng(path));
		else
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** the SOAP call's element in a request's body */
	private static Element soapCall(byte[] body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		return firstChild(firstChild(envelope, "Body"), null);
	}

	/** answers a SOAP 1.1 call: a result element holding JSON */
	static String soap(Element call) throws Exception
	{
		String name = call.getLocalName();
		Map<String, String> params = new HashMap<String, String>();
		for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && !params.containsKey(node.getLocalName()))
				params.put(node.getLocalName(), "true".equals(((Element) node).getAttributeNS(XSI, "null")) ? null : node.getTextContent());
		log(name + " " + params);
		Method method = SOAP.get(name);
		JSONObject result = method == null ? new JSONObject().put("state", "0").put("msg", "unknown method")
				: method.call(new Request(params));
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + name + "Response xmlns=\"Doc\"><" + name + "Result>" + escape(result.toString()) + "</"
				+ name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
	}

	/** answers a .go endpoint in its envelope */
	static JSONObject go(String name, Request request) throws Exception
	{
		log(name + " " + request.params);
		Method method = GO.get(name);
		JSONObject content = method == null ? Data.fail("unknown endpoint") : method.call(request);
		return new JSONObject().put("ErrorCode", "").put("ErrorMessage", "").put("Content", content);
	}

	private static Element firstChild(Element parent, String localName)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static File wwwRoot()
	{
		return new File(System.getProperty("stub.www", "stubs/www"));
	}

	private static File wwwFile(String path)
	{
		return new File(wwwRoot(), path.substring(UPDATE_ROOT.length() + 1));
	}

	/** the update server's reply: every file under stubs/www, offered as the version setting */
	static JSONObject updateInfo() throws Exception
	{
		String root = "http://update.example" + UPDATE_ROOT;
		JSONArray filelist = new JSONArray();
		List<File> files = new ArrayList<File>();
		listFiles(wwwRoot(), files);
		for (File file : files)
		{
			String relative = wwwRoot().toURI().relativize(file.toURI()).getPath();
			filelist.put(new JSONObject().put("name", file.getName()).put("path", root + "/" + relative));
		}
		return new JSONObject().put("desc", "修复问题，优化体验").put("version", version)
				.put("serverrootpath", root).put("isforceupdate", isforceupdate).put("filelist", filelist);
	}

	private static void listFiles(File dir, List<File> out)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return;
		java.util.Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
				listFiles(child, out);
			else
				out.add(child);
		}
	}

	static boolean isPicture(String path)
	{
		String lower = path.toLowerCase();
		return lower.contains("/upload/") || lower.endsWith(".png") || lower.endsWith(".jpg")
				|| lower.endsWith(".jpeg") || lower.endsWith(".gif");
	}

	/** a small plain PNG, its colour taken from the path so that different pictures look different */
	static byte[] placeholderPng(String path) throws IOException
	{
		int hash = path.hashCode();
		byte[] rgb = {(byte) (0x60 | (hash & 0x9F)), (byte) (0x60 | ((hash >> 8) & 0x9F)), (byte) (0x60 | ((hash >> 16) & 0x9F))};
		int size = 32;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++)
		{
			raw.write(0);
			for (int x = 0; x < size; x++)
				raw.write(rgb);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buf = new byte[8192];
		int length = deflater.deflate(buf);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", java.util.Arrays.copyOf(buf, length));
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, data.length);
		out.write(typeBytes);
		out.write(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int length;
		while ((length = in.read(buf)) != -1)
			out.write(buf, 0, length);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
