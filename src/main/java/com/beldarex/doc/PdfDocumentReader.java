/*
 * Turns a PDF byte stream into a DragData document. If the Keywords metadata holds a document that
 * DocExporter can read, that document is returned and nothing is rendered. Otherwise the metadata
 * is copied into document attributes, the page size is taken from page 1, and each page is
 * rendered into an SVGGraphics2D, pretty-printed, and placed as one SvgElement in its own block. A
 * failure outside per-page rendering adds a block with the stack trace to whatever was built so
 * far.
 */
package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Map;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * Converts a PDF file into a document with one SVG image per page.
 */

public class PdfDocumentReader
{
    static {
        // Changes process-wide SVGGraphics2D defaults, so every later export writes plain,
        // uncompressed SVG text, which formatXml parses as XML.
        SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
        SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 10.7.8");
    }

    private String readMetadata(PDFFile pdfFile, String name) throws IOException
    {
        String ret = pdfFile.getStringMetadata(name);
        // Missing metadata becomes an empty string, so the attributes below are never null.
        return ret != null ? ret : "";
    }

    public DragData convert(InputStream in, Map attributes)
    {
        DragData doc = new DragData();

        try {
            boolean firstPageOnly = DocUtils.isFirstPageOnly(attributes);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            // The whole input is buffered in memory because PDFFile reads from a ByteBuffer.
            StreamUtil.copy(in, bout);

             // set up the PDF reader
            PDFFile pdf = new PDFFile(ByteBuffer.wrap(bout.toByteArray()));

            // a document stored in the keywords metadata is used directly
            String xmldata = this.readMetadata(pdf, "Keywords");

            if ((xmldata != null) && (xmldata.length() > 0))
            {
                try {
                    // If parsing fails, the exception is swallowed and the PDF is rendered
                    // instead.
                    return DocExporter.readDocument(xmldata);
                } catch (Exception exc) {
                    // ignore
                }
            }

            doc.attributes.put("title", this.readMetadata(pdf, "Title"));
            doc.attributes.put("author", this.readMetadata(pdf, "Author"));
            doc.attributes.put("org", this.readMetadata(pdf, "Company"));
            doc.attributes.put("desc", this.readMetadata(pdf, "Subject"));
            doc.attributes.put("view", "page");

            int pageCount = pdf.getNumPages();

            // Page 1 sets the size for every page, so later pages of another size are drawn into
            // the same rectangle.
            PDFPage page1 = pdf.getPage(1);

            PageSetup setup = doc.getPageSetup();

            // scale the page size by 1.33
            setup.width = (int) ((double) page1.getWidth() * 1.33);
            // For example, a page 600 by 800 becomes 798 by 1064.
            setup.height = (int) ((double) page1.getHeight() * 1.33);

            // Zero margins let each image fill the whole page.
            setup.setAllMargins(0);

            for (int pageno = 1; pageno <= pageCount; pageno++)
            {
                // current page
                PDFPage page = pdf.getPage(pageno);

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                SVGGraphics2D g2 = new SVGGraphics2D(buf, new Dimension(setup.width, setup.height));
                g2.setDeviceIndependent(true);
                g2.startExport();

                try {
                    PDFRenderer renderer = new PDFRenderer(page, g2,
                       new Rectangle(0, 0, setup.width, setup.height),
                       null, Color.WHITE);

                    // The page is made ready before run draws it into g2. Rendering errors are
                    // ignored, so the page keeps whatever was drawn.
                    page.waitForFinish();

                    renderer.run();
                } catch (Exception exc) {
                    // ignore rendering errors
                }

                // endExport writes the finished SVG into buf, which is read right after.
                g2.dispose();
                g2.endExport();

                // one block with one SVG image per page
                BlockElement para = new BlockElement(doc);
                doc.blocks.add(para);

                SvgElement img = new SvgElement(doc);
                img.setAttribute("type", "svg");

                // access the svg text
                img.setAttribute("text", this.formatXml(buf.toByteArray()));

                img.width = setup.width;
                img.height = setup.height;
                // The style is cleared so the image takes its size only from the width and height
                // set above.
                img.style = null;

                para.children.add(img);

                // just one page
                if (firstPageOnly)
                {
                    // Stops after the first page has been added when the attributes ask for the
                    // first page only.
                    break;
                }
            }
        } catch (Exception exc) {
            // Pages added before the failure stay in place, and the error block follows them.
            BlockElement para = new BlockElement(doc);
            doc.blocks.add(para);

            // add the stack trace to the document
            TextAttributeCollector error = new TextAttributeCollector(doc);
            error.text = HgException.getStackTraceMsg(exc);
            para.children.add(error);
        }

        return doc;
    }

    /**
     * Parses the SVG bytes through GraphicsExporter and writes them back indented with trimmed
     * text. Any failure returns an empty string, which leaves that page's image with empty text.
     */
    private String formatXml(byte[] svg)
    {
         try {
            StringWriter ret = new StringWriter();

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setTrimText(true);

            XMLWriter writer = new XMLWriter(ret, format);

            org.dom4j.Document doc = GraphicsExporter.buildSvgDocument(
                new ByteArrayInputStream(svg), null, true);

            writer.write(doc);

            writer.close();

            return ret.toString();
        } catch (Exception exc) {
            // ignore
        }

        return "";
    }
}
