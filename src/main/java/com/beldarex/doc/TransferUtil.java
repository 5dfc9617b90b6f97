package com.beldarex.doc;

import com.alvotec.util.Config;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.XmlUtil;
import com.hg.xdoc.Version;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes the xdoc format, XML:
 *
 * <pre>
 * &lt;xdoc version="10.7.8"&gt;
 *   &lt;meta title="..." author="..."/&gt;       the document's attributes
 *   &lt;paper width="..."/&gt;                   the page setup, only what differs from A4
 *   &lt;body&gt;paragraphs and figures&lt;/body&gt;
 *   &lt;back&gt;...&lt;/back&gt; &lt;front&gt;...&lt;/front&gt;   the page layers
 *   &lt;layout backgroundColor="..."&gt;figures on every page&lt;/layout&gt;
 * &lt;/xdoc&gt;
 * </pre>
 *
 * An element's tag names its class, its XML attributes are its attributes, only those that differ
 * from a new element's, and the attribute "text" is its content.
 */
public class TransferUtil
{
	/** the element classes that xdoc holds, by tag */
	static final Class[] TYPES = { Figure.class, BlockElement.class, TextAttributeCollector.class, ElementBuilder.class,
			RowElement.class, ImageElement.class, InputElement.class, TextBlock.class, SwitchFigure.class, ForLoop.class,
			ReferenceShape.class, BaseShape.class, DocElement.class, StaticTextElement.class, BarcodeElement.class,
			ChartElement.class, PathElement.class, SvgElement.class, TextArtFigure.class, HorizontalRule.class,
			ValueElement.class, ListElement.class, GroupFigure.class, TableView.class, ViewElement.class, ContentView.class,
			InfoView.class, DocModelHolder.class, RawElement.class, FieldCommand.class, DocDeferredNode.class, NodeData.class,
			PageSetData.class, ChartSource.class, TableSource.class, CrossTableSource.class };

	private static HashMap classes;
	private static HashMap defaults;

	private static synchronized void init()
	{
		if (classes != null)
			return;
		classes = new HashMap();
		defaults = new HashMap();
		DragData dummy = new DragData();
		for (int i = 0; i < TYPES.length; i++)
		{
			try
			{
				Element2 el = (Element2)TYPES[i].getConstructor(new Class[] { DragData.class }).newInstance(new Object[] { dummy });
				classes.put(el.tag, TYPES[i]);
				defaults.put(TYPES[i], el.getAttributes());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** The class of a tag, or null for a tag that xdoc doesn't know. */
	static Class classOf(String tag)
	{
		init();
		return (Class)classes.get(tag);
	}

	/** The attributes of a new element of the class. */
	static HashMap defaultsOf(Class cls)
	{
		init();
		HashMap map = (HashMap)defaults.get(cls);
		return map != null ? map : new HashMap();
	}

	/** A new element of the class with the attributes, in the document. */
	static Element2 create(DragData doc, Class cls, HashMap atts) throws HgException
	{
		try
		{
			return (Element2)cls.getConstructor(new Class[] { DragData.class, HashMap.class }).newInstance(new Object[] { doc, atts });
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}

	// reading

	public static DragData read(InputStream in) throws HgException
	{
		try
		{
			return build(XmlUtil.createSAXReader().read(in));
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

	public static DragData parse(String xml) throws HgException
	{
		try
		{
			return build(XmlUtil.parseText(xml));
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

	/** Reads an xdoc file. */
	public static DragData load(String path) throws HgException
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				return read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new HgException(e);
		}
	}

	static DragData build(Document xml) throws HgException
	{
		Element root = xml.getRootElement();
		if (!root.getName().equals("xdoc"))
			throw new HgException("not an xdoc document: <" + root.getName() + ">");
		DragData doc = new DragData();
		Element meta = root.element("meta");
		if (meta != null)
			doc.attributes.putAll(toMap(meta));
		readData(doc, root);
		Element paper = root.element("paper");
		if (paper != null)
		{
			PageSetup setup = doc.getPageSetup();
			HashMap p = toMap(paper);
			setup.width = MapUtil.getInt(p, "width", setup.width);
			setup.height = MapUtil.getInt(p, "height", setup.height);
			setup.setTopMargin(MapUtil.getInt(p, "topMargin", setup.getTopMargin()));
			setup.setLeftMargin(MapUtil.getInt(p, "leftMargin", setup.getLeftMargin()));
			setup.setRightMargin(MapUtil.getInt(p, "rightMargin", setup.getRightMargin()));
			setup.setBottomMargin(MapUtil.getInt(p, "bottomMargin", setup.getBottomMargin()));
		}
		Element body = root.element("body");
		if (body != null)
		{
			doc.body.putAttributes(toMap(body));
			List items = readChildren(doc, body);
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i) instanceof Figure)
					doc.figures.add(items.get(i));
				else
					doc.blocks.add(items.get(i));
			}
		}
		readLayer(doc, root.element("back"), doc.back);
		readLayer(doc, root.element("front"), doc.front);
		Element layout = root.element("layout");
		if (layout != null)
		{
			doc.layout.backgroundColor = layout.attributeValue("backgroundColor", "");
			doc.layout.elements.addAll(readChildren(doc, layout));
		}
		for (int i = 0; i < doc.blocks.size(); i++)
		{
			if (doc.blocks.get(i) instanceof BlockElement && ((BlockElement)doc.blocks.get(i)).headingLevel > 0)
			{
				BlockElement block = (BlockElement)doc.blocks.get(i);
				doc.sections.add(new Section(block, block.headingLevel));
			}
		}
		return doc;
	}

	/**
	 * The parameters (param, its list items, one a line, as its text), row sets (rowset),
	 * connections (conn) and the source of the XML data (xdata url) of the document.
	 */
	private static void readData(DragData doc, Element root)
	{
		if (root.element("xdata") != null)
			doc.xdataUrl = root.element("xdata").attributeValue("url", "");
		for (Iterator it = root.elementIterator("param"); it.hasNext();)
		{
			Element el = (Element)it.next();
			OptionItem param = new OptionItem(el.attributeValue("label", ""), el.attributeValue("key", ""),
					el.attributeValue("value", ""));
			param.type = el.attributeValue("type", param.type);
			param.items = el.getText();
			param.hint = el.attributeValue("hint", "");
			doc.params.add(param);
		}
		for (Iterator it = root.elementIterator("rowset"); it.hasNext();)
		{
			Element el = (Element)it.next();
			String name = el.attributeValue("name", "");
			doc.groups.put(name, new GroupNode(doc, name, el.attributeValue("query", ""), el.attributeValue("connection", ""),
					el.attributeValue("pageSize", "")));
		}
		for (Iterator it = root.elementIterator("conn"); it.hasNext();)
		{
			Element el = (Element)it.next();
			Config conn = new Config();
			conn.name = el.attributeValue("name", "");
			conn.driver = el.attributeValue("driver", "");
			conn.url = el.attributeValue("url", "");
			conn.user = el.attributeValue("user", "");
			conn.password = el.attributeValue("password", "");
			doc.connections.put(conn.name, conn);
		}
	}

	private static void writeData(DragData doc, Element root)
	{
		if (doc.xdataUrl.length() > 0)
			root.addElement("xdata").addAttribute("url", doc.xdataUrl);
		for (int i = 0; i < doc.params.size(); i++)
		{
			OptionItem param = (OptionItem)doc.params.get(i);
			Element el = addAttributes(root.addElement("param"), new String[] { "label", param.label, "key", param.key,
					"value", param.value, "type", param.type, "hint", param.hint });
			if (param.items.length() > 0)
				el.addText(param.items);
		}
		List names = new ArrayList(doc.groups.keySet());
		Collections.sort(names);
		for (int i = 0; i < names.size(); i++)
		{
			GroupNode rowSet = (GroupNode)doc.groups.get(names.get(i));
			addAttributes(root.addElement("rowset"), new String[] { "name", rowSet.name, "query", rowSet.getQuery(),
					"connection", rowSet.getConnection(), "pageSize", rowSet.getPageSize() });
		}
		names = new ArrayList(doc.connections.keySet());
		Collections.sort(names);
		for (int i = 0; i < names.size(); i++)
		{
			Config conn = (Config)doc.connections.get(names.get(i));
			addAttributes(root.addElement("conn"), new String[] { "name", conn.name, "driver", conn.driver, "url", conn.url,
					"user", conn.user, "password", conn.password });
		}
	}

	/** Adds the attributes given as name, value pairs, those whose value is set. */
	private static Element addAttributes(Element el, String[] pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null && pairs[i + 1].length() > 0)
				el.addAttribute(pairs[i], pairs[i + 1]);
		return el;
	}

	private static void readLayer(DragData doc, Element el, Figure layer) throws HgException
	{
		if (el != null)
		{
			layer.putAttributes(toMap(el));
			layer.children.addAll(readChildren(doc, el));
		}
	}

	private static HashMap toMap(Element el)
	{
		HashMap map = new HashMap();
		for (Iterator it = el.attributeIterator(); it.hasNext();)
		{
			Attribute a = (Attribute)it.next();
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	private static List readChildren(DragData doc, Element parent) throws HgException
	{
		List list = new ArrayList();
		for (Iterator it = parent.elementIterator(); it.hasNext();)
			list.add(readElement(doc, (Element)it.next()));
		return list;
	}

	/**
	 * A tag that xdoc doesn't know is kept whole as a RawElement. Text inside an element that has
	 * no "text" attribute becomes a run of a paragraph, or a paragraph of a figure.
	 */
	static Element2 readElement(DragData doc, Element el) throws HgException
	{
		Class cls = classOf(el.getName());
		HashMap atts = toMap(el);
		if (cls == null)
		{
			RawElement raw = new RawElement(doc);
			raw.text = el.asXML();
			return raw;
		}
		boolean hasText = defaultsOf(cls).containsKey("text");
		if (hasText && el.elements().size() == 0 && el.getText().length() > 0)
			atts.put("text", el.getText());
		Element2 e = create(doc, cls, atts);
		for (Iterator it = el.nodeIterator(); it.hasNext();)
		{
			Node n = (Node)it.next();
			if (n instanceof Element)
				e.children.add(readElement(doc, (Element)n));
			else if (!hasText && n.getNodeType() == Node.TEXT_NODE && n.getText().trim().length() > 0)
			{
				TextAttributeCollector run = new TextAttributeCollector(doc);
				run.setText(n.getText());
				if (e instanceof BlockElement)
					e.children.add(run);
				else if (e instanceof Figure)
				{
					BlockElement block = new BlockElement(doc);
					block.children.add(run);
					e.children.add(block);
				}
			}
		}
		return e;
	}

	// writing

	/** The document as xdoc XML text, indented when pretty. */
	public static String toXml(DragData doc, boolean pretty)
	{
		StringWriter sw = new StringWriter();
		try
		{
			OutputFormat format = pretty ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
			format.setTrimText(false);
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(toDocument(doc));
			writer.flush();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}

	/**
	 * The document as xdoc XML text in ASCII, the other characters as character references, for
	 * files whose text holds no more than Latin-1 (a png's tEXt, a pdf's Keywords).
	 */
	public static String toAsciiXml(DragData doc)
	{
		String xml = toXml(doc, false);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < xml.length(); i++)
		{
			int ch = xml.codePointAt(i);
			if (Character.charCount(ch) == 2)
				i++;
			if (ch > 0x7e)
				sb.append("&#").append(ch).append(';');
			else
				sb.append((char)ch);
		}
		return sb.toString();
	}

	/** Writes the document as UTF-8 xdoc; the stream is flushed, not closed. */
	public static void write(DragData doc, OutputStream out) throws HgException
	{
		try
		{
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			format.setTrimText(false);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(toDocument(doc));
			writer.flush();
		}
		catch (IOException e)
		{
			throw new HgException(e);
		}
	}

	/** A zip of the document (xdoc.xdoc) and its information (meta.xml). */
	public static void writeZip(DragData doc, OutputStream out) throws HgException
	{
		try
		{
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("xdoc.xdoc"));
			write(doc, zip);
			PageSetup setup = doc.getPageSetup();
			DocExporter.writeMetaXml(zip, doc, setup.getWidth(), setup.getHeight(), Collections.EMPTY_LIST, Collections.EMPTY_LIST,
					Collections.EMPTY_LIST);
			zip.close();
		}
		catch (IOException e)
		{
			throw new HgException(e);
		}
	}

	/** A figure as it is copied: the xdoc text of a document whose body holds the figure. */
	public static String toTransferData(Figure fig)
	{
		DragData doc = new DragData();
		BlockElement block = new BlockElement(doc);
		block.children.add(fig);
		doc.blocks.add(block);
		return toXml(doc, false);
	}

	static Document toDocument(DragData doc)
	{
		Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("xdoc");
		root.addAttribute("version", Version.VERSION);
		Element meta = root.addElement("meta");
		List keys = new ArrayList(doc.attributes.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.get(i);
			Object v = doc.attributes.get(key);
			if (v instanceof java.awt.Image)
				v = ImageUtil.toBase64((java.awt.Image)v);
			if (v != null)
				meta.addAttribute(key, v.toString());
		}
		writeData(doc, root);
		Element paper = doc.getPageSetup().toXml();
		if (paper != null)
			root.add(paper);
		Element body = writeAttributes(root.addElement("body"), layerAttributes(doc.body), defaultsOf(Figure.class));
		for (int i = 0; i < doc.blocks.size(); i++)
			writeElement(body, (Element2)doc.blocks.get(i));
		for (int i = 0; i < doc.figures.size(); i++)
			writeElement(body, (Element2)doc.figures.get(i));
		writeLayer(root, "back", doc.back);
		writeLayer(root, "front", doc.front);
		if (doc.layout.elements.size() > 0 || doc.layout.backgroundColor.length() > 0)
		{
			Element layout = root.addElement("layout");
			if (doc.layout.backgroundColor.length() > 0)
				layout.addAttribute("backgroundColor", doc.layout.backgroundColor);
			for (int i = 0; i < doc.layout.elements.size(); i++)
				writeElement(layout, (Element2)doc.layout.elements.get(i));
		}
		return xml;
	}

	private static void writeLayer(Element root, String tag, Figure layer)
	{
		Element el = writeAttributes(DocumentHelper.createElement(tag), layerAttributes(layer), defaultsOf(Figure.class));
		for (int i = 0; i < layer.children.size(); i++)
			writeElement(el, (Element2)layer.children.get(i));
		if (el.attributeCount() > 0 || el.elements().size() > 0)
			root.add(el);
	}

	/** A layer's attributes without its name, which its tag gives. */
	private static HashMap layerAttributes(Figure layer)
	{
		HashMap atts = layer.getAttributes();
		atts.remove("name");
		return atts;
	}

	/**
	 * Writes the name and every attribute that differs from the default, in key order; a value that
	 * holds ${...} or {%...%} is written as it is, unresolved.
	 */
	private static Element writeAttributes(Element el, Map atts, Map defs)
	{
		List keys = new ArrayList(atts.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.get(i);
			Object v = atts.get(key);
			if (v == null || key.equals("text"))
				continue;
			if (!key.equals("name") && v.toString().equals(defs.get(key)))
				continue;
			el.addAttribute(key, v.toString());
		}
		return el;
	}

	static void writeElement(Element parent, Element2 e2)
	{
		if (e2 instanceof RawElement && ((RawElement)e2).text.startsWith("<") && e2.tag.equals("raw"))
		{
			try
			{
				parent.add(XmlUtil.parseText(((RawElement)e2).text).getRootElement().createCopy());
				return;
			}
			catch (Exception e)
			{
			}
		}
		// a table cell made from a figure of another kind is saved as that figure, on the cell's place
		if (e2 instanceof RowElement)
			e2 = ((RowElement)e2).getPlaced();
		HashMap atts = e2.getAttributes();
		Element el = writeAttributes(parent.addElement(e2.tag), atts, defaultsOf(e2.getClass()));
		Object text = atts.get("text");
		if (text != null && text.toString().length() > 0)
			el.addText(text.toString());
		for (int i = 0; i < e2.children.size(); i++)
			writeElement(el, (Element2)e2.children.get(i));
	}
}
