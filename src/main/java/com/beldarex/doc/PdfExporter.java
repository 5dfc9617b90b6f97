package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.report.swing.LabeledShape;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes PDF through itext: each page painted as it is shown, its links as link annotations, and
 * the xdoc source in the Keywords unless the options leave it out. "pdf" draws the text as shapes,
 * so it looks the same in every script without fonts; "s.pdf" (writeAlt) keeps the text as
 * searchable text in the TrueType fonts found on this machine, embedded.
 */
public class PdfExporter {
	private static FontFiles fontMapper;

	public static void write(DragData doc, OutputStream out, Map options) throws HgException {
		write(doc, out, options, true);
	}

	public static void writeAlt(DragData doc, OutputStream out, Map options) throws HgException {
		write(doc, out, options, false);
	}

	private static void write(DragData doc, OutputStream out, Map options, boolean textAsShapes) throws HgException {
		try {
			DocPreparer preparer = new DocPreparer(doc, DocUtils.isFirstPageOnly(options));
			doc.renderer = preparer;
			PageSetup setup = doc.getPageSetup();
			// pixels at 96 dpi to points
			float width = setup.getWidth() * 0.75f, height = setup.getHeight() * 0.75f;
			Document pdf = new Document(new Rectangle(width, height), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(pdf, out);
			pdf.addCreator("XDOC 10.7.8" + (DocUtils.creatorSuffix.length() > 0 ? " " + DocUtils.creatorSuffix : ""));
			pdf.addTitle(doc.getString("title"));
			pdf.addAuthor(doc.getString("author"));
			pdf.addSubject(doc.getString("desc"));
			if (DocUtils.isSourceIncluded(options))
				pdf.addKeywords(TransferUtil.toAsciiXml(doc));
			pdf.open();
			PdfContentByte cb = writer.getDirectContent();
			int pages = preparer.firstPageOnly ? Math.min(doc.pageCount, 1) : doc.pageCount;
			for (int i = 0; i < pages; i++) {
				if (i > 0) {
					writer.setPageEmpty(false);
					pdf.newPage();
				}
				Graphics2D g = textAsShapes ? cb.createGraphicsShapes(width, height) : cb.createGraphics(width, height, getFontMapper());
				g.scale(0.75, 0.75);
				preparer.paintPage(g, i);
				g.dispose();
				for (int k = 0; k < preparer.links.size(); k++) {
					LabeledShape link = (LabeledShape) preparer.links.get(k);
					Rectangle2D r = link.shape.getBounds2D();
					writer.addAnnotation(new PdfAnnotation(writer, (float) r.getMinX() * 0.75f, height - (float) r.getMaxY() * 0.75f,
							(float) r.getMaxX() * 0.75f, height - (float) r.getMinY() * 0.75f, new PdfAction(link.href)));
				}
			}
			pdf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/** The machine's TrueType fonts by name; made once. */
	private static synchronized FontFiles getFontMapper() {
		if (fontMapper == null) {
			fontMapper = new FontFiles();
			String[] roots = { "/usr/share/fonts", System.getProperty("java.home") + "/lib/fonts", "C:/Windows/Fonts" };
			for (int i = 0; i < roots.length; i++)
				fontMapper.insertFonts(new File(roots[i]));
		}
		return fontMapper;
	}

	/**
	 * Finds a font's file by its name, a logical font's by the family that Java draws it with
	 * here, and embeds it with Unicode encoding. A font without a file is one of PDF's own.
	 */
	private static class FontFiles extends DefaultFontMapper {
		private static final String[][] LOGICAL = { { "Serif", "DejaVu Serif", " Italic" }, { "SansSerif", "DejaVu Sans", " Oblique" },
				{ "Dialog", "DejaVu Sans", " Oblique" }, { "Monospaced", "DejaVu Sans Mono", " Oblique" }, { "DialogInput", "DejaVu Sans Mono", " Oblique" } };

		public BaseFont awtToPdf(Font font) {
			String name = font.getFontName();
			for (int i = 0; i < LOGICAL.length; i++)
				if (LOGICAL[i][0].equals(font.getFamily()))
					name = LOGICAL[i][1] + (font.isBold() ? " Bold" : "") + (font.isItalic() ? LOGICAL[i][2] : "");
			BaseFontParameters p = getBaseFontParameters(name);
			try {
				if (p != null)
					return BaseFont.createFont(p.fontName, BaseFont.IDENTITY_H, true, true, null, null);
			} catch (Exception e) {
			}
			return super.awtToPdf(font);
		}

		void insertFonts(File dir) {
			File[] files = dir.listFiles();
			if (files == null)
				return;
			insertDirectory(dir.getPath());
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory())
					insertFonts(files[i]);
		}
	}
}
