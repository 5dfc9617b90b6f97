/*
 * A figure that keeps a barcode type name and its text, and paints the barcode with ZXing.
 * putAttributes and getAttributes carry both values to and from an attribute map, so
 * createInstance and clone each copy an element by handing that map to a new one. When painting,
 * toFormat turns the type name into a ZXing format, the writer encodes the content into a bit
 * matrix sized to the box inside the padding, and each set bit is filled as a scaled rectangle in
 * the default colour, or black.
 */
package com.beldarex.doc;

import com.alvotec.util.MapUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

/**
 * A barcode of the content. barcodeType is QRCode, Code128, Code39, EAN13, PDF417 or DataMatrix.
 */
public class BarcodeElement extends Figure {
	public String barcodeType;
	public String content;

	public BarcodeElement(DragData dragData) {
		super(dragData);
	}

	public BarcodeElement(DragData dragData, HashMap attribs) {
		super(dragData, attribs);
	}

	protected void initName() {
		super.initName();
		tag = "barcode";
		strokeColor = null;
		barcodeType = "QRCode";
		content = "";
	}

	protected Element2 createInstance(DragData dragData) {
		return new BarcodeElement(dragData, getAttributes());
	}

	public Object clone() {
		return new BarcodeElement(context, getAttributes());
	}

	public void putAttributes(HashMap map) {
		super.putAttributes(map);
		barcodeType = MapUtil.getString(map, "barcodeType", barcodeType);
		content = MapUtil.getString(map, "content", content);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("barcodeType", barcodeType);
		map.put("content", content);
		// The entries of attributes are put last, so they replace the barcodeType and content
		// values when they hold the same keys.
		map.putAll(attributes);
		return map;
	}

	static BarcodeFormat toFormat(String type) {
		// Case and underscores are ignored, so "code_128" and "Code128" both give CODE_128; a name
		// that matches none of the checks, "QRCode" among them, gives QR_CODE.
		String t = type.toUpperCase().replace("_", "");
		if (t.equals("CODE128"))
			return BarcodeFormat.CODE_128;
		if (t.equals("CODE39"))
			return BarcodeFormat.CODE_39;
		if (t.equals("EAN13"))
			return BarcodeFormat.EAN_13;
		if (t.equals("PDF417"))
			return BarcodeFormat.PDF_417;
		if (t.equals("DATAMATRIX"))
			return BarcodeFormat.DATA_MATRIX;
		return BarcodeFormat.QR_CODE;
	}

	/** Content that the barcode type can't encode paints nothing. */
	protected void paintField(Graphics2D g, Shape clip) {
		if (content.length() == 0)
			return;
		int w = width - padding * 2, h = height - padding * 2;
		BitMatrix m;
		try {
			// Math.max keeps the requested size at least 1 when the padding takes up the whole
			// box; content the format rejects throws, and painting then stops.
			m = new MultiFormatWriter().encode(content, toFormat(barcodeType), Math.max(w, 1), Math.max(h, 1));
		} catch (Exception e) {
			return;
		}
		g.setColor(defaultColor != null ? defaultColor : Color.BLACK);
		// The matrix can differ in size from the box, so each module gets its own scale: for w =
		// 100 and a matrix 50 wide, sx is 2.0 and module 3 starts at padding + 6. Math.ceil rounds
		// each cell up so that fractional scales leave no gaps between neighbours.
		double sx = (double) w / m.getWidth(), sy = (double) h / m.getHeight();
		for (int yy = 0; yy < m.getHeight(); yy++)
			for (int xx = 0; xx < m.getWidth(); xx++)
				if (m.get(xx, yy))
					g.fillRect(padding + (int) (xx * sx), padding + (int) (yy * sy), (int) Math.ceil(sx), (int) Math.ceil(sy));
	}
}
