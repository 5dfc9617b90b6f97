/*
 * Static helpers shared by the document editor: they build the reference expressions put into
 * templates, fill combo boxes and file choosers, open and save documents, and edit the link and
 * path properties of a Document2's active field. A class initializer creates the per-user working
 * folder and its subfolders when the class loads, and copyDocToClipboardAs and getAutosaveDir
 * place files there. The reference builders share one pattern: a name made only of letters,
 * digits, _ or @ yields a short dotted form, anything else a quoted call form, optionally wrapped
 * in {% %}. The one piece of shared mutable state is the last chosen file path, which later
 * chooseFile calls reuse.
 */
package com.beldarex.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.report.swing.ComboItem;
import com.report.swing.ComponentRegistry;
import com.report.swing.EditableCombo;
import com.report.swing.ErrorLogger;
import com.report.swing.ExtensionFilter;
import com.report.swing.FileChooser;
import com.report.swing.FormPanel;
import com.report.swing.ImagePreview;
import com.report.swing.Resource;
import com.report.swing.SqlBuilderDialog;
import com.report.swing.ObjectTransferable;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.FileUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.RowSetUtil;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;
import com.alvotec.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.dom4j.Element;

/**
 * Miscellaneous
 *
 */
public class DocHelper {
	/**
	 * Path chosen in the last approved local file dialog, shared by all documents in the process;
	 * chooseFile starts there when it gets no default path. It starts empty, and the remote branch
	 * never updates it.
	 */
	private static String lastDirectory = "";

	/**
	 * Per-user working folder: the home directory, with a trailing separator added by
	 * withSeparator, followed by .xdoc.
	 */
	private static String docDir = ResourceLocator.withSeparator(System.getProperty("user.home")) + ".xdoc";
	public static final String DIRECT_RUN_FLAG = "$DIRECT_RUN$"; 

	static {
		// Creates the working folder and its fixed subfolders once, at class load. Any exception
		// is swallowed, so a failure here leaves folders missing and only shows up later, when a
		// file is written there.
		try {
			if (!new File(docDir).exists()) {
				new File(docDir).mkdirs();
			}
			
			String[] dirs = {"autosave", "tmp", "style", "comp", "img", "shape", "font"};
			for (int i = 0; i < dirs.length; ++i) {
				if (!new File(docDir + "/" + dirs[i]).exists()) {
					new File(docDir + "/" + dirs[i]).mkdirs();
				}
			}
		} catch (Exception e) {
		}// ignore 
	}

	/**
	 * A field prefixed with __xpath__ skips table handling and becomes ${rest}. Otherwise a plain
	 * table and field give table.field; for example, emp and name give emp.name, or {%emp.name%}
	 * in pattern mode. Any other character switches to v(...), with each part passed through
	 * quoteSqlString. An empty field drops the field part in both forms, and an empty table counts
	 * as plain.
	 */
	public static String buildVarRef(Document2 doc, String table, String field, boolean bPatternMode) {
		if(field.startsWith("__xpath__")) return "${" + field.substring("__xpath__".length()) + "}";
		
		String var;
		if (isIdentifier(table) && isSimpleName(field))
			var = table + (field.length() > 0 ? "." + field : "");
		else
			var = "v(" + Base64Codec.quoteSqlString(table) +
				(field.length() > 0 ? "," + Base64Codec.quoteSqlString(field) : "") + ")";
		return (bPatternMode ? "{%" : "") + var + (bPatternMode ? "%}" : "");
	}
	
	//create a font size combobox
	public static EditableCombo createFontSizeCombo() {
		// Starts with a blank entry. Chinese locales list the named sizes in array order with
		// FONT_SIZE_CN labels, while other locales list them in reverse with FONT_SIZE_EN labels;
		// each item's value is the numeric size as text. The plain point sizes from 6 to 96 follow
		// as strings.
		EditableCombo fontSize = new EditableCombo();
		fontSize.setEditable(true);
		fontSize.addItem("");
		if(LocaleSettings.isChinese()) {
			for (int i = 0; i < XFont.FONT_SIZE.length; ++i) {
				fontSize.addItem(new ComboItem(String.valueOf(XFont.FONT_SIZE[i]), XFont.FONT_SIZE_CN[i]));
			}
		}else {
			for (int i = XFont.FONT_SIZE.length - 1; i >= 0 ; i--) {
				fontSize.addItem(new ComboItem(String.valueOf(XFont.FONT_SIZE[i]), XFont.FONT_SIZE_EN[i]));
			}
		}
		
		String[] fontSizes = {"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26"
				, "28", "36", "48", "72", "96"};
		for(int i = 0; i < fontSizes.length; ++i) {
			fontSize.addItem(fontSizes[i]);
		}
	
		return fontSize;
	}

	/**
	 * True when every character is a letter, digit, underscore or @; an empty string passes
	 * because the loop never runs.
	 */
	private static boolean isSimpleName(String field) {
		for (int i = 0; i < field.length(); ++i) {
			if(!Character.isLetterOrDigit(field.charAt(i)) && field.charAt(i) != '_' && (field.charAt(i) != '@')) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same character test as isSimpleName, used by the builders below for table, object, page and
	 * style names.
	 */
	private static boolean isIdentifier(String name) {
		for (int i = 0; i < name.length(); ++i) {
			if(!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_' && (name.charAt(i) != '@')) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The test runs on name1 and name2 joined, so one bad character in either part selects the
	 * quoted a(...) form; otherwise the result is $a.name1.name2.
	 */
	public static String buildDotRef(Document2 doc, String name1, String name2, boolean bPatternMode) {
		String var = isIdentifier(name1 + name2) ? "$a." + name1 + "." + name2
			: "a(" + Base64Codec.quoteSqlString(name1) + "," +
				Base64Codec.quoteSqlString(name2) + ")";
		return (bPatternMode ? "{%" : "") + var + (bPatternMode ? "%}" : "");
	}

	public static String buildPageRef(Document2 doc, String field, boolean bPatternMode) {
		String var;
		
		if (isIdentifier(field)) {
			var = "$p." + field;
		} else {
			var = "p(" + Base64Codec.quoteSqlString(field) + ")";
		}
		return (bPatternMode ? "{%" : "") + var + (bPatternMode ? "%}" : "");
	}

	/**
	 * A paragraph style adds a true flag: heading gives $s.heading.true, or s(quoted name,true)
	 * when the name has other characters.
	 */
	public static String buildStyleRef(Document2 doc, String name, boolean isParagraphStyle, boolean bPatternMode) {
		String var;
		
		if (isIdentifier(name)) {
			var = "$s." + name + (isParagraphStyle ? ".true" : "");
		} else {
			var = "s(" + Base64Codec.quoteSqlString(name) + (isParagraphStyle ? ",true" : "") + ")";
		}
		return (bPatternMode ? "{%" : "") + var + (bPatternMode ? "%}" : "");
	}

	public static String wrapVarRef(Document2 doc, String table, String field) {
		return buildVarRef(doc, table, field, true);
	}

	public static String wrapDotRef(Document2 doc, String name1, String name2) {
		return buildDotRef(doc, name1, name2, true);
	}

	public static String wrapPageRef(Document2 doc, String field) {
		return buildPageRef(doc, field, true);
	}

	public static String passThrough(Document2 doc, String value) throws HgException {
		return value;
	}
	
	/**
	 * Returns the chosen path, or null when the dialog is cancelled. A single extension $img
	 * stands for jpg, png and gif, and it adds an image preview to the local dialog.
	 */
	public static String chooseFile(Document2 doc, String[] exts, String defaultPath) {
		String path = null;
		boolean isImage = exts.length == 1 && exts[0].equals("$img");
		if (isImage)
			exts = new String[] {"jpg", "png", "gif"};
		
		// Pending edits are committed before any dialog opens. With remote files, the doc's file
		// service picks the file; otherwise a local chooser opens at defaultPath, or at
		// lastDirectory when defaultPath is null or empty.
		doc.commitEdit();
		if(doc.useRemoteFiles(true)) {
			path = doc.fileService.chooseFile(exts, defaultPath != null && defaultPath.length() > 0
					? defaultPath : lastDirectory);
		}else {
			DocFileChooser fd =
				new DocFileChooser();
			fd.setPath(defaultPath != null && defaultPath.length() > 0 ? defaultPath : lastDirectory);
			fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (isImage) {
				ImagePreview accessory = new ImagePreview(fd);
				fd.addPropertyChangeListener(accessory);
				fd.setAccessory(accessory);
			}

			fd.setFileFilter(new ExtensionFilter(exts));
			
			// Only an approved local choice updates lastDirectory, and it stores the full chosen
			// path.
			if (fd.showOpenDialog(doc) == JFileChooser.APPROVE_OPTION) {
				path = fd.getPath();
				lastDirectory = path;
			}
		}
		return path;
	}
	
	/**
	 * Builds a chooser with one extension filter for each entry of getFileTypes, in that list's
	 * order, and then another xdoc filter.
	 */
	public static JFileChooser createFileChooser() {

		FileChooser fileChooser = new FileChooser();

		List items = getFileTypes();
		for(int i = 0; i < items.size(); i++) {
			ComboItem item = (ComboItem) items.get(i);
			fileChooser.addChoosableFileFilter(new ExtensionFilter(item.value, item.label));
		}
		fileChooser.addChoosableFileFilter(new ExtensionFilter("xdoc", "xdoc"));
		
		return fileChooser;
	}
	
	/**
	 * Returns ComboItems whose value is the file extension and whose label is the display name:
	 * the fixed formats come first, then every name from FormatRegistry.getWriteableNames, with
	 * the name used for both. A fresh list is built on each call, so callers may change it.
	 */
	public static List getFileTypes() {
		List items = new ArrayList();

		items.add(new ComboItem("xdoc", "xdoc"));
		items.add(new ComboItem("jdoc", "jdoc"));
		items.add(new ComboItem("docx", "MSWord2007"));
		items.add(new ComboItem("pdf", "pdf"));
		items.add(new ComboItem("epub", "EPUB"));
		items.add(new ComboItem("png", "png"));
		items.add(new ComboItem("fpd", "fpd"));
		items.add(new ComboItem("jar", "jar"));
		items.add(new ComboItem("zip", "zip"));
		
		items.add(new ComboItem("rtf", "RTF"));
		items.add(new ComboItem("xls", "Excel"));
		items.add(new ComboItem("ppt", "PPT"));
		items.add(new ComboItem("csv", "CSV"));
		items.add(new ComboItem("txt", "Text"));
		items.add(new ComboItem("html", "HTML"));
		items.add(new ComboItem("swf", "swf(Flash)"));
		items.add(new ComboItem("svg", "svg"));

		items.add(new ComboItem("png.zip", "png.zip"));

		items.add(new ComboItem("jpg", "jpg"));
		items.add(new ComboItem("gif", "gif"));
		
		String[] extraFormats = FormatRegistry.getWriteableNames();
		for(int i = 0; i < extraFormats.length; i++) {
			items.add(new ComboItem(extraFormats[i], extraFormats[i]));
		}
		return items;
	}

	public static String getDocDir() {
		return docDir;
	}

	public static String getAutosaveDir() {
		return docDir + "/autosave";
	}

	/**
	 * Reads the raw path text of the active field: pathData for a PathField, shapeContent for a
	 * ShapeField, and an empty string for any other field.
	 */
	protected static String getSelectedPathAttr(Document2 doc) {
		FieldInstance field = doc.getActiveField();
	
		if (field instanceof PathField) {
			PathField path = (PathField) field;
			return path.model.getProperty("pathData");
		} else if (field instanceof ShapeField) {
			ShapeField shapeNode = (ShapeField) field;
			return shapeNode.model.getProperty("shapeContent");
		}
		return "";
	}

	/**
	 * Counterpart of getSelectedPathAttr. Other field types get no property change, but the
	 * document is still marked changed and the field is reselected and repainted.
	 */
	protected static void setSelectedPathAttr(Document2 doc, String s) {
		FieldInstance field = doc.getActiveField();
	
		if (field instanceof PathField) {
			PathField path = (PathField) field;
			path.setProperty("pathData", s);
		} else if (field instanceof ShapeField) {
			ShapeField shapeNode = (ShapeField) field;
			shapeNode.setProperty("shapeContent", s);
		}
		
		doc.documentChanged();
		doc.select(field);
		field.repaint();
	}

	/**
	 * Decodes percent escapes in the URL's file part with the file.encoding charset, or utf-8 if
	 * that property is unset; for example, file:/C:/My%20Docs/a.xdoc gives /C:/My Docs/a.xdoc. If
	 * decoding fails, the undecoded file part is returned.
	 */
	public static String urlToPath(URL url) {
		String ret = url.getFile();
		try {
			ret = URLDecoder.decode(ret, System.getProperty("file.encoding", "utf-8"));
		}catch(Exception e) {}
		return ret;
	}

	public static List parseFileList(String text) {
		URL url = null;
		String[] lines;
		List ret = new ArrayList();
		
		lines = text.split("\n");
		for(int i = 0; i < lines.length; i++) {
			if(lines[i].startsWith("file://")) {
				try {
					lines[i] = urlToPath(new URL(lines[i]));
				}catch(Exception e) {
				}
			}
	
			File file = new File(lines[i]);
			if(!file.exists()) {
				ret = null;
				break;
			}
			
			ret.add(file);
		}
		return ret;
	}
	
	public static void copyDocToClipboard(DragData data) {
		copyDocToClipboardAs(data, "");
	}

	/**
	 * Saves the data as an .xdoc in the working folder and puts that file on the system clipboard
	 * as a file list. The name is the localized doc.Share text plus fileName, with a counter from
	 * 1 to 9 on retries: for fileName x the tries run from ...x.xdoc and ...x1.xdoc up to
	 * ...x9.xdoc. An HgException moves on to the next name; after ten failures i is 10 and a
	 * message is shown.
	 */
	public static void copyDocToClipboardAs(DragData data, String fileName) {
		int i = 0;
		for(; i < 10; i++) { //Try at most 10 times.
			try {
				String filePath = DocHelper.docDir + "/" + LocaleSettings.getString("doc.Share")
					+ fileName + ".xdoc";
				if(i > 0) {
					filePath = DocHelper.docDir + "/" + LocaleSettings.getString("doc.Share")
						+ fileName + i + ".xdoc";
				}
				DocUtils.save(data, filePath);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ObjectTransferable(
					Arrays.asList(new File(filePath)), DataFlavor.javaFileListFlavor), null);
				break;
			}catch(HgException e) {
			}
		}
		if(i >= 10) {
			ErrorLogger.showMessage(LocaleSettings.getString(
				"doc.OverMaxShare", String.valueOf(i)));
		}
	}
	
	public static void showHrefDialog(Document2 document, JComponent parent) {
		DocHelper.showHrefDialogFor(document, null, parent);
	}
	
	/**
	 * Edits the link of an input element, a button field, a text run or a field. The stored link
	 * text holds href, target and method, separated by newlines.
	 */
	public static void showHrefDialogFor(Document2 doc, InputElement inputel, JComponent parent) {
		String href = "";
		Object t = null;
		
		// Source order: the given input element, else the model of an active button field, else
		// the active content. For a non-empty text run the href falls back to the selected text
		// and then to the run's whole text, so a selected URL can become the link.
		if(inputel != null) {
			t = inputel;
			href = inputel.option;
		}else if((doc.getActiveField() instanceof FieldSizes) && 
				((FieldSizes) doc.getActiveField()).model.getProperty("type").equals("button") ) {
			t = ((FieldSizes) doc.getActiveField()).model;
			href = ((InputElement) t).option;
		}else {
			t = doc.getActiveField().getContent();
			if(t instanceof TextRun) {
				if(((TextRun) t).attributes.text.length() > 0) {
					href = ((TextRun) t).attributes.href;
					if(href.length() == 0) {
						href = doc.getActiveField().getSelection(true, false).getText().toString();
					}
					if(href.length() == 0) {
						href = ((TextRun) t).attributes.text;
					}
				}else if(doc.getActiveField() instanceof FieldInstance) {
					t = doc.getActiveField();
					href = ((FieldInstance) t).model.getProperty("href");
				}
			}else if(t instanceof FieldInstance) {
				href = ((FieldInstance) t).model.getProperty("href");
			}
		}

		if(!href.startsWith("mailto:") && href.indexOf('@') > 0
				&& href.indexOf('.') > href.indexOf('@')) {
			href = "mailto:" + href;
		}

		FormPanel set = new LinkPropertiesPanel();
		String[] values = href.split("\n");
		set.setValue("href", values[0]);
		if(values.length > 1) set.setValue("target", values[1]);
		if(values.length > 2) set.setValue("method", values[2]);
		if(inputel != null && href.length() == 0) {
			set.setValue("href", "http://");
			set.setValue("method", "post");
		}
		
		final FormPanel form = set;
		LinkTargetList targets = new LinkTargetList(doc);
		// Picking an entry in the target list copies its action command into the form's target
		// field.
		targets.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				form.setValue("target", e.getActionCommand());
			}
		});
		if(JOptionPane.showConfirmDialog(parent, new Object[] {set, targets}, LocaleSettings.getString("doc.Href"),
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			StringBuffer buf = new StringBuffer();
			buf.append(set.getValue("href"));
			if(!buf.toString().startsWith("act:") && !buf.toString().startsWith("js:")) {
				buf.append("\n").append(set.getValue("target"));
				buf.append("\n").append(set.getValue("method"));
			}
			href = buf.toString().trim();
			if(t instanceof TextRun) {
				doc.getActiveField().setTextAttr("href", href);
			}else if(t instanceof InputElement) {
				((InputElement) t).option = href;
				// A value containing {% is also written with setAttribute, besides the option
				// field.
				if(href.indexOf("{%") >= 0) {
					((InputElement) t).setAttribute("option", href);
				}
			}else if(t instanceof FieldInstance) {
				((FieldInstance) t).model.setProperty("href", href);
				// As for input elements, a {% value is also written as an attribute besides the
				// property.
				if(href.indexOf("{%") >= 0) {
					((FieldInstance) t).model.setAttribute("href", href);
				}
			}
		}
	}

	public static void resolveDocPaths(DragData data) {
		resolvePaths(data.figures);
		resolvePaths(data.blocks);
	}
	
	/**
	 * Walks the element tree depth first and replaces each ImageElement src in place with the
	 * result of ImageUtil.resolvePath. The children of every element, image or not, are visited.
	 */
	private static void resolvePaths(List list) {
		for(int i = 0; i < list.size(); ++i) {
			Element2 element = (Element2) list.get(i);
			if(element instanceof ImageElement) {
				ImageElement image = (ImageElement) element;
				image.src = ImageUtil.resolvePath(image.src);
			}
			if(element.children.size() > 0) {
				resolvePaths(element.children);
			}
		}
	}

	/**
	 * Only fields whose data property starts with ${ open an editor panel. The first matching type
	 * in the chain picks the panel index, and other types do nothing.
	 */
	public static void routeToSection(Document2 doc, FieldInstance field) {
		if(field.model.getProperty("data").startsWith("${")) {
			if(field instanceof CrossTableItem ) {
				doc.getPanel(2).showFor(field);
			}else if(field instanceof DictionaryField ) {
				doc.getPanel(1).showFor(field);
			}else if(field instanceof PageSetNode ) {
				doc.getPanel(3).showFor(field);
			}else if(field instanceof DocBlock ) {
				doc.getPanel(7).showFor(field);
			}else if(field instanceof ParagraphField) {
				doc.getPanel(0).showFor((ParagraphField) field);
			}
		}
	}

	/**
	 * Database features stay on unless doc.dbEnable is set to something other than the exact
	 * string true.
	 */
	public static boolean isDbEnabled() {
		return SysMgr.getProperty("doc.dbEnable", "true").equals("true");
	}

	public static void loadDocInto(Document2 doc, SqlBuilderDialog dlg)
	  throws Exception {
		DragData data = doc.getDragData();
		// A non-empty xdataUrl means the data is loaded from it before the document is read.
		if(data.xdataUrl.length() > 0) {
			data.loadXData(null);
		}
		
		if(data.document != null) {
			//unwrap <xdata> <row />
			Element root = data.document.getRootElement();
			// Unwraps one layer: if the root is xdata and its first child is row, that row is
			// reparsed as the new document and replaces data.document. For example,
			// <xdata><row><a/></row></xdata> becomes <row><a/></row>.
			if(root.getName().equals("xdata") && root.elementIterator().hasNext()) {
				Element row = root.elementIterator().next();
				if(row!=null && row.getName().equals("row")) {
					data.document = XmlUtil.parseText(row.asXML());
					root = data.document.getRootElement();
				}
			}
			
			dlg.setDocument(root);
		}
	}

	/**
	 * Maps a type code to an icon resource name; codes not listed get rectangle.
	 */
	protected static Icon iconFor(int type) {
		String filename = "rectangle";
		if(type == 6) {
			filename = "stext";
		}else if(type == 16) {
			filename = "img";
		}else if(type == 22) {
			filename = "barcode";
		}else if(type == 23) {
			filename = "dic";
		}else if(type == 17) {
			filename = "chart";
		}else if(type == 19) {
			filename = "html";
		}else if(type == 21) {
			filename = "extele";
		}else if(type == 24) {
			filename = "switch";
		}
		
		return Resource.getIcon(filename);
	}
	
	public static void fillSelectable(Component parent, com.report.swing.FormDialog tmp, String sql,
		  String firstKey) {
		try {
			RowSet values;
			// An empty source gives an empty row set. Text that doesn't start with <, [ or { and
			// has no newline is taken as a resource location and read as UTF-8; anything else is
			// parsed directly as row-set text.
			if (sql.length() > 0) {
				String xml;
				if ("<[{".indexOf(sql.charAt(0)) < 0 && sql.indexOf('\n') < 0) {
					xml = StreamUtil.readAll(new InputStreamReader(
							new ResourceLocator(sql).getInputStream(), "utf-8"));
				} else {
					xml = sql;
				}
				values = RowSetUtil.parseRowSet(xml);
			} else {
				values = new RowSet();
			}
			Row row = RowPicker.pick(parent,
					values);
			if (row != null) {
				// The first column's value is stored twice, under firstKey and under its own
				// column name, and each other column is stored under its name. A cancelled pick
				// returns null and changes nothing, and any failure is shown as an error relative
				// to parent.
				for (int i = 0; i < row.fieldSize(); i++) {
					if (i == 0)
						tmp.setItemValue(firstKey, row.get(i).toString());
					tmp.setItemValue(row.fieldAt(i).name, row.get(i).toString());
				}
			}
		} catch (Exception e) {
			ErrorLogger.showError(parent, e);
		}
	}
	
	public static void openDocWindow(String filePath, String xmlDoc) {
		final JFrame win = new JFrame(filePath);
		win.setIconImage(Resource.getIcon("xdoc").getImage());
		// Closing goes through confirmClose. The window is disposed when the user confirms.
		win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		final Document2 doc = new Document2();
		doc.frame = win;

		// The frame is disposed only when confirmClose returns true, so a declined close keeps the
		// window open.
		win.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if(doc.confirmClose()) 
					win.dispose();
			}
		});
		
		win.getContentPane().add(doc);
		// The 800 by 600 bounds are set before the frame is shown and maximized. The document is
		// opened only after the frame is visible and the document is marked standalone.
		win.setBounds(0, 0, 800, 600);
		win.setVisible(true);
		doc.setStandalone(true);
		win.setExtendedState(Frame.MAXIMIZED_BOTH);
		doc.open(filePath, xmlDoc);	
	}

	public static void saveDocument(JComponent parent, DragData data, String filePath) {
		// Nothing is saved when parent is null; otherwise a save error is reported against parent.
		if (parent != null) {
			try {
				DocUtils.save(data, filePath);
			} catch (HgException e) {
				ErrorLogger.showError(parent, e);
			}
		}
	}
	
	public static void populateDashPatterns(JComboBox b) {
		b.addItem("0");
		b.addItem("2");
		b.addItem("5");
		b.addItem("5,2");
		b.addItem("10");
		b.addItem("10,2");
		b.addItem("~M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z");
		b.addItem("d1");
		b.addItem("d2");
		b.addItem("d3");
		b.addItem("d4");
		b.addItem("g1");
		b.addItem("g2");
		b.addItem("g3");
		b.addItem("g4");
		b.addItem("s1");
		b.addItem("s2");
		b.addItem("s3");
		b.addItem("s4");
		b.addItem("@$");
		b.addItem("@@");
	}
	
	/**
	 * Adds 15 choices: 0, 0.5, 0.8, the whole numbers 1 to 10, then 15 and 20.
	 */
	public static void populateScales(JComboBox b) {
		b.addItem("0");
		b.addItem("0.5");
		b.addItem("0.8");
		for(int i = 1; i <= 10; i++) {
			b.addItem(String.valueOf(i));
		}
		b.addItem("15");
		b.addItem("20");
	}

	/**
	 * Recurses up through enclosing fields until the parent is a DocPane, then scrolls that pane
	 * to the outermost field's bounds, which are in the pane's coordinates. A field with no
	 * parent, or whose parent is neither type, is not scrolled.
	 */
	public static void scrollIntoView(FieldInstance item) {
		Container parent = item.getParent();	
		if(parent != null) {
			if(parent instanceof FieldInstance) {
				scrollIntoView((FieldInstance) parent);
			}else if(parent instanceof DocPane) {
				((DocPane) parent).scrollRectToVisible(item.getBounds());
			}
		}
	}
}
