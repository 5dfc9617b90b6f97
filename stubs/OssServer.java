package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Aliyun OSS object service: the part of its HTTP API that the OSS Java SDK
 * 2.8.3 calls for OssStore, with the endpoint http://localhost:PORT, which the SDK addresses in
 * path style (http://localhost:PORT/bucket/key).
 * PUT, GET, HEAD and DELETE of an object; GET of a bucket with prefix, marker and max-keys; POST
 * ?delete of several keys. Objects are files in DIR/bucket/, named by their URL-encoded keys.
 * Signatures are not checked.
 *
 * Start: java stubs/OssServer.java PORT DIR
 */
public class OssServer {
	private final File root;

	public OssServer(File root) {
		this.root = root;
	}

	/** Serves on a daemon thread until the socket is closed; port 0 takes a free port. */
	public static ServerSocket start(int port, File root) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> new OssServer(root).serve(server));
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		new OssServer(new File(args[1])).serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1")));
	}

	/**
	 * One request a connection. The JDK's HttpServer is not used, as it changes the case of header
	 * names and the SDK reads Last-Modified and Content-Length by their exact names.
	 */
	private void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				String[] request = line(in).split(" ");
				Map<String, String> headers = new HashMap<String, String>();
				for (String h = line(in); h.length() > 0; h = line(in))
					headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
				byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
				new DataInputStream(in).readFully(body);
				Map<String, String> reply = new LinkedHashMap<String, String>();
				byte[] content;
				int code;
				try {
					URI uri = new URI(request[1]);
					content = handle(request[0], uri.getPath(), query(uri.getRawQuery()), body, reply);
					code = Integer.parseInt(reply.remove("code"));
				} catch (Exception e) {
					content = ("<Error><Code>InternalError</Code><Message>" + escape(String.valueOf(e)) + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
					code = 500;
				}
				reply.putIfAbsent("Content-Length", String.valueOf(content.length));
				StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\n");
				for (Map.Entry<String, String> e : reply.entrySet())
					sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				OutputStream out = socket.getOutputStream();
				out.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
				if (!request[0].equals("HEAD"))
					out.write(content);
				out.flush();
			} catch (IOException e) {
				// the client went away; serve the next one
			}
		}
	}

	/** The response body; its code and headers go into reply. */
	private byte[] handle(String method, String path, Map<String, String> query, byte[] body, Map<String, String> reply) throws IOException {
		int slash = path.indexOf('/', 1);
		File dir = new File(root, slash < 0 ? path.substring(1) : path.substring(1, slash));
		String key = slash < 0 ? "" : path.substring(slash + 1);
		File file = new File(dir, URLEncoder.encode(key, "UTF-8"));
		reply.put("code", "200");
		reply.put("Content-Type", "application/xml");
		if (key.length() == 0 && method.equals("GET")) {
			return list(dir, query).getBytes(StandardCharsets.UTF_8);
		} else if (key.length() == 0 && method.equals("POST") && query.containsKey("delete")) {
			StringBuilder sb = new StringBuilder("<DeleteResult>");
			Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
			while (m.find()) {
				String k = unescape(m.group(1));
				new File(dir, URLEncoder.encode(k, "UTF-8")).delete();
				sb.append("<Deleted><Key>").append(escape(k)).append("</Key></Deleted>");
			}
			return sb.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8);
		} else if (method.equals("PUT")) {
			dir.mkdirs();
			Files.write(file.toPath(), body);
			reply.put("ETag", etag(file));
		} else if (method.equals("DELETE")) {
			file.delete();
			reply.put("code", "204");
		} else if (!file.isFile()) {
			reply.put("code", "404");
			return ("<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><RequestId>0</RequestId><HostId>localhost</HostId><Key>"
					+ escape(key) + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
		} else {
			SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
			reply.put("Last-Modified", rfc822.format(new Date(file.lastModified())));
			reply.put("ETag", etag(file));
			reply.put("Content-Type", "application/octet-stream");
			return Files.readAllBytes(file.toPath());
		}
		return new byte[0];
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

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
