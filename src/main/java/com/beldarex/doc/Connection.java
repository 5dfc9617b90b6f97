package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.JsonParser;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The document client's link to the document server (the setting serverUrl, else
 * DocUtils.defaultServer): a login by key, then the server's folders and files. Each call is an
 * HTTP request that carries the key: the functions go to serverUrl/xdoc?_func=..., a file is read
 * and written at serverUrl/path. Paths are relative to the server's top folder.
 */
public class Connection {
	private String key = "";
	/** the user of the key, while logged in */
	private Map userInfo;
	/** whether the server answered the last request */
	private boolean connected;

	/** The server's address, without a trailing "/". */
	private static String getServer() {
		String url = SysMgr.getProperty("serverUrl");
		if (url.length() == 0)
			url = DocUtils.defaultServer;
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The address of the server's functions, ending "/xdoc". */
	public String getUrl() {
		return getServer() + "/xdoc";
	}

	/** The key logged in with; "" when logged out. */
	public String getKey() {
		return key;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isLoggedIn() {
		return userInfo != null;
	}

	/** The user of the key, as the server gives it ("mail"...); null when logged out. */
	public Map getUserInfo() {
		return userInfo;
	}

	/**
	 * Logs in with the key. A key that the server refuses throws its message and leaves the
	 * client logged out.
	 */
	public void login(String key) throws Exception {
		logout();
		List reply = JsonParser.parse(StreamUtil.readString(request(getUrl() + "?_func=login&_key=" + Base64Codec.urlEncode(key), null)));
		this.key = key;
		userInfo = (Map) reply.get(0);
	}

	public void logout() throws Exception {
		key = "";
		userInfo = null;
		connected = false;
	}

	public String getServerInfo() throws Exception {
		return call("info", "", "");
	}

	/** The folders in the folder, as maps with NAME. */
	public List listFiles(String path) throws Exception {
		return JsonParser.parse(call("list", path, "&_dirs=true"));
	}

	/**
	 * The files of the folder from offset, size of them at most, in the order of their names: maps
	 * with ICON (the file's extension, which names its icon), NAME, SIZE and DATE.
	 */
	public List listPage(String path, int offset, int size) throws Exception {
		List rows = JsonParser.parse(call("list", path, "&_dirs=false&_start=" + offset + "&_count=" + size));
		for (int i = 0; i < rows.size(); i++) {
			Map row = (Map) rows.get(i);
			row.put("ICON", FileUtil.getExtension((String) row.get("NAME")));
		}
		return rows;
	}

	public void download(OutputStream out, String path) throws Exception {
		InputStream in = request(getFileUrl(path), null);
		try {
			StreamUtil.copy(in, out);
		} finally {
			in.close();
		}
	}

	/** Writes the stream to the file path on the server, replacing the file that is there. */
	public void upload(InputStream in, String path) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		StreamUtil.copy(in, data);
		request(getFileUrl(path), data.toByteArray()).close();
	}

	/** Deletes the file or the folder, with all it holds. */
	public void delete(String path) throws Exception {
		call("delete", path, "");
	}

	public void createFolder(String path) throws Exception {
		call("mkdir", path, "");
	}

	/** Uploads the files of a zip stream into the folder, under the paths that the zip gives them. */
	public void load(InputStream in, String folder) throws Exception {
		String prefix = folder.length() == 0 || folder.endsWith("/") ? folder : folder + "/";
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			if (!entry.isDirectory())
				upload(zip, prefix + entry.getName());
	}

	/** The address of the file path on the server, with the key. */
	public String getFileUrl(String path) {
		StringBuffer buf = new StringBuffer(getServer());
		String[] names = path.split("/");
		for (int i = 0; i < names.length; i++)
			buf.append("/").append(Base64Codec.urlEncode(names[i]).replace("+", "%20"));
		return buf.append("?_key=").append(Base64Codec.urlEncode(key)).toString();
	}

	/** The text of the server's answer to the function on the path, with more parameters. */
	private String call(String func, String path, String more) throws Exception {
		return StreamUtil.readString(request(getUrl() + "?_func=" + func + "&_path=" + Base64Codec.urlEncode(path)
				+ more + "&_key=" + Base64Codec.urlEncode(key), null));
	}

	/**
	 * The answer to a GET, or to a POST of the data. An answer that is an error throws its text
	 * as an HgException; a server that does not answer throws the IOException.
	 */
	private InputStream request(String url, byte[] data) throws IOException, HgException {
		HttpURLConnection conn;
		try {
			conn = data == null ? (HttpURLConnection) new URL(url).openConnection() : StreamUtil.post(url, null, data);
			conn.getResponseCode();
		} catch (IOException e) {
			connected = false;
			throw e;
		}
		connected = true;
		if (conn.getResponseCode() >= 400)
			StreamUtil.readReply(conn);
		return conn.getInputStream();
	}
}
