package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.dom4j.Document;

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
	public boolean runInput, pending, expandInputs;
	public Row currentRow;
	public List loopStack = new ArrayList();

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

	/** The document's identity, kept in its "id" attribute. */
	public Meta getMeta()
	{
		return new Meta();
	}

	public class Meta
	{
		/** The "id" attribute; a document without one is given a new one, which it keeps. */
		public String getId()
		{
			if (getString("id").length() == 0)
				attributes.put("id", UUID.randomUUID().toString().replace("-", ""));
			return getString("id");
		}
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

	/**
	 * A variable's value: a field of the current row, else the current row's number for "rowno",
	 * else an attribute, else def.
	 */
	public String getVariable(String name, String def)
	{
		if (currentRow != null)
		{
			if (currentRow.getField(name) != null)
				return RowConverter.toText(currentRow.get(name));
			if (name.equalsIgnoreCase("rowno"))
				return String.valueOf(currentRow.rowno);
		}
		return getString(name, def);
	}

	public RowSet buildRowSet(Connection2 conn, String query, String connection, String pageSize) throws HgException
	{
		// TODO #15: the named row set's query on the named connection, a page at a time
		throw new HgException("row sets are not available yet");
	}

	/** Reads the XDATA document from xdataUrl, if one is given. */
	public void loadXData(Connection2 conn) throws HgException
	{
		// TODO #15: XDATA from xdataUrl (a file, a URL or inline XML)
	}

	public Object getSnapshot()
	{
		// TODO #15: the state that a filled document takes over from its template
		return null;
	}

	public void setSnapshot(Object snapshot)
	{
		// TODO #15
	}

	/** Releases what filling the document with data took: row sets, rows and the XDATA. */
	public void close()
	{
		rows.clear();
		document = null;
		currentRow = null;
		loopStack.clear();
	}
}
