package com.hg.jpdviewer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One document folder of a .jpd: its bookmarks (heading), shapes and glyph outlines, and its pages,
 * read on demand. Entries come from a map of the file's entries (byte[], or the buffers and pages
 * of an unwritten Jpd) under a name prefix, or, with no map, from the class path, as when the
 * viewer runs from inside a .jpd.
 */
public class Document {
	public String title = "";
	public ArrayList outlines = new ArrayList();
	public int pageWidth, pageHeight;
	public ArrayList shapes = new ArrayList();
	public ArrayList fonts = new ArrayList();
	public boolean paintOps = true;
	protected Map entries;
	protected String prefix;
	private HashMap pages = new HashMap();
	private HashMap canvases = new HashMap();
	private ArrayList links = new ArrayList();

	protected Document(Map entries, String prefix) {
		this.entries = entries;
		this.prefix = prefix;
	}

	/**
	 * Reads the headings into the bookmark tree, then the shapes and the glyph outlines.
	 */
	protected void load() throws IOException {
		DataInputStream in = open("heading");
		ArrayList stack = new ArrayList();
		try {
			while (in != null) {
				Destination d;
				try {
					d = new Destination(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt());
				} catch (EOFException e) {
					break;
				}
				while (stack.size() > 0 && ((Destination) stack.get(stack.size() - 1)).level >= d.level) {
					stack.remove(stack.size() - 1);
				}
				(stack.size() > 0 ? ((Destination) stack.get(stack.size() - 1)).children : outlines).add(d);
				stack.add(d);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		readShapes("shape", shapes);
		readShapes("font", fonts);
	}

	private void readShapes(String name, ArrayList list) throws IOException {
		DataInputStream in = open(name);
		try {
			while (in != null) {
				byte[] b;
				try {
					b = new byte[in.readInt()];
				} catch (EOFException e) {
					break;
				}
				in.readFully(b);
				list.add(decodeShape(b));
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	protected DataInputStream open(String name) {
		InputStream in = openStream(name);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * The reverse of PageGraphics.encodeShape.
	 */
	public static Shape decodeShape(byte[] b) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		Path2D.Float p = new Path2D.Float(in.readByte());
		for (int t = in.readByte(); t >= 0; t = in.readByte()) {
			if (t == PathIterator.SEG_MOVETO) {
				p.moveTo(in.readFloat(), in.readFloat());
			} else if (t == PathIterator.SEG_LINETO) {
				p.lineTo(in.readFloat(), in.readFloat());
			} else if (t == PathIterator.SEG_QUADTO) {
				p.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			} else if (t == PathIterator.SEG_CUBICTO) {
				p.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			} else {
				p.closePath();
			}
		}
		return p;
	}

	/**
	 * null when the entry is missing.
	 */
	public InputStream openStream(String name) {
		if (entries == null) {
			return Document.class.getResourceAsStream("/" + prefix + name);
		}
		Object o = entries.get(prefix + name);
		if (o instanceof byte[]) {
			return new ByteArrayInputStream((byte[]) o);
		} else if (o instanceof ByteArrayOutputStream) {
			return new ByteArrayInputStream(((ByteArrayOutputStream) o).toByteArray());
		}
		return null;
	}

	/**
	 * Pages are read once and kept. A Page put into an unwritten Jpd with setPage is used as it is.
	 */
	public Page getPage(int index) {
		Integer k = Integer.valueOf(index);
		Page p = (Page) pages.get(k);
		if (p == null) {
			Object o = entries == null ? null : entries.get(prefix + (index + 1));
			p = o instanceof Page ? (Page) o : new Page(this, index);
			pages.put(k, p);
		}
		return p;
	}

	/**
	 * The form items of a page. Without create, a page not yet read gives null.
	 */
	public ArrayList getItems(int page, boolean create) {
		if (!create && !pages.containsKey(Integer.valueOf(page))) {
			return null;
		}
		return getPage(page).getItems();
	}

	/**
	 * The overlay of a page, or null when it has none.
	 */
	public Canvas getCanvas(int page) {
		return (Canvas) canvases.get(Integer.valueOf(page));
	}

	/**
	 * The links of the pages read so far, as {target, page}.
	 */
	public ArrayList getLinks() {
		return links;
	}

	public static void applyRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}
}
