package com.beldarex.doc;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Font names and sizes. Documents keep the inner (Chinese) font names; Windows programs and docx
 * files use the English ones, and Java draws with an installed family or a logical font.
 */
public class XFont
{
	public static String defaultFontName = "宋体";
	public static int defaultFontSize = 14;
	public static String titleFontName = "黑体";

	/** Chinese point sizes in pixels at 96 dpi, largest first, with their names. */
	public static final int[] FONT_SIZE = { 56, 48, 35, 32, 29, 24, 21, 20, 19, 16, 14, 12, 10, 9, 7, 7 };
	public static final String[] FONT_SIZE_CN = { "初号", "小初", "一号", "小一", "二号", "小二", "三号", "小三", "四号", "小四",
			"五号", "小五", "六号", "小六", "七号", "八号" };
	public static final String[] FONT_SIZE_EN = { "42", "36", "26", "24", "22", "18", "16", "15", "14", "12", "10.5", "9",
			"7.5", "6.5", "5.5", "5" };

	/** inner name, Windows name, logical Java font */
	private static final String[][] NAMES = { { "宋体", "SimSun", Font.SERIF }, { "新宋体", "NSimSun", Font.SERIF },
			{ "黑体", "SimHei", Font.SANS_SERIF }, { "楷体", "KaiTi", Font.SERIF }, { "仿宋", "FangSong", Font.SERIF },
			{ "微软雅黑", "Microsoft YaHei", Font.SANS_SERIF }, { "隶书", "LiSu", Font.SERIF }, { "幼圆", "YouYuan", Font.SANS_SERIF } };

	private static Set installed;

	private static synchronized Set getInstalled()
	{
		if (installed == null)
			installed = new HashSet(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
		return installed;
	}

	/** "SimSun" and "simsun" give "宋体"; a name without an inner name is kept. */
	public static String toInnerName(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i][1].equalsIgnoreCase(name))
				return NAMES[i][0];
		return name;
	}

	/** "宋体" gives "SimSun"; a name without a Windows name is kept. */
	public static String toWinName(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i][0].equals(name))
				return NAMES[i][1];
		return name;
	}

	/**
	 * The installed family under the inner or Windows name, else the logical font that stands
	 * for it, else the name itself, which Java maps to Dialog.
	 */
	private static String toJavaName(String name)
	{
		Set fonts = getInstalled();
		if (fonts.contains(name))
			return name;
		for (int i = 0; i < NAMES.length; i++)
		{
			if (NAMES[i][0].equals(name) || NAMES[i][1].equalsIgnoreCase(name))
				return fonts.contains(NAMES[i][1]) ? NAMES[i][1] : NAMES[i][2];
		}
		return name;
	}

	public static Font createFont(String name, int style, int size)
	{
		return new Font(toJavaName(name), style, size);
	}

	public static Font createFont(String name, int style, float size)
	{
		return createFont(name, style, 1).deriveFont(size);
	}

	/** A font that can show text: the named one, else the first installed family that can. */
	public static Font createFont(String name, int style, int size, String text)
	{
		Font font = createFont(name, style, size);
		if (text == null || font.canDisplayUpTo(text) < 0)
			return font;
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < families.length; i++)
		{
			Font f = new Font(families[i], style, size);
			if (f.canDisplayUpTo(text) < 0)
				return f;
		}
		return font;
	}

	/** The inner names first, then the installed families. */
	public static String[] getFontNames()
	{
		List list = new ArrayList();
		for (int i = 0; i < NAMES.length; i++)
			list.add(NAMES[i][0]);
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < families.length; i++)
			if (!list.contains(families[i]))
				list.add(families[i]);
		return (String[])list.toArray(new String[list.size()]);
	}
}
