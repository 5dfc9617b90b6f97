/*
 * Exports a multi-page document model as vector graphics. For pdf and ps, one graphics object
 * spans every page. For swf, tswf, svg and emf, each page is drawn into its own buffer, and each
 * page becomes its own zip entry when the output is a zip stream. A DocPreparer paints each page
 * and supplies the links, tool tips and inputs found on it; these are tagged with their page index
 * and gathered for the zip's meta XML or, for pdf, appended as link annotations. SVG output is
 * parsed back into XML, its comments are removed, its path numbers are shortened and links are
 * overlaid before it is written, and the output stream is closed at the end.
 */
package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

import com.report.swing.LabeledShape;

/** Exports documents as PDF, PS, SVG, SWF or EMF vector graphics. */
public class GraphicsExporter {
    static {
        // These calls change the library's shared default properties, so they apply to every SWF
        // and SVG graphics object created afterwards.
        SWFGraphics2D.getDefaultProperties().setProperty(
                SWFGraphics2D.WRITE_IMAGES_AS, "ZLIB");
        SVGGraphics2D.getDefaultProperties()
                .setProperty(SVGGraphics2D.COMPRESS, "false");
        SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE,
                "XDOC 10.7.8");
    }

    public static void exportDocument(DragData docModel, String type,
            OutputStream out) throws HgException {
        try {
            // In pdf and ps a single graphics object holds all pages; every other type gets a
            // fresh graphics object per page.
            boolean stdAlone = (type.equals("pdf") || type.equals("ps"));
            // The flag passed to the preparer is true only for a per-page type written to a plain
            // stream rather than a zip.
            DocPreparer docPrep = new DocPreparer(docModel, (!stdAlone)
                    && (!(out instanceof ZipOutputStream)));
            docModel.renderer = docPrep;
            PageSetup pageSetup = docModel.getPageSetup();
            int pageWidth = pageSetup.getWidth();
            int pageHeight = pageSetup.getHeight();
            VectorGraphics vg = null;
            Dimension dim = new Dimension(pageWidth, pageHeight);
            // For types other than pdf, ps, swf, tswf, svg and emf, vg stays null and the first
            // use of it fails, reported as HgException.
            // A pdf is kept until its pages' links are added to it.
            ByteArrayOutputStream pdfBuffer = null;
            // The pdf is buffered rather than written to out because addPdfLinks needs the
            // complete bytes, including its trailer, before it can append annotations.
            if (type.equals("pdf")) {
                pdfBuffer = new ByteArrayOutputStream();
                vg = new PDFGraphics2D(pdfBuffer, new Dimension(pageWidth,
                        pageHeight));
                ((MultiPageDocument) vg).setMultiPage(true);
                vg.setProperties(getPdfProperties(docModel));
            } else if (type.equals("ps")) {
                vg = new PSGraphics2D(out, new Dimension(pageWidth, pageHeight));
                ((MultiPageDocument) vg).setMultiPage(true);
            }
            // Here vg is the pdf or ps graphics, and for ps it writes straight into out.
            if (stdAlone) {
                ImageUtil.setRenderingHints((Graphics2D) vg);
                applyCreator(vg);
                vg.startExport();
            }

            ByteArrayOutputStream bout;
            List allSecondLinks = new ArrayList();
            List allFirstLinks = new ArrayList();
            List allThirdLinks = new ArrayList();
            for (int pageIndex = 0; pageIndex < docModel.pageCount; ++pageIndex) {
                if (stdAlone) {
                    ((MultiPageDocument) vg).openPage(new Dimension(pageWidth,
                            pageHeight), String.valueOf(pageIndex + 1));
                    if (type.equals("swf") || type.equals("tswf"))
                        paintBackground(vg, pageWidth,
                                pageHeight);
                    docPrep.paintPage((Graphics) vg, pageIndex);
                    ((MultiPageDocument) vg).closePage();
                } else {
                    // Only zip output can hold more than one page
                    if (pageIndex > 0) {
                        // The first page goes into whatever entry the caller left open; each later
                        // page gets an entry named by its 1-based number and the type, so
                        // pageIndex 1 of an svg export becomes "2.svg".
                        if (out instanceof ZipOutputStream) {
                            ((ZipOutputStream) out).closeEntry();
                            ((ZipOutputStream) out)
                                    .putNextEntry(new ZipEntry(
                                            new StringBuffer().append(
                                                    pageIndex + 1).append(".")
                                                    .append(type).toString()));
                        } else {
                            break;
                        }
                    }
                    bout = new ByteArrayOutputStream();
                    if (type.equals("swf") || type.equals("tswf"))
                        vg = new SWFGraphics2D(bout, dim);
                    else if (type.equals("svg")) {
                        vg = new SVGGraphics2D(bout, dim);
                        vg.setDeviceIndependent(true);
                    } else if (type.equals("emf"))
                        vg = new EMFGraphics2D(bout, dim);
                    ImageUtil.setRenderingHints((Graphics2D) vg);
                    applyCreator(vg);
                    vg.startExport();
                    // Only "swf" gets the white background; "tswf" uses the same SWF writer but
                    // leaves the page unfilled.
                    if (type.equals("swf"))
                        paintBackground(vg, pageWidth,
                                pageHeight);
                    docPrep.paintPage((Graphics) vg, pageIndex);
                    // The graphics is disposed before endExport, in the same order as the
                    // multi-page branch and the back page.
                    vg.dispose();
                    vg.endExport();
                    if (type.equals("svg")) {
                        // The page's links are overlaid as clickable areas on the SVG of this
                        // page.
                        writeDocument(out, new ByteArrayInputStream(bout
                                .toByteArray()), docPrep.links);
                    } else {
                        out.write(bout.toByteArray());
                    }
                    out.flush();
                }
                // The preparer's lists are read after each paintPage call, and each entry is
                // stamped with the current page so that later lookups (pdf annotations, the meta
                // XML) can tell pages apart.
                for (int i = 0; i < docPrep.links.size(); ++i) {
                    LabeledShape ls = (LabeledShape) docPrep.links.get(i);
                    ls.page = pageIndex;
                    allFirstLinks.add(ls);
                }
                for (int i = 0; i < docPrep.toolTips.size(); ++i) {
                    LabeledShape ls = (LabeledShape) docPrep.toolTips.get(i);
                    ls.page = pageIndex;
                    allSecondLinks.add(ls);
                }
                for (int i = 0; i < docPrep.inputs.size(); ++i) {
                    LabeledShape ls = (LabeledShape) docPrep.inputs.get(i);
                    ls.page = pageIndex;
                    allThirdLinks.add(ls);
                }
            }
            if (stdAlone) {
                vg.dispose();
                vg.endExport();
                // Only pdf has a buffer at this point, since ps already went to out; the buffered
                // bytes are written with the gathered links added.
                if (pdfBuffer != null)
                    out.write(addPdfLinks(pdfBuffer.toByteArray(), allFirstLinks));
            } else {
                // The extra entry is written only when hasBackground is false, and it is named
                // back.swf whatever the type.
                if (out instanceof ZipOutputStream) {
                    if (!docModel.hasBackground()) {
                        ((ZipOutputStream) out).closeEntry();
                        ((ZipOutputStream) out)
                                .putNextEntry(new ZipEntry("back.swf"));
                        bout = new ByteArrayOutputStream();
                        // an svg bundle's back page is svg, as its pages are
                        vg = type.equals("svg") ? (VectorGraphics) new SVGGraphics2D(bout, dim) : new SWFGraphics2D(bout, dim);
                        ImageUtil.setRenderingHints((Graphics2D) vg);
                        vg.startExport();
                        // Only swf fills the back page white, so an svg or tswf back page comes
                        // out blank.
                        if (type.equals("swf")) {
                            paintBackground(vg, pageWidth,
                                    pageHeight);
                        }
                        vg.dispose();
                        vg.endExport();
                        if (type.equals("svg")) {
                            // Passing null links means no anchors are added to the back page.
                            writeDocument(out, new ByteArrayInputStream(bout
                                    .toByteArray()), null);
                        } else {
                            out.write(bout.toByteArray());
                        }
                        out.flush();
                    }
                    // All three lists collected over every page go into the zip's metadata
                    // together with the page size.
                    DocExporter.writeMetaXml((ZipOutputStream) out, docModel,
                            pageWidth, pageHeight, allFirstLinks, allSecondLinks,
                            allThirdLinks);
                }
            }
            out.flush();
            // The caller's stream is closed here, including a zip stream, so nothing more can be
            // written to it.
            out.close();
        } catch (Exception e) {
            // Any failure is wrapped, including I/O errors, parse errors and the
            // NullPointerException from an unsupported type.
            throw new HgException(e);
        }
    }

    /**
     * Only the stream is flushed, not closed, so a zip entry stays open for the next page or the
     * metadata.
     */
    private static void writeDocument(OutputStream out, InputStream in, List links)
            throws Exception {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setTrimText(true);
        XMLWriter xmlw = new XMLWriter(out, format);
        Document doc = buildSvgDocument(in, links, false);
        xmlw.write(doc);
        xmlw.flush();
        out.flush();
    }

    /**
     * The pdf's Keywords hold the xdoc source, unless the document's "_withsource" (a request's
     * option), else doc.withSource, is "false".
     */
    private static Properties getPdfProperties(DragData doc) {
        // When the source is not included, the returned Properties is empty and the pdf gets no
        // Keywords.
        Properties props = new Properties();
        if (DocUtils.isSourceIncluded(doc.attributes))
            props.setProperty(PDFGraphics2D.KEYWORDS, TransferUtil.toAsciiXml(doc));
        return props;
    }

    /**
     * Adds the links to the pages of the pdf as an incremental update: a link annotation for each,
     * its area mapped into the page by the transform that begins the page's content, and each page
     * that has links written again with its /Annots.
     */
    static byte[] addPdfLinks(byte[] pdf, List links) throws IOException {
        // With no links the same array is returned and no update section is appended.
        if (links.isEmpty())
            return pdf;
        // ISO-8859-1 maps each byte to exactly one char, so string positions equal byte offsets,
        // which the xref offsets below rely on.
        String s = new String(pdf, "ISO-8859-1");
        Matcher trailer = Pattern.compile("trailer\\s*<<(.*?)>>\\s*startxref\\s*(\\d+)", Pattern.DOTALL).matcher(s);
        // The match starts at the last "trailer" so that the newest trailer is used; a pdf without
        // a matching trailer keywords block is returned unchanged.
        if (s.lastIndexOf("trailer") < 0 || !trailer.find(s.lastIndexOf("trailer")))
            return pdf;
        Matcher size = Pattern.compile("/Size (\\d+)").matcher(trailer.group(1));
        // The /Size value is the first free object number. For example, with /Size 40 the first
        // annotation is object 40, and the new /Size becomes the final next.
        int next = size.find() ? Integer.parseInt(size.group(1)) : 0;
        StringBuffer update = new StringBuffer("\n");
        TreeMap offsets = new TreeMap();
        // Only page dictionaries with no '>' inside match, so a page holding a nested dictionary
        // is not found; index counts matched pages in file order and is compared with each link's
        // page.
        Matcher page = Pattern.compile("(\\d+) 0 obj\\s*<<([^>]*/Type /Page\\s[^>]*)>>\\s*endobj").matcher(s);
        for (int index = 0; page.find(); index++) {
            Matcher contents = Pattern.compile("/Contents (\\d+) 0 R").matcher(page.group(2));
            // The transform is read from the first cm operator after the start of the page's
            // content stream; if the stream does not begin with six numbers and cm there, the page
            // gets no links, though index still advances.
            Matcher cm = contents.find() ? Pattern.compile("\\n" + contents.group(1)
                    + " 0 obj.*?stream\\s*(\\S+) (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) cm", Pattern.DOTALL).matcher(s) : null;
            if (cm == null || !cm.find())
                continue;
            double[] m = new double[6];
            for (int i = 0; i < 6; i++)
                m[i] = Double.parseDouble(cm.group(i + 1));
            AffineTransform t = new AffineTransform(m);
            StringBuffer annots = new StringBuffer();
            for (int i = 0; i < links.size(); i++) {
                LabeledShape ls = (LabeledShape) links.get(i);
                if (ls.page != index)
                    continue;
                // The link bounds are mapped into pdf user space. For example, cm 1 0 0 -1 0 842
                // maps a link spanning y 100 to 120 to a /Rect from 722 to 742.
                Rectangle2D r = t.createTransformedShape(ls.shape.getBounds2D()).getBounds2D();
                // An object's offset is the original length plus what the update holds so far; the
                // update's leading newline puts the first object one byte past the old end.
                offsets.put(Integer.valueOf(next), Integer.valueOf(pdf.length + update.length()));
                update.append(next).append(" 0 obj\n<< /Type /Annot /Subtype /Link /Rect [").append((float) r.getMinX()).append(' ')
                        .append((float) r.getMinY()).append(' ').append((float) r.getMaxX()).append(' ').append((float) r.getMaxY())
                        .append("] /Border [0 0 0] /A << /S /URI /URI (").append(toPdfString(ls.href.split("\n")[0]))
                        .append(") >> >>\nendobj\n");
                // next is advanced after each use, so every annotation gets its own object number.
                annots.append(next++).append(" 0 R ");
            }
            if (annots.length() == 0)
                continue;
            // The page object is written again with its old number, its old entries and an /Annots
            // array; being later in the file, this definition takes over from the original.
            offsets.put(Integer.valueOf(page.group(1)), Integer.valueOf(pdf.length + update.length()));
            update.append(page.group(1)).append(" 0 obj\n<<").append(page.group(2)).append("/Annots [").append(annots)
                    .append("] >>\nendobj\n");
        }
        int xref = pdf.length + update.length();
        // The xref begins with the free entry for object 0, followed by one single-entry
        // subsection per changed object in ascending order (from the TreeMap), each offset padded
        // to ten digits.
        update.append("xref\n0 1\n0000000000 65535 f \n");
        for (Iterator it = offsets.keySet().iterator(); it.hasNext();) {
            Integer num = (Integer) it.next();
            update.append(num).append(" 1\n").append(String.format("%010d 00000 n \n", offsets.get(num)));
        }
        // The new trailer copies the old entries with /Size replaced and adds /Prev, pointing to
        // the previous xref so readers still find the unchanged objects.
        update.append("trailer\n<<").append(trailer.group(1).replaceAll("/Size \\d+", "/Size " + next)).append(" /Prev ")
                .append(trailer.group(2)).append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(pdf);
        bout.write(update.toString().getBytes("ISO-8859-1"));
        return bout.toByteArray();
    }

    /** The text in a pdf string: backslashes and brackets escaped, the UTF-8 bytes beyond ASCII in octal. */
    private static String toPdfString(String text) throws IOException {
        // For example, "é" is encoded as the bytes 0xC3 0xA9 and becomes \303\251, while "(a)"
        // becomes \(a\).
        byte[] b = text.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 255;
            if (c == '\\' || c == '(' || c == ')')
                sb.append('\\').append((char) c);
            else if (c < 32 || c > 126)
                sb.append('\\').append(Integer.toOctalString(c));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    private static void applyCreator(VectorGraphics vg) {
        // The creator is the same string that buildSvgDocument writes into the SVG desc element.
        vg.setCreator(getCreator());
    }

    private static String getCreator() {
        // The base name is followed by a space and DocUtils.creatorSuffix, but only when that
        // suffix is non-empty.
        return new StringBuffer("XDOC 10.7.8").append(
                DocUtils.creatorSuffix.length() > 0 ? new StringBuffer()
                        .append(" ").append(DocUtils.creatorSuffix).toString()
                        : "").toString();
    }

    private static void paintBackground(VectorGraphics vg, int pageWidth,
            int pageHeight) {
        vg.setColor(Color.WHITE);
        vg.setStroke(new BasicStroke(4f));
        // The fill starts at the origin and is two units wider and taller than the page.
        vg
                .fillRect(0, 0, (pageWidth + 2) + 0, (pageHeight + 2) - 0 + 0);
    }

    /**
     * Renders one figure alone into a pretty-printed SVG string with no link overlay, returning ""
     * if parsing or writing the XML fails.
     */
    public static String toSvgString(Figure fig) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        SVGGraphics2D vg = new SVGGraphics2D(bout,
                new Dimension(fig.width, fig.height));
        vg.setDeviceIndependent(true);
        vg.startExport();
        fig.paint(vg);
        vg.dispose();
        vg.endExport();

        try {
            StringWriter sw = new StringWriter();
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setTrimText(true);
            XMLWriter xmlw = new XMLWriter(sw, format);
            Document doc = buildSvgDocument(
                    new ByteArrayInputStream(bout.toByteArray()), null, false);
            xmlw.write(doc);
            xmlw.close();
            return sw.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static Document buildSvgDocument(InputStream in, List links, boolean closePath)
            throws DocumentException {
        // The SVG bytes that were just produced are parsed again so they can be edited as a dom4j
        // tree.
        Document doc = XmlUtil.createSAXReader().read(in);

        Element root = doc.getRootElement();
        Element desc = root.element("desc");
        if (desc != null) {
            desc.setText(getCreator());
        }
        // This iterator only covers the document's top-level nodes, so it removes comments outside
        // the root; comments inside the root are removed by processPaths. The removals are
        // collected first and applied after the iteration.
        Iterator iter = doc.nodeIterator();
        ArrayList remList = new ArrayList();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            if (node instanceof Comment)
                remList.add(node);
        }
        for (int i = 0; i < remList.size(); ++i)
            doc.remove((Node) remList.get(i));

        // strip comments and normalize path data, optionally closing open subpaths
        processPaths(root, closePath);

        if (links != null) {
            for (int i = 0; i < links.size(); ++i) {
                LabeledShape ls = (LabeledShape) links.get(i);
                // Anchors are appended as the root's last children, so they lie over all painted
                // content.
                Element href = root.addElement("a");
                href.addAttribute("xlink:href", ls.href);
                String[] args = ls.href.split("\n");
                // dom4j's addAttribute replaces an existing value, so the href ends up as the
                // first line; a second line, when present, becomes the target, and otherwise the
                // link opens in "_blank".
                href.addAttribute("xlink:href", args[0]);
                if (args.length > 1) {
                    href.addAttribute("target", args[1]);
                } else {
                    href.addAttribute("target", "_blank");
                }
                Element path = href.addElement("path");
                // With zero fill and stroke opacity the path cannot be seen, but it still covers
                // the link's shape.
                path.addAttribute("fill-opacity", "0");
                path.addAttribute("stroke-opacity", "0");
                path.addAttribute("d", PathConverter.toPathData(ls.shape));
            }
        }
        return doc;
    }

    private static void processPaths(Element elm, boolean closePath) {
        // Comments are collected during the iteration and removed afterwards; path children at
        // this level are normalized in place.
        Iterator iter = elm.nodeIterator();
        List cl = new ArrayList();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            if (node instanceof Comment) {
                cl.add(node);
            } else if ("path".equals(node.getName())) {
                normalizePath((Element) node, closePath);
            }
        }
        for (int i = 0; i < cl.size(); ++i)
            elm.remove((Node) cl.get(i));
        // Every child element is then handled recursively, so comments and paths at any depth are
        // processed.
        iter = elm.elementIterator();
        while (iter.hasNext()) {
            Element e = (Element) iter.next();
            processPaths(e, closePath);
        }
    }

    // Keeps only one fraction digit of each number in the path data
    private static void normalizePath(Element path, boolean closePath) {
        // Worked example with closePath false: "M 1.234 5.6 L 7.89 0.5" becomes "M 1.2 5.6 L 7.8
        // 0.5", because extra digits are dropped rather than rounded.
        String din = path.attributeValue("d", "");
        StringBuffer buff = new StringBuffer();
        boolean closed = true;
        for (int i = 0; i < din.length(); ++i) {
            char ch = din.charAt(i);
            // With closePath, each M that follows an open subpath is preceded by "Z ", and z is
            // written as Z. For example, "M0 0L1 1M2 2" becomes "M0 0L1 1Z M2 2 Z".
            if (closePath) {
                if (ch == 'M' || ch == 'm') {
                    if (!closed)
                        buff.append("Z ");
                    closed = false;
                }
                if (ch == 'Z' || ch == 'z') {
                    ch = 'Z';
                    closed = true;
                }
            }
            buff.append(ch);

            if (ch == '.') {
                // The digit after the dot is kept; the scan then skips to the next space and
                // writes that space, or stops at the end of the data.
                buff.append(din.charAt(++i));
                for (; i < din.length(); ++i) {
                    if (din.charAt(i) == ' ') {
                        buff.append(' ');
                        break;
                    }
                }
            }
        }
        // A subpath still open at the end is closed with a trailing " Z".
        if (closePath && !closed)
            buff.append(" Z");
        path.addAttribute("d", buff.toString());
    }
}
