package com.hg.doc.account;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;
import com.alvotec.util.DateUtil;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OssStore implements FileStore {
	public final static String PREFIX = "ali://";
	private OSSClient client;
	private String bucket = "xdoc";
	private int maxSize;

	public OssStore(String root) throws Exception {
		this.bucket = root.substring(PREFIX.length());
		if (this.bucket.endsWith("/")) {
			this.bucket = this.bucket.substring(0, this.bucket.length() - 1);
		}
		maxSize = RowConverter.toInt(SysMgr.getProperty("doc.store.maxSize", 4096 + "")) * 1024;
		String accessKey = SysMgr.getProperty("doc.store.accessKey", "");
		String secretKey = SysMgr.getProperty("doc.store.secretKey", "");
		String endPoint = SysMgr.getProperty("doc.store.endPoint", "");
		client = new OSSClient(endPoint, accessKey, secretKey);
	}

	/**
	 * Replaces any existing object in four steps: size check, existence lookup, delete if found,
	 * then a put with an explicit content length. Client failures are rethrown wrapped in
	 * IOException.
	 */
	public void save(String file, byte[] bs) throws IOException {
		if (maxSize > 0 && bs.length > maxSize) {
			throw new IOException("数据大小" + bs.length + "," + "超出限制:" + maxSize);
		}
		boolean exists = exists(file);
		String key = toKey(file);
		try {
			if (exists) {
				client.deleteObject(bucket, key);
			}
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentLength(bs.length);
			client.putObject(this.bucket, key, new ByteArrayInputStream(bs), meta);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public OutputStream openOutputStream(String file) {
		return new FileOutputBuffer(this, file);
	}

	/**
	 * Yields 0 when the metadata call throws for any reason, so a missing key and a failed request
	 * look the same.
	 */
	public long lastModified(String file) {
		String key = toKey(file);
		try {
			return client.getObjectMetadata(bucket, key).getLastModified().getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean exists(String file) {
		if (lastModified(file) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With dirsOnly, returns the names of marker keys exactly one level below src. Otherwise it
	 * returns the files directly in src, whose keys have no further slash. A negative start
	 * returns all files.
	 */
	public RowSet list(boolean dirsOnly, String src, int start, int count) throws Exception {
		if (!src.endsWith("/")) {
			src = src + "/";
		}
		String bdir = toKey(src);
		List<Field> fields = new ArrayList<Field>();
		fields.add(new Field("NAME"));
		if (!dirsOnly) {
			fields.add(new Field("SIZE"));
			fields.add(new Field("DATE"));
		}
		RowSet rows = new RowSet(fields);
		// fileNo counts files only, so start and count page the file listing but not directories.
		// With start 10 and count 5, files 10 to 14 are added, and the scan stops once file 15 has
		// been counted.
		int fileNo = -1;
		boolean done = false;
		String marker = null;
		while (!done) {
			ListObjectsRequest request = new ListObjectsRequest();
			String x = this.bucket;
			request.setBucketName(x);
			int pageSize = 1000;
			request.setPrefix(bdir);
			request.setMaxKeys(new Integer(pageSize));
			if (marker != null) {
				request.setMarker(marker);
			}
			ObjectListing list = client.listObjects(request);
			marker = list.getNextMarker();
			List<OSSObjectSummary> objs = list.getObjectSummaries();
			// A page shorter than pageSize, or one with no next marker, is the last one.
			if (objs.size() < pageSize || marker == null) {
				done = true;
			}
			for (int i = 0; i < objs.size(); i++) {
				if (start >= 0 && fileNo - start >= count) {
					done = true;
					break;
				}
				OSSObjectSummary obj = objs.get(i);
				String key = obj.getKey();
				if (key.equals(bdir)) {
					continue;
				}
				if (dirsOnly) {
					if (key.indexOf('/', bdir.length()) == key.length() - 1) {
						rows.add().set("NAME", key.substring(bdir.length(), key.length() - 1));
					}
				} else if (key.indexOf('/', bdir.length()) < 0) {
					fileNo++;
					if (start < 0 || fileNo >= start && fileNo - start < count) {
						Row row = rows.add();
						row.set("NAME", key.substring(bdir.length()));
						row.set("SIZE", Base64Codec.formatSize(obj.getSize()));
						row.set("DATE", DateUtil.format(obj.getLastModified()));
					}
				}
			}
		}
		return rows;
	}

	public void mkdir(String path) throws Exception {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		if (!exists(path)) {
			save(path, new byte[0]);
		}
	}

	/**
	 * Without a trailing slash, the object is deleted if it exists. Otherwise the path is treated
	 * as a directory, but only when a marker object file/ exists.
	 */
	public void delete(String file) throws Exception {
		if (file.endsWith("/")) {// 删除整个目录
			String path = toKey(file);
			deletePrefix(path);
		} else {// 删除单个文件
			if (exists(file)) {
				client.deleteObject(bucket, toKey(file));
			} else {// 可能删除的是目录
				if (exists(file + "/")) {
					String path = toKey(file) + "/";
					deletePrefix(path);
				}
			}
		}
	}

	private void deletePrefix(String path) throws Exception {
		// Every key under the prefix is removed, page by page, including the directory marker
		// itself.
		String marker = null;
		ObjectListing listing;
		do {
			ListObjectsRequest request = new ListObjectsRequest(bucket);
			request.setPrefix(path);
			if (marker != null) {
				request.setMarker(marker);
			}
			listing = client.listObjects(request);
			List<String> keys = new ArrayList<String>();
			List<OSSObjectSummary> objs = listing.getObjectSummaries();
			for (int i = 0; i < objs.size(); i++) {
				keys.add(objs.get(i).getKey());
			}
			DeleteObjectsRequest req = new DeleteObjectsRequest(bucket);
			req.setKeys(keys);
			client.deleteObjects(req);
			marker = listing.getNextMarker();
		} while (listing.isTruncated() && marker != null);
	}

	public boolean accepts(String file) {
		return file.startsWith(PREFIX);
	}

	public InputStream openInputStream(String file) throws Exception {
		String key = toKey(file);
		OSSObject obj = client.getObject(bucket, key);
		return obj.getObjectContent();
	}

	private String toKey(String src) {
		return src.substring(PREFIX.length() + bucket.length() + 1);
	}

	/**
	 * Like lastModified, this also returns 0 when the metadata call fails.
	 */
	public long length(String file) {
		String key = toKey(file);
		try {
			return client.getObjectMetadata(bucket, key).getContentLength();
		} catch (Exception e) {
			return 0;
		}
	}
}
