/*
 * Keeps each bucket as a folder under root and answers every call from the files there. It holds
 * no other state, so the files are the whole store.
 */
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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Qiniu storage hosts: the part of their HTTP API that the Qiniu Java SDK 6.1.9
 * calls for QiniuStore, all on one port. Point Config.UP_HOST, RS_HOST and RSF_HOST at
 * http://127.0.0.1:PORT and the download domain (doc.store.domain) at 127.0.0.1:PORT/bucket.
 * POST / uploads a multipart form (token, key, file; the bucket is the scope of the token's
 * policy); POST /stat/, /delete/ and /batch take "bucket:key" in URL-safe base64; POST /list
 * takes bucket, prefix, marker and limit; GET /bucket/key downloads. Objects are files in
 * DIR/bucket/, named by their URL-encoded keys. Signatures are not checked.
 *
 * Start: java stubs/QiniuServer.java PORT DIR
 */
public class QiniuServer implements HttpHandler {
	private final File root;

	public QiniuServer(File root) {
		this.root = root;
	}

	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new QiniuServer(root));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ex.getRequestMethod().equals("GET")) {
				int slash = path.indexOf('/', 1);
				File file = slash < 0 ? null : file(path.substring(1, slash) + ":" + path.substring(slash + 1));
				if (file == null || !file.isFile()) {
					send(ex, 404, "{\"error\":\"Document not found\"}".getBytes());
				} else {
					send(ex, 200, Files.readAllBytes(file.toPath()));
				}
			} else if (path.equals("/")) {
				send(ex, 200, upload(body, ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/stat/")) {
				File file = file(decode(path.substring(6)));
				reply(ex, file.isFile() ? "{" + entry(file) + "}" : null);
			} else if (path.startsWith("/delete/")) {
				reply(ex, file(decode(path.substring(8))).delete() ? "{}" : null);
			} else if (path.equals("/batch")) {
				StringBuilder sb = new StringBuilder("[");
				boolean all = true;
				for (String op : new String(body, StandardCharsets.UTF_8).split("&")) {
					// Every op is read as a delete, whatever its verb, whereas the real batch API
					// also stats, copies and moves.
					boolean ok = file(decode(URLDecoder.decode(op.substring(op.indexOf("/delete/") + 8), "UTF-8"))).delete();
					all &= ok;
					sb.append(sb.length() > 1 ? "," : "").append(ok ? "{\"code\":200}" : "{\"code\":612,\"data\":{\"error\":\"no such file or directory\"}}");
				}
				send(ex, all ? 200 : 298, sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/list")) {
				send(ex, 200, list(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "{\"error\":\"no such api\"}".getBytes());
			}
		} catch (Exception e) {
			send(ex, 599, ("{\"error\":" + quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * Stores the form's file part under its key, in the bucket named by the token's policy.
	 */
	private String upload(byte[] body, String type) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		b.find();
		byte[] boundary = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, boundary, 0);
		while (at >= 0 && data[at + boundary.length] != '-') {
			int head = at + boundary.length + 2;
			int start = indexOf(data, "\r\n\r\n".getBytes(), head) + 4;
			int end = indexOf(data, boundary, start);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(data, head, start - head, StandardCharsets.UTF_8));
			if (m.find())
				parts.put(m.group(1), Arrays.copyOfRange(data, start, end));
			at = end;
		}
		String token = new String(parts.get("token"), StandardCharsets.UTF_8);
		String policy = new String(Base64.getUrlDecoder().decode(token.substring(token.lastIndexOf(':') + 1)), StandardCharsets.UTF_8);
		Matcher scope = Pattern.compile("\"scope\"\\s*:\\s*\"([^\":]*)").matcher(policy);
		scope.find();
		String key = new String(parts.get("key"), StandardCharsets.UTF_8);
		File file = file(scope.group(1) + ":" + key);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), parts.get("file"));
		return "{\"hash\":" + quote(hash(file)) + ",\"key\":" + quote(key) + "}";
	}

	/**
	 * The keys of the bucket that start with prefix and follow marker, limit of them (1000 by
	 * default); the marker of the next page comes only when keys remain.
	 */
	private String list(String raw) throws IOException {
		// Only bucket, prefix, marker and limit are read. A delimiter is ignored, so no common
		// prefixes ever come back, unlike the real listing.
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		String bucket = query.get("bucket");
		String prefix = query.getOrDefault("prefix", "");
		String marker = query.getOrDefault("marker", "");
		int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
		TreeMap<String, File> keys = new TreeMap<String, File>();
		String[] names = new File(root, bucket).list();
		for (String name : names == null ? new String[0] : names) {
			String k = URLDecoder.decode(name, "UTF-8");
			if (k.startsWith(prefix) && k.compareTo(marker) > 0)
				keys.put(k, new File(new File(root, bucket), name));
		}
		StringBuilder sb = new StringBuilder();
		String last = "";
		int n = 0;
		for (Map.Entry<String, File> e : keys.entrySet()) {
			if (n++ == limit)
				break;
			last = e.getKey();
			sb.append(sb.length() > 0 ? "," : "").append("{\"key\":").append(quote(last)).append(",").append(entry(e.getValue())).append("}");
		}
		return "{" + (keys.size() > limit ? "\"marker\":" + quote(last) + "," : "") + "\"items\":[" + sb + "]}";
	}

	private File file(String entry) throws IOException {
		int colon = entry.indexOf(':');
		return new File(new File(root, entry.substring(0, colon)), URLEncoder.encode(entry.substring(colon + 1), "UTF-8"));
	}

	/** putTime is in units of 100 ns. */
	private static String entry(File f) throws IOException {
		// mimeType is always application/octet-stream, whatever was uploaded, and putTime comes
		// from the file's modification time rather than a recorded upload time.
		return "\"hash\":" + quote(hash(f)) + ",\"fsize\":" + f.length() + ",\"putTime\":" + f.lastModified() * 10000 + ",\"mimeType\":\"application/octet-stream\"";
	}

	/**
	 * This is not the real service's etag, which is built from SHA-1 of the content. It is the hex
	 * form of Arrays.hashCode, so its values differ from the real ones, and different contents can
	 * share one.
	 */
	private static String hash(File f) throws IOException {
		return Integer.toHexString(Arrays.hashCode(Files.readAllBytes(f.toPath())));
	}

	private static String decode(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, String json) throws IOException {
		if (json == null)
			send(ex, 612, "{\"error\":\"no such file or directory\"}".getBytes());
		else
			send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] bs) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bs.length == 0 ? -1 : bs.length);
		OutputStream out = ex.getResponseBody();
		out.write(bs);
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
