/*
 * Wraps one DragData document; the public constructor loads it from a URL with an empty format
 * hint, and toXml and toJson serialize it.
 */
package com.hg.xdoc;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.DragData;
import com.beldarex.doc.JsonConverter;
import com.beldarex.doc.TransferUtil;

public class XDoc {
	private DragData doc;

	protected DragData getDoc() {
		return doc;
	}

	protected XDoc(DragData doc) {
		this.doc = doc;
	}

	public XDoc(String url) throws Exception {
		this(DocExporter.readDocumentWithHint(url, ""));
	}

	public String toXml() {
		return TransferUtil.toXml(getDoc(), true);
	}

	public String toJson() {
		return JsonConverter.toJson(getDoc());
	}
}
