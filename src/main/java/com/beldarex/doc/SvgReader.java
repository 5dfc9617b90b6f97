/*
 * Parses the SVG text with Batik and builds its graphics tree so the bridge context can report the
 * picture's size. It then wraps the picture in a new document and copies the source text onto the
 * element. The bridge context is disposed whether or not the build succeeds.
 */
package com.beldarex.doc;

import com.alvotec.util.StreamUtil;

import java.awt.geom.Dimension2D;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/**
 * Reads an SVG picture as a document of one paragraph holding the picture, at the size that
 * Batik works out for it, made smaller to fit the page's width.
 */
public class SvgReader {
	public DragData read(InputStream in) throws Exception {
		String text = StreamUtil.readString(in);
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
		SVGDocument svg = factory.createSVGDocument("file:/picture.svg", new StringReader(text));
		UserAgent agent = new UserAgentAdapter();
		BridgeContext context = new BridgeContext(agent, new DocumentLoader(agent));
		try {
			// Building the tree sets the document size that the next line reads, so it must come
			// first.
			new GVTBuilder().build(context, svg);
			Dimension2D size = context.getDocumentSize();
			DragData doc = new DragData();
			NodeList titles = svg.getRootElement().getElementsByTagName("title");
			// Only the first title element, trimmed, becomes the document's title.
			if (titles.getLength() > 0)
				doc.attributes.put("title", titles.item(0).getTextContent().trim());
			SvgElement picture = new SvgElement(doc);
			picture.text = text;
			picture.strokeColor = null;
			picture.width = (int) Math.ceil(size.getWidth());
			picture.height = (int) Math.ceil(size.getHeight());
			int max = doc.getPageSetup().getPrintableWidth();
			if (picture.width > max) {
				// Height is scaled before width is overwritten, and integer division truncates: a
				// 1200×600 picture on an 800-wide page becomes 800×400.
				picture.height = picture.height * max / picture.width;
				picture.width = max;
			}
			BlockElement block = new BlockElement(doc);
			block.children.add(picture);
			doc.blocks.add(block);
			return doc;
		} finally {
			context.dispose();
		}
	}
}
