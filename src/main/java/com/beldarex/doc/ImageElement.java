package com.beldarex.doc;

import com.alvotec.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * An image. src is a data: URI, plain Base64 image data, a file path or a URL.
 */
public class ImageElement extends Figure {
	/** zoom stretches the image over the box, center keeps its size in the middle, fact keeps its size at the top left */
	public static final String DEFAULT_MODE = "zoom";
	/** src is a link rather than embedded data */
	public static final String LINK_KIND = "link";

	public String src, mode, sourceType, options;
	public Image image;

	public ImageElement(DragData dragData) {
		super(dragData);
	}

	public ImageElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "img";
		strokeColor = null;
		src = "";
		mode = DEFAULT_MODE;
		sourceType = "";
		options = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new ImageElement(dragData, getAttributes());
	}

	public Object clone() {
		return new ImageElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		String s = MapUtil.getString(map, "src", src);
		if (!s.equals(src))
			image = null;
		src = s;
		mode = MapUtil.getString(map, "mode", mode);
		sourceType = MapUtil.getString(map, "sourceType", sourceType);
		options = MapUtil.getString(map, "options", options);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("src", src);
		map.put("mode", mode);
		map.put("sourceType", sourceType);
		map.put("options", options);
		map.putAll(attributes);
		return map;
	}

	/**
	 * Reads the image from src; an autosize image takes the image's size. A src that can't be read
	 * leaves no image.
	 */
	public void load() {
		image = null;
		try {
			image = decode(src);
		} catch (Exception e) {
		}
		if (image != null && sizeMode.equals("autosize")) {
			width = image.getWidth(null);
			height = image.getHeight(null);
		}
	}

	static BufferedImage decode(String src) throws Exception {
		if (src.length() == 0)
			return null;
		if (src.startsWith("data:")) {
			int k = src.indexOf(";base64,");
			return k < 0 ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(src.substring(k + 8))));
		}
		if (src.indexOf(':') > 1 || src.startsWith("/") || src.startsWith(".")) {
			InputStream in = DocUtils.openStream(src);
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		}
		return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(src)));
	}

	/** An image that is read measures as the image, plus the padding. */
	public Point getContentSize() {
		Image img = getImage();
		return img == null ? super.getContentSize() : new Point(img.getWidth(null) + padding * 2, img.getHeight(null) + padding * 2);
	}

	public Image getImage() {
		if (image == null)
			load();
		return image;
	}

	protected void paintField(Graphics2D g, Shape clip) {
		Image img = getImage();
		if (img == null)
			return;
		int iw = img.getWidth(null), ih = img.getHeight(null);
		if (mode.equals("center"))
			g.drawImage(img, (width - iw) / 2, (height - ih) / 2, null);
		else if (mode.equals("fact"))
			g.drawImage(img, 0, 0, null);
		else
			g.drawImage(img, padding, padding, width - padding * 2, height - padding * 2, null);
	}
}
