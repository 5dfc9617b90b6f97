package com.beldarex.doc;

import com.alvotec.util.StreamUtil;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

import java.io.InputStreamReader;

/**
 * XML or JSON data as text, with a button that reads it from a file.
 */
public class XDataField extends ToolbarButton {
	private Document2 editor;

	public XDataField(Document2 editor) {
		this.editor = editor;
		setIcon(Resource.getIcon("open"));
	}

	protected void execute() {
		String path = DocHelper.chooseFile(editor, new String[] { "xml", "json" }, "");
		if (path == null)
			return;
		try {
			setValue(StreamUtil.readAll(new InputStreamReader(DocUtils.openStream(path), "utf-8")));
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
	}
}
