package com.hg.xdoc;

import com.beldarex.doc.DocIO;
import com.beldarex.doc.DragData;
import com.beldarex.doc.JsonUtil;
import com.beldarex.doc.TransferUtil;

public class XDoc {
	private DragData doc;

	protected DragData getDoc() {
		return doc;
	}

	/**
	 * Wraps a document that is already loaded.
	 */
	protected XDoc(DragData doc) {
		this.doc = doc;
	}

	/**
	 * Loads from the URL with an empty format argument.
	 */
	public XDoc(String url) throws Exception {
		this(DocIO.load(url, ""));
	}

	public String toXml() {
		return TransferUtil.toXml(getDoc(), true);
	}

	public String toJson() {
		return JsonUtil.toJson(getDoc());
	}
}
