package com.report.swing;

import java.awt.Color;
import java.awt.Paint;

/**
 * The default series colours of charts and word clouds.
 */
public class ColorPalette {
	public static final Paint[] PAINTS = {
		new Color(0x3366CC), new Color(0xDC3912), new Color(0xFF9900), new Color(0x109618),
		new Color(0x990099), new Color(0x0099C6), new Color(0xDD4477), new Color(0x66AA00),
		new Color(0xB82E2E), new Color(0x316395)
	};
}
