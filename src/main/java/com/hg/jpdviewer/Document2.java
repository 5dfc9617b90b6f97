package com.hg.jpdviewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * A document of a .jpd as the viewer shows it: the info entry (page count and size, title,
 * author, organization as subject, description as comment, time, thumbnail as drawing) on top of
 * Document.
 */
public class Document2 extends Document {
	public int pageCount;
	public String author = "", subject = "", comment = "", id = "", action = "";
	public Date date;
	public BufferedImage drawing;
	public boolean hasForm, printBack;
	private BufferedImage background;
	private boolean backgroundRead;

	/**
	 * A Jpd written to memory. It is closed first, which writes its info.
	 */
	public Document2(Jpd jpd) {
		super(jpd.entries, "");
		try {
			jpd.close();
			read();
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * The folder prefix of the document in entries, e.g. "com/hg/jpd/0/"; entries null reads from
	 * the class path.
	 */
	public Document2(Map entries, String prefix) throws IOException {
		super(entries, prefix);
		read();
	}

	private void read() throws IOException {
		DataInputStream in = open("info");
		if (in == null) {
			throw new IOException(Resource.getString("jpd.NotFound") + ": " + prefix + "info");
		}
		in.readInt();
		pageCount = in.readInt();
		pageWidth = in.readInt();
		pageHeight = in.readInt();
		title = in.readUTF();
		author = in.readUTF();
		subject = in.readUTF();
		comment = in.readUTF();
		date = new Date(in.readLong());
		in.readInt();
		id = in.readUTF();
		hasForm = in.readBoolean();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		if (b.length > 0) {
			drawing = ImageIO.read(new ByteArrayInputStream(b));
		}
		action = in.readUTF();
		printBack = in.readBoolean();
		in.close();
		load();
	}

	/**
	 * The page background, read from the optional "back" entry, or null.
	 */
	public BufferedImage getBackgroundImage() {
		if (!backgroundRead) {
			backgroundRead = true;
			InputStream in = openStream("back");
			try {
				background = in == null ? null : ImageIO.read(in);
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return background;
	}

	/**
	 * The text lines of all pages, for the text search.
	 */
	public ArrayList getTextEntries() {
		ArrayList al = new ArrayList();
		for (int i = 0; i < pageCount; i++) {
			al.addAll(getPage(i).getOutlineEntries());
		}
		return al;
	}

	public String toString() {
		return title;
	}

	/**
	 * Copies the viewer's classes and resources into the zip with a manifest that starts
	 * JpdFrame, so the .jpd runs as a jar and shows itself. They are taken from the folder or jar
	 * this class was loaded from.
	 */
	public static void writeViewer(ZipOutputStream zip) throws IOException {
		String pkg = Document2.class.getPackage().getName().replace('.', '/') + "/";
		File src;
		try {
			src = new File(Document2.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		zip.write(("Manifest-Version: 1.0\r\nMain-Class: " + JpdFrame.class.getName() + "\r\n\r\n").getBytes("UTF-8"));
		if (src.isDirectory()) {
			File[] files = new File(src, pkg).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				zip.putNextEntry(new ZipEntry(pkg + files[i].getName()));
				InputStream in = new FileInputStream(files[i]);
				Base64Util.copy(in, zip);
				in.close();
			}
		} else {
			ZipFile jar = new ZipFile(src);
			for (Enumeration en = jar.entries(); en.hasMoreElements();) {
				ZipEntry e = (ZipEntry) en.nextElement();
				if (e.getName().startsWith(pkg) && !e.isDirectory()) {
					zip.putNextEntry(new ZipEntry(e.getName()));
					InputStream in = jar.getInputStream(e);
					Base64Util.copy(in, zip);
					in.close();
				}
			}
			jar.close();
		}
	}
}
