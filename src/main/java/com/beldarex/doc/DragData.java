package com.beldarex.doc;

import com.alvotec.util.Config;
import com.alvotec.util.HgException;
import com.alvotec.util.JndiLookup;
import com.alvotec.util.MapUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.RowConverter;
import com.alvotec.util.XmlUtil;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A document: its information and parameters (attributes), page setup, the flowing paragraphs
 * (blocks), the floating figures, the page layers, and while it is laid out or filled with data,
 * the state of that work.
 */
public class DragData
{
	/** information and parameters: title, author, desc, keywords, view, createDate, thumb... */
	public HashMap attributes = new HashMap();

	public ArrayList blocks = new ArrayList();
	public ArrayList figures = new ArrayList();
	/** the body area: its sizeMode follows the page size */
	public Figure body;
	/** the layers drawn behind and in front of every page */
	public Figure back, front;
	public Layout layout = new Layout();
	public int columns = 1, columnGap;

	public ArrayList outline = new ArrayList();
	public ArrayList sections = new ArrayList();
	/** figures drawn elsewhere by reference (ReferenceShape) */
	public ArrayList references = new ArrayList();

	public String fileName = "";
	public double scale = 1;

	// layout state
	public int pageCount;
	/** the page being drawn, from 1, and the heading that it is in */
	public int page;
	public String heading = "";
	public DocPreparer renderer;
	public InputArea renderRoot;
	public Object renderState;

	// data state
	public HashMap groups = new HashMap();
	public List rows = new ArrayList();
	public Document document;
	public String xdataUrl = "";
	/** inputs become the elements that show their values (_runinput, _bind); pending: deferred nodes wait */
	public boolean pending, expandInputs;
	public Row currentRow;
	public List loopStack = new ArrayList();
	/** the document's own JDBC connections (Config) by name, for DocVarResolver */
	public HashMap connections = new HashMap();
	/** the parameters (OptionItem: label, default value in key, type, items, hint), in the order of the form */
	public ArrayList params = new ArrayList();

	private PageSetup pageSetup;

	/** The page background: an image, a colour ("#ffffff"), and figures on every page. */
	public static class Layout
	{
		public Image background;
		public String backgroundColor = "";
		public ArrayList elements = new ArrayList();
	}

	public DragData()
	{
		body = new Figure(this);
		body.name = "body";
		back = new Figure(this);
		back.name = "back";
		front = new Figure(this);
		front.name = "front";
		pageSetup = new PageSetup(this);
	}

	public PageSetup getPageSetup()
	{
		return pageSetup;
	}

	public void setPageSetup(PageSetup setup)
	{
		pageSetup = setup;
	}

	public int toPixels(int size)
	{
		return (int)(size * scale);
	}

	public String getString(String key)
	{
		return getString(key, "");
	}

	/** The attribute as text; a missing or null one gives def. */
	public String getString(String key, String def)
	{
		Object v = attributes.get(key);
		return v == null ? def : v.toString();
	}

	/** text, table, page or web */
	public String getView()
	{
		return getString("view", "page");
	}

	public void setView(String view)
	{
		attributes.put("view", view);
	}

	/** The file name, else the title. */
	public String getName()
	{
		return fileName.length() > 0 ? fileName : getString("title");
	}

	/** The "thumb" attribute: an image, or a PNG in Base64. */
	public BufferedImage getThumbnail()
	{
		Object thumb = attributes.get("thumb");
		if (thumb instanceof BufferedImage)
			return (BufferedImage)thumb;
		if (thumb instanceof String && ((String)thumb).length() > 0)
		{
			try
			{
				return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String)thumb)));
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	public boolean hasBackground()
	{
		return layout.background != null || layout.backgroundColor.length() > 0;
	}

	/** Request parameters become attributes; values that are not text are kept as they are. */
	public void applyParams(Map params)
	{
		for (Iterator it = params.keySet().iterator(); it.hasNext();)
		{
			Object key = it.next();
			if (key instanceof String && params.get(key) != null)
				attributes.put(key, params.get(key));
		}
	}

	/** A variable's value as text, else def: see findVariable. */
	public String getVariable(String name, String def)
	{
		Object v = findVariable(name);
		return v == null ? def : RowConverter.toText(v);
	}

	/**
	 * A variable's value, else null: a field of the current row, the current row's number for
	 * "rowno", a node of the current XDATA row (a child or attribute by name, else an XPath), an
	 * attribute (parameter), or a variable of the loops being filled, the innermost first. Names
	 * match without regard to case.
	 */
	public Object findVariable(String name)
	{
		if (currentRow != null)
		{
			if (currentRow.getField(name) != null)
				return currentRow.get(name);
			if (name.equalsIgnoreCase("rowno"))
				return new Long(currentRow.rowno);
		}
		Element row = xdataRow();
		if (row != null && name.length() > 0)
		{
			for (Iterator it = row.elementIterator(); it.hasNext();)
			{
				Element e = (Element)it.next();
				if (e.getName().equalsIgnoreCase(name))
					return e.getText();
			}
			for (Iterator it = row.attributeIterator(); it.hasNext();)
			{
				Attribute a = (Attribute)it.next();
				if (a.getName().equalsIgnoreCase(name))
					return a.getValue();
			}
			try
			{
				Node node = row.selectSingleNode(name);
				if (node != null)
					return node.getStringValue();
			}
			catch (Exception e)
			{
				// not an XPath
			}
		}
		Object key = MapUtil.findKey(attributes, name);
		if (attributes.get(key) != null)
			return attributes.get(key);
		for (int i = loopStack.size() - 1; i >= 0; i--)
		{
			Object v = ((DocElement)loopStack.get(i)).getVariable(null, name);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The XDATA element that variables are read in: the current row, else the root; null without XDATA. */
	public Element xdataRow()
	{
		if (rows.size() > 0)
			return (Element)rows.get(0);
		return document != null ? document.getRootElement() : null;
	}

	/**
	 * The rows of a named row set: its query run on the named JDBC connection (DocVarResolver,
	 * else JNDI) through DocDatabase, or without a connection on conn's own database with the
	 * document's variables as parameters. A page size above 0 keeps that many rows.
	 */
	public RowSet buildRowSet(Connection2 conn, String query, String connection, String pageSize) throws HgException
	{
		RowSet rows;
		if (connection == null || connection.length() == 0)
			rows = DocTemplate.queryRows(conn, query);
		else
		{
			DocVarResolver resolver = new DocVarResolver(conn, this);
			java.sql.Connection jdbc = resolver.getConnection(connection);
			DocDatabase db = new DocDatabase(jdbc != null ? jdbc : JndiLookup.getConnection(connection));
			try
			{
				rows = db.executeQuery(query);
			}
			finally
			{
				db.close();
			}
		}
		int size = RowConverter.toInt(pageSize, 0);
		while (size > 0 && rows.size() > size)
			rows.remove(rows.size() - 1);
		return rows;
	}

	/**
	 * Reads the XDATA document from xdataUrl: inline XML ("<..."), else a file path or URL
	 * (ResourceLocator). An empty xdataUrl leaves the document as it is.
	 */
	public void loadXData(Connection2 conn) throws HgException
	{
		String url = xdataUrl == null ? "" : xdataUrl.trim();
		if (url.length() == 0)
			return;
		try
		{
			if (url.startsWith("<"))
				document = XmlUtil.parseText(url);
			else
			{
				InputStream in = new ResourceLocator(DocTemplate.expandText(conn, url)).getInputStream();
				try
				{
					document = XmlUtil.createSAXReader().read(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}

	/** What a filled document takes over from its template: page setup, page layout, columns, file name. */
	public Object getSnapshot()
	{
		DragData snapshot = new DragData();
		snapshot.setSnapshot(this);
		return snapshot;
	}

	public void setSnapshot(Object snapshot)
	{
		DragData from = (DragData)snapshot;
		PageSetup setup = from.getPageSetup();
		pageSetup = new PageSetup(this);
		pageSetup.width = setup.width;
		pageSetup.height = setup.height;
		pageSetup.setTopMargin(setup.getTopMargin());
		pageSetup.setLeftMargin(setup.getLeftMargin());
		pageSetup.setRightMargin(setup.getRightMargin());
		pageSetup.setBottomMargin(setup.getBottomMargin());
		layout = from.layout;
		columns = from.columns;
		columnGap = from.columnGap;
		fileName = from.fileName;
	}

	/**
	 * After the parameters changed: each parameter's default value (key) becomes its value among
	 * the attributes, where the variables of the document are read, until a request gives another.
	 */
	public void updateParams()
	{
		for (int i = 0; i < params.size(); i++)
		{
			OptionItem param = (OptionItem)params.get(i);
			if (param.label.length() > 0)
				attributes.put(param.label, param.key);
		}
	}

	/** After the connections changed: each is kept under its own name, which an edit may have changed. */
	public void updateConnections()
	{
		ArrayList configs = new ArrayList(connections.values());
		connections.clear();
		for (int i = 0; i < configs.size(); i++)
			connections.put(((Config)configs.get(i)).name, configs.get(i));
	}

	/** Releases what filling the document with data took: row sets, rows and the XDATA. */
	public void close()
	{
		rows.clear();
		document = null;
		currentRow = null;
		loopStack.clear();
	}

	/**
	 * The names of the document's figures, those inside figures too, in the order they stand.
	 */
	public ArrayList collectNames()
	{
		ArrayList names = new ArrayList();
		collectNames(figures, names);
		collectNames(blocks, names);
		return names;
	}

	private static void collectNames(List elements, ArrayList names)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			Element2 el = (Element2)elements.get(i);
			if (el instanceof Figure && el.name != null && el.name.length() > 0)
				names.add(el.name);
			collectNames(el.children, names);
		}
	}
}
