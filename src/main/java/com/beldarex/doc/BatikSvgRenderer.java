package com.beldarex.doc;

import com.alvotec.util.ResourceLocator;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * Draws SVG through Batik (the library "batik").
 */
public class BatikSvgRenderer
{
	private String text;
	private RuntimeException error;
	private GraphicsNode node;
	private Dimension2D size;

	/**
	 * Reads the SVG: markup, or the path or URL of a file. Reading the same text again does
	 * nothing. What fails to read has no size, and render throws its error.
	 */
	public void load(String text)
	{
		if (text.equals(this.text))
			return;
		this.text = text;
		error = null;
		try
		{
			SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
			SVGDocument doc;
			if (text.trim().startsWith("<"))
				doc = factory.createSVGDocument(null, new StringReader(text.trim()));
			else
			{
				InputStream in = new ResourceLocator(text).getInputStream();
				try
				{
					doc = factory.createSVGDocument(null, in);
				}
				finally
				{
					in.close();
				}
			}
			UserAgentAdapter agent = new UserAgentAdapter();
			BridgeContext ctx = new BridgeContext(agent, new DocumentLoader(agent));
			ctx.setDynamicState(BridgeContext.STATIC);
			node = new GVTBuilder().build(ctx, doc);
			size = ctx.getDocumentSize();
		}
		catch (Exception e)
		{
			error = new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The size the SVG gives itself. */
	public Dimension preferredSize()
	{
		if (error != null)
			return new Dimension(0, 0);
		return new Dimension((int)Math.round(size.getWidth()), (int)Math.round(size.getHeight()));
	}

	/** Draws the SVG into a box of width by height, placed as drawType says (NativeSvgRenderer.fit). */
	public void render(Graphics2D g, String drawType, int width, int height)
	{
		if (error != null)
			throw error;
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.transform(NativeSvgRenderer.fit(drawType, size.getWidth(), size.getHeight(), width, height));
		node.paint(g2);
		g2.dispose();
	}
}
