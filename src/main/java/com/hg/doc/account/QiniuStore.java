package com.hg.doc.account;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;
import com.alvotec.util.DateUtil;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileStore;
import com.qiniu.api.auth.digest.Mac;
import com.qiniu.api.config.Config;
import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;
import com.qiniu.api.io.PutRet;
import com.qiniu.api.net.CallRet;
import com.qiniu.api.rs.BatchCallRet;
import com.qiniu.api.rs.EntryPath;
import com.qiniu.api.rs.GetPolicy;
import com.qiniu.api.rs.PutPolicy;
import com.qiniu.api.rs.RSClient;
import com.qiniu.api.rs.URLUtils;
import com.qiniu.api.rsf.ListItem;
import com.qiniu.api.rsf.ListPrefixRet;
import com.qiniu.api.rsf.RSFClient;
import com.qiniu.api.rsf.RSFEofException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QiniuStore implements FileStore {
	public static final String PREFIX = "qiniu://";
	private Mac mac;
	private RSClient rsClient;
	private RSFClient rsfClient;
	private String bucket = "xdoc";
	private int maxSize;

	/**
	 * Assigns the static Config keys, so the last store constructed sets them for all code that
	 * reads Config. maxSize is in kilobytes, as in OssStore: the default 4096 is 4194304 bytes,
	 * and 0 or less means no limit.
	 */
	public QiniuStore(String root) throws Exception {
		this.bucket = root.substring(PREFIX.length());
		if (this.bucket.endsWith("/")) {
			this.bucket = this.bucket.substring(0, this.bucket.length() - 1);
		}
		Config.ACCESS_KEY = SysMgr.getProperty("doc.store.accessKey", "");
		Config.SECRET_KEY = SysMgr.getProperty("doc.store.secretKey", "");
		this.maxSize = RowConverter.toInt(SysMgr.getProperty("doc.store.maxSize", 4096 + "")) * 1024;
		this.mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		this.rsClient = new RSClient(mac);
		this.rsfClient = new RSFClient(mac);
	}

	/**
	 * Deletes any existing object first, then puts the data using an upload token made from a
	 * PutPolicy for the bucket. A failed result is rethrown as its own exception, or as one
	 * carrying the response text, and either is wrapped in IOException.
	 */
	public void upload(String file, byte[] data) throws IOException {
		if (maxSize > 0) {
			if (data.length > maxSize) {
				throw new IOException("数据大小" + data.length + "," + "超出限制:" + maxSize);
			}
		}
		boolean exists = exists(file);
		String key = toKey(file);
		try {
			if (exists) {
				rsClient.delete(this.bucket, key);
			}
			PutRet tag = IoApi.Put(new PutPolicy(this.bucket).token(mac), key, new ByteArrayInputStream(data), new PutExtra());
			if (!tag.ok()) {
				if (tag.getException() != null) {
					throw tag.getException();
				} else {
					throw new Exception(tag.getResponse());
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public OutputStream openOutputStream(String file) {
		return new QiniuOutputStream(this, file);
	}

	/**
	 * putTime is divided by 10000, the same scaling list applies before building a Date, so the
	 * result is in milliseconds. Unlike in OssStore, no exception is caught here.
	 */
	public long lastModified(String file) {
		String key = toKey(file);
		return rsClient.stat(this.bucket, key).getPutTime() / 10000;
	}

	public boolean exists(String file) {
		if (lastModified(file) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Selection and paging follow the same rules as OssStore.list, fetching 100 entries per call.
	 * The loop ends when the window is full or a result is not ok.
	 */
	public RowSet list(boolean dirsOnly, String src, int start, int count) throws Exception {
		if (!src.endsWith("/")) {
			src = src + "/";
		}
		String path = toKey(src);
		List<Field> fields = new ArrayList<Field>();
		fields.add(new Field("NAME"));
		if (!dirsOnly) {
			fields.add(new Field("SIZE"));
			fields.add(new Field("DATE"));
		}
		RowSet rows = new RowSet(fields);
		int itemNo = -1;
		boolean done = false;
		String marker = "";
		int i = 0;
		ListPrefixRet tag = null;
		while (!done) {
			ListItem item;
			tag = rsfClient.listPrifix(this.bucket, path, marker, 100);
			marker = tag.marker;
			for (i = 0; i < tag.results.size(); i++) {
				if (start >= 0 && itemNo - start >= count) {
					done = true;
					break;
				}
				item = tag.results.get(i);
				if (item.key.equals(path)) {
					continue;
				}
				if (dirsOnly) {
					if (item.key.indexOf('/', path.length()) == item.key.length() - 1) {
						rows.add().set("NAME", item.key.substring(path.length(), item.key.length() - 1));
					}
				} else if (item.key.indexOf('/', path.length()) < 0) {
					itemNo++;
					if (start < 0 || itemNo >= start && itemNo - start < count) {
						Row row = rows.add();
						row.set("NAME", item.key.substring(path.length()));
						row.set("SIZE", Base64Codec.formatSize(item.fsize));
						row.set("DATE", DateUtil.format(new java.util.Date(item.putTime / 10000)));
					}
				}
			}
			if (!tag.ok()) {
				break;
			}
		}
		if (tag != null) {
			// RSFEofException marks the end of the listing. Any other error from the last call is
			// thrown, and the rows built so far are not returned.
			if (tag.getException() != null && !(tag.getException() instanceof RSFEofException)) {
				throw tag.getException();
			}
		}
		return rows;
	}

	/**
	 * Always uploads a fresh empty marker, and upload replaces any existing one.
	 */
	public void mkdir(String path) throws Exception {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		upload(path, new byte[0]);
	}

	/**
	 * If deleting the plain key fails for any reason, the key plus a slash is tried as a
	 * directory.
	 */
	public void delete(String file) throws Exception {
		String key = toKey(file);
		if (key.endsWith("/")) {// 删除目录
			deleteFolder(key);
		} else {
			CallRet tag = rsClient.delete(this.bucket, key);
			if (!tag.ok()) {
				deleteFolder(key + "/");
			}
		}
	}

	/**
	 * Acts only when the marker object itself has a positive put time. Entries from every page,
	 * including the marker, are collected while results stay ok, then removed with a single batch
	 * delete.
	 */
	private void deleteFolder(String prefix) throws Exception {
		if (rsClient.stat(this.bucket, prefix).getPutTime() / 10000 > 0) {
			String marker = "";
			ListPrefixRet tag = null;
			List<EntryPath> entries = new ArrayList<EntryPath>();
			do {
				tag = rsfClient.listPrifix(this.bucket, prefix, marker, 100);
				marker = tag.marker;
				for (int i = 0; i < tag.results.size(); i++) {
					ListItem item = tag.results.get(i);
					EntryPath entry = new EntryPath();
					entry.bucket = this.bucket;
					entry.key = item.key;
					entries.add(entry);
				}
			} while (tag.ok());
			if (entries.size() > 0) {
				BatchCallRet tag2 = rsClient.batchDelete(entries);
				if (!tag2.ok()) {
					if (tag2.getException() != null) {
						throw tag2.getException();
					} else {
						throw new Exception(tag2.getResponse());
					}
				}
			}
		}
	}

	public boolean accepts(String file) {
		return file.startsWith(PREFIX);
	}

	public InputStream openInputStream(String src) throws Exception {
		// Content is fetched over a download URL signed by GetPolicy, from the bucket's domain.
		String key = URLUtils.makeBaseUrl(SysMgr.getProperty("doc.store.domain", "bucket.cdn.example"), toKey(src));
		// The base URL passed in is built from the doc.store.domain property and the object key,
		// then signed with mac.
		String downloadUrl = new GetPolicy().makeRequest(key, mac);
		URL url = new URL(downloadUrl);
		return url.openStream();
	}

	private String toKey(String src) {
		return src.substring(PREFIX.length() + bucket.length() + 1);
	}

	public long length(String file) {
		String key = toKey(file);
		return rsClient.stat(this.bucket, key).getFsize();
	}
}
