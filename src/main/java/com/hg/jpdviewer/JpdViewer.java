package com.hg.jpdviewer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The .jpd viewer: opens a .jpd (a zip of documents under com/hg/jpd/, see Jpd) and shows one of
 * its documents either in the document view (type 0: ToolPanel with the SidePanel beside it) or in
 * the slide view (type 1, and 2 for plain images: DocumentPanel). viewer.cfg in the file sets the
 * type, the tool bar, the navigation pane, page animation and the aspect ratio.
 */
public class JpdViewer extends JPanel {
	public ActionListener openAction = new CommandHandler(this, CommandHandler.CMD_OPEN);
	public ActionListener saveAction = new CommandHandler(this, CommandHandler.CMD_SAVE);
	public ActionListener printAction = new CommandHandler(this, CommandHandler.CMD_PRINT);
	private JFrame frame;
	private ArrayList documents;
	private Document2 document;
	private ToolPanel toolPanel;
	private SidePanel sidePanel;
	private DocumentPanel documentPanel;
	private JSplitPane split;
	private int type = 0;
	/** the type set before a file was open, which the file's viewer.cfg doesn't change; -1 for none */
	private int requestedType = -1;
	private boolean barVisible = true, navVisible = true, animate = true, keepAspect = true;
	private String path;
	private byte[] source;
	private static final String JPD = "com/hg/jpd/";
	private JApplet applet;
	private String xdocServer = "", key = "";
	private String[] readFormats = {}, writeFormats = {};

	public JpdViewer() {
		super(new BorderLayout());
	}

	/**
	 * In an applet: links go to the page through the applet's context, and messages are shown.
	 */
	public JpdViewer(JApplet applet) {
		this();
		this.applet = applet;
	}

	/**
	 * The document server that converts the other formats, and the key it is called with; "" for
	 * none.
	 */
	public void setXDocServer(String server, String key) {
		xdocServer = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
		this.key = key;
	}

	/**
	 * The formats, comma-separated, that are opened through the document server.
	 */
	public void setReadFormat(String formats) {
		readFormats = formats.split(",");
	}

	/**
	 * The formats, comma-separated, that are saved through the document server.
	 */
	public void setWriteFormat(String formats) {
		writeFormats = formats.split(",");
	}

	/**
	 * True when the document server is set and converts the format of the path.
	 */
	private boolean isServerFormat(String[] formats, String p) {
		String ext = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
		return xdocServer.length() > 0 && Arrays.asList(formats).contains(ext);
	}

	/**
	 * The file in the format from, in the format to, as the document server converts it.
	 */
	private byte[] convert(byte[] data, String from, String to) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(xdocServer + "/xdoc?_func=" + from + "2" + to + "&_key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		OutputStream out = c.getOutputStream();
		out.write(data);
		out.close();
		boolean ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
		InputStream in = ok ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) {
			Base64Util.copy(in, b);
			in.close();
		}
		if (!ok) {
			throw new IOException(c.getResponseCode() + " " + b.toString("UTF-8"));
		}
		return b.toByteArray();
	}

	/**
	 * Standalone: the viewer may run from inside a .jpd (written with the viewer), and then shows
	 * the documents it finds on the class path.
	 */
	public void setFrame(JFrame f) {
		frame = f;
		if (JpdViewer.class.getResource("/" + JPD + "0/info") != null) {
			try {
				readConfig(JpdViewer.class.getResourceAsStream("/" + JPD + "viewer.cfg"));
				setDocuments(readDocuments(null));
			} catch (IOException e) {
				showMessage(e.getMessage());
			}
		}
	}

	/**
	 * Asks for a .jpd file and opens it.
	 */
	public void open() {
		FileChooserBase chooser = new FileChooserBase();
		chooser.setFileFilter(new ExtensionFileFilter(xdocServer.length() > 0 ? readFormats : new String[] {"jpd", "jar", "zip"}));
		if (path != null) {
			chooser.setPath(path);
		}
		if (chooser.showOpenDialog(this) == FileChooserBase.APPROVE_OPTION) {
			open(chooser.getPath());
		}
	}

	/**
	 * Opens a .jpd from a file path or a URL and shows its first document, at the page where it
	 * was left when it was last open here (see writeState). Another format of the read formats is
	 * converted to .jpd by the document server first. A failure is reported and leaves the viewer
	 * as it was.
	 */
	public void open(String s) {
		try {
			InputStream in = s.indexOf(":/") > 1 ? new URL(s).openStream() : new FileInputStream(s);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				Base64Util.copy(in, b);
			} finally {
				in.close();
			}
			byte[] data = b.toByteArray();
			HashMap entries = readEntries(data);
			ArrayList list = readDocuments(entries);
			if (list.isEmpty() && isServerFormat(readFormats, s)) {
				data = convert(data, s.substring(s.lastIndexOf('.') + 1).toLowerCase(), "jpd");
				entries = readEntries(data);
				list = readDocuments(entries);
			}
			if (list.isEmpty()) {
				throw new IOException(Resource.getString("jpd.NotJpd", s));
			}
			byte[] cfg = (byte[]) entries.get(JPD + "viewer.cfg");
			readConfig(cfg == null ? null : new ByteArrayInputStream(cfg));
			path = s;
			source = data;
			setDocuments(list);
			Preferences p = Preferences.userNodeForPackage(JpdViewer.class);
			if (s.equals(p.get("path", null))) {
				navTo(p.getInt("page", 0), 0, 0);
			}
		} catch (Exception e) {
			showMessage(Resource.getString("jpd.OpenError", s) + "\n" + e);
		}
	}

	private static HashMap readEntries(byte[] data) throws IOException {
		HashMap entries = new HashMap();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
			ByteArrayOutputStream eb = new ByteArrayOutputStream();
			Base64Util.copy(zin, eb);
			entries.put(e.getName(), eb.toByteArray());
		}
		return entries;
	}

	private static ArrayList readDocuments(Map entries) throws IOException {
		ArrayList list = new ArrayList();
		for (int i = 0; entries == null ? JpdViewer.class.getResource("/" + JPD + i + "/info") != null : entries.containsKey(JPD + i + "/info"); i++) {
			list.add(new Document2(entries, JPD + i + "/"));
		}
		return list;
	}

	/**
	 * viewer.cfg: int type, then bar, navigation, animation and aspect ratio flags.
	 */
	private void readConfig(InputStream in) throws IOException {
		if (in != null) {
			DataInputStream d = new DataInputStream(in);
			type = d.readInt();
			barVisible = d.readBoolean();
			navVisible = d.readBoolean();
			animate = d.readBoolean();
			keepAspect = d.readBoolean();
		}
	}

	/**
	 * A single document, such as a Jpd written to memory (Jpd.setViewer).
	 */
	public void setDocument(Document2 d) {
		ArrayList list = new ArrayList();
		list.add(d);
		path = null;
		source = null;
		setDocuments(list);
	}

	private void setDocuments(ArrayList list) {
		documents = list;
		toolPanel = new ToolPanel(this, list);
		sidePanel = new SidePanel(list, this);
		documentPanel = new DocumentPanel(this, list);
		documentPanel.setAnimate(animate);
		documentPanel.setKeepAspect(keepAspect);
		showDocument((Document2) list.get(0));
		setType(requestedType >= 0 ? requestedType : type);
	}

	/**
	 * Shows one document of the open file in both views and the navigation pane.
	 */
	public void showDocument(Document2 d) {
		document = d;
		toolPanel.setDocument(d);
		sidePanel.showDocument(d);
		documentPanel.setDocument(d);
	}

	/**
	 * 0 the document view, 1 the slide view, 2 the slide view of plain images: no tool bar, no
	 * animation, stretched. The page shown stays. Set before a file is open, it wins over the
	 * file's own type.
	 */
	public void setType(int t) {
		int[] pos = documents == null ? null : getCurrentView().getPageSelection();
		type = t;
		if (t == 2) {
			barVisible = false;
			animate = false;
			keepAspect = false;
		}
		if (documents == null) {
			requestedType = t;
			return;
		}
		removeAll();
		ViewerBase v = getCurrentView();
		add(v.toolBar, BorderLayout.NORTH);
		if (t == 0) {
			split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidePanel, toolPanel.pageView.scrollPane);
			split.setDividerLocation(200);
			add(split, BorderLayout.CENTER);
		} else {
			documentPanel.setAnimate(animate);
			documentPanel.setKeepAspect(keepAspect);
			add(documentPanel.pageView, BorderLayout.CENTER);
		}
		setBarVisible(barVisible);
		setNavVisible(navVisible);
		if (frame != null) {
			v.attachFrame(frame);
		}
		revalidate();
		repaint();
		navTo(pos[0], pos[1], pos[2]);
		v.getPageView().requestFocus();
	}

	public void changeType() {
		setType(type == 0 ? 1 : 0);
	}

	public ViewerBase getCurrentView() {
		return type == 0 ? (ViewerBase) toolPanel : documentPanel;
	}

	public void setBarVisible(boolean b) {
		barVisible = b;
		if (documents != null) {
			getCurrentView().toolBar.setVisible(b);
			getCurrentView().setToolBarVisible(b);
			revalidate();
		}
	}

	/**
	 * The navigation pane belongs to the document view only.
	 */
	public void setNavVisible(boolean b) {
		navVisible = b;
		if (documents != null) {
			getCurrentView().setNavigationVisible(b);
			sidePanel.setVisible(b);
			if (split != null) {
				split.setDividerLocation(b ? 200 : 0);
			}
			revalidate();
		}
	}

	public boolean isOpenEnable() {
		return true;
	}

	public boolean isSaveEnable() {
		return documents != null;
	}

	public boolean isPrintEnable() {
		return documents != null;
	}

	/**
	 * Goes to a page (0-based) and a point on it in the current view.
	 */
	public void navTo(int page, int x, int y) {
		if (type == 0) {
			toolPanel.navigateTo(page, x, y);
		} else {
			documentPanel.navigateTo(page, x, y);
		}
	}

	/**
	 * Follows a link target: "#p,x,y" is a point of page p (1-based), "#:1,2" the second bookmark
	 * below the first. Anything else goes to the browser, or is printed where there is none, as
	 * are "js:" calls, which have no page to run in here. In an applet, the applet's page takes
	 * them, the "js:" calls as javascript: URLs.
	 */
	public void go(String target) {
		if (target.startsWith("#:")) {
			Destination d = getCurrentView().findOutlineByPath(target.substring(2));
			if (d != null) {
				navTo(d.page, d.x, d.y);
			}
		} else if (target.startsWith("#")) {
			String[] s = target.substring(1).split(",");
			if (s.length > 1) {
				try {
					navTo(Integer.parseInt(s[0].trim()) - 1, Integer.parseInt(s[1].trim()), s.length > 2 ? Integer.parseInt(s[2].trim()) : 0);
				} catch (NumberFormatException e) {
				}
			}
		} else if (applet != null) {
			try {
				applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), target.startsWith("js:") ? "javascript:" + target.substring(3) : target));
			} catch (Exception e) {
				showMessage(e.toString());
			}
		} else {
			try {
				if (target.startsWith("js:") || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					throw new UnsupportedOperationException();
				}
				Desktop.getDesktop().browse(new URI(target));
			} catch (Exception e) {
				System.out.println(target);
			}
		}
	}

	/**
	 * An xselect item: its option lines ("key,label") are offered, and the key chosen becomes the
	 * value of the item.
	 */
	public void select(String name, String option) {
		String[] lines = option.split("\n");
		String[] labels = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			labels[i] = lines[i].indexOf(',') >= 0 ? lines[i].substring(lines[i].indexOf(',') + 1) : lines[i];
		}
		Object r = JOptionPane.showInputDialog(this, name, Resource.getString("jpd.Select"), JOptionPane.PLAIN_MESSAGE, null, labels, null);
		for (int i = 0; r != null && i < lines.length; i++) {
			if (labels[i].equals(r)) {
				Item it = findItem(name);
				if (it != null) {
					it.setValue(lines[i].indexOf(',') >= 0 ? lines[i].substring(0, lines[i].indexOf(',')) : lines[i]);
				}
			}
		}
	}

	private Item findItem(String name) {
		ArrayList items = getItems();
		for (int i = 0; i < items.size(); i++) {
			if (((Item) items.get(i)).getName().equals(name)) {
				return (Item) items.get(i);
			}
		}
		return null;
	}

	private ArrayList getItems() {
		ArrayList items = new ArrayList();
		for (int i = 0; document != null && document.hasForm && i < document.pageCount; i++) {
			items.addAll(document.getItems(i, true));
		}
		return items;
	}

	/**
	 * Fills the form from an XML file chosen by the user.
	 */
	public void mergeData() {
		FileChooserBase chooser = new FileChooserBase();
		chooser.setFileFilter(new ExtensionFileFilter(new String[] {"xml"}));
		if (chooser.showOpenDialog(this) == FileChooserBase.APPROVE_OPTION) {
			readXmlData(chooser.getPath());
		}
	}

	/**
	 * Fills the form from XML at a path or URL: each element without child elements gives its
	 * text to the item of its name.
	 */
	public void readXmlData(String url) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			InputStream in = url.indexOf(":/") > 1 ? new URL(url).openStream() : new FileInputStream(url);
			NodeList nodes;
			try {
				nodes = f.newDocumentBuilder().parse(in).getElementsByTagName("*");
			} finally {
				in.close();
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Item it = e.getElementsByTagName("*").getLength() == 0 ? findItem(e.getTagName()) : null;
				if (it != null) {
					it.setValue(e.getTextContent());
				}
			}
		} catch (Exception e) {
			showMessage(Resource.getString("jpd.OpenError", url) + "\n" + e);
		}
	}

	/**
	 * Saves the open .jpd again, or, to a .xml file, the values of its form (which readXmlData
	 * reads back), or in another of the write formats through the document server.
	 */
	public void save() {
		FileChooserBase chooser = new FileChooserBase();
		chooser.addChoosableFileFilter(new ExtensionFileFilter(new String[] {"xml"}));
		for (int i = 0; xdocServer.length() > 0 && i < writeFormats.length; i++) {
			chooser.addChoosableFileFilter(new ExtensionFileFilter(new String[] {writeFormats[i]}));
		}
		chooser.setFileFilter(new ExtensionFileFilter(new String[] {"jpd"}));
		if (chooser.showSaveDialog(this) == FileChooserBase.APPROVE_OPTION) {
			String p = chooser.getPath();
			if (p.indexOf('.', p.lastIndexOf(File.separatorChar) + 1) < 0) {
				p += chooser.getFileFilter().getDescription().substring(1);
			}
			save(p);
		}
	}

	void save(String p) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (p.toLowerCase().endsWith(".xml")) {
				org.w3c.dom.Document x = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Node root = x.appendChild(x.createElement("data"));
				ArrayList items = getItems();
				for (int i = 0; i < items.size(); i++) {
					Item it = (Item) items.get(i);
					root.appendChild(x.createElement(it.getName())).setTextContent(it.getValue2());
				}
				javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(new DOMSource(x), new StreamResult(out));
			} else if (source != null && !p.toLowerCase().endsWith(".jpd") && isServerFormat(writeFormats, p)) {
				out.write(convert(source, "jpd", p.substring(p.lastIndexOf('.') + 1).toLowerCase()));
			} else if (source != null) {
				out.write(source);
			} else {
				throw new IOException("No file is open to save: " + p);
			}
			OutputStream f = new FileOutputStream(p);
			try {
				out.writeTo(f);
			} finally {
				f.close();
			}
		} catch (Exception e) {
			showMessage(e.toString());
		}
	}

	/**
	 * Prints every page of the document, each fitted into the printable area.
	 */
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(document.title);
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat f, int page) {
				if (page >= document.pageCount) {
					return NO_SUCH_PAGE;
				}
				JpdViewer.this.print((Graphics2D) g, page, (int) f.getImageableX(), (int) f.getImageableY(), (int) f.getImageableWidth(), (int) f.getImageableHeight());
				return PAGE_EXISTS;
			}
		});
		try {
			if (job.printDialog()) {
				job.print();
			}
		} catch (PrinterException e) {
			showMessage(e.toString());
		}
	}

	/**
	 * Draws page (0-based) of the document shown into a rectangle, scaled to fit with its aspect
	 * ratio kept, with the form items and, when the document asks for it, the background.
	 */
	public void print(Graphics2D g, int page, int x, int y, int w, int h) {
		if (document == null || page < 0 || page >= document.pageCount) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create(x, y, w, h);
		double s = Math.min((double) w / document.pageWidth, (double) h / document.pageHeight);
		g2.scale(s, s);
		Document.applyRenderingHints(g2);
		if (document.printBack && document.getBackgroundImage() != null) {
			g2.drawImage(document.getBackgroundImage(), 0, 0, null);
		}
		document.getPage(page).paint(g2, true);
		g2.dispose();
	}

	public void about() {
		JOptionPane.showMessageDialog(this, Resource.getString("jpd.AboutText"), Resource.getString("jpd.About"), JOptionPane.INFORMATION_MESSAGE, Resource.getIcon("xdoc"));
	}

	/**
	 * Keeps the file open and its page, so opening it again goes back there.
	 */
	public void writeState() {
		if (path != null) {
			Preferences p = Preferences.userNodeForPackage(JpdViewer.class);
			p.put("path", path);
			p.putInt("page", getCurrentView().getPageSelection()[0]);
		}
	}

	private void showMessage(String s) {
		if ((frame != null || applet != null) && !GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(this, s, Resource.getString("jpd.JPDViewer"), JOptionPane.ERROR_MESSAGE);
		} else {
			System.err.println(s);
		}
	}
}
