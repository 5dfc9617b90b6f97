/*
 * Converts between a DragData document and JSON by way of a dom4j tree. For writing, TransferUtil
 * turns the document into XML, and toJson walks it element by element. For reading, the JSON is
 * parsed into a new dom4j Document by toElement, and TransferUtil.build turns that into a
 * DragData. A top-level array is placed under a generated xdoc/body pair. A top-level object
 * becomes the root element itself. Every failure reaches the caller as an HgException, apart from
 * toJson(DragData), which throws IllegalStateException.
 */
package com.beldarex.doc;

import com.alvotec.util.HgException;
import com.alvotec.util.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the jdoc format: the xdoc tree as JSON. Each element is an object with its tag
 * under "tag", its attributes as members, its text under "text" and its child elements under
 * "children". A JSON array stands for the content of the body.
 */
public class JsonConverter
{
	public static String toJson(DragData doc)
	{
		try
		{
			// toString(1) indents each nesting level by one space.
			return toJson(TransferUtil.toDocument(doc).getRootElement()).toString(1);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void write(DragData doc, OutputStream out) throws HgException
	{
		try
		{
			out.write(toJson(doc).getBytes("UTF-8"));
			out.flush();
		}
		catch (Exception e)
		{
			throw new HgException(e);
		}
	}

	public static DragData read(InputStream in) throws HgException
	{
		try
		{
			return parse(StreamUtil.readString(in));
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

	public static DragData parse(String json) throws HgException
	{
		try
		{
			json = json.trim();
			Document xml = DocumentHelper.createDocument();
			// For example, [{"tag":"p","text":"Hi"}] becomes <xdoc><body><p>Hi</p></body></xdoc>.
			if (json.startsWith("["))
			{
				Element body = xml.addElement("xdoc").addElement("body");
				JSONArray items = new JSONArray(json);
				for (int i = 0; i < items.length(); i++)
					toElement(body, items.getJSONObject(i));
			}
			else
				toElement(xml, new JSONObject(json));
			return TransferUtil.build(xml);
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

	static JSONObject toJson(Element el) throws Exception
	{
		JSONObject obj = new JSONObject();
		obj.put("tag", el.getName());
		for (Iterator it = el.attributeIterator(); it.hasNext();)
		{
			Attribute a = (Attribute)it.next();
			obj.put(a.getName(), a.getValue());
		}
		// Text is written only for elements that have no child elements, and an empty text gives
		// no "text" member.
		if (el.elements().size() == 0 && el.getText().length() > 0)
			obj.put("text", el.getText());
		if (el.elements().size() > 0)
		{
			JSONArray children = new JSONArray();
			for (Iterator it = el.elementIterator(); it.hasNext();)
				children.put(toJson((Element)it.next()));
			obj.put("children", children);
		}
		return obj;
	}

	/** Adds the element that obj stands for to parent, a dom4j Document or Element. */
	static void toElement(org.dom4j.Branch parent, JSONObject obj) throws Exception
	{
		// An object without a "tag" member becomes a "rect" element.
		Element el = parent.addElement(obj.optString("tag", "rect"));
		List keys = new ArrayList();
		for (Iterator it = obj.keys(); it.hasNext();)
			keys.add(it.next());
		// The keys are sorted so that attributes come out in a fixed order whatever order the JSON
		// object gives them.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String)keys.get(i);
			if (key.equals("tag") || key.equals("children"))
				continue;
			if (key.equals("text"))
				el.addText(obj.get(key).toString());
			else
				el.addAttribute(key, obj.get(key).toString());
		}
		JSONArray children = obj.optJSONArray("children");
		if (children != null)
			for (int i = 0; i < children.length(); i++)
				toElement(el, children.getJSONObject(i));
	}
}
