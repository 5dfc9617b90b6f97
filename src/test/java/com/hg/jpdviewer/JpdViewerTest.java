/*
 * Exercises JpdViewer on the sample .jpd and on small files written for single tests. It covers
 * page turning, zoom and keys in the tool-panel view, slides with links and animated layers, the
 * side panel, links and form fields. It also covers printing, saving, the about box and bad input.
 * Most tests build the viewer without a window and lay it out by hand through show, which sets its
 * size, runs doLayout down the tree and drains the event queue. Tests that need a real frame or
 * dialog first assume a non-headless environment. find and clickTool reach components by type or
 * by toolbar position, so they depend on the order in which the viewer adds them.
 */
package com.hg.jpdviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.beldarex.doc.DocExporter;
import com.beldarex.doc.DragData;
import com.beldarex.doc.TransferUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's jobs on the sample .jpd. Views are laid out without a screen; the window tests
 * need a display (xvfb-run).
 */
class JpdViewerTest {
	@TempDir
	static File dir;
	static File sample;

	@BeforeAll
	static void writeSample() throws Exception {
		sample = Sample.write(new File(dir, "sample.jpd"), false);
	}

	/**
	 * Without a visible window nothing lays components out, so doLayout is called on each
	 * container before its children, depth first.
	 */
	static void layout(Component c) {
		if (c instanceof Container) {
			((Container) c).doLayout();
			for (Component k : ((Container) c).getComponents()) {
				layout(k);
			}
		}
	}

	/** Lays the viewer out at 1000x800 and lets the resize events run. */
	static JpdViewer show(JpdViewer v) throws Exception {
		v.setSize(1000, 800);
		layout(v);
		// Lets the events raised by the first layout run, such as resize handling, then lays out
		// again to pick up what they changed.
		SwingUtilities.invokeAndWait(() -> {});
		layout(v);
		return v;
	}

	static JpdViewer open(File f) throws Exception {
		JpdViewer v = new JpdViewer();
		v.open(f.getPath());
		return show(v);
	}

	/**
	 * Returns the first component of the type, checking each child before searching inside it;
	 * null when nothing matches.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				return type.cast(k);
			}
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Buttons are reached by position; the tests use 13 first, 14 previous, 17 next, 18 last, 9
	 * fit width, 10 fit page and 11 actual size. doClick(0) fires without the pressed delay.
	 */
	static void clickTool(ViewerBase v, int index) {
		((AbstractButton) v.toolBar.getComponent(index)).doClick(0);
	}

	@Test
	void startShowsTheFirstPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// main runs on the event thread; the loop then keeps the last visible JpdFrame it finds.
		SwingUtilities.invokeAndWait(() -> JpdFrame.main(new String[] {sample.getPath()}));
		JpdFrame f = null;
		for (Frame k : Frame.getFrames()) {
			if (k instanceof JpdFrame && k.isVisible()) {
				f = (JpdFrame) k;
			}
		}
		assertEquals("Sample", f.getTitle());
		assertEquals(0, f.viewer.getCurrentView().getPageSelection()[0]);
		f.dispose();
	}

	@Test
	void documentViewPagesZoomAndKeys() throws Exception {
		JpdViewer v = open(sample);
		ToolPanel t = (ToolPanel) v.getCurrentView();
		PageView2 p = t.pageView;
		// The sample has three pages, so last is index 2.
		clickTool(t, 18);
		assertEquals(2, p.getPosition()[0], "last");
		clickTool(t, 14);
		assertEquals(1, p.getPosition()[0], "previous");
		clickTool(t, 13);
		assertEquals(0, p.getPosition()[0], "first");
		clickTool(t, 17);
		assertEquals(1, p.getPosition()[0], "next");
		// The field takes 1-based numbers, so 3 means index 2.
		p.pageField.setText("3");
		p.pageField.postActionEvent();
		assertEquals(2, p.getPosition()[0], "typed page");

		t.setZoomPercent(150);
		assertEquals(1.5, p.zoom);
		assertEquals(2, p.getPosition()[0], "zoom keeps the page");
		clickTool(t, 9);
		double width = p.zoom;
		// Fit width makes the 600-point page width lower than the viewport width, but by less than
		// 60 pixels.
		assertTrue(width * 600 < p.scrollPane.getViewport().getWidth() && width * 600 > p.scrollPane.getViewport().getWidth() - 60, "fit width");
		clickTool(t, 10);
		// Fit page makes the 800-point page height fit within the viewport height.
		assertTrue(p.zoom * 800 <= p.scrollPane.getViewport().getHeight(), "fit page");
		clickTool(t, 11);
		assertEquals(1.0, p.zoom, "actual size");
		// After actual size, handleAltClick must return to the fit-width zoom, within 0.02.
		t.handleAltClick(new Point(100, 100));
		assertEquals(width, p.zoom, 0.02, "double click fits the width");

		// Home goes to index 0, then Page Down to index 1.
		p.handleKey(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED));
		assertEquals(0, p.getPosition()[0]);
		p.handleKey(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals(1, p.getPosition()[0]);
		int y = p.scrollPane.getViewport().getViewPosition().y;
		// A drag delta of -100 moves the view position 100 pixels further down.
		t.scrollBy(0, -100);
		assertEquals(y + 100, p.scrollPane.getViewport().getViewPosition().y, "drag");
	}

	@Test
	void slideViewTurnsAnimatesAndFollowsLinks() throws Exception {
		JpdViewer v = open(sample);
		// changeType switches from the tool panel to the slide view, which show then lays out.
		v.changeType();
		show(v);
		DocumentPanel d = (DocumentPanel) v.getCurrentView();
		PageView pv = d.pageView;
		assertEquals(0, pv.currentPage);
		// The page image is centred in the view, and ox, oy are its offsets; page point 100,225
		// lies in the blue box, 50..250 by 200..250, and is scaled and offset into view
		// coordinates.
		int ox = (pv.getWidth() - pv.displayImage.getWidth()) / 2, oy = (pv.getHeight() - pv.displayImage.getHeight()) / 2;
		Point box = new Point(ox + (int) (100 * pv.scaleX), oy + (int) (225 * pv.scaleY));
		pv.updateHover(box);
		assertEquals("Blue box", pv.getToolTipText());
		pv.followLink(box);
		// The link #3,0,100 names page 3, which is index 2.
		assertEquals(2, pv.currentPage, "#3,0,100");
		pv.showPage(1);
		assertTrue(pv.document.getPage(1).buildHitMap(), "page 2 has an animated layer");
		int red = 0;
		// Polls up to 400 × 50 ms, 20 seconds, until page point 250,350, inside the layer at
		// 100..300 by 300..400, turns red in the displayed image.
		for (int i = 0; i < 400 && red != Color.RED.getRGB(); i++) {
			Thread.sleep(50);
			red = pv.displayImage.getRGB((int) (250 * pv.scaleX), (int) (350 * pv.scaleY));
		}
		assertEquals(Color.RED.getRGB(), red, "the layer is drawn by its steps");
		v.changeType();
		// Switching back to the other view keeps index 1 selected.
		assertEquals(1, v.getCurrentView().getPageSelection()[0], "the page stays across views");
	}

	/**
	 * A frame on four landscape pages, lower than its window.
	 */
	static JpdFrame openFourPages() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File four = new File(dir, "four.jpd");
		JpdGraphics jg = new JpdGraphics(new FileOutputStream(four));
		// Four 600x500 pages are added and disposed of empty, without the viewer bundled into the
		// file.
		jg.setWithViewer(false);
		Jpd jpd = jg.addJpd(600, 500);
		for (int i = 0; i < 4; i++) {
			jpd.addPage().dispose();
		}
		jg.close();
		JpdFrame f = new JpdFrame();
		f.viewer.open(four.getPath());
		f.setSize(1000, 800);
		f.setVisible(true);
		// Lets the events from showing the frame run before the frame is returned.
		SwingUtilities.invokeAndWait(() -> {});
		return f;
	}

	@Test
	void pageDownAndUpTurnOnePage() throws Exception {
		JpdFrame f = openFourPages();
		PageView2 p = ((ToolPanel) f.viewer.getCurrentView()).pageView;
		int[] keys = {KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP};
		for (int i = 0; i < keys.length; i++) {
			// dispatchEvent sends each key through the normal event path, not straight to
			// handleKey; the expected positions are 1, 2, then 1.
			p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, keys[i], KeyEvent.CHAR_UNDEFINED));
			assertEquals(i == 1 ? 2 : 1, p.getPosition()[0], "the scroll pane turns no more");
		}
		f.dispose();
	}

	@Test
	void previousAfterLastShowsThePageBefore() throws Exception {
		JpdFrame f = openFourPages();
		ToolPanel t = (ToolPanel) f.viewer.getCurrentView();
		clickTool(t, 18);
		// The field shows 1-based numbers, so it reads 4 while the last page is index 3.
		assertEquals("4", t.pageView.pageField.getText());
		// Two presses of previous give fields 3 and 2, that is, positions 2 and 1.
		for (int page = 3; page >= 2; page--) {
			clickTool(t, 14);
			assertEquals(String.valueOf(page), t.pageView.pageField.getText());
			assertEquals(page - 1, t.pageView.getPosition()[0]);
		}
		clickTool(t, 17);
		assertEquals(2, t.pageView.getPosition()[0], "next");
		f.dispose();
	}

	@Test
	void aLayerWithoutBoundsAnimates() throws Exception {
		File f = new File(dir, "layer.jpd");
		JpdGraphics jg = new JpdGraphics(new FileOutputStream(f));
		jg.setWithViewer(false);
		Jpd jpd = jg.addJpd(600, 800);
		jpd.addPage().dispose();
		Graphics2D g = jpd.addPage();
		// create() with no bounds gives the layer no own clip rectangle, the case this test
		// covers.
		Graphics2D layer = (Graphics2D) g.create();
		Jpd.setAnimate(layer, 1, 0, Jpd.atype_left, 1);
		layer.setColor(Color.RED);
		layer.fillRect(100, 300, 200, 100);
		layer.dispose();
		g.dispose();
		jg.close();
		JpdViewer v = open(f);
		v.changeType();
		show(v);
		PageView pv = ((DocumentPanel) v.getCurrentView()).pageView;
		pv.showPage(1);
		int red = 0;
		for (int i = 0; i < 100 && red != Color.RED.getRGB(); i++) {
			Thread.sleep(50);
			red = pv.displayImage.getRGB((int) (250 * pv.scaleX), (int) (350 * pv.scaleY));
		}
		assertEquals(Color.RED.getRGB(), red, "the layer is drawn by its steps");
	}

	@Test
	void exportedLinksGoToTheirAddress() throws Exception {
		// Two linked paragraphs at size 40, then two page breaks, giving three pages; #3,0,0
		// points to the third page.
		DragData doc = TransferUtil.parse("<xdoc><body><para><text href=\"http://example.org/a\" fontSize=\"40\">site</text></para>"
				+ "<para><text href=\"#3,0,0\" fontSize=\"40\">three</text></para>"
				+ "<para pageBreak=\"true\"><text>two</text></para><para pageBreak=\"true\"><text>three</text></para></body></xdoc>");
		// The same document is exported as jpd and as jar, and both must behave alike.
		for (String format : new String[] {"jpd", "jar"}) {
			File f = new File(dir, "links." + format);
			try (FileOutputStream out = new FileOutputStream(f)) {
				DocExporter.writeDocument(doc, out, format, new HashMap());
			}
			PageView2 p = ((ToolPanel) open(f).getCurrentView()).pageView;
			p.paint(new BufferedImage(1000, 3000, BufferedImage.TYPE_INT_RGB).createGraphics());
			// The negated second value of getPositionAt at 0,10 is used as the page's left edge,
			// and 10 as its top, to turn page points into view points.
			int left = -p.getPositionAt(new Point(0, 10))[1];
			PrintStream out = System.out;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// An external link address ends up on System.out, so output is captured here and
			// System.out is restored in finally.
			System.setOut(new PrintStream(b, true));
			try {
				p.handleClick(new Point(left + 110, 10 + 116));
			} finally {
				System.setOut(out);
			}
			assertEquals("http://example.org/a", b.toString().trim(), format);
			// 170 points down hits the second paragraph, whose #3,0,0 link moves to index 2.
			p.handleClick(new Point(left + 110, 10 + 170));
			assertEquals(2, p.getPosition()[0], format);
		}
	}

	@Test
	void navigationPaneBookmarksThumbnailsTextAndChooser() throws Exception {
		JpdViewer v = open(sample);
		SidePanel s = (SidePanel) find(v, JSplitPane.class).getLeftComponent();
		PageView2 main = ((ToolPanel) v.getCurrentView()).pageView;
		// Paths are titles from the top of the tree: Chapter 2 is on index 2, Section 1.1 on index
		// 1.
		s.selectBookmarkPath(new String[] {"Chapter 2"});
		assertEquals(2, main.getPosition()[0]);
		s.selectBookmarkPath(new String[] {"Chapter 1", "Section 1.1"});
		assertEquals(1, main.getPosition()[0]);
		// A point 20 pixels above the bottom of the thumbnail view falls on the last page's
		// thumbnail.
		s.navigateToPoint(new Point(20, s.pageView.getHeight() - 20));
		assertEquals(2, main.getPosition()[0], "thumbnail of the last page");
		ArrayList text = s.getCurrentDocument().getTextEntries();
		assertEquals("Hello JPD", ((SearchEntry) text.get(0)).text);
		// The info pane shows the author that Sample sets.
		assertTrue(find(s, javax.swing.JEditorPane.class).getText().contains("Tester"), "document info");

		ViewerBase t = v.getCurrentView();
		// Each menu item toggles: one click hides the toolbar, the other hides the side panel.
		t.showToolBarItem.doClick(0);
		assertFalse(t.toolBar.isVisible());
		t.showSidePanelItem.doClick(0);
		assertFalse(s.isVisible());

		File two = new File(dir, "two.jpd");
		JpdGraphics jg = new JpdGraphics(new FileOutputStream(two));
		jg.setWithViewer(false);
		// Two documents in one file; the side panel's combo box switches between them by index.
		for (String title : new String[] {"First", "Second"}) {
			Jpd jpd = jg.addJpd(100, 100);
			jpd.setTitle(title);
			jpd.addPage().dispose();
		}
		jg.close();
		v = open(two);
		find(v, SidePanel.class);
		JComboBox chooser = find(find(v, SidePanel.class), JComboBox.class);
		chooser.setSelectedIndex(1);
		assertEquals("Second", ((ToolPanel) v.getCurrentView()).pageView.document.title);
	}

	@Test
	void linksGoInsideOrOut() throws Exception {
		JpdViewer v = open(sample);
		PageView2 p = ((ToolPanel) v.getCurrentView()).pageView;
		p.paint(new BufferedImage(1000, 3000, BufferedImage.TYPE_INT_RGB).createGraphics());
		int left = -p.getPositionAt(new Point(0, 10))[1];
		// Page point 100,225 is inside the blue box, so hovering there shows its tooltip and sets
		// the hand cursor.
		p.handlePointerAction(new Point(left + 100, 10 + 225));
		assertEquals("Blue box", p.getToolTipText());
		assertEquals(java.awt.Cursor.HAND_CURSOR, p.getCursor().getType(), "the link is highlighted");
		p.handleClick(new Point(left + 100, 10 + 225));
		assertEquals(2, p.getPosition()[0], "#3,0,100");
		// #: with a bookmark path goes to Section 1.1 on index 1, a bare #1 leaves the page where
		// it is, and a js: address is printed to System.out.
		v.go("#:1,1");
		assertEquals(1, p.getPosition()[0]);
		v.go("#1");
		assertEquals(1, p.getPosition()[0], "a page without a point is ignored");
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			v.go("js:hello()");
		} finally {
			System.setOut(out);
		}
		assertEquals("js:hello()", b.toString().trim());
	}

	@Test
	void formFieldsValidateAndFillFromXml() throws Exception {
		JpdViewer v = open(sample);
		PageView2 p = ((ToolPanel) v.getCurrentView()).pageView;
		ArrayList items = p.document.getItems(2, true);
		// Index 2 holds name, then age, in the order Sample adds them.
		Item name = (Item) items.get(0), age = (Item) items.get(1);
		assertEquals(p, name.getComp().getParent(), "fields are live on the page");
		// name is notNull and empty, so validate fails and a label appears with the jpd.notNull
		// text.
		assertFalse(name.validate());
		assertTrue(find(p, javax.swing.JLabel.class).isVisible());
		assertEquals(Resource.getString("jpd.notNull"), find(p, javax.swing.JLabel.class).getText());
		File xml = new File(dir, "data.xml");
		Files.write(xml.toPath(), "<data><name>Bob</name><age>x</age></data>".getBytes("UTF-8"));
		v.readXmlData(xml.getPath());
		assertEquals("Bob", name.getValue2());
		// age has dataType int, so x is refused, the field keeps its value 7, and the label shows
		// a jpd.dataType message.
		assertEquals("7", age.getValue2(), "an int field refuses x");
		assertTrue(find(p, javax.swing.JLabel.class).getText().startsWith(Resource.getString("jpd.dataType")));
	}

	@Test
	void formFieldsStartWithTheirValue() throws Exception {
		Map attrs = new HashMap();
		attrs.put("value", "2024-05-06 07:08:09");
		assertEquals("2024-05-06 07:08:09", new Item("when", new Rectangle(0, 0, 200, 30), "datetime", attrs).getValue2());
		// Without a value, a check box reads as empty, and a list with options a and b selects
		// nothing.
		assertEquals("", new Item("ok", new Rectangle(0, 0, 30, 30), "check", new HashMap()).getValue2(), "a box without a value is unchecked");
		attrs = new HashMap();
		attrs.put("option", "a\nb");
		assertEquals("", new Item("pick", new Rectangle(0, 0, 200, 60), "list", attrs).getValue2(), "a list without a value selects nothing");
	}

	@Test
	void printDrawsAPageIntoARectangle() throws Exception {
		JpdViewer v = open(sample);
		assertTrue(v.isPrintEnable());
		// Page 0 goes into the 300x1000 rectangle at 100,50 at scale 0.5, the smaller of 300/600
		// and 1000/800. So the blue box lands at 125..225 by 150..175, and x 90 is left of the
		// rectangle.
		BufferedImage b = JpdFormatTest.render(500, 600, g -> v.print(g, 0, 100, 50, 300, 1000));
		assertEquals(Color.BLUE.getRGB(), b.getRGB(150, 162), "scaled by 0.5 into the rectangle");
		assertEquals(Color.WHITE.getRGB(), b.getRGB(90, 162));
	}

	@Test
	void printGoesToThePrinterStandIn() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File folder = new File(dir, "printed");
		// printer.dir names the folder where the PNG printer writes pages, as the final count
		// checks; it is cleared after the print thread ends.
		System.setProperty("printer.dir", folder.getPath());
		JpdViewer v = open(sample);
		// print opens a modal dialog, so it runs on its own thread while this one polls up to 10
		// seconds for the dialog.
		Thread t = new Thread(v::print);
		t.start();
		JDialog d = null;
		for (int i = 0; i < 200 && d == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d = (JDialog) w;
		}
		JComboBox printers = find(d, JComboBox.class);
		for (int i = 0; i < printers.getItemCount(); i++)
			if (String.valueOf(printers.getItemAt(i)).equals(stubs.PngPrinter.NAME))
				printers.setSelectedIndex(i);
		// The dialog's default button starts printing; join waits at most 20 seconds for the print
		// thread.
		d.getRootPane().getDefaultButton().doClick();
		t.join(20000);
		System.clearProperty("printer.dir");
		// The sample has three pages, one file each.
		assertEquals(3, folder.list().length, "a PNG a page");
	}

	@Test
	void saveWritesTheFileOrTheFormData() throws Exception {
		JpdViewer v = open(sample);
		Item name = (Item) ((ToolPanel) v.getCurrentView()).pageView.document.getItems(2, true).get(0);
		name.setValue("Ann");
		File xml = new File(dir, "saved.xml"), copy = new File(dir, "copy.jpd");
		// The file name decides the output: the .xml name gets the form data, and the .jpd name
		// gets the whole three-page document.
		v.save(xml.getPath());
		v.save(copy.getPath());
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<name>Ann</name>"));
		name.setValue("");
		v.readXmlData(xml.getPath());
		assertEquals("Ann", name.getValue2());
		assertEquals(3, ((ToolPanel) open(copy).getCurrentView()).pageView.document.pageCount);
	}

	@Test
	void aboutShowsAMessage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		JpdViewer v = open(sample);
		String[] shown = new String[1];
		// about blocks inside invokeAndWait on its modal dialog; the timer fires after 300 ms,
		// records the dialog's title and closes it, which lets invokeAndWait return.
		Timer close = new Timer(300, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					shown[0] = ((JDialog) w).getTitle();
					w.dispose();
				}
			}
		});
		close.start();
		SwingUtilities.invokeAndWait(v::about);
		close.stop();
		assertEquals(Resource.getString("jpd.About"), shown[0]);
	}

	@Test
	void aJpdInMemoryShowsInTheViewer() throws Exception {
		Jpd jpd = new Jpd(100, 100);
		jpd.setTitle("Memory");
		jpd.addPage().fillRect(0, 0, 50, 50);
		JpdViewer v = new JpdViewer();
		jpd.setViewer(v);
		show(v);
		// setViewer shows the in-memory Jpd; page 0 printed at scale 1 has black over the 50x50
		// square and white outside it.
		BufferedImage b = JpdFormatTest.render(100, 100, g -> v.print(g, 0, 0, 0, 100, 100));
		assertEquals(Color.BLACK.getRGB(), b.getRGB(10, 10));
		assertEquals(Color.WHITE.getRGB(), b.getRGB(60, 60));
		assertEquals("Memory", ((ToolPanel) v.getCurrentView()).pageView.document.title);
	}

	@Test
	void badFilesLeaveTheViewerEmpty() throws Exception {
		JpdViewer v = new JpdViewer();
		// A missing file and a zip with no .jpd entries both leave printing disabled, and a good
		// file opened afterwards still gets a view.
		v.open(new File(dir, "missing.jpd").getPath());
		assertFalse(v.isPrintEnable());
		File zip = new File(dir, "other.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("a.txt"));
		}
		v.open(zip.getPath());
		assertFalse(v.isPrintEnable());
		v.open(sample.getPath());
		assertNotEquals(null, v.getCurrentView());
	}
}
