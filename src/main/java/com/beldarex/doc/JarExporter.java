package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.hg.jpdviewer.Jpd;
import com.hg.jpdviewer.JpdGraphics;
import com.report.swing.LabeledShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes a document as the viewer's .jpd through JpdGraphics: its pages as drawing operations,
 * links and tooltips, the outline as headings, the information, and the xdoc source (the "src"
 * entry) that JarReader reads back. As "jar" the viewer is written in too, so the file runs with
 * java -jar; the option _withviewer=false leaves it out.
 */
public class JarExporter {
	public static void write(DragData doc, OutputStream out, Map options) throws HgException {
		try {
			JpdGraphics jg = new JpdGraphics(out);
			jg.setWithViewer(MapUtil.getBoolean(options, "_withviewer", true));
			DocPreparer preparer = new DocPreparer(doc);
			doc.renderer = preparer;
			PageSetup setup = doc.getPageSetup();
			Jpd jpd = jg.addJpd(setup.getWidth(), setup.getHeight());
			jpd.setTitle(doc.getString("title"));
			jpd.setAuthor(doc.getString("author"));
			jpd.setOrganization(doc.getString("org"));
			jpd.setDescription(doc.getString("desc"));
			jpd.setThumb(doc.getThumbnail());
			addHeadings(jpd, doc.outline, 1);
			for (int i = 0; i < doc.pageCount; i++) {
				Graphics2D g = jpd.addPage();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, setup.getWidth(), setup.getHeight());
				preparer.paintPage(g, i);
				for (int k = 0; k < preparer.links.size(); k++) {
					LabeledShape ls = (LabeledShape) preparer.links.get(k);
					Jpd.addHref(g, ls.href, ls.shape);
				}
				for (int k = 0; k < preparer.toolTips.size(); k++) {
					LabeledShape ls = (LabeledShape) preparer.toolTips.get(k);
					Jpd.addToolTip(g, ls.text, ls.shape);
				}
				g.dispose();
			}
			if (DocUtils.isSourceIncluded(options)) {
				// TransferUtil closes what it writes to, so the zip gets a copy
				ByteArrayOutputStream src = new ByteArrayOutputStream();
				TransferUtil.write(doc, src);
				jpd.addSource().write(src.toByteArray());
			}
			jg.close();
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private static void addHeadings(Jpd jpd, ArrayList nodes, int level) {
		for (int i = 0; i < nodes.size(); i++) {
			OutlineNode node = (OutlineNode) nodes.get(i);
			jpd.addHeading(level, node.getLabel(), node.page, node.x, node.y);
			addHeadings(jpd, node.children, level + 1);
		}
	}
}
