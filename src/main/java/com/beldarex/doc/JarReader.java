/*
 * Turns a .jpd or .jar stream back into a document. All zip entries under PREFIX are buffered into
 * memory by name. If there is a "src" entry, TransferUtil parses it and its document is returned.
 * Otherwise the viewer's Document2 reads the buffered entries, and each page is drawn into a PNG.
 * That PNG becomes a data-URL image, each in its own block. The title, author, org and desc
 * attributes are copied from the viewer's fields.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;
import com.hg.jpdviewer.Document2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Reads the viewer's .jpd (or a .jar with the viewer in it): the xdoc source that JarExporter
 * keeps in the first document's "src" entry; without one, each page drawn as one image a page.
 */
public class JarReader {
	private static final String PREFIX = "com/hg/jpd/0/";

	public static DragData read(InputStream in) throws HgException {
		try {
			HashMap entries = new HashMap();
			ZipInputStream zin = new ZipInputStream(in);
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				if (e.getName().startsWith(PREFIX)) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					// This reads only the current entry's bytes. Entries outside PREFIX are never
					// read and are skipped by the next getNextEntry.
					StreamUtil.copy(zin, b);
					entries.put(e.getName(), b.toByteArray());
				}
			}
			byte[] src = (byte[]) entries.get(PREFIX + "src");
			if (src != null)
				return TransferUtil.read(new ByteArrayInputStream(src));
			// With no source, the pages can come back only as pictures, so any text or layout in
			// them can't be edited.
			Document2 jpd = new Document2(entries, PREFIX);
			DragData doc = new DragData();
			doc.attributes.put("title", jpd.title);
			doc.attributes.put("author", jpd.author);
			// These attribute names are the ones JarExporter reads; here they are filled from the
			// viewer's subject and comment fields.
			doc.attributes.put("org", jpd.subject);
			doc.attributes.put("desc", jpd.comment);
			PageSetup setup = doc.getPageSetup();
			setup.width = jpd.pageWidth;
			setup.height = jpd.pageHeight;
			// With zero margins, an image the size of the page fills it exactly.
			setup.setAllMargins(0);
			for (int i = 0; i < jpd.pageCount; i++) {
				BufferedImage page = new BufferedImage(jpd.pageWidth, jpd.pageHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				// A TYPE_INT_RGB image starts black, so the page is painted white first.
				// JarExporter does the same before it draws.
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, jpd.pageWidth, jpd.pageHeight);
				jpd.getPage(i).paint(g);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(page, "png", png);
				ImageElement img = new ImageElement(doc);
				img.src = "data:image/png;base64," + Base64Codec.encodeBase64(png.toByteArray());
				img.width = jpd.pageWidth;
				img.height = jpd.pageHeight;
				BlockElement block = new BlockElement(doc);
				block.children.add(img);
				doc.blocks.add(block);
			}
			return doc;
		} catch (HgException e) {
			// It is rethrown as it is, so an HgException doesn't get wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
