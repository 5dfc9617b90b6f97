/*
 * Converts a DragData document to and from many file formats, and can also send it to an HTTP
 * endpoint or a printer. writeDocument is the single dispatcher for output: a ".zip" suffix wraps
 * the result in an archive with an optional source entry, per-page entries and a meta.xml index,
 * and other names go first to registered formats, then to built-in exporters. Reading works the
 * same way in reverse: readDocumentWithHint spots inline markup, JSON or text, and otherwise opens
 * a resource for readDocumentFromStreamFull to dispatch by format. The paged outputs share one
 * DocPreparer, which is stored as doc.renderer. Several paths change doc.scale for a while and
 * restore it in finally. PNG output can carry the document source in a text chunk that readPng
 * reads back.
 */
package com.beldarex.doc;

import com.report.swing.LabeledShape;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.ClsUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.RowConverter;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterAbortException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields, so the only state it touches is the DragData passed in,
 * whose renderer and scale fields some methods change.
 */
public class DocExporter
{
	/**
	 * Derives a lower-cased format key from the last extension. "jpeg" becomes "jpg", and a ".zip"
	 * extension is joined to the one before it, so "report.pdf.zip" gives "pdf.zip". A name with
	 * no dot, or whose only dot is its first character as in ".cfg", gives the default "xdoc".
	 */
	public static String getFileFormat(String fileName)
	{
		String ext = "xdoc";
		int pos = fileName.lastIndexOf(".");
		if (pos > 0)
		{
			ext = fileName.substring(pos + 1).toLowerCase();
			if (ext.equals("jpeg"))
				ext = "jpg";
			if (ext.equals("zip"))
			{
				// Strips ".zip" and searches again; when no inner extension remains, as in
				// "data.zip", ext keeps the plain "zip" set above.
				fileName = fileName.substring(0, pos);
				pos = fileName.lastIndexOf(".");
				if (pos > 0)
				{
					ext = fileName.substring(pos + 1).toLowerCase() + ".zip";
				}
			}
		}
		return ext;
	}
	
	/**
	 * Writes delimited text through a PrintWriter whose charset comes from the "_charset" option;
	 * any failure is rethrown as an HgException.
	 */
	public static void writeCsv(DragData doc, OutputStream stream, Map options) throws HgException
	{
		try
		{
			new CsvExporter(doc, createPrintWriter(stream, options)).write();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	/**
	 * Uses the same charset handling as writeCsv, with TextExporter writing the output.
	 */
	public static void writeTextFormat(DragData doc, OutputStream stream, Map options) throws HgException
	{
		try
		{
			new TextExporter().writeDoc(doc, createPrintWriter(stream, options));
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	/**
	 * options is not passed on; HtmlExporter writes straight to the raw stream, with no charset
	 * option applied.
	 */
	public static void writeMarkup(DragData doc, OutputStream stream, Map options) throws HgException
	{
		try
		{
			new HtmlExporter().write(doc, stream);
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	public static void writePdf(DragData doc, OutputStream stream, Map options) throws HgException
	{
		writePdfByLib(doc, stream, false, options);
	}
	
	public static void writePdfAlt(DragData doc, OutputStream stream, Map options) throws HgException
	{
		writePdfByLib(doc, stream, true, options);
	}
	
	/**
	 * Uses the iText-based PdfExporter when that library is present, choosing writeAlt or write by
	 * the flag. Otherwise it falls back to the generic graphics exporter for "pdf", and there the
	 * alt flag has no effect.
	 */
	private static void writePdfByLib(DragData doc, OutputStream stream, boolean alt, Map options) throws HgException
	{
		if (ClsUtil.hasLib("itext"))
		{
			if (alt)
				PdfExporter.writeAlt(doc, stream, options);
			else
				PdfExporter.write(doc, stream, options);
		}
		else
		{
			writeByFormatName(doc, "pdf", stream);
		}
	}
	
	public static void writeXls(DragData doc, OutputStream stream) throws HgException
	{
		ClsUtil.checkLib("poi");
		// A document whose view is "table" goes to the table-specific workbook exporter; every
		// other view uses the general one.
		if (doc.getView().equals("table"))
		{
			try
			{
				XlsTableExporter.write(doc, stream);
			}
			catch (Exception e)
			{
				throw new HgException(e);
			}
		}
		else
		{
			try
			{
				XlsExporter.write(doc, stream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new HgException(e);
			}
		}
	}
	
	public static void writePpt(DragData doc, OutputStream stream) throws HgException
	{
		ClsUtil.checkLib("poi");
		// Slides are exported at scale 1 whatever the document's zoom. The zoom is saved here and
		// restored in finally even when the exporter throws, so the caller's DragData keeps its
		// scale.
		double scale = doc.scale;
		doc.scale = 1;
		try
		{
			new PptExporter(doc).write(stream);
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			doc.scale = scale;
		}
	}
	
	/**
	 * Generic path for graphics formats such as svg, emf, swf and ps; it needs the fgio library
	 * and passes the whole document to GraphicsExporter.
	 */
	public static void writeByFormatName(DragData doc, String formatName, OutputStream stream) throws HgException
	{
		ClsUtil.checkLib("fgio");
		GraphicsExporter.exportDocument(doc, formatName, stream);
	}
	
	/**
	 * Builds a narrow copy for one tall PNG: a fresh DragData 440 wide, with margins of 16 and an
	 * auto-height body, and each block recreated with its original style. Only figures wider than
	 * the new printable width are deep-copied and narrowed, so those figures in the source are not
	 * changed. Every other child, including narrower figures, is added as the same object to both
	 * documents.
	 */
	public static void writeAutoHeightPng(DragData doc, OutputStream stream, Map options) throws HgException
	{
		DragData newDoc = new DragData();
		PageSetup setup = newDoc.getPageSetup();
		setup.width = 440;
		setup.setAllMargins(16);
		newDoc.body.sizeMode = "autoheight";
		for (int i = 0; i < doc.blocks.size(); i++)
		{
			BlockElement block = (BlockElement)doc.blocks.get(i);
			BlockElement newBlock = new BlockElement(newDoc, block.getStyle());
			newDoc.blocks.add(newBlock);
			for (int j = 0; j < block.children.size(); j++)
			{
				if (block.children.get(j) instanceof Figure)
				{
					Figure fig = (Figure)block.children.get(j);
					if (fig.width > setup.getPrintableWidth())
					{
						fig = (Figure)Element2.copyTree(newDoc, fig);
						fig.width = setup.getPrintableWidth();
						// Only ElementBuilder figures also get sizeMode "autoheight"; other
						// narrowed figures keep their height.
						if (fig instanceof ElementBuilder)
						{
							fig.sizeMode = "autoheight";
						}
					}
					newBlock.children.add(fig);
				}
				else
					newBlock.children.add(block.children.get(j));
			}
		}
		// transparent is false, so the background is filled white; because the stream is not a
		// zip, only the first page is written.
		writeAllPages(newDoc, "png", stream, options, false);
	}
	
	/**
	 * Stacks pages vertically into one image. The system property doc.maxImgPage caps the page
	 * count, default 1, and a value of zero or less removes the cap. With a page height of 1123
	 * and a cap of 3 on a five-page document, the image is 3369 pixels tall, with light grey
	 * separators at y 1123 and 2246.
	 */
	private static void writeSinglePageImage(DragData doc, String formatName, OutputStream stream,  Map options, boolean transparent) throws HgException
	{
		try
		{
			DocPreparer preparer = new DocPreparer(doc);
			PageSetup setup = doc.getPageSetup();
			int width = setup.getWidth();
			int height = setup.getHeight();
			int pages = doc.pageCount;
			int maxPages = RowConverter.toInt(SysMgr.getProperty("doc.maxImgPage", "1"));
			if (maxPages > 0 && pages > maxPages)
				pages = maxPages;
			// BufferedImage rejects zero sizes, so a zero page dimension is clamped to one pixel.
			if (width == 0) width = 1;
			if (height == 0) height = 1;
			BufferedImage image = null;
			Graphics2D g = null;
			doc.renderer = preparer;
			// An alpha image is used only when transparency was asked for, the format is png, and
			// the layout has neither a background object nor a background colour; otherwise the
			// image is RGB and pre-filled white.
			if (transparent && formatName.equals("png") && doc.layout.background == null && doc.layout.backgroundColor.length() == 0)
			{
				image = new BufferedImage(width, height * pages, BufferedImage.TYPE_INT_ARGB);
				g = (Graphics2D)image.getGraphics();
			}
			else
			{
				image = new BufferedImage(width, height * pages, BufferedImage.TYPE_INT_RGB);
				g = (Graphics2D)image.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
			}
			ImageUtil.setRenderingHints(g);
			BasicStroke stroke = new BasicStroke(1);
			for (int i = 0; i < pages; i++)
			{
				if (i > 0)
				{
					g.setStroke(stroke);
					g.setColor(Color.LIGHT_GRAY);
					g.drawLine(0, i * height, width - 1, i * height);
				}
				// Each page paints into a child Graphics that is translated and clipped to its own
				// band, so paintPage draws in page-local coordinates starting at 0,0.
				Graphics2D og = (Graphics2D)g.create(0, i * height, width, height);
				preparer.paintPage(og, i);
				og.dispose();
			}
			writeImage(image, formatName, stream, doc, options);
			// The caller's stream is closed here once the image is written.
			stream.close();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * Embeds the document source in a PNG when DocUtils.isSourceIncluded(options) allows it. The
	 * writer's default metadata for the image type is merged with a tEXt entry holding
	 * TransferUtil.toAsciiXml(doc), which readEmbeddedXdocText can read back. Every other case
	 * uses a plain ImageIO.write.
	 */
	private static void writeImage(BufferedImage image, String formatName, OutputStream stream, DragData doc, Map options) throws IOException
	{
		if (formatName.equals("png") && DocUtils.isSourceIncluded(options))
		{
			// next() throws if no PNG ImageWriter is registered.
			ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			IIOMetadata metaData = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(image.getType()), param);
			// the document source is embedded as a PNG text chunk with keyword "xdoc"
			IIOMetadataNode textEntry = new IIOMetadataNode("tEXtEntry");
			textEntry.setAttribute("keyword", "xdoc");
			textEntry.setAttribute("value", TransferUtil.toAsciiXml(doc));
		    IIOMetadataNode text = new IIOMetadataNode("tEXt");
		    text.appendChild(textEntry);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
			root.appendChild(text);
			metaData.mergeTree("javax_imageio_png_1.0", root);
			ImageOutputStream output = ImageIO.createImageOutputStream(stream);
			try
			{
				writer.setOutput(output);
				writer.write(metaData, new IIOImage(image, null, metaData), param);
			}
			finally
			{
				// The writer is disposed and the image stream closed even when writing fails.
				output.close();
				writer.dispose();
			}
		}
		else
		{
			ImageIO.write(image, formatName, stream);
		}
	}
	
	/**
	 * The stream type sets the layout: inside a zip, each page becomes its own entry through
	 * writeAllPages; otherwise the pages are stacked into one image. The "_transparent" option,
	 * default false, is passed to both.
	 */
	public static void writeImages(DragData doc, String formatName, OutputStream stream, Map options) throws HgException
	{
		if (stream instanceof ZipOutputStream)
			writeAllPages(doc, formatName, stream, options, MapUtil.getBoolean(options, "_transparent", false));
		else
			writeSinglePageImage(doc, formatName, stream, options, MapUtil.getBoolean(options, "_transparent", false));
	}
	
	/**
	 * Renders each page to its own image. On a ZipOutputStream, page one goes into the entry the
	 * caller already opened and later pages into new entries "2.png", "3.png" and so on, followed
	 * by meta.xml. On any other stream the loop stops after page one. The DocPreparer's second
	 * argument is true exactly when the stream is not a zip.
	 */
	public static void writeAllPages(DragData doc, String formatName, OutputStream stream, Map options, boolean transparent) throws HgException
	{
		try
		{
			DocPreparer preparer = new DocPreparer(doc, !(stream instanceof ZipOutputStream));
			PageSetup setup = doc.getPageSetup();
			int width = setup.getWidth();
			int height = setup.getHeight();
			if (width == 0) width = 1;
			if (height == 0) height = 1;
			BufferedImage image = null;
			Graphics2D g = null;
			doc.renderer = preparer;
			List refs = new ArrayList();
			List titles = new ArrayList();
			List inputs = new ArrayList();
			for (int i = 0; i < doc.pageCount; i++)
			{
				if (i > 0)
				{
					if (stream instanceof ZipOutputStream)
					{
						((ZipOutputStream)stream).closeEntry();
						((ZipOutputStream)stream).putNextEntry(new ZipEntry(new StringBuffer().append(i + 1).append(".").append(formatName).toString()));
					}
					else
						break;
				}
				// Unlike writeSinglePageImage, gif also qualifies for a transparent ARGB image
				// here.
				if (transparent && (formatName.equals("png") || formatName.equals("gif")) && doc.layout.background == null && doc.layout.backgroundColor.length() == 0)
				{
					image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					g = image.createGraphics();
				}
				else
				{
					image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, width, height);
				}
				ImageUtil.setRenderingHints(g);
				preparer.paintPage(g, i);
				g.dispose();
				// After each paintPage, the preparer's links, toolTips and inputs are copied into
				// the document-wide lists. Each is stamped with its zero-based page index, which
				// meta.xml later writes one-based.
				for (int k = 0; k < preparer.links.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.links.get(k);
					ls.page = i;
					refs.add(ls);
				}
				for (int k = 0; k < preparer.toolTips.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.toolTips.get(k);
					ls.page = i;
					titles.add(ls);
				}
				for (int k = 0; k < preparer.inputs.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.inputs.get(k);
					ls.page = i;
					inputs.add(ls);
				}
				// The page image is encoded into memory first and then copied into the current
				// entry or stream.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				writeImage(image, formatName, bout, doc, options);
				stream.write(bout.toByteArray());
			}
			if (stream instanceof ZipOutputStream)
				writeMetaXml((ZipOutputStream)stream, doc, width, height, refs, titles, inputs);
			// This closes the caller's stream, including a ZipOutputStream handed down by
			// writeDocument.
			stream.close();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	public static void writeXdoc(DragData doc, OutputStream stream) throws HgException
	{
		writeXdocOrSwf(doc, stream, false);
	}
	
	/**
	 * Writes per-page document data rather than images. With compress set, page one is written as
	 * swf and later pages as entries "2.xdoc", "3.xdoc" and so on. Without a zip stream only page
	 * one is written, and on a zip stream meta.xml follows the pages.
	 */
	private static void writeXdocOrSwf(DragData doc, OutputStream stream, boolean compress) throws HgException
	{
		try
		{
			DocPreparer preparer = new DocPreparer(doc);
			PageSetup setup = doc.getPageSetup();
			int width = setup.getWidth();
			int height = setup.getHeight();
			if (width == 0) width = 1;
			if (height == 0) height = 1;
			Graphics2D g = null;
			doc.renderer = preparer;
			List refs = new ArrayList();
			List titles = new ArrayList();
			List inputs = new ArrayList();
			for (int i = 0; i < doc.pageCount; i++)
			{
				if (i > 0)
				{
					if (stream instanceof ZipOutputStream)
					{
						((ZipOutputStream)stream).closeEntry();
						((ZipOutputStream)stream).putNextEntry(new ZipEntry(new StringBuffer().append(i + 1).append(".xdoc").toString()));
					}
					else
						break;
				}
				// Each page is painted onto a throwaway 1x1 image only so that paintPage runs and
				// fills the preparer's links, toolTips and inputs; the written content comes from
				// getPageDoc.
				BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
				g = image.createGraphics();
				preparer.paintPage(g, i);
				g.dispose();
				for (int k = 0; k < preparer.links.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.links.get(k);
					ls.page = i;
					refs.add(ls);
				}
				for (int k = 0; k < preparer.toolTips.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.toolTips.get(k);
					ls.page = i;
					titles.add(ls);
				}
				for (int k = 0; k < preparer.inputs.size(); k++)
				{
					LabeledShape ls = (LabeledShape)preparer.inputs.get(k);
					ls.page = i;
					inputs.add(ls);
				}
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Only page one uses the swf writer; every later page, and every page when
				// compress is false, is written by TransferUtil.
				if (compress && i == 0)
					writeByFormatName(preparer.getPageDoc(i), "swf", bout);
				else
					TransferUtil.write(preparer.getPageDoc(i), bout);
				stream.write(bout.toByteArray());
			}
			if (stream instanceof ZipOutputStream)
				writeMetaXml((ZipOutputStream)stream, doc, width, height, refs, titles, inputs);
			stream.close();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}
	
	/**
	 * writeDocument's "jpd" case puts "_withviewer" = "false" into options before calling this.
	 */
	public static void writeJar(DragData doc, OutputStream stream, Map options) throws HgException
	{
		JarExporter.write(doc, stream, options);
	}

	/**
	 * Closes the current page entry and writes meta.xml. Its meta root holds the page width,
	 * height and count, one CDATA element per document attribute, then the outline, links,
	 * toolTips and inputs when present. Page numbers are one-based, and rectangles are the integer
	 * bounds of each shape. Each attribute key becomes an element name as it stands. Callers run
	 * this after the last page and then close the stream.
	 */
	public static void writeMetaXml(ZipOutputStream zzip, DragData doc, int width, int height, List refs, List titles, List inputs) throws IOException
	{
		zzip.closeEntry();
		zzip.putNextEntry(new ZipEntry("meta.xml"));
		Document doc2 = DocumentHelper.createDocument();
		Element root = doc2.addElement("meta");
		root.addAttribute("version", "10.7.8");
		Element docInfo = root.addElement("page");
		docInfo.addAttribute("width", String.valueOf(width));
		docInfo.addAttribute("height", String.valueOf(height));
		docInfo.addAttribute("count", String.valueOf(doc.pageCount));
		for (String name : (Set<String>)doc.attributes.keySet())
		{
			Element el = root.addElement(name);
			// The "thumb" attribute is replaced by the document's thumbnail as Base64; the element
			// stays empty when there is no thumbnail.
			if (name.equals("thumb"))
			{
				BufferedImage image = doc.getThumbnail();
				if (image != null)
					el.addCDATA(ImageUtil.toBase64((Image)image));
			}
			else
			{
				el.addCDATA(doc.getString(name));
			}
		}
		if (doc.outline.size() > 0)
		{
			Element outline = root.addElement("outline");
			writeNodes(outline, doc.outline);
		}
		if (refs.size() > 0)
		{
			Element hrefEl = root.addElement("hrefs");
			for (int i = 0; i < refs.size(); i++)
			{
				LabeledShape ls = (LabeledShape)refs.get(i);
				Element href = hrefEl.addElement("href");
				href.addAttribute("text", ls.text);
				href.addAttribute("page", String.valueOf(ls.page + 1));
				Rectangle rect = ls.shape.getBounds();
				href.addAttribute("x", String.valueOf(rect.x));
				href.addAttribute("y", String.valueOf(rect.y));
				href.addAttribute("width", String.valueOf(rect.width));
				href.addAttribute("height", String.valueOf(rect.height));
			}
		}
		if (titles.size() > 0)
		{
			Element titlesEl = root.addElement("toolTips");
			for (int i = 0; i < titles.size(); i++)
			{
				LabeledShape ls = (LabeledShape)titles.get(i);
				Element title = titlesEl.addElement("toolTip");
				title.addAttribute("text", ls.text);
				title.addAttribute("page", String.valueOf(ls.page + 1));
				Rectangle rect = ls.shape.getBounds();
				title.addAttribute("x", String.valueOf(rect.x));
				title.addAttribute("y", String.valueOf(rect.y));
				title.addAttribute("width", String.valueOf(rect.width));
				title.addAttribute("height", String.valueOf(rect.height));
			}
		}
		if (inputs.size() > 0)
			writeInputs(root, inputs);
		XMLWriter writer = new XMLWriter(zzip);
		writer.write(doc2);
		writer.flush();
		writer.close();
		zzip.flush();
	}
	
	/**
	 * Mirrors each input area and, recursively, its children as nested input elements. Every entry
	 * in inputs must be an InputArea, because of the cast. Extra attributes are copied as strings.
	 */
	private static void writeInputs(Element parent, List inputs)
	{
		Element inputsEl = parent.addElement("inputs");
		for (int i = 0; i < inputs.size(); i++)
		{
			InputArea input = (InputArea)inputs.get(i);
			Element inputEl = inputsEl.addElement("input");
			inputEl.addAttribute("name", input.text);
			inputEl.addAttribute("page", String.valueOf(input.page + 1));
			Rectangle rect = input.shape.getBounds();
			inputEl.addAttribute("x", String.valueOf(rect.x));
			inputEl.addAttribute("y", String.valueOf(rect.y));
			inputEl.addAttribute("width", String.valueOf(rect.width));
			inputEl.addAttribute("height", String.valueOf(rect.height));
			inputEl.addAttribute("type", input.type);
			if (input.attributes != null)
			{
				for (String attName : (Set<String>)input.attributes.keySet())
				{
					String value = input.attributes.get(attName).toString();
					// Carriage returns are removed, so "a\r\nb" is stored as "a\nb".
					if (value.indexOf("\r") >= 0)
					{
						value = Base64Codec.replace(value, "\r", "");
					}
					inputEl.addAttribute(attName, value);
				}
			}
			if (input.children != null)
			{
				writeInputs(inputEl, input.children);
			}
		}
	}
	
	/**
	 * The "_charset" option defaults to utf-8, and an explicitly empty value falls back to the
	 * platform default encoding. An unknown charset name fails with UnsupportedEncodingException.
	 */
	private static PrintWriter createPrintWriter(OutputStream stream, Map options) throws IOException
	{
		String charset = MapUtil.getString(options, "_charset", "utf-8");
		if (charset.length() > 0)
		{
			return new PrintWriter(new OutputStreamWriter(stream, charset));
		}
		else
			return new PrintWriter(new OutputStreamWriter(stream));
	}

	/**
	 * Writes outline nodes depth-first, with one-based page numbers and each node's recorded x and
	 * y.
	 */
	private static void writeNodes(Element parent, ArrayList nodes)
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			OutlineNode sn = (OutlineNode)nodes.get(i);
			Element node = parent.addElement("node");
			node.addAttribute("label", sn.getLabel());
			node.addAttribute("page", String.valueOf(sn.page + 1));
			node.addAttribute("x", String.valueOf(sn.x));
			node.addAttribute("y", String.valueOf(sn.y));
			if (sn.children != null)
			{
				writeNodes(node, sn.children);
			}
		}
	}
	
	/**
	 * The format comes from the target's extension, through getFileFormat, and the options map is
	 * empty.
	 */
	public static String exportToTarget(DragData doc, String target) throws HgException
	{
		return exportToTargetWithOptions(doc, target, new HashMap());
	}
	
	public static String exportToTargetWithOptions(DragData doc, String target, Map options) throws HgException
	{
		String ext = getFileFormat(target);
		return exportToTargetFull(doc, target, ext, options);
	}
	
	/**
	 * The caller names the format explicitly, and the options map is empty.
	 */
	public static String exportToTargetFormat(DragData doc, String target, String format) throws HgException
	{
		return exportToTargetFull(doc, target, format, new HashMap());
	}

	public static String exportToTargetFull(DragData doc, String target, String format, Map options) throws HgException
	{
		String result = null;
		if (target.startsWith("http://"))
		{
			try
			{
				// The whole document is rendered into memory before the request is sent.
				HttpURLConnection conn = StreamUtil.post(target, doc.getName(), renderToBytes(doc, format, options));
				try
				{
					result = StreamUtil.readString(conn.getInputStream());
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch (Exception e)
			{
				throw new HgException(e);
			}			
		}
		else
		{
			OutputStream stream = new ResourceLocator(target).getOutputStream();
			try
			{
				writeDocument(doc, stream, format, options);
			}
			catch (HgException e)
			{
				throw e;
			}
			finally
			{
				try
				{
					stream.flush();
					stream.close();
				}
				catch (IOException e1)
				{
					
				}
			}
		}
		return result;
	}

	public static void writeToStream(DragData doc, OutputStream stream, String format) throws HgException
	{
		writeDocument(doc, stream, format, new HashMap());
	}

	/**
	 * Collects the complete writeDocument output in memory and returns it as one byte array.
	 */
	public static byte[] renderToBytes(DragData doc, String format, Map options) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		writeDocument(doc, buffer, format, options);
		buffer.flush();
		buffer.close();
		return buffer.toByteArray();
	}
	
	/**
	 * Central output dispatcher, where match order matters. The ".zip" suffix is checked first,
	 * then "xdoc" and "zip", then registered WriteableFormat and PaintableFormat implementations,
	 * which take precedence over any built-in branch of the same name, and finally the built-in
	 * chain. The return value is always 0.
	 */
	public static int writeDocument(DragData doc, OutputStream stream, String format, Map options) throws HgException
	{
		int ret = 0;
		format = format.toLowerCase();
		// Zip streams are left unwrapped, so recursive calls from the zip branch write straight
		// into the current entry.
		if (!(stream instanceof ZipOutputStream)) stream = new BufferedOutputStream(stream);
		
		// "fpd" is handled as "swf.zip".
		if ("fpd".equals(format))
				
		   format = "swf.zip";
		// For "png.zip", the archive holds "xdoc.xdoc" when the source is included, "1.png" in the
		// entry opened here, and then later pages and meta.xml added by writeAllPages. "xswf"
		// names its first entry "1.swf". A bare ".zip" leaves f2 empty, so only the source entry
		// is written.
		if (format.endsWith(".zip"))
		{
			String f2 = format.substring(0, format.length() - 4);
			ZipOutputStream zzip = new ZipOutputStream(stream);
			if (DocUtils.isSourceIncluded(options))
			{
				try
				{
					zzip.putNextEntry(new ZipEntry("xdoc.xdoc"));
					TransferUtil.write(doc, zzip);
				}
				catch (IOException e)
				{
					throw new HgException(e);
				}
			}
			if (f2.length() > 0)
			{
				try
				{
					zzip.putNextEntry(new ZipEntry(new StringBuffer().append("1.").append((f2.equals("xswf") ? "swf" : f2)).toString()));
				}
				catch (IOException e)
				{
					throw new HgException(e);
				}
				// The recursive writeDocument receives the ZipOutputStream, so image formats take
				// the per-page zip path in writeImages.
				if (f2.equals("xdoc"))
					writeXdoc(doc, zzip);
				else if (f2.equals("xswf"))
					writeXdocOrSwf(doc, zzip, true);
				else
					writeDocument(doc, zzip, f2, options);					
			}
			try
			{
				zzip.flush();
				zzip.close();
			}
			catch (IOException e)
			{
				throw new HgException(e);
			}
		}
		else if (format.equals("xdoc"))
		{
			TransferUtil.write(doc, stream);
		}
		else if(format.equals("zip"))
		{
		    // A plain "zip" uses TransferUtil's own archive form, not the entry layout above.
		    TransferUtil.writeZip(doc, stream);
		}
		else
		{
			// A registered writer receives the document as XML from TransferUtil.toXml(doc, true).
			WriteableFormat writer = FormatRegistry.getWriteableFormat(format);
			if (writer != null)
			{
				try
				{
					writer.write(stream, TransferUtil.toXml(doc, true));
				}
				catch (Exception e)
				{
					throw new HgException(e);
				}
			}
			else
			{
				// A paintable format is driven page by page: begin with the page size, then
				// nextPage for each page, where a null Graphics skips painting that page, then
				// end. Failing that, the built-in chain runs. "b.png" produces the single
				// auto-height PNG, any name with an ImageIO writer goes to writeImages, DocUtils
				// text formats go to writeTextFormat, and anything else raises the localized
				// "doc.OutputFormatNotSupport" error.
				PaintableFormat  pf = FormatRegistry.getPaintableFormat(format);
				if (pf != null)
				{
					try
					{
						DocPreparer preparer = new DocPreparer(doc);
						PageSetup setup = doc.getPageSetup();
						pf.begin(stream, setup.getWidth(), setup.getHeight());
						for (int i = 0; i < doc.pageCount; i++)
						{
							Graphics2D g = pf.nextPage();
							if (g != null)
							{
								preparer.paintPage(g, i);
								g.dispose();
							}
						}
						pf.end();
					}
					catch (Exception e)
					{
						throw new HgException(e);
					}
				}
				else if (format.equals("pdf"))
				    writePdf(doc, stream, options);
			    else if (format.equals("s.pdf"))
			    	writePdfAlt(doc, stream, options);
			    else if (format.equals("jdoc") || format.equals("json"))
				    writeJdoc(doc, stream);
			    else if (format.equals("docx"))
			    	new DocxConverter().write(doc, stream, options);
			    else if (format.startsWith("htm"))
			    	writeMarkup(doc, stream, options);
			    else if (format.equals("csv"))
					writeCsv(doc, stream, options);
			    else if (format.equals("xls"))
			    	writeXls(doc, stream);
			    else if (format.equals("ppt"))
			    	writePpt(doc, stream);
			    else if (format.equals("svg") || format.equals("emf") || format.equals("pdf") || format.equals("swf") || format.equals("tswf") || format.equals("ps"))
				    writeByFormatName(doc, format, stream);
			    else if (format.equals("jar"))
				    writeJar(doc, stream, options);
			    else if (format.equals("jpd"))
			    {
			    	// This writes into the caller's map, so options must be mutable here; the
			    	// public wrappers pass a fresh HashMap.
			    	options.put("_withviewer", "false");
			    	writeJar(doc, stream, options);
			    }
				else if (format.equals("doc") || format.equals("rtf") || format.equals("wps") || format.equals("dot"))
				{
				    // The word-processor formats need iText on the class path.
				    ClsUtil.checkLib("itext");
				    WordExporter.write(doc, stream);
				}
			    else if (format.equals("epub"))
			    {
			    	try
			    	{
						new EpubWriter().write(doc, stream, options);
					}
			    	catch (Exception e)
					{
						throw new HgException(e);
					};
			    }
				else if (format.equals("b.png"))
					writeAutoHeightPng(doc, stream, options);
			    else if (ImageIO.getImageWritersByFormatName(format).hasNext())
                    writeImages(doc, format, stream, options);
				else if (DocUtils.isTextFormat(format))
					writeTextFormat(doc, stream, options);
				else
					throw new HgException(LocaleSettings.getString("doc.OutputFormatNotSupport", format));
			}
		    // Outside the zip branch, a final flush pushes out the buffered wrapper's bytes;
		    // errors from it are ignored.
		    try
		    {
		    	stream.flush();
		    }
		    catch (Exception e)
		    {
		    }
		}
		return ret;
	}
	
	private static void writeJdoc(DragData doc, OutputStream stream) throws HgException
	{
		JsonConverter.write(doc, stream);		
	}

	/**
	 * Treats the name as inline content or a resource name, with no format hint.
	 */
	public static DragData readDocument(String name) throws Exception
	{
		return readDocumentWithHint(name, "");
	}
	
	/**
	 * Inline content is recognised by its first characters. "<" means markup, "{" or "[" means
	 * JSON, and a "text:" prefix means the rest is literal text. Anything else is a resource name.
	 */
	public static DragData readDocumentWithHint(String name, String hint) throws Exception
	{
		if (name.startsWith("<"))
		{
			// Markup is read as HTML when it starts with "<html", when the hint starts with "htm",
			// or when "html" appears after index 0 in the first 20 characters, lower-cased;
			// "<!DOCTYPE html>" matches at index 10. Otherwise it is parsed as document XML.
			if (name.startsWith("<html") || (hint != null && hint.startsWith("htm"))
					|| (name.length() > 20 && name.substring(0, 20).toLowerCase().indexOf("html") > 0))
				return HtmlReader.read(new StringReader(name), "");
			else
				return TransferUtil.parse(name);
		}
		
		
		if (name.startsWith("{") || name.startsWith("["))
		{
			return JsonConverter.parse(name);
		}
		
		if (name.startsWith("text:"))
		{
			if (hint == null || hint.length() == 0)
				hint = "txt";
			// The text after "text:" is encoded as UTF-8 and read with the hint, which defaults to
			// "txt".
			return readDocumentFromStream(new ByteArrayInputStream(name.substring(5).getBytes("UTF-8")), hint);
		}
		
		// The format comes from the hint or, when none is given, from the resource. A known
		// charset is appended after a comma, as in "csv,utf-8", unless the format is "*", which
		// asks for detection. The name itself is passed on as the hint, which plain text uses for
		// its title.
		ResourceLocator source = new ResourceLocator(name);
		InputStream stream = source.getInputStream();
		if (hint == null || hint.length() == 0)
			hint = source.getFormat();
		if (!hint.equals("*"))
		{
			if (source.getCharset().length() > 0)
				hint += "," + source.getCharset();
		}
		try
		{
			return readDocumentFromStreamWithHint(stream, hint, name);
		}
		finally
		{
			// The resource stream is closed here even when parsing fails.
			stream.close();
		}
	}
	
	public static DragData readDocumentFromStream(InputStream stream, String format) throws Exception
	{
		return readDocumentFromStreamWithHint(stream, format, "");
	}
	
	public static DragData readDocumentFromStreamWithHint(InputStream stream, String format, String hint) throws Exception
	{
		return readDocumentFromStreamFull(stream, format, hint, new HashMap());
	}
	
	/**
	 * Dispatches on the format string. "*" first sniffs the buffered stream, and a comma after a
	 * non-empty format splits off a charset, so "csv,utf-8" reads as csv in that charset. A null
	 * or empty format means native xdoc. hint goes to the HTML reader and is the title source for
	 * plain text. The buffered stream is closed at the end when reading succeeds.
	 */
	public static DragData readDocumentFromStreamFull(InputStream stream, String format, String hint, Map options) throws Exception
	{
		BufferedInputStream in = new BufferedInputStream(stream);
		if ("*".equals(format))
			format = DocUtils.detectFormat(in);
		String charset = null;
		if (format != null && format.indexOf(",") > 0)
		{
			charset = format.substring(format.indexOf(",") + 1);
			format = format.substring(0, format.indexOf(","));
		}
		DragData rptDoc;
        if (format == null || format.length() == 0 || format.equals("xdoc"))
        {
			rptDoc = TransferUtil.read(in);
        }
        else if (format.equals("zip") || format.equals("fpd"))
        {
            ZipInputStream zzin = new ZipInputStream(in);
            // Only the first zip entry is read, and its format comes from its name. writeDocument
            // puts "xdoc.xdoc" first unless the option _withsource, else doc.withSource, is
            // "false", so such archives read back as the source document.
            rptDoc = readDocumentFromStreamWithHint(zzin, getFileFormat(zzin.getNextEntry().getName()), hint);
        }
		else
		{
			// A registered reader takes precedence over the built-in branches, and its output is
			// parsed as document XML.
			ReadableFormat reader = FormatRegistry.getReadableFormat(format);
			if (reader != null)
			{
				rptDoc = TransferUtil.parse(reader.read(in));
			}
			else if (format.equals("jdoc") || format.equals("json"))
			{
				rptDoc = JsonConverter.read(in);
			}
			else if (format.startsWith("html"))
			{
			    if (charset != null)
					rptDoc = HtmlReader.read(new InputStreamReader(in, charset), hint);
				else
				    rptDoc = HtmlReader.read(StreamUtil.toReader(in), hint);
				// HTML, Markdown, source-code and plain-text imports all get the page-number
				// footer from addPageFooter.
				addPageFooter(rptDoc);
			}
			else if (format.equals("epub"))
			{
				rptDoc = new EpubReader().read(in);
			}
			else if (format.equals("doc") || format.equals("wps") || format.equals("dot"))
			{
				ClsUtil.checkLib("poi");
				rptDoc = new WordReader().read(in, options);				
			}
			else if (format.equals("docx"))
			{
				rptDoc = new DocxConverter().read(in);
			}
			else if (format.equals("rtf"))
			{
				rptDoc = RtfReader.read(in);
			}
		    else if (format.equals("jar") || format.equals("jpd"))
			{
				rptDoc = JarReader.read(in);			
			}
			else if (format.equals("ppt"))
			{
				ClsUtil.checkLib("poi");
				rptDoc = new PptReader().read(in, options);
			}
			else if (format.equals("pptx"))
			{
				rptDoc = new PptxReader().read(in, options);
			}
			else if (format.equals("xlsx"))
			{
				rptDoc = new XlsxReader().read(in);
			}
			else if (format.equals("xls"))
			{
				ClsUtil.checkLib("poi");
				rptDoc = new XlsReader().read(in);
			}
			else if (format.equals("pdf"))
			{
	            rptDoc = new PdfDocumentReader().convert(in, options);
			}
			else if (format.equals("csv"))
			{
				Reader rd = null;
				if (charset != null)
					rd = new InputStreamReader(in, charset);
				else
					rd = StreamUtil.toReader(in);
				rptDoc = new CsvReader().read(rd);
			}
			else if (format.equals("md"))
			{
				BufferedReader rd = null;
				if (charset != null)
					rd = new BufferedReader(new InputStreamReader(in, charset));
				else
					rd = new BufferedReader(StreamUtil.toReader(in));
				// Markdown is converted to HTML and read as HTML; when the first block is a
				// level-1 heading, its text becomes the title.
				String html = MarkdownConverter.toHtml(StreamUtil.readAll(rd));
				rptDoc = HtmlReader.read(new StringReader(html), "");
				if (rptDoc.blocks.size() > 0 && ((BlockElement)rptDoc.blocks.get(0)).headingLevel == 1)
					rptDoc.attributes.put("title", rptDoc.blocks.get(0).toString());
				addPageFooter(rptDoc);
			}
			else if (format.equals("svg"))
			{
				rptDoc = new SvgReader().read(in);
			}
			else if (SourceCodeReader.getLanguage(format) != null)
			{
				// Source code is used when SourceCodeReader.getLanguage recognises the format. The
				// text becomes blocks in a web view, and the title is the language string without
				// its first five characters.
				rptDoc = new DragData();
				rptDoc.setView("web");
				BufferedReader rd = null;
				if (charset != null)
					rd = new BufferedReader(new InputStreamReader(in, charset));
				else
					rd = new BufferedReader(StreamUtil.toReader(in));
				String lang = SourceCodeReader.getLanguage(format);
				rptDoc.blocks = SourceCodeReader.toBlocks(rptDoc, StreamUtil.readAll(rd), lang);
				rptDoc.attributes.put("title", lang.substring(5));
				rd.close();
				addPageFooter(rptDoc);
			}
			else if (format.equals("png"))
			{
			    // PNG is read separately, so an embedded source document takes precedence over the
			    // pixels.
			    rptDoc = readPng(in);
			}
            else if (ImageIO.getImageReadersByFormatName(format).hasNext())
			{
				// Any other format ImageIO can read becomes a single-image page.
				rptDoc = imageToDocument(ImageIO.read(in));
			}
			else
			{
				// plain text: lines starting with a chapter marker become headings
				rptDoc = new DragData();
				rptDoc.setView("web");
				BufferedReader rd = null;
				if (charset != null)
					rd = new BufferedReader(new InputStreamReader(in, charset));
				else
					rd = new BufferedReader(StreamUtil.toReader(in));
				String rl = null;
				int p;
				boolean isZhang = false;
				char zm[] = {'章','节','回'};
				// Each line, including empty ones, becomes one block with styleType 4. A line
				// whose trimmed text starts with the prefix checked below keeps its full text.
				// DocUtils.setHeading(block, 1) applies when any character in zm sits at index 1
				// to 5 of the line's first six characters. After such a heading, isZhang stays
				// true, and later non-empty lines not already indented by a space or tab get four
				// leading spaces.
				while ((rl = rd.readLine()) != null)
				{
					BlockElement block = new BlockElement(rptDoc);
					block.styleType = 4;
					if (rl.trim().startsWith("第"))
					{
						block.getTextElement().text = rl;
						if (rl.length() > 6)
							rl = rl.substring(0, 6);
						for (int m = 0; m < zm.length; m++)
						{
							p = rl.indexOf(zm[m]);
							if (p > 0)
							{
								DocUtils.setHeading(block, 1);
								isZhang = true;
								break;
							}
						}
						if (block.headingLevel <= 0)
						{
							p = rl.indexOf("节");
							if (p > 0)
							{
								DocUtils.setHeading(block, 2);
								isZhang = true;
							}
						}						
					}
					else if (isZhang && rl.length() > 0 && !rl.startsWith(" ") && !rl.startsWith("\t"))
					{
						block.getTextElement().setText("    " + rl);
					}
					else
						block.getTextElement().setText(rl);
					rptDoc.blocks.add(block);
				}
				// The title is the hint after its last "/", or else after its last "\" when that
				// lies past index 0, minus a trailing "." plus the format, so "docs/notes.txt"
				// read as txt gives "notes". An empty hint, or one starting with "data:", uses the
				// first block's text when there is one. Either way the title is cut to 40
				// characters.
				String title = hint;
				if (hint.length() > 0 && !hint.startsWith("data:"))
				{
					if (hint.indexOf("/") >= 0)
						title = hint.substring(hint.lastIndexOf("/") + 1);
					else if (hint.indexOf("\\") > 0)
						title = hint.substring(hint.lastIndexOf("\\") + 1);
					if (title.endsWith("." + format))
						title = title.substring(0, title.length() - format.length() - 1);
				}
				else if (rptDoc.blocks.size() > 0)
					title = rptDoc.blocks.get(0).toString();
				if (title.length() > 40)
					title = title.substring(0, 40);
				rptDoc.attributes.put("title", title);
				rd.close();
				addPageFooter(rptDoc);
			}
		}
		// Closing the buffered stream also closes the stream it wraps.
		in.close();
		return rptDoc;
	}
	
	/**
	 * Adds a borderless figure named "page", 240 by 24, with the placeholder text set below,
	 * centered across the page: on a 794-wide page x is (794 - 240) / 2 = 277. Its top sits 8
	 * below the bottom margin line. It goes into doc.layout.elements, not into the body blocks.
	 */
	private static void addPageFooter(DragData doc)
	{
		Figure foot = new Figure(doc);
		foot.name = "page";
		foot.strokeColor = null;
		Figure.setText(foot, "$[page]/$[pages]");
		foot.width = 240;
		foot.height = 24;
		foot.x = (doc.getPageSetup().width - foot.width) / 2;
		foot.y = doc.getPageSetup().height - doc.getPageSetup().getBottomMargin() + 8;
		((BlockElement)foot.children.get(0)).align = "center";
		doc.layout.elements.add(foot);
	}
	
	/**
	 * Reads the PNG's metadata first. Embedded text starting with "<" is parsed through
	 * readDocument; otherwise the first frame becomes an image document. An HgException passes
	 * through unchanged and other failures are wrapped, and the reader and image stream are
	 * released in finally.
	 */
	private static DragData readPng(InputStream in) throws HgException
    {
	    try
	    {
		    ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		    ImageInputStream iis = ImageIO.createImageInputStream(in);
		    reader.setInput(iis, true);
		    try
		    {
			    String xdoc = readEmbeddedXdocText(reader);
			    if (xdoc != null && xdoc.startsWith("<"))
					return readDocument(xdoc);
			    else
			        return imageToDocument(reader.read(0));
		    }
		    finally
		    {
		    	reader.dispose();
		    	iis.close();
		    }
	    }
	    catch (HgException e)
	    {
	    	throw e;
	    }
	    catch (Exception e)
	    {
	    	throw new HgException(e);
	    }
    }

	/**
	 * Finds the first tEXt node in the standard PNG metadata tree, then the tEXtEntry whose
	 * keyword is "xdoc", and returns that entry's value attribute. Null means no such entry was
	 * found.
	 */
	public static String readEmbeddedXdocText(ImageReader reader) throws IOException
	{
		NodeList tree = reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0").getChildNodes();
	    for (int i = 0; i < tree.getLength(); i++)
	    {
	    	Node node = tree.item(i);
	    	if (node.getNodeName().equals("tEXt"))
	    	{
	    		NodeList textNS = node.getChildNodes();
	    		for (int j = 0; j < textNS.getLength(); j++)
	    		{
	    			Node textNode = textNS.item(j);
	    			if ("tEXtEntry".equals(textNode.getNodeName()))
	    			{
	    				NamedNodeMap map = textNode.getAttributes();
	    				for (int k = 0; k < map.getLength(); k++)
	    				{
	    					Node att = map.item(k);
	    					if ("keyword".equals(att.getNodeName()) && "xdoc".equals(att.getNodeValue()))
	    					{
	    						for (int l = 0; l < map.getLength(); l++)
	        					{
	        						Node att2 = map.item(l);
	        						if ("value".equals(att2.getNodeName()))
	        							return att2.getNodeValue();
	        					}
	    						break;
	    					}
	    				}
	    			}
	    		}
	    		// Only the first tEXt node is examined.
	    		break;
	    	}
	    }
		return null;
	}

	/**
	 * The page takes the image's pixel size with zero margins, so a 640 by 480 image gives a 640
	 * by 480 page. The pixels are stored as Base64 in one ImageElement inside one block.
	 */
	private static DragData imageToDocument(BufferedImage image)
	{
		DragData rptDoc = new DragData();
		rptDoc.attributes.put("view", "page");
		rptDoc.getPageSetup().width = image.getWidth();
		rptDoc.getPageSetup().height = image.getHeight();
		rptDoc.getPageSetup().setAllMargins(0);
		ImageElement he = new ImageElement(rptDoc);
		he.src = ImageUtil.toBase64((Image)image);
		he.width = image.getWidth();
		he.height = image.getHeight();
		BlockElement block = new BlockElement(rptDoc);
		block.children.add(he);
		rptDoc.blocks.add(block);
		return rptDoc;
	}

	/**
	 * Prints through the Java Print Service. A null or empty printer name uses the default
	 * service; otherwise the name must match a service name exactly. Page size is given in whole
	 * inches at 96 units per inch, so 794 by 1123 becomes 8 by 11, and MediaSize.findMedia picks
	 * the closest standard size. A cancel, seen as a PrinterAbortException cause, returns quietly,
	 * and a missing service raises "doc.NoPrintService".
	 */
	public static void printDocument(DragData doc, String printerName) throws HgException
	{
		PrintRequestAttributeSet printRequestAttrSet=new HashPrintRequestAttributeSet(); //设置打印请求属性
		
		DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE; // 设置打印格式
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor,printRequestAttrSet); //查找所有打印机
		PrintService service = null;
		if (printerName == null || printerName.length() == 0)
			service = PrintServiceLookup.lookupDefaultPrintService();
		else
		{
			for (int i = 0; i < printService.length; i++)
			{
				if (printService[i].getName().equals(printerName))
				{
					service = printService[i];
					break;
				}
			}
		}
		if (service != null)
		{
			printRequestAttrSet.add(new JobName("XDOC", Locale.getDefault()));
			PageSetup setup = doc.getPageSetup();			
			printRequestAttrSet.add(MediaSize.findMedia((int)(setup.getWidth() / 96F), (int)(setup.getHeight() / 96F), MediaPrintableArea.INCH));
			// Landscape is chosen when the page is wider than tall, and its printable area then
			// lists height before width.
			if (setup.width > setup.height)
			{
				printRequestAttrSet.add(OrientationRequested.LANDSCAPE);
				printRequestAttrSet.add(new MediaPrintableArea(0, 0, (int)(setup.getHeight() / 96F), (int)(setup.getWidth() / 96F),MediaPrintableArea.INCH));
			}
			else
			{
				printRequestAttrSet.add(OrientationRequested.PORTRAIT);
				printRequestAttrSet.add(new MediaPrintableArea(0 , 0, (int)(setup.getWidth() / 96F), (int)(setup.getHeight() / 96F),MediaPrintableArea.INCH));
			}
			DocPrintJob printJob = service.createPrintJob();
			// The DocPreparer is the print data under the PRINTABLE flavor, so SimpleDoc requires
			// it to be a Printable.
			DocPreparer dp = new DocPreparer(doc);
			SimpleDoc textDoc = new SimpleDoc(dp, flavor, new HashDocAttributeSet());
			double scale = doc.scale;
			try
			{
				// 0.75 is 72/96, mapping units of 96 per inch onto the 72 units per inch that Java
				// printing uses; the caller's scale is restored in finally.
				doc.scale = 0.75;
				printJob.print(textDoc, printRequestAttrSet);
			}
			catch (Exception e)
			{
				// A cancelled job ends without an error.
				if (e.getCause() instanceof PrinterAbortException)
					return;
				throw new HgException(e);
			}
			finally
			{
				doc.scale = scale;
			}
		}
		else
			throw new HgException(LocaleSettings.getString("doc.NoPrintService", printerName));
	}
}
