package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Aliyun OSS object service: the part of its HTTP API that the OSS Java SDK
 * 2.8.3 calls for OssStore, with a path-style endpoint (http://127.0.0.1:PORT/bucket/key).
 * PUT, GET, HEAD and DELETE of an object; GET of a bucket with prefix, marker and max-keys; POST
 * ?delete of several keys. Objects are files in DIR/bucket/, named by their URL-encoded keys.
 * Signatures are not checked.
 *
 * Start: java stubs/OssServer.java PORT DIR
 */
public class OssServer implements HttpHandler {
	private final File root;

	public OssServer(File root) {
		this.root = root;
	}

	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new OssServer(root));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			int slash = path.indexOf('/', 1);
			File dir = new File(root, slash < 0 ? path.substring(1) : path.substring(1, slash));
			String key = slash < 0 ? "" : path.substring(slash + 1);
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			File file = new File(dir, URLEncoder.encode(key, "UTF-8"));
			if (key.length() == 0 && method.equals("GET")) {
				send(ex, 200, list(dir, query));
			} else if (key.length() == 0 && method.equals("POST") && query.containsKey("delete")) {
				StringBuilder sb = new StringBuilder("<DeleteResult>");
				Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				while (m.find()) {
					String k = unescape(m.group(1));
					new File(dir, URLEncoder.encode(k, "UTF-8")).delete();
					sb.append("<Deleted><Key>").append(escape(k)).append("</Key></Deleted>");
				}
				send(ex, 200, sb.append("</DeleteResult>").toString());
			} else if (method.equals("PUT")) {
				dir.mkdirs();
				Files.write(file.toPath(), ex.getRequestBody().readAllBytes());
				ex.getResponseHeaders().set("ETag", etag(file));
				ex.sendResponseHeaders(200, -1);
			} else if (method.equals("DELETE")) {
				file.delete();
				ex.sendResponseHeaders(204, -1);
			} else if (!file.isFile()) {
				send(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId><Key>"
						+ escape(key) + "</Key></Error>");
			} else {
				SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", rfc822.format(new Date(file.lastModified())));
				ex.getResponseHeaders().set("ETag", etag(file));
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				if (method.equals("HEAD")) {
					ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
					ex.sendResponseHeaders(200, -1);
				} else {
					byte[] bs = Files.readAllBytes(file.toPath());
					ex.sendResponseHeaders(200, bs.length == 0 ? -1 : bs.length);
					ex.getResponseBody().write(bs);
				}
			}
		} catch (Exception e) {
			send(ex, 500, "<Error><Code>InternalError</Code><Message>" + escape(String.valueOf(e)) + "</Message></Error>");
		} finally {
			ex.close();
		}
	}

	/**
	 * The keys of the bucket that start with prefix and follow marker, in order, max-keys of them
	 * (100 by default).
	 */
	private String list(File dir, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String marker = query.getOrDefault("marker", "");
		int max = Integer.parseInt(query.getOrDefault("max-keys", "100"));
		TreeMap<String, File> keys = new TreeMap<String, File>();
		String[] names = dir.list();
		for (String name : names == null ? new String[0] : names) {
			String k = URLDecoder.decode(name, "UTF-8");
			if (k.startsWith(prefix) && k.compareTo(marker) > 0)
				keys.put(k, new File(dir, name));
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder();
		String last = "";
		int n = 0;
		for (Map.Entry<String, File> e : keys.entrySet()) {
			if (n++ == max)
				break;
			last = e.getKey();
			File f = e.getValue();
			sb.append("<Contents><Key>").append(escape(last)).append("</Key><LastModified>").append(iso.format(new Date(f.lastModified())));
			sb.append("</LastModified><ETag>").append(escape(etag(f))).append("</ETag><Type>Normal</Type><Size>").append(f.length());
			sb.append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
		}
		boolean truncated = keys.size() > max;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + escape(dir.getName()) + "</Name><Prefix>" + escape(prefix)
				+ "</Prefix><Marker>" + escape(marker) + "</Marker><MaxKeys>" + max + "</MaxKeys><Delimiter></Delimiter><IsTruncated>" + truncated
				+ "</IsTruncated>" + (truncated ? "<NextMarker>" + escape(last) + "</NextMarker>" : "") + sb + "</ListBucketResult>";
	}

	private static String etag(File f) throws IOException {
		return "\"" + Integer.toHexString(Arrays.hashCode(Files.readAllBytes(f.toPath()))).toUpperCase() + "\"";
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String xml) throws IOException {
		byte[] bs = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(code, bs.length);
		OutputStream out = ex.getResponseBody();
		out.write(bs);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
