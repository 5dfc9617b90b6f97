/*
 * Models a form input field inside a document: it keeps the field's settings as strings, draws it,
 * and turns it into ordinary document content. putAttributes and getAttributes move the settings
 * in and out of attribute maps, and createInstance and clone build copies from getAttributes. When
 * painting, paintField may draw a cached Swing component built from buildComponentProps, and paint
 * adds an InputArea to context.renderRoot so the field can be placed as a live control. The static
 * buildElement replaces the input by a text, image, barcode, chart, path, table or nested document
 * element, chosen by tarType and then by type. paintField, applyFontStyle, fontAttributes and
 * setFontAttribute each parse the font string on their own.
 */
package com.beldarex.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.RowConverter;
import com.hg.jpdviewer.Item;
import com.hg.sql.Connection2;
import com.alvotec.util.ClsUtil;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.MimeTypes;
import com.alvotec.util.RowSetUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JSlider;

// "font" -> "name=...;size=...;color=...;align=...;style=bold,italic,underline"

public class InputElement extends Figure
{
	/**
	 * Field kind. The code tests for text, radio, check, pcheck, list, select, combo, file, image,
	 * sign, barcode, xdoc, html, xlabel, hidden and button, and buildElement turns any other value
	 * into plain text.
	 */
	public String type;

	/**
	 * Entered content. For check, radio and list, buildElement reads it as comma separated
	 * selected keys.
	 */
	public String value;
	/**
	 * Choice definitions, one per line, each either key,label or a bare label that serves as both.
	 * selectedValue falls back to value when this is empty.
	 */
	public String option;
	/**
	 * Shared by all instances: while false, paintField never builds or paints Swing components.
	 */
	public static boolean paintComponents = false;

	/**
	 * The settings from here through regTip are kept as strings and passed into the component
	 * properties. font first goes through fontToWinNames.
	 */
	public String dataType;
	public String minLength;
	public String maxLength;
	public String notNull;
	public String enable;
	public String font;
	public String format;
	public String minValue, maxValue, regExp, regTip;
	/**
	 * Target element kind for buildElement, such as input, rect, stext, table, path or gshape, or
	 * barcode and chart followed by an optional colon and a subtype.
	 */
	public String tarType;
	/** the hint shown in an empty field of the web form */
	public String placeholder;

	/**
	 * Cached Swing component for paintField. null means it must be rebuilt, which putAttributes
	 * and setFontAttribute force.
	 */
	public JComponent component;

	/**
	 * The copy carries what getAttributes returns, not the cached component.
	 */
	protected Element2 createInstance(DragData context)
	{
		return new InputElement(context, this.getAttributes());
	}

	public InputElement(DragData context, HashMap atts)
	{
		super(context, atts);
	}

	public InputElement(DragData context)
	{
		super(context);
	}

	/**
	 * Sets the defaults before any attributes are applied. Every string starts non-null, so the
	 * equals, split and length calls elsewhere work on a fresh instance. notNull and enable are
	 * kept as the strings false and true.
	 */
	protected void initName()
	{
		super.initName();
		this.tag = "input";
		this.type = "text";
		this.value = "";
		this.option = "";
		this.dataType = "";
		this.notNull = "false";
		this.enable = "true";
		this.font = "";
		this.format = "";
		this.minLength = "";
		this.maxLength = "";
		this.minValue = "";
		this.maxValue = "";
		this.regExp = "";
		this.regTip = "";
		this.tarType = "";
		this.placeholder = "";
	}

	/**
	 * The current field value is passed as the fallback for each key.
	 */
	public void putAttributes(HashMap atts)
	{
		super.putAttributes(atts);
		this.type = MapUtil.getString(atts, "type", this.type);
		this.value = MapUtil.getString(atts, "value", this.value);
		this.option = MapUtil.getString(atts, "option", this.option);
		this.minLength = MapUtil.getString(atts, "minLength", this.minLength);
		this.maxLength = MapUtil.getString(atts, "maxLength", this.maxLength);
		this.notNull = MapUtil.getString(atts, "notNull", this.notNull);
		this.dataType = MapUtil.getString(atts, "dataType", this.dataType);
		this.enable = MapUtil.getString(atts, "enable", this.enable);
		this.font = MapUtil.getString(atts, "font", this.font);
		// Any of these keys drops the cached component, so paintField rebuilds it with the new
		// look.
		if(atts.containsKey("type") || atts.containsKey("font") || atts.containsKey("value") || atts.containsKey("enable") || atts.containsKey("fillColor") || atts.containsKey("option"))
			this.component = null;

		this.format = MapUtil.getString(atts, "format", this.format);
		this.minValue = MapUtil.getString(atts, "minValue", this.minValue);
		this.maxValue = MapUtil.getString(atts, "maxValue", this.maxValue);
		this.regExp = MapUtil.getString(atts, "regExp", this.regExp);
		this.regTip = MapUtil.getString(atts, "regTip", this.regTip);
		this.tarType = MapUtil.getString(atts, "tarType", this.tarType);
		this.placeholder = MapUtil.getString(atts, "placeholder", this.placeholder);
	}

	/**
	 * Supplies the component's option property. For radio, check, pcheck, list and select, an
	 * empty option returns value instead, so option "" and value "a,b" give "a,b". Every other
	 * type returns option even when it is empty.
	 */
	private String selectedValue()
	{
		if(type.equals("radio") || type.equals("check") || type.equals("pcheck") || type.equals("list") || type.equals("select"))
		{
			if(option.length() == 0)
				return value;
		}
		return option;
	}

	/**
	 * The field values are written first and this.attributes is merged last. An entry there with
	 * the same key therefore overrides the field, so a stored type replaces the type field in the
	 * returned map.
	 */
	public HashMap getAttributes()
	{
		HashMap atts = super.getAttributes();
		atts.put("type", type);
		atts.put("option", option);
		atts.put("value", value);

		atts.put("minLength", minLength);
		atts.put("maxLength", maxLength);
		atts.put("notNull", notNull);
		atts.put("dataType", dataType);
		atts.put("enable", enable);
		atts.put("font", font);
		atts.put("format", format);
		atts.put("minValue", minValue);
		atts.put("maxValue", maxValue);
		atts.put("regExp", regExp);
		atts.put("regTip", regTip);
		atts.put("tarType", tarType);
		atts.put("placeholder", placeholder);

		atts.putAll(this.attributes);
		return atts;
	}

	/**
	 * Gathers the property map given to Item when a component is built, and to InputArea in
	 * createRenderBox. color is added only when fillColor is set, as hex from ColorUtil.toHex.
	 */
	private HashMap buildComponentProps()
	{
		HashMap props = new HashMap();
		props.put("option", this.selectedValue());
		props.put("value", this.value);
		props.put("tooltip", this.tooltip);
		if(this.fillColor != null)
			props.put("color", ColorUtil.toHex(this.fillColor, false));
		props.put("minLength", this.minLength);
		props.put("maxLength", this.maxLength);
		props.put("notNull", this.notNull);
		props.put("dataType", this.dataType);
		props.put("enable", this.enable);
		props.put("visible", this.visible);
		props.put("font", fontToWinNames());
		props.put("format", this.format);
		props.put("minValue", this.minValue);
		props.put("maxValue", this.maxValue);
		props.put("regExp", this.regExp);
		props.put("regTip", this.regTip);

		return props;
	}

	/**
	 * Only name= entries are rewritten through XFont.toWinName. Every other segment is copied as
	 * written and rejoined with semicolons, so size=12;name=F becomes size=12;name= followed by
	 * toWinName of F.
	 */
	private String fontToWinNames()
	{
		StringBuffer retval = new StringBuffer();
		String[] args = font.split(";");
		for(int i = 0; i < args.length; i++)
		{
			if(retval.length() > 0)
				retval.append(";");
			String[] keyval = args[i].split("=");
			if(keyval.length > 1 && keyval[0].equals("name"))
				retval.append(keyval[0]).append("=").append(XFont.toWinName(keyval[1]));
			else
				retval.append(args[i]);
		}
		return retval.toString();
	}

	/**
	 * Draws the live component when enabled, then an underline along the bottom of clip when the
	 * font style asks for one.
	 */
	protected void paintField(Graphics2D g2, Shape clip)
	{
		// The type is looked up as a substring of this list, so the media and signature kinds
		// named in it are not drawn as components.
		if(paintComponents && "hidden,audio,video,sign,verify".indexOf(this.type) < 0)
		{
			String className = ClsUtil.getSimpleName(g2);
			// Graphics whose simple class name is SWFGraphics2D or PdfGraphics2D, or whose class
			// is in com.hg.jpd., skip component painting. Only the underline below is drawn for
			// them.
			if(className.equals("SWFGraphics2D") || className.equals("PdfGraphics2D") || g2.getClass().getName().startsWith("com.hg.jpd."))
				;
			else
			{
				Rectangle bounds = this.getBounds();
				// The inset removes padding plus the truncated line width from each side. Padding
				// 2 and lineWidth 1.5 give m 3, so a 100 by 40 box becomes 94 by 34.
				int m = this.padding + (int)this.lineWidth;
				bounds.setBounds(bounds.x + m, bounds.y + m, bounds.width - m * 2, bounds.height - m * 2);
				// The component is cached and rebuilt only after putAttributes or
				// setFontAttribute sets it to null.
				if(component == null)
				{
					Item item = new Item(this.name, bounds, type, buildComponentProps());
					component = item.getComp();
				}
				component.setBounds(bounds);
				// A slider follows the box shape: wider than tall gives horizontal, anything else
				// gives vertical, including a square box.
				if(component instanceof JSlider)
					((JSlider)component).setOrientation((bounds.width > bounds.height) ? JSlider.HORIZONTAL : JSlider.VERTICAL);
				// Failures while painting the component are swallowed, so the underline below
				// still draws.
				try
				{
					Item.paintComp(g2, component);
				}
				catch(Throwable t)
				{
				}
			}
		}
		// The indexOf test is only a quick filter. A line is drawn only when the style list parses
		// to a thickness above 0.
		if(font.indexOf("underline") >= 0)
		{
			String[] args = font.split(";");
			int underline = 0;
			java.awt.Color color = Color.black;
			for(int i = 0; i < args.length; i++)
			{
				String[] keyval = args[i].split("=");
				if(keyval.length > 1)
				{
					if(keyval[0].equals("style"))
					{
						String[] list = keyval[1].split(",");
						for(int j = 0; j < list.length; j++)
						{
							// A bare underline means thickness 1 and a suffix gives the thickness,
							// so underline3 gives 3 through RowConverter.toInt.
							if(list[j].equals("underline"))
								underline = 1;
							else if(list[j].startsWith("underline"))
								underline = RowConverter.toInt(list[j].substring("underline".length()));
						}
					}
					else if(keyval[0].equals("color"))
						color = ColorUtil.parseColor(keyval[1], color);
				}
			}
			if(underline > 0)
			{
				g2.setColor(color);
				Rectangle2D r2 = clip.getBounds2D();
				g2.setStroke(TextPainter.createStroke(underline, 1.0F));
				// The line spans the full width of the clip, one unit above its bottom edge.
				g2.draw(new Line2D.Double(r2.getX(), r2.getY() + r2.getHeight() - 1, r2.getX() + r2.getWidth(), r2.getY() + r2.getHeight() - 1));
			}
		}
	}

	/**
	 * Draws the figure without its tooltip and caption text, then records a render box for the
	 * field when a render root exists.
	 */
	public void paint(Graphics2D g)
	{
		// Tooltip and caption are cleared so super.paint sees them empty. finally restores both
		// even if painting throws.
		String sv = this.tooltip;
		String ct = this.caption;
		this.tooltip = "";
		this.caption = "";
		try
		{
			super.paint(g);
		}
		finally
		{
			this.tooltip = sv;
			this.caption = ct;
		}

		if(context.renderRoot != null)
		{
			// createRenderBox places the box by the transform: it is given the one that paint
			// draws the figure in.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(x, y);
			context.renderRoot.children.add(createRenderBox(g2));
			g2.dispose();
		}
	}

	/**
	 * Maps the inner field box through the transform's scale and translation only, so any rotation
	 * or shear is ignored.
	 */
	public InputArea createRenderBox(Graphics2D g)
	{
		java.awt.Rectangle bounds = this.getBounds();
		// Here the line width is rounded up, unlike in paintField. With padding 2, lineWidth 1.5,
		// translation 10,20, scale 2 and width 100, m is 4, the location becomes 18,28 and the
		// width is 2 times 93, which is 186.
		int m = this.padding + (int)Math.ceil(this.lineWidth);
		AffineTransform atrans = g.getTransform();
		bounds.setLocation((int)(atrans.getTranslateX() + atrans.getScaleX() * m), (int)(atrans.getTranslateY() + atrans.getScaleY() * m));
		bounds.setSize((int)(atrans.getScaleX() * (bounds.width - m * 2 + 1)), (int)(atrans.getScaleY() * (bounds.height - m * 2 + 1)));
		InputArea box = new InputArea(this.name, bounds, 0);
		box.type = this.type;

		// When the vertical scale is not 1, the font size in the properties is scaled too: 12 at
		// scale 1.5 becomes 18. finally then writes the original size back.
		if(atrans.getScaleY() != 1d)
		{
			Map f = this.fontAttributes();
			int fontSize = MapUtil.getInt(f, "size", XFont.defaultFontSize);
			try
			{
				this.setFontAttribute("size", String.valueOf((int)(fontSize * atrans.getScaleY())));
				box.attributes = buildComponentProps();
			}
			finally
			{
				// setFontAttribute rebuilds the font string and nulls component. After this the
				// cached component is rebuilt on the next paint, and the key order in font may
				// change.
				this.setFontAttribute("size", String.valueOf(fontSize));
			}
		}
		else
			box.attributes = buildComponentProps();
		// owner links the box back to this input.
		box.owner = this;
		return box;
	}

	public Object clone()
	{
		return new InputElement(context, this.getAttributes());
	}

	// Converts the input into the element kind named by tarType, or else by type
	static public Element2 buildElement(DragData data, InputElement input, boolean isBlock) throws HgException
	{
		// tarType is checked first. Only rect and tarTypes not matched below continue on to the
		// type checks.
		String value = input.value;

		if(input.tarType.equals("input"))  //  return InputElement
		{
			input.value = value;
			return input;
		}

		// rect forces block output, then falls through to the type based conversion.
		if(input.tarType.equals("rect"))
			isBlock = true;
		else if(input.tarType.equals("stext"))  // StaticTextElement
		{
			StaticTextElement stext = new StaticTextElement(input.context, input.getAttributes());
			// The static text gets black fill when none is set, and no border sides.
			if(stext.fillColor == null)
				stext.fillColor = Color.BLACK;
			stext.borderSides = "00000000";
			stext.content = value;
			return stext;
		}
		else if(input.tarType.equals("table"))  // ElementBuilder
		{
			ElementBuilder builder = new ElementBuilder(input.context, input.getAttributes());
			builder.borderSides = "00000000";
			// A short plain value becomes one cell per character in a single row, so ABC gives
			// three centered cells in columns 0, 1 and 2. Values that start with < or [, or that
			// hold a newline or a comma, are parsed as a row set instead.
			if(value.length() > 0 && !value.startsWith("<") && !value.startsWith("[") && value.indexOf('\n') < 0 && value.indexOf(',') < 0)
			{
				for(int i = 0; i < value.length(); i++)
				{
					Figure fig = new Figure(input.context, input.getAttributes());
					fig.col = i;
					fig.align = "center";
					fig.borderSides = "11110000";
					BlockElement p = new BlockElement(input.context);
					fig.children.add(p);
					p.align = "center";
					TextAttributeCollector text = p.createText();
					text.text = String.valueOf(value.charAt(i));
					applyFontStyle(text, input.font, input.format);
					builder.children.add(new RowElement(fig));
				}
				return builder;
			}
			// Row 0 holds the field names on light gray, and data row i sits in row i plus 1.
			// Nonempty cells are centered.
			builder.sizeMode = "autosize";
			try
			{
				RowSet rs = RowSetUtil.parseRowSet(value);
				for(int i = 0; i < rs.fieldSize(); i++)
				{
					Figure fig = new Figure(input.context);
					fig.sizeMode = "autosize";
					fig.row = 0;
					fig.col = i;
					String s = rs.fieldAt(i).name;
					setText(fig, s);
					fig.fillColor = java.awt.Color.LIGHT_GRAY;
					if(s.length() > 0)
						((BlockElement)fig.children.get(0)).align = "center";
					builder.children.add(new RowElement(fig));
				}
				for(int i = 0; i < rs.size(); i++)
				{
					Row row = rs.get(i);
					for(int j = 0; j < rs.fieldSize(); j++)
					{
						Figure fig = new Figure(input.context);
						fig.sizeMode = "autosize";
						fig.row = i + 1;
						fig.col = j;
						String s = row.get(j).toString();
						setText(fig, s);
						if(s.length() > 0)
							((BlockElement)fig.children.get(0)).align = "center";
						builder.children.add(new RowElement(fig));
					}
				}
				return builder;
			}
			catch(Exception e)
			{
			}
			// Reached only when parsing throws. The builder keeps any cells added before the
			// exception.
			return builder;
		}
		else if(input.tarType.startsWith("barcode"))  // BarcodeElement
		{
			// The subtype follows the prefix with an optional colon, so barcode:QRCode and
			// barcodeQRCode both give QRCode, and plain barcode gives an empty type.
			String barcode = input.tarType.substring("barcode".length());
			if(barcode.startsWith(":"))
				barcode = barcode.substring(1);
			BarcodeElement $barcode = new BarcodeElement(input.context, input.getAttributes());
			$barcode.barcodeType = barcode;
			$barcode.fillColor = null;
			$barcode.content = value;
			return $barcode;
		}
		else if(input.tarType.startsWith("chart"))  // ChartElement
		{
			// The chart subtype is taken the same way as the barcode subtype above.
			String chart = input.tarType.substring("chart".length());
			if(chart.startsWith(":"))
				chart = chart.substring(1);
			ChartElement graph = new ChartElement(input.context, input.getAttributes());
			graph.chartType = chart;
			graph.chartData = value;
			return graph;
		}
		else if(input.tarType.equals("path"))  // PathElement
		{
			PathElement path = new PathElement(input.context, input.getAttributes());
			path.pathType = PathElement.TYPE_SHAPE;
			path.borderSides = "00000000";
			// The path is filled with the font's color entry, or with black when there is none.
			Map f = input.fontAttributes();
			if(f.containsKey("color"))
				path.fillColor = com.hg.jpdviewer.ColorParser.parseColor((String)f.get("color"), Color.black);
			else
				path.fillColor = Color.black;

			path.pathData = value;
			// For image and sign inputs the value is decoded as an image, scaled to 128 and traced
			// into path data filled with its dominant color.
			if((input.type.equals("image") || input.type.equals("sign")) && value.length() > 0)
			{
				BufferedImage image = ImageUtil.decodeImage(data, value, Color.black, Color.white, false);
				if(image != null)
				{
					path.pathData = PathConverter.toPathData(ImageUtil.scale(image, 128));
					path.fillColor = ImageUtil.dominantColor(image);
				}
				else if(input.type.equals("sign"))
				{
					// A sign value that does not decode as an image is drawn as 200 by 100 static
					// text, with the font name as title, and that picture is traced instead.
					StaticTextElement stext = new StaticTextElement(input.context);
					stext.content = value;
					if(f.containsKey("name"))
						stext.title = (String)f.get("name");
					stext.width = 200;
					stext.height = 100;
					path.pathData = PathConverter.toPathData(stext.renderImage());
				}
			}
			return path;
		}
		else if(input.tarType.equals("gshape"))
		{
			// gshape takes the value as the name of the referenced shape.
			ReferenceShape shape = new ReferenceShape(input.context, input.getAttributes());
			shape.refName = value;
			return shape;
		}

		// A sign becomes an image only if its value decodes. Otherwise it goes on to the text
		// handling below.
		if(input.type.equals("image") || (input.type.equals("sign") && ImageUtil.decodeImage(data, value, Color.black, Color.white, false) != null))
		{
			ImageElement image = new ImageElement(input.context, input.getAttributes());
			image.src = value;
			image.mode = ImageElement.DEFAULT_MODE;
			return image;
		}
		else if(input.type.equals("barcode"))
		{
			BarcodeElement barcode = new BarcodeElement(input.context, input.getAttributes());
			// A plain barcode input always uses QRCode.
			barcode.barcodeType = "QRCode";
			barcode.content = value;
			return barcode;
		}
		else if(input.type.equals("xdoc"))
		{
			String s = value;
			Figure fig;
			String fmt;
			// The value is expected as a prefix, then ;base64, then the data. k must be above 0,
			// so an empty prefix or a missing marker leaves an empty figure carrying the input
			// attributes.
			int k = s.indexOf(";base64,");
			if(k > 0)
			{
				// The prefix is mapped to a format name. When ImageIO has a reader for that
				// format, the value is loaded as an image.
				fmt = MimeTypes.getMimeTypeByName(s.substring(0, k));
				if(ImageIO.getImageReadersByFormatName(fmt).hasNext())
				{
					ImageElement image = new ImageElement(input.context);
					image.fillColor = null;
					image.src = s;
					image.sizeMode = "autosize";
					image.load();
					image.sizeMode = "normal";
					fig = image;
				}
				else
				{
					fig = new Figure(input.context, input.getAttributes());
					DragData rdata;
					try
					{
						// Otherwise the data after the 8 character marker is base64 decoded and
						// read as a document of that format. A failure is shown through
						// DocUtils.errorDocument.
						rdata = DocExporter.readDocumentFromStream(new ByteArrayInputStream(com.alvotec.util.Base64Codec.decodeBase64(s.substring(k + 8))), fmt);
					}
					catch(Exception e)
					{
						rdata = DocUtils.errorDocument(e);
					}
					// Figures are added before blocks, the same order that html and xlabel use
					// below.
					fig.children.addAll(rdata.figures);
					fig.children.addAll(rdata.blocks);
					fig.setContext(input.context);
					fig.sizeMode = "autosize";
				}
			}
			else
				fig = new Figure(input.context, input.getAttributes());
			return fig;
		}
		else if(input.type.equals("html"))
		{
			Figure fig = new Figure(input.context, input.getAttributes());
			try
			{
				DragData rdata = HtmlReader.read(new StringReader(value), "");
				fig.children.addAll(rdata.figures);
				fig.children.addAll(rdata.blocks);
				fig.setContext(input.context);
			}
			catch(Exception e)
			{
				// Read errors become an error document shown inside the figure.
				DragData rdata = DocUtils.errorDocument(e);
				fig.children.addAll(rdata.figures);
				fig.children.addAll(rdata.blocks);
				fig.setContext(input.context);
			}
			return fig;
		}
		else if(input.type.equals("xlabel"))
		{
			if(isBlock)
			{
				Figure fig = new Figure(input.context, input.getAttributes());
				try
				{
					DragData rdata = DocExporter.readDocument(value);
					// A document that is a single autosize block with no figures is placed at this
					// figure's origin and stretched to its size.
					if(rdata.body.sizeMode.equals("autosize") && rdata.figures.size() == 0 && rdata.blocks.size() == 1)
					{
						Figure fig0 = (Figure)rdata.blocks.get(0);
						fig0.x = 0;
						fig0.y = 0;
						fig0.width = fig.width;
						fig0.height = fig.height;
					}
					fig.children.addAll(rdata.figures);
					fig.children.addAll(rdata.blocks);
					fig.setContext(input.context);
				}
				catch(Exception e)
				{
					// An empty xlabel value that fails to read leaves the figure empty instead of
					// showing an error.
					if(value.length() > 0)
					{
						DragData rdata = DocUtils.errorDocument(e);
						fig.children.addAll(rdata.figures);
						fig.children.addAll(rdata.blocks);
						fig.setContext(input.context);
					}
				}
				return fig;
			}
			else
			{
				// Inline xlabel content goes into a paragraph. Read errors are ignored and leave
				// the paragraph empty.
				BlockElement para = new BlockElement(input.context);
				try
				{
					DragData rdata = DocExporter.readDocument(value);
					para.children.addAll(rdata.figures);
					para.children.addAll(rdata.blocks);
					para.setContext(input.context);
				}
				catch(Exception e)
				{
				}
				return para;
			}
		}
		else if(input.type.equals("hidden"))
		{
			// Hidden fields yield a bare TextAttributeCollector with no text set.
			return new TextAttributeCollector(input.context);
		}
		else if(input.type.equals("button"))
		{
			// A block button becomes a figure with its value centered as styled text. Inline, it
			// is a bare text element with no text set.
			if(isBlock)
			{
				Figure fig = new Figure(input.context, input.getAttributes());
				BlockElement p = new BlockElement(input.context);
				fig.children.add(p);
				p.align = "center";
				TextAttributeCollector text = p.createText();
				text.text = input.value;
				applyFontStyle(text, input.font, input.format);
				return fig;
			}
			else
				return new TextAttributeCollector(input.context);
		}

		// All remaining types are rendered as text in the input's default color.
		TextAttributeCollector text = new TextAttributeCollector(input.context);
		text.fillColor = input.defaultColor;
		if(input.type.equals("file"))
		{
			String s = value;
			// A file value shaped like data:name;base64,... shows only the last path part of the
			// URL decoded name, so data:a%20b.pdf;base64,... shows a b.pdf. The full value is kept
			// as the data URI.
			if(s.startsWith("data:"))
			{
				int slen = "data:".length();
				int k = s.indexOf(";base64,");
				if(k > 0)
				{
					String fname = s.substring(slen, k);
					try
					{
						// If decoding fails, the raw name is kept.
						fname = URLDecoder.decode(fname, "UTF-8");
					}
					catch(Exception e)
					{
					}
					text.text = new java.io.File(fname).getName();

					// Newlines are removed from the data URI before it is stored.
					if(value.indexOf('\n') > 0)
					{
						StringBuffer vbuf = new StringBuffer();
						for(int i = 0; i < value.length(); i++)
						{
							if(value.charAt(i) == '\n')
								continue;
							vbuf.append(value.charAt(i));
						}
						value = vbuf.toString();
					}
					text.dataUri = value;
				}
			}
		}
		else
			text.text = value;

		// Each option line is split into key and label at its first comma. A line without a comma
		// serves as both.
		if(input.type.equals("check") || input.type.equals("radio") || input.type.equals("select") || input.type.equals("combo") || input.type.equals("list"))
		{
			String[] args = input.option.split("\n");
			String[][] opattrs = new String[args.length][2];
			for(int i = 0; i < args.length; i++)
			{
				if(args[i].indexOf(",") >= 0)
				{
					opattrs[i][0] = args[i].substring(0, args[i].indexOf(","));
					opattrs[i][1] = args[i].substring(args[i].indexOf(",") + 1);
				}
				else
				{
					opattrs[i][0] = args[i];
					opattrs[i][1] = args[i];
				}
			}
			if(input.type.equals("check") || input.type.equals("radio") || input.type.equals("list"))
			{
				String[] sels = text.text.split(",");
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < opattrs.length; i++)
				{
					boolean found = false;
					for(int j = 0; j < sels.length; j++)
					{
						// An option counts as selected when its nonempty key is among the
						// selections, or when any selection is the word true, which selects every
						// option. With options a,Apple and b,Banana and value b, check gives an
						// unchecked Apple entry then a checked Banana entry, joined with no
						// separator. An empty option with value true gives one checked mark and no
						// label.
						if(opattrs[i][0].length() > 0 && sels[j].equals(opattrs[i][0]) || sels[j].equals("true"))
						{
							found = true;
							break;
						}
					}
					if(input.type.equals("check"))
					{
						sb.append(found ? '\u2611' : '\u2610').append(' ');
						sb.append(opattrs[i][1]);
					}
					else if(input.type.equals("radio"))
					{
						sb.append(found ? '\u25cf' : '\u25cb').append(' ');
						sb.append(opattrs[i][1]);
					}
					else if(input.type.equals("list"))
					{
						// list keeps only the selected labels, one per line.
						if(found)
						{
							if(sb.length() > 0)
								sb.append("\n");
							sb.append(opattrs[i][1]);
						}
					}
				}
				text.text = sb.toString();
			}
			else if(input.type.equals("select") || input.type.equals("combo"))
			{
				// The loop stops at the first match, so the text is remapped at most once.
				for(int i = 0; i < opattrs.length; i++)
				{
					// select and combo replace a matching key with its label. A value with no
					// matching key is shown as written.
					if(text.text.equals(opattrs[i][0]))
					{
						text.text = opattrs[i][1];
						break;
					}
				}
			}
		}
		// Font styling is applied to the text here. The align it returns is used for the paragraph
		// when the result is a block.
		String align = applyFontStyle(text, input.font, input.format);
		// File names are forced to blue with a single underline, overriding the font's color and
		// underline.
		if(input.type.equals("file"))
		{
			text.fontColor = Color.BLUE;
			text.underline = 1;
		}

		// Check and radio text is split so that each mark becomes a drawn shape. Other types keep
		// a single text run.
		if(isBlock)
		{
			Figure fig = new Figure(input.context, input.getAttributes());
			BlockElement p = new BlockElement(input.context);
			p.align = align;
			if(input.type.equals("check") || input.type.equals("radio"))
			{
				ArrayList elements = splitCheckMarks(text);
				p.children.addAll(elements);
			}
			else
				p.children.add(text);
			fig.children.add(p);
			return fig;
		}
		else
		{
			if(input.type.equals("check") || input.type.equals("radio"))
			{
				BlockElement p = new BlockElement(text.context);
				ArrayList elements = splitCheckMarks(text);
				p.children.addAll(elements);
				return p;
			}
			else
				return text;
		}
	}

	/**
	 * Parses the font string onto the text. Unknown keys and unparsable sizes are ignored, and
	 * missing entries fall back to the XFont defaults, black and left. Style words only switch
	 * flags on, never off. Returns align for the caller's paragraph.
	 */
	static private String applyFontStyle(TextAttributeCollector tc, String fontStyle, String format)
	{
		String[] args = fontStyle.split(";");
		String name = XFont.defaultFontName;
		int size = XFont.defaultFontSize;
		Color color = Color.BLACK;
		String align = "left";
		for(int i = 0; i < args.length; i++)
		{
			String[] keyval = args[i].split("=");
			if(keyval.length > 1)
			{
				if(keyval[0].equals("name"))
					name = keyval[1];
				else if(keyval[0].equals("align"))
					align = keyval[1];
				else if(keyval[0].equals("size"))
				{
					try
					{
						size = Integer.parseInt(keyval[1]);
					}
					catch(Exception e)
					{
					}
				}
				else if(keyval[0].equals("color"))
					color = com.hg.jpdviewer.ColorParser.parseColor(keyval[1], Color.black);
				else if(keyval[0].equals("style"))
				{
					String[] list = keyval[1].split(",");
					for(int j = 0; j < list.length; j++)
					{
						if(list[j].equals("italic"))
							tc.italic = true;
						else if(list[j].equals("bold"))
							tc.bold = true;
						else if(list[j].equals("underline"))
							tc.underline = 1;
						else if(list[j].startsWith("underline"))
							tc.underline = RowConverter.toInt(list[j].substring("underline".length()));
					}
				}
			}
		}

		tc.fontName = name;
		tc.fontSize = size;
		tc.fontColor = color;
		tc.format = format;
		return align;
	}

	// Splits the text at check and radio marks, drawing each mark as a vector shape
	static private ArrayList splitCheckMarks(TextAttributeCollector text)
	{
		// Runs of ordinary characters become text elements copying the source attributes. Each of
		// the four mark characters becomes a TextBlock with its own path, all in reading order.
		ArrayList elements = new ArrayList();
		StringBuffer lbuf = new StringBuffer();
		for(int k = 0; k < text.text.length(); k++)
		{
			char ch = text.text.charAt(k);
			if(ch == '\u25cf' || ch == '\u25cb' || ch == '\u2611' || ch == '\u2610')
			{
				if(lbuf.length() > 0)
				{
					TextAttributeCollector lc = new TextAttributeCollector(text.context, text.getAttributes());
					elements.add(lc);
					lc.text = lbuf.toString();
					lbuf.setLength(0);
				}

				TextBlock sign = new TextBlock(text.context, text.getAttributes());
				if(ch == '\u2611')
					sign.dataLayout.parse("M 158 18 L 41 18 C 31 18 24 24 24 24 C 18 31 18 41 18 41 L 18 158 C 18 168 24 175 24 175 C 31 181 41 181 41 181 L 158 181 C 168 181 175 175 175 175 C 181 168 181 158 181 158 L 181 41 C 181 31 175 24 175 24 C 168 18 158 18 158 18 Z M 200 41 L 200 158 C 200 176 188 188 188 188 C 176 200 158 200 158 200 L 41 200 C 23 200 11 188 11 188 C 0 176 0 158 0 158 L 0 41 C 0 23 11 11 11 11 C 23 0 41 0 41 0 L 158 0 C 176 0 188 11 188 11 C 200 23 200 41 200 41 Z M 176 68 C 176 72 173 75 173 75 L 102 146 L 88 159 C 86 161 82 161 82 161 C 78 161 75 159 75 159 L 63 146 L 26 110 C 23 108 23 104 23 104 C 23 100 26 97 26 97 L 40 84 C 43 81 46 81 46 81 C 50 81 53 84 53 84 L 82 113 L 146 48 C 149 45 153 45 153 45 C 156 45 159 48 159 48 L 173 61 C 176 65 176 68 176 68 Z");
				else if(ch == '\u2610')
					sign.dataLayout.parse("M 250 28 L 64 28 C 49 28 39 39 39 39 C 28 49 28 64 28 64 L 28 250 C 28 264 39 275 39 275 C 49 285 64 285 64 285 L 250 285 C 264 285 275 275 275 275 C 285 264 285 250 285 250 L 285 64 C 285 49 275 39 275 39 C 264 28 250 28 250 28 Z M 314 64 L 314 250 C 314 276 295 295 295 295 C 276 314 250 314 250 314 L 64 314 C 37 314 18 295 18 295 C 0 276 0 250 0 250 L 0 64 C 0 37 18 18 18 18 C 37 0 64 0 64 0 L 250 0 C 276 0 295 18 295 18 C 314 37 314 64 314 64 Z");
				else if(ch == '\u25cf')
					sign.dataLayout.parse("M 228 171 C 228 195 211 211 211 211 C 195 228 171 228 171 228 C 147 228 131 211 131 211 C 114 195 114 171 114 171 C 114 147 131 131 131 131 C 147 114 171 114 171 114 C 195 114 211 131 211 131 C 228 147 228 171 228 171 Z M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				else if(ch == '\u25cb')
					sign.dataLayout.parse("M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				elements.add(sign);
			}
			else
				lbuf.append(ch);
		}
		// The run after the last mark is flushed here.
		if(lbuf.length() > 0)
		{
			TextAttributeCollector lc = new TextAttributeCollector(text.context, text.getAttributes());
			elements.add(lc);
			lc.text = lbuf.toString();
			lbuf.setLength(0);
		}
		return elements;
	}

	public Element2 expand(Connection2 connection) throws HgException
	{
		// After the base expansion, a context value stored under the field name replaces value.
		// Even an empty string replaces it; only a missing entry keeps the current value.
		InputElement input = (InputElement)super.expand(connection);
		// "$null$" marks a missing attribute
		String av = context.getString(input.name, "$null$");
		if(!av.equals("$null$"))
			input.setValue(av);
		return input;
	}

	/**
	 * Subclasses can override this hook to react when expand sets a value.
	 */
	protected void setValue(String value2)
	{
		value = value2;
	}

	/**
	 * An input has nothing to load.
	 */
	public void load()
	{
	}

	/**
	 * Returns the font entries as a map, with style reduced to bold and italic flags and underline
	 * not reported. The flags are matched by substring within the style text.
	 */
	public Map fontAttributes()
	{
		String[] args = this.font.split(";");
		HashMap atts = new HashMap();
		for(int i = 0; i < args.length; i++)
		{
			String[] keyval = args[i].split("=");
			if(keyval.length > 1)
			{
				if(keyval[0].equals("style"))
				{
					if(keyval[1].indexOf("bold") >= 0)
						atts.put("bold", "true");
					if(keyval[1].indexOf("italic") >= 0)
						atts.put("italic", "true");
				}
				else
					atts.put(keyval[0], keyval[1]);
			}
		}
		return atts;
	}

	/**
	 * Rewrites font with one key changed. Style words are first pulled out into flags. The keys
	 * bold, italic and underline set or clear one flag, a style key only adds flags, and any other
	 * key replaces its entry.
	 */
	public void setFontAttribute(String key, String val)
	{
		String[] args = this.font.split(";");
		HashMap atts = new HashMap();
		boolean bold = false;
		boolean italic = false;
		int underline = 0;
		for(int i = 0; i < args.length; i++)
		{
			String[] keyval = args[i].split("=");
			if(keyval.length > 1)
			{
				if(keyval[0].equals("style"))
				{
					String[] list = keyval[1].split(",");
					for(int j = 0; j < list.length; j++)
					{
						if(list[j].equals("italic"))
							italic = true;
						else if(list[j].equals("bold"))
							bold = true;
						else if(list[j].equals("underline"))
							underline = 1;
						else if(list[j].startsWith("underline"))
							underline = RowConverter.toInt(list[j].substring("underline".length()));
					}
				}
				else
					atts.put(keyval[0], keyval[1]);
			}
		}

		if(key.equals("bold"))
			bold = val.equals("true");
		else if(key.equals("italic"))
			italic = val.equals("true");
		else if(key.equals("underline"))
			underline = RowConverter.toInt(val);
		else if(key.equals("style"))
		{
			String[] list = val.split(",");
			for(int j = 0; j < list.length; j++)
			{
				if(list[j].equals("italic"))
					italic = true;
				else if(list[j].equals("bold"))
					bold = true;
				else if(list[j].equals("underline"))
					underline = 1;
				else if(list[j].startsWith("underline"))
					underline = RowConverter.toInt(list[j].substring("underline".length()));
			}
		}
		else
			atts.put(key, val);

		// Keys come out in HashMap iteration order, not the original order, and empty values are
		// not written.
		Iterator iter = atts.keySet().iterator();
		StringBuffer lb = new StringBuffer();
		while(iter.hasNext())
		{
			String fk = (String)iter.next();
			if(lb.length() > 0)
				lb.append(";");
			if(((String)atts.get(fk)).length() > 0)
				lb.append(fk).append("=").append(atts.get(fk));
		}
		// For example, font size=12;style=bold with italic set to true becomes
		// size=12;style=bold,italic. setLength removes the trailing comma, and thickness 2 is
		// written as underline2.
		if(bold || italic || underline > 0)
		{
			if(lb.length() > 0)
				lb.append(";");
			lb.append("style=");
			if(bold)
				lb.append("bold,");
			if(italic)
				lb.append("italic,");
			if(underline > 0)
			{
				lb.append("underline");
				if(underline > 1)
					lb.append(underline);
				lb.append(",");
			}
			lb.setLength(lb.length() - 1);
		}
		this.font = lb.toString();
		// Any font change invalidates the cached component.
		this.component = null;
	}

	/**
	 * Builds a ${name} placeholder text styled like the field's font, such as ${city} for a field
	 * named city.
	 */
	public TextAttributeCollector toVariableElement()
	{
		TextAttributeCollector text = new TextAttributeCollector(this.context);
		text.text = new StringBuffer().append("${").append(this.name).append("}").toString();
		applyFontStyle(text, this.font, this.format);
		return text;
	}
}
