/*
 * Swing component around a Document2 editor that offers a plain API for opening, creating,
 * switching, saving, printing and closing documents; each method delegates to the editor. XDoc
 * objects pass documents in and out by wrapping the editor's DragData. The view type constants are
 * string values for the viewType parameters.
 */
package com.hg.xdoc;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.Document2;
import com.report.swing.ErrorLogger;
import com.alvotec.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public class XDocBuilder extends JComponent {
	private Document2 editor;
	public static final String VIEW_TYPE_TEXT = "text";
	public static final String VIEW_TYPE_TABLE = "table";
	public static final String VIEW_TYPE_PAGE = "page";
	public static final String VIEW_TYPE_WEB = "web";

	public XDocBuilder() {
		// SysMgr is initialised before the editor is created.
		SysMgr.init();
		editor = new Document2();
		setLayout(new BorderLayout());
		add(editor, BorderLayout.CENTER);
		setPreferredSize(new Dimension(200, 200));
	}
	
	public int getXDocCount() {
		return editor.getDocCount();
	}

	public int activeIndex() {
		return editor.getActiveIndex();
	}

	public void activeXDoc(int index) {
		editor.activate(index);
	}

	public XDoc getXDoc() {
		return new XDoc(editor.getActivePane().getDocument());
	}

	public XDoc getXDoc(int index) {
		// Unlike getXDoc(), this switches the active document to index as a side effect.
		editor.activate(index);
		return new XDoc(editor.getActivePane().getDocument());
	}

	public void setXDoc(XDoc doc) {
		editor.setDocument(doc.getDoc());
	}

	public void open() {
		editor.showOpen(false);
	}
	
	public void open(XDoc doc) {
		editor.addDocument(doc.getDoc());
	}

	public void open(String file) {
		open(file, "");
	}
	
	/**
	 * An empty viewType is passed when none is given; any error is shown in a dialog instead of
	 * being thrown.
	 */
	public void open(String file, String viewType) {
		try {
			editor.openUrl(file, viewType);
		} catch (Throwable err) {
			ErrorLogger.showError(editor, err);
		}
	}

	public void create(String viewType) {
		editor.newDocument(viewType);
	}

	public void create() {
		editor.newBlank();
	}

	public void create(XDoc doc) {
		// Clears the file name before adding the document, unlike open(XDoc).
		doc.getDoc().fileName = "";
		editor.addDocument(doc.getDoc());
	}

	public void save() {
		editor.saveDocument(false);
	}

	public void print() {
		editor.printDocument();
	}


	public void print(String printerName) {
		try {
			// Prints the active document; failures are shown in a dialog.
			DocExporter.printDocument(getXDoc().getDoc(), printerName);
		} catch (Throwable err) {
			ErrorLogger.showError(editor, err);
		}
	}

	public void close() {
		editor.closeDocument(true);
	}

	public void closeAll() {
		editor.closeAllDocuments();
	}

	public void saveOption() {
		editor.saveOptions();
	}

	public void setLafVisible(boolean lafVisible) {
		editor.setLafVisible(lafVisible);
	}
	public void setFullVisible(boolean fullVisible) {
		editor.setFullVisible(fullVisible);
	}
	
	public void setUser(String user) {
		editor.user = user;
	}

	public void about() {
		editor.showAbout();
	}

	public void destroy() {
		editor.destroy();
	}

	protected Document2 getEditor() {
		return editor;
	}

	public static void main(String[] args) {
		// Runs the editor standalone through Document2.launch.
		Document2.launch(args);
	}
}
