/*
 * Reads a zipped EPUB-style package into a DragData. read unpacks the stream with extractZip into
 * a temporary folder, then either loads a stored xdoc.xml or walks container.xml and the package
 * document's metadata and manifest, merging each XHTML item read by HtmlReader. isInside keeps
 * every resolved path under the unpacked folder, and linkNodes finishes the tree once all blocks
 * are in. The folder is deleted when read ends, whether it returns or throws.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.FileUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.SysMgr;
import com.alvotec.util.XmlUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class EpubReader {

    public DragData read(InputStream in) throws HgException {
        // Stays null until extraction succeeds, so the finally block deletes only a folder that
        // exists; extractZip removes its own folder on failure.
        String rootPath = null;
        try {
            rootPath = extractZip(in);

            if (new File(rootPath + "OPS" + "/xdoc.xml").exists()) {
                return TransferUtil.load(rootPath + "OPS" + "/xdoc.xml");
            }
            else if (new File(rootPath + "XDOC/xdoc.xml").exists()) {
                return TransferUtil.load(rootPath + "XDOC/xdoc.xml");
            }
            else {
                DragData doc = new DragData();
                File file = new File(rootPath + "META-INF/container.xml");
                // A missing container, a missing package path or a path outside the folder each
                // yield an empty DragData rather than an error.
                if (!file.exists())
                    return doc;
                Document nd = XmlUtil.createSAXReader().read(file);
                // The first full-path attribute anywhere in container.xml names the package
                // document.
                Node nd2 = nd.selectSingleNode("//@full-path");
                if (nd2 == null)
                    return doc;
                if (!isInside(rootPath, rootPath + nd2.getText()))
                    return doc;
                // Directory of the package document, used to resolve manifest hrefs: for full-path
                // OEBPS/content.opf it is rootPath plus OEBPS/, and for a path with no slash it is
                // rootPath itself.
                String rootPath2 = rootPath + nd2.getText().substring(0,
                        nd2.getText().lastIndexOf("/") + 1);
                Document ndBook = XmlUtil.createSAXReader().read(
                        new File(rootPath + nd2.getText()));
                Element nd3 = ndBook.getRootElement().element("metadata");
                if (nd3 != null) {
                    // Parallel arrays: the metadata element at each index is copied under the key
                    // at the same index, so creator becomes author; absent elements add no key.
                    String[] oldNames = new String[] { "title", "description",
                            "date", "creator", "publisher" };
                    String[] names = new String[] { "title", "desc",
                            "createDate", "author", "org" };
                    for (int i = 0; i < oldNames.length; i++) {
                        if (nd3.element(oldNames[i]) != null)
                            doc.attributes.put(names[i],
                                    nd3.element(oldNames[i]).getText());
                    }
                }
                String coverID = null;
                // The cover id comes from the first meta element named cover; without metadata the
                // list is empty and no cover is looked for.
                List<Element> metas = nd3 == null ? Collections.<Element>emptyList() : nd3.elements("meta");
                for (int i = 0; i < metas.size(); i++) {
                    if (metas.get(i).attributeValue("name", "").equals(
                            "cover")) {
                        coverID = metas.get(i).attributeValue("content", "");
                        break;
                    }
                }
                Element nd4 = ndBook.getRootElement().element("manifest");
                if (nd4 == null)
                    return doc;
                // Items are visited in manifest order, so XHTML blocks are appended in that order;
                // an item counts either as content or as the cover, never both.
                for (Iterator iter = nd4.elementIterator(); iter.hasNext();) {
                    Element nd5 = (Element) iter.next();
                    if (nd5.attributeValue("media-type").equals(
                            "application/xhtml+xml")) {
                        String itemPath = rootPath2 + nd5.attributeValue("href");
                        if (isInside(rootPath, itemPath)) {
                            DragData idoc = HtmlReader.read(itemPath);
                            doc.blocks.addAll(idoc.blocks);
                        }
                    }
                    else if (coverID != null
                            && nd5.attributeValue("id").equals(coverID)) {
                        String itemPath = rootPath2 + nd5.attributeValue("href");
                        if (isInside(rootPath, itemPath)) {
                            // The cover image goes through ImageUtil.scale and toBuffered and is
                            // stored as the thumb attribute.
                            BufferedImage buffer = ImageIO.read(new File(itemPath));
                            doc.attributes.put("thumb", ImageUtil.toBuffered((Image) ImageUtil
                                    .scale(buffer, 180)));
                        }
                    }
                }
                // Runs after every item is merged, so each node, including those from HtmlReader,
                // gets its context set to this document.
                for (int i = 0; i < doc.blocks.size(); i++) {
                    linkNodes(doc, (Element2) doc.blocks.get(i));
                }
                return doc;
            }
        } catch (Exception e) {
            throw new HgException(e);
        } finally {
            if (rootPath != null)
                FileUtil.deleteRecursive(rootPath);
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first; the separator suffix
     * stops a sibling such as /tmp/ab/x from matching the root /tmp/a.
     */
    private static boolean isInside(String root, String path) throws IOException {
        String base = new File(root).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Sets context on the node and on all its descendants, and replaces each ImageElement's image
     * with the result of ImageUtil.toBuffered.
     */
    private void linkNodes(DragData doc, Element2 nd) {
        nd.context = doc;
        if (nd instanceof ImageElement) {
            ((ImageElement) nd).image = ImageUtil
                    .toBuffered(((ImageElement) nd).getImage());
        }
        for (int i = 0; i < nd.children.size(); i++) {
            linkNodes(doc, ((Element2) nd.children.get(i)));
        }
    }

    public static String extractZip(InputStream stream) throws Exception {
        ZipInputStream zipin = new ZipInputStream(stream);
        // A folder named by Base64Codec.compactUuid() under SysMgr's temp path, returned with a
        // trailing slash so callers can append entry names.
        String extractname = new File(SysMgr.getTmpPath()
                + Base64Codec.compactUuid()).getAbsolutePath()
                + "/";
        String extractRoot = new File(extractname).getCanonicalPath() + File.separator;
        ZipEntry ze;
        try {
            while ((ze = zipin.getNextEntry()) != null) {
                File file = new File(extractname + ze.getName());
                // entries that would land outside the extraction folder are skipped
                if (!file.getCanonicalPath().startsWith(extractRoot)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                }
                else {
                    // Parent folders are created because a file entry can come before its
                    // directory entry, or without one.
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(extractname + ze.getName());
                        StreamUtil.copy(zipin, out);
                    } finally {
                        if (out != null)
                            out.close();
                    }
                }
                zipin.closeEntry();
                // Entries after an xdoc.xml are never extracted. read relies on this file alone in
                // that case.
                if (ze.getName().equals("OPS/xdoc.xml")
                        || ze.getName().equals("XDOC/xdoc.xml")) {
                    break;
                }
            }
        } catch (Exception e) {
            // On any failure the stream is closed and the partial folder removed before the error
            // goes on to read, which wraps it in HgException.
            zipin.close();
            FileUtil.deleteRecursive(extractname);
            throw e;
        }
        zipin.close();
        return extractname;
    }
}
