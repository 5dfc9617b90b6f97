/*
 * Draws a scale gauge (a horizontal or vertical bar, a partial ring or a full circle) from the
 * element's string attributes. paint reads the range and options, fills coloured bands through
 * createRangeShape, then calls drawTickMarks and/or drawTickText. Each of these repeats the same
 * geometry: the sweep and start angle come from tickType, the radius from width and height, and
 * the centre is lifted by the radius when the sweep exceeds 180 degrees. getShape returns the
 * outline of the whole scale with that ring geometry, or the element rectangle. Values map
 * linearly onto pixels or angles by (value - from) / (to - from).
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowConverter;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * 标尺控件
 */
public class EleTick extends ExtEle {
	/*
	 * 属性说明 from 起始刻度 to 最终刻度 fillRange 带颜色的数据区的值，格式:值1,颜色1;值2,颜色2……
	 * （值为数字、颜色为标准颜色字符串）
	 * 
	 * major 主要刻度值 minor 小刻度值 tickType
	 * 刻度类型：环(ring加角度)，圆形(circle)，其它为条形(按宽高决定水平或垂直) drawType
	 * 绘制类型：text、tick以及它们的组合(忽略大小写，不区分顺序)，默认为两者
	 * 
	 * value 指示值 unit 刻度单位 fontName 字体名 fontSize 字体大小 fontColor 字体颜色
	 * 
	 */
	@Override
	public void paint(Graphics2D g) {
		double width = getWidth();
		double height = getHeight();
		double from = RowConverter.toDouble(getAttribute("from"));
		double to = RowConverter.toDouble(getAttribute("to"));
		String fillRange = getAttribute("fillRange");

		// Nothing is drawn unless to exceeds from, which also keeps every later division by (to -
		// from) away from a zero or negative span.
		if (to > from) {
			String tickType = getAttribute("tickType"); // 刻度类型

			// drawType is matched by substring below, so any text containing "tick" draws marks
			// and any containing "text" draws labels; an empty value enables both.
			String drawType = getAttribute("drawType").toLowerCase();
			if (drawType.length() == 0) {
				drawType = "ticktext";
			}

			// 用颜色填充range
			if (fillRange.length() > 0) {
				// 按分号拆分为各颜色块
				String[] ranges = fillRange.split(";");
				// lastValue上次分界点的刻度
				// rangeStart当前分界点的刻度
				double lastValue = from;

				// Each entry's number is the end of its band, and the band starts at the previous
				// accepted boundary, beginning at from; with from 0, "30,c1;70,c2" fills 0–30 with
				// c1 and 30–70 with c2.
				for (int i = 0; i < ranges.length; i++) {
					if (ranges[i].length() > 0) {
						String[] params = ranges[i].split(",");
						double rangeStart = RowConverter.toDouble(params[0]);

						// rangeStart必须大于上次分界点
						if (rangeStart > lastValue) {
							if (params.length > 1
									&& params[1].length() > 0) {
								Color color = ColorUtil.parseColor(
										params[1], null);
								if (color != null) {
									// 绘制
									g.setColor(color);
									g.fill(createRangeShape(tickType, from,
											to, lastValue, rangeStart));
								}
							}
							// The boundary advances outside the colour checks, so an entry with no
							// colour or an unusable one leaves its band blank instead of merging
							// it into the next band.
							lastValue = rangeStart;
						}
					}
				}
			}

			// 大刻度间隔
			double major = RowConverter.toDouble(getAttribute("major"));
			// 小刻度间隔
			double minor = RowConverter.toDouble(getAttribute("minor"));
			String value = getAttribute("value");
			// 如果未设定颜色，则为黑色
			if (getColor() == null) {
				// A missing element colour falls back to black for the tick marks and needle.
				g.setColor(Color.BLACK);
			}

			// 文本高度
			int fontSize = RowConverter.toInt((Object) getAttribute("fontSize"), XFont.defaultFontSize);
			String fontName = getAttribute("fontName", XFont.defaultFontName);
			
			// 非加粗文本
			Font font = XFont.createFont(fontName, Font.PLAIN, fontSize);
			g.setFont(font);

			// 大刻度间隔
			if (major <= 0) {
				// A non-positive major interval becomes the whole span, so only the from and to
				// positions get major ticks and labels.
				major = to - from;
			}

			// The stroke is set before any marks are drawn; the ring code starts its ticks
			// getStrokeWidth inside the radius.
			setStroke(g);

			if (drawType.indexOf("tick") >= 0) { // 刻度
				// Tick marks are drawn while the plain font is still on g, and the vertical layout
				// measures its label column width with that font.
				drawTickMarks(g, width, height, from, to, tickType, major,
						minor, value, fontSize);
			}
			// The bold font, four points larger, is used only for the indicator value; scale
			// labels keep the plain font still set on g.
			if (drawType.indexOf("text") >= 0) { // 文本
				// 加粗文本
				font = XFont.createFont(fontName, Font.BOLD, fontSize + 4);

				drawTickText(g, width, height, from, to, tickType, major,
						value, fontSize, font);
			}
			GraphicsUtil.restoreGraphics(g);
		}
	}

	/**
	 * 创建填充块形状
	 * 
	 * @param tickType
	 *            标尺类型
	 * @param from
	 *            总起始值
	 * @param to
	 *            总结束值
	 * @param value1
	 *            起始值
	 * @param value2
	 *            结束值
	 * @return 填充块形状
	 */
	private Shape createRangeShape(String tickType, double from, double to,
			double value1, double value2) {
		double width = getWidth();
		double height = getHeight();

		// 环状刻度
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			// 环弧长的角度
			double angle;
			// 环弧起始角度(度)
			double a;
			// 环
			if (tickType.equals("circle")) {
				// A full circle starts at 90 degrees (the top) and sweeps once around.
				angle = 360;
				a = 90;
			} else {
				// For "ringN" the sweep N is read after the four-letter prefix and centred on the
				// top: ring270 starts at 180 + 45 = 225 degrees and ends at -45.
				angle = RowConverter.toDouble(tickType.substring(4));
				a = 180 + (angle - 180) / 2;
			}

			// 环弧半径
			double radius = angle <= 180 ? Math.min(
					width / 2, height) : Math.min(width / 2,
					height / 2);
			// 环弧心向上偏移部分
			double deviation = angle <= 180 ? 0 : radius;

			// Up to a half circle the centre sits on the bottom edge with radius min(width/2,
			// height); beyond that it is lifted by the radius so the whole circle fits. With from
			// 0, to 100 and ring180 this gives 1.8 degrees per unit, so band 20–50 starts at sa =
			// 180 - 36 = 144 and spans 54 degrees.
			double unitAngle = angle / (to - from);
			double length = (value2 - value1) * unitAngle;
			// 填充块起始点角度
			double sa = a - (value1 - from) * unitAngle;

			// 环外弧
			Arc2D outerArc = new Arc2D.Double(width / 2 - radius, height
					- deviation - radius, radius * 2, radius * 2, sa,
					-length, Arc2D.OPEN); // 顺时针绘制弧
			// 环内弧
			Arc2D innerArc = new Arc2D.Double(width / 2 - radius * 0.75,
					height - deviation - radius * 0.75, radius * 1.5,
					radius * 1.5, sa
					- length, length, Arc2D.OPEN); // 逆时针绘制弧

			// The outer arc runs clockwise (negative extent) from sa and the inner arc, at 0.75 of
			// the radius, runs back counter-clockwise, so joining their ends traces one closed
			// band outline.
			GeneralPath gp = new GeneralPath();
			gp.moveTo((float) outerArc.getStartPoint().getX(), (float) outerArc
					.getStartPoint().getY());

			// 画笔自路径起始点画外弧
			gp.append(outerArc, false);
			// 连接外弧的结束点和内弧的起始点
			if (angle < 360) {
				// A partial ring's ends are joined by radial edges; a full circle has no ends to
				// join.
				Line2D line = new Line2D.Double(outerArc.getEndPoint(),
						innerArc.getStartPoint());
				gp.append(line, true);
			}
			// 通过直线，画笔至内弧的起始点。画内弧
			gp.append(innerArc, true);
			// 通过直线，连接内弧的结束点和外弧的起始点，最终形成一个闭合路径
			if (angle < 360) {
				Line2D line = new Line2D.Double(innerArc.getEndPoint(),
						outerArc.getStartPoint());
				gp.append(line, true);
			}

			gp.closePath();

			return gp;
		} else {
			// Bars lie along the longer side: wide elements run left to right and tall ones bottom
			// to top.
			if (width >= height) {
				// 单位刻度长度
				double unit = width / (to - from);
				// With width 200 over 0–100 one unit is 2 px, so band 20–50 becomes x 40, width
				// 60.
				return new Rectangle2D.Double((value1 - from) * unit, 0,
						(value2 - value1) * unit, height);
			} else {
				double unit = height / (to - from);
				// Y counts from the top, so higher values sit higher: on 0–100 with height 200,
				// band 20–50 gets y = 100 and height 60.
				return new Rectangle2D.Double(0, (to - value2) * unit,
						width, (value2 - value1) * unit);
			}
		}
	}

	/**
	 * 画刻度文本
	 * 
	 * @param g
	 * @param width
	 * @param height
	 * @param from
	 * @param to
	 * @param tickType
	 * @param major
	 * @param value
	 * @param fontSize
	 * @param font
	 */
	private void drawTickText(Graphics2D g, double width, double height,
			double from, double to, String tickType, double major, String value,
			int fontSize, Font font) {

		String unit = getAttribute("unit");
		// Black is the fallback passed for fontColor.
		Color fontColor = ColorUtil.parseColor(getAttribute("fontColor"), Color.BLACK);
		
		g.setColor(fontColor);

		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			// 环刻度

			// 环弧长的角度
			double angle;
			// 环弧起始角度
			double a;
			// 环
			if (tickType.equals("circle")) {
				angle = 360;
				// Unlike createRangeShape, angles here are in radians because they feed Math.cos
				// and Math.sin.
				a = Math.PI / 2;
			} else {
				angle = RowConverter.toDouble(tickType.substring(4));
				a = (180 + (angle - 180) / 2) / 180 * Math.PI;
			}

			// 环弧半径(宽度为环厚度)
			double radius = angle <= 180 ? Math.min(
					width / 2, height) : Math.min(width / 2,
					height / 2);
			// 环弧心向上偏移部分
			double deviation = angle <= 180 ? 0 : radius;

			// 每单位刻度夹角
			double unitAngle = angle
					/ 180
					* Math.PI / (to - from);

			int x = 0;

			int y = 0;

			String temp;
			// 显示值起始刻度
			int start = 0;
			// On a full circle the last label would land on the first label's position, so index 0
			// is not labelled.
			if (tickType.equals("circle")) {
				// 圆形时首刻度与结束刻度重合，跳过首刻度
				start = 1;
			}

			// Labels go at from, from+major and so on while i*major stays within the span; with
			// 0–100 and major 30 that is 0, 30, 60 and 90, and 100 gets no label.
			for (int i = start; i <= (to - from) / major; i++) {
				temp = formatNumber(i * major + from);

				// 刻度所在角度(弧度)，自起始角度顺时针递减
				double a1 = (a - i * major * unitAngle + Math.PI * 2)
						% (Math.PI * 2);

				// 文本相对刻度点的偏移
				x = 0;
				y = 0;
				// a1 is the label angle wrapped into [0, 2π), decreasing clockwise from a. The
				// branches shift the text by its width and the font size so it stays inside the
				// ring on each side: labels right of centre are pulled left, labels in the upper
				// half are pushed down, and exact top, left and bottom angles are centred or
				// nudged.
				if (a1 >= 0 && a1 < Math.PI / 4) {
					x = (int) (-getTextBounds(g, temp).getWidth());
					y = fontSize / 2;
					// On a half ring the end label at angle 0 sits on the bottom edge, so its
					// downward shift is dropped.
					if (a1 == 0 && angle == 180) {
						y = 0;
					}
				} else if (nearlyEqual(a1, Math.PI / 2)) {
					x = (int) -getTextBounds(g, temp).getWidth() / 2;
					y = fontSize;
				} else if (a1 >= Math.PI / 4 && a1 < Math.PI / 2) {
					x = (int) -getTextBounds(g, temp).getWidth();
					y = fontSize;
				} else if (a1 >= Math.PI / 2 && a1 < Math.PI / 4 * 3) {
					y = fontSize;
				} else if (a1 >= Math.PI / 4 * 3 && a1 < Math.PI) {
					y = fontSize / 2;
				} else if (nearlyEqual(a1, Math.PI)) {
					x = 1;
					y = fontSize / 2;
					if (angle == 180) {
						y = 0;
					}
				} else if (a1 >= Math.PI && a1 < Math.PI / 4 * 5) {
					y = fontSize / 4;
				} else if (nearlyEqual(a1, Math.PI / 2 * 3)) {
					x = (int) -getTextBounds(g, temp).getWidth() / 2;
				} else if (a1 >= Math.PI / 2 * 3 && a1 < Math.PI * 2) {
					x = (int) -getTextBounds(g, temp).getWidth();
				}
				
				// The label radius is the ring radius less the stroke width and a fifth of the
				// bold font size, then scaled by 0.75, which puts labels inside the inner ends of
				// the major ticks.
				double r = radius - getStrokeWidth() - font.getSize() / 5.0;
				// 绘制刻度注释
				GraphicsUtil.drawString(g, temp, 
						(int) (width / 2 + Math.cos(a1) * r * 0.75) + x,
						(int) (height - deviation - Math.sin(a1) * r * 0.75) + y
						);
			}

			// 指示值
			temp = value + unit;
			// value + unit is empty only when both attributes are empty.
			if (temp.length() > 0) {
				// 指示值文本基线距底边的距离
				double yy = 10;
				// 超过半圆时，文本位于圆心附近
				if (angle > 180) {
					// Beyond a half circle the centre lies radius above the bottom, so this
					// baseline lands half a font size below the centre; otherwise the text sits 10
					// px above the bottom edge.
					yy = radius - fontSize / 2;
				}

				g.setFont(XFont.createFont(getAttribute("fontName", XFont.defaultFontName), 
						font.getStyle(), font.getSize(), temp));

				GraphicsUtil.drawString(g, temp, (int) (width / 2 - getTextBounds(g, temp)
						.getWidth() / 2), (int) (height - yy));
			}
		} else {
			String temp;
			if (width >= height) {
				// 水平刻度
				int chrLen;
				// 每单位刻度值的像素长度
				double unitLength = width / (to - from);

				// Labels share a baseline 2 px above the bottom. The first is left-aligned and
				// carries the unit, the last is right-aligned and the rest are centred on their
				// tick, so none runs past the edges.
				for (int i = 0; i <= (to - from) / major; i++) {
					temp = formatNumber(i * major + from);
					if (i == 0) {
						// 在首刻度注释后加上单位
						temp += unit;
						chrLen = 0;
					} else if (i == (int) ((to - from) / major)) {
						// 最后一个刻度向左
						chrLen = (int) -getTextBounds(g, temp).getWidth();
					} else {
						// 大部分刻度居中
						chrLen = (int) (-getTextBounds(g, temp).getWidth() / 2);
					}

					// 绘制刻度注释
					g.drawString(temp, (int) (i * major
							* unitLength)
							+ chrLen, (int) (height - 2));
				}

				// 指示值
				if (value.length() > 0) {
					double val = RowConverter.toDouble(value);
					temp = formatNumber(val) + unit;

					g.setFont(font);
					// The value label is aligned like a scale label (left at from, right at to,
					// centred elsewhere) but measured in the bold font.
					if (val == from) {
						chrLen = 0;
					} else if (val == to) {
						chrLen = (int) -getTextBounds(g, temp).getWidth();
					} else {
						chrLen = (int) (-getTextBounds(g, temp).getWidth() / 2);
					}

					// A baseline at (height + fontSize)/2 centres the text vertically, e.g. height
					// 40 and font 12 give 26. When the element is shorter than the font this falls
					// below fontSize, and fontSize is used instead so the text is not cut off at
					// the top.
					if ((height + fontSize) / 2 >= fontSize) {
						GraphicsUtil.drawString(g, temp, (int) ((val - from) * unitLength)
								+ chrLen, (int) ((height + fontSize) / 2));
					} else {
						GraphicsUtil.drawString(g, temp, (int) ((val - from) * unitLength)
								+ chrLen, fontSize);
					}
				}
			} else {
				// 垂直刻度
				// 每单位刻度值的像素长度
				double unitLength = height / (to - from);

				// 最长文本宽度
				int maxChrLen = (int) Math.max(getTextBounds(g,
						formatNumber(from)).getWidth(), getTextBounds(g,
						formatNumber(to)).getWidth());

				// Labels form a right-hand column starting at width - maxChrLen + 1. maxChrLen is
				// the wider of the from and to labels, and drawTickMarks uses the same value to
				// stop its lines short of this column.
				for (int i = 0; i <= (to - from) / major; i++) {
					int y;
					// Baselines shift down from each tick: 0 for the bottom label, a full font
					// size for the top one so it stays inside, and half for the rest to centre
					// them.
					if (i == 0) {
						y = 0;
					} else if (i == (int) ((to - from) / major)) {
						// 最后一个刻度向下
						y = fontSize;
					} else {
						// 大部分刻度居下
						y = fontSize / 2;
					}

					g.drawString(formatNumber(i * major + from), (int) (width
							- maxChrLen + 1), (int) (height - i * major
							* unitLength)
							+ y);
				}

				// 绘制单位
				if (unit.length() > 0) {
					// The unit is centred in the tick area, one font size above the bottom.
					g.drawString(unit,
							(int) ((width - maxChrLen) / 2 + 1),
							(int) (height - fontSize))
					;
				}

				// 指示值
				if (value.length() > 0) {
					double val = RowConverter.toDouble(value);
					temp = formatNumber(val) + unit;

					// 高度
					int y;
					// Uses the same end-aware alignment as the labels, but vertical and based on
					// the bold font size.
					if (val == from) {
						y = 0;
					} else if (val == to) {
						y = font.getSize();
					} else {
						y = font.getSize() / 2;
					}

					g.setFont(font);
					// Centred across the whole element width, at the value's height.
					GraphicsUtil.drawString(g, temp, (int) ((width - getTextBounds(g,
							temp).getWidth()) / 2),
							(int) (height - (val - from) * unitLength + y));
				}
			}
		}
	}

	/**
	 * 画刻度标记
	 * 
	 * @param g
	 * @param width
	 * @param height
	 * @param from
	 * @param to
	 * @param tickType
	 * @param major
	 * @param minor
	 * @param value
	 * @param fontSize
	 */
	private void drawTickMarks(Graphics2D g, double width, double height,
			double from, double to, String tickType, double major, double minor,
			String value, int fontSize) {
		// The ring geometry matches drawTickText: radians, the same radius and the same centre
		// offset.
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			// 环刻度

			// 环弧长的角度
			double angle;
			// 环弧起始角度(弧度)
			double a;
			// 环
			if (tickType.equals("circle")) {
				angle = 360;
				a = Math.PI / 2;
			} else {
				angle = RowConverter.toDouble(tickType.substring(4));
				a = (180 + (angle - 180) / 2) / 180 * Math.PI;
			}

			// 环弧半径
			double radius = angle <= 180 ? Math.min(
					width / 2, height) : Math.min(width / 2,
					height / 2);
			// 环弧心向上偏移部分
			double deviation = angle <= 180 ? 0 : radius;

			// 每单位刻度弧度
			double unitAngle = angle
					/ 180
					* Math.PI / (to - from);

			Shape mark;

			// Each major tick is a radial line from just inside the outer edge (radius less stroke
			// width) to 0.75 of the radius.
			for (int i = 0; i <= (to - from) / major; i++) {
				double xx = Math.cos(a
						- i * major * unitAngle)
						* (radius - getStrokeWidth())
						+ width / 2;
				double yy = height - deviation
						- Math.sin(a
								- i * major * unitAngle)
						* (radius - getStrokeWidth());
				double tox = Math.cos(a
						- i * major * unitAngle)
						* radius * 0.75 + width / 2;
				double toy = height - deviation
						- Math.sin(a
								- i * major * unitAngle)
						* radius * 0.75;
				mark = new Line2D.Double(xx, yy, tox, toy);

				// 刻度
				g.draw(mark);

				// 小刻度
				if (minor > 0) {
					// Minor ticks fill the gap after each major tick except the last. The j loop
					// stops before major/minor, and the inner check drops any tick past the span;
					// with major 10 and minor 2, j = 1..4 gives ticks at +2, +4, +6 and +8. They
					// end at 0.875 of the radius, shorter than the major ticks.
					if (i < (to - from) / major) {
						for (int j = 1; j < major / minor; j++) {
							if (i * major + j * minor < to - from) {
								mark = new Line2D.Double(
										Math.cos(a
												- (i * major + j * minor)
												* unitAngle)
												* (radius - getStrokeWidth())
												+ width / 2,
										height
												- deviation
												- Math.sin(a
														- (i * major + j
																* minor)
														* unitAngle)
												* (radius - getStrokeWidth()),
										Math.cos(a
												- (i * major + j * minor)
												* unitAngle)
												* radius * 0.875
												+ width / 2,
										height
												- deviation
												- Math.sin(a
														- (i * major + j
																* minor)
														* unitAngle)
												* radius * 0.875);

								g.draw(mark);
							}
						}
					}
				}
			}

			if (value.length() > 0) {
				// The needle is a triangle with its tip at 0.875 of the radius along the value's
				// angle and its base straddling the centre, offset ±90 degrees by 2 px across and
				// 4 px vertically.
				double val = RowConverter.toDouble(value);

				// 指示针
				GeneralPath mark1 = new GeneralPath();
				mark1.moveTo((float) (width / 2 + Math
						.cos(a
								- (val - from)
								* unitAngle)
						* radius * 0.875),
						(float) (height
								- deviation
								- Math.sin(a
										- (val - from)
										* unitAngle)
								* radius
								* 0.875));
				mark1.lineTo((float) (width / 2 + Math
						.cos(a
								- (val - from)
								* unitAngle
								+ Math.PI / 2)
						* 2),
						(float) (height
								- deviation
								- Math.sin(a
										- (val - from)
										* unitAngle
										+ Math.PI / 2)
								* 4));
				mark1.lineTo((float) (width / 2 + Math
						.cos(a
								- (val - from)
								* unitAngle
								- Math.PI / 2)
						* 2),
						(float) (height
								- deviation
								- Math.sin(a
										- (val - from)
										* unitAngle
										- Math.PI / 2)
								* 4));
				mark1.closePath();

				// A white drawing colour is swapped for black so that the needle is not filled in
				// white.
				if (Color.WHITE.equals(g.getColor())) {
					g.setColor(Color.BLACK);
				}
				g.fill(mark1);
			}
		} else {
			Shape mark;

			int maxChrLen = 0;

			if (width >= height) {
				// 水平刻度
				// 每单位刻度值的像素长度
				double unit = width / (to - from);
				// Major lines run from the top down to height - fontSize, leaving a font-high
				// strip for labels; minor lines stop halfway.
				for (int i = 0; i <= (to - from) / major; i++) {
					double xx = i * major * unit;
					double yy = 0;
					double tox = i * major * unit;
					double toy = height - fontSize;

					mark = new Line2D.Double(xx, yy, tox, toy);
					g.draw(mark);

					// 小刻度
					if (minor > 0 && i < (to - from) / major) {
						for (int j = 1; j < major / minor; j++) {
							xx = (i * major + j * minor) * unit;
							yy = 0;
							tox = (i * major + j * minor) * unit;
							toy = (height - fontSize) / 2;

							mark = new Line2D.Double(xx, yy, tox, toy);
							g.draw(mark);
						}
					}
				}

				// 指示值
				if (value.length() > 0) {
					// The marker is an 8 px wide triangle with its tip at the middle of the tick
					// area and its base on the bottom of the tick area.
					double val = RowConverter.toDouble(value);

					GeneralPath mark1 = new GeneralPath();
					mark1.moveTo((float) ((val - from) * unit),
							(float) ((height - fontSize) / 2));
					mark1.lineTo((float) ((val - from) * unit - 4),
							(float) ((height - fontSize)));
					mark1.lineTo((float) ((val - from) * unit + 4),
							(float) ((height - fontSize)));
					mark1.closePath();

					g.fill(mark1);
				}
			} else {
				// 垂直刻度
				// 最长文本宽度
				maxChrLen = (int) Math.max(getTextBounds(g,
						formatNumber(from)).getWidth(), getTextBounds(g,
						formatNumber(to)).getWidth());

				// 每单位刻度值的像素长度
				double unit = height / (to - from);

				// Major lines stop at width - maxChrLen, where the label column begins; minor
				// lines reach half that distance.
				for (int i = 0; i <= (to - from) / major; i++) {
					double xx = 0;
					double yy = height - i * major * unit;
					double tox = width - maxChrLen;
					double toy = height - i * major * unit;

					mark = new Line2D.Double(xx, yy, tox, toy);
					g.draw(mark);
					// 小刻度
					if (minor > 0 && i < (to - from) / major) {
						for (int j = 1; j < major / minor; j++) {
							xx = 0;
							yy = height - (i * major + j * minor) * unit;
							tox = (width - maxChrLen) / 2;
							toy = height - (i * major + j * minor) * unit;

							mark = new Line2D.Double(xx, yy, tox, toy);
							g.draw(mark);
						}
					}
				}

				if (value.length() > 0) {
					// The marker points left from the middle of the tick area, with its 8 px base
					// on the edge of the label column.
					double val = RowConverter.toDouble(value);

					GeneralPath mark1 = new GeneralPath();
					mark1.moveTo((float) ((width - maxChrLen) / 2),
							(float) (height - (val - from) * unit));
					mark1.lineTo((float) ((width - maxChrLen)),
							(float) (height - (val - from) * unit - 4));
					mark1.lineTo((float) ((width - maxChrLen)),
							(float) (height - (val - from) * unit + 4));
					mark1.closePath();

					g.fill(mark1);
				}
			}
		}
	}

	/**
	 * 格式数字(整数值时去掉小数部分)
	 * 
	 * @param value
	 *            待格式的数字
	 */
	private String formatNumber(double value) {
		// Whole numbers print without a fraction, so 5.0 gives "5" and 2.5 stays "2.5"; values
		// outside int range fail the check because the cast saturates, and they print in double
		// form.
		if (((int) value) == value) {
			return ((int) value) + "";
		} else {
			return value + "";
		}
	}

	/**
	 * The ring case builds the same band as createRangeShape with value1 = from and value2 = to;
	 * bars return the element rectangle.
	 */
	@Override
	public Shape getShape() {
		String tickType = getAttribute("tickType"); // 刻度类型

		// 环状刻度
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			double width = getWidth();
			double height = getHeight();

			// 环弧长的角度
			double angle;
			// 环弧起始角度(度)
			double a;
			// 环
			if (tickType.equals("circle")) {
				angle = 360;
				a = 90;
			} else {
				angle = RowConverter.toDouble(tickType.substring(4));
				a = 180 + (angle - 180) / 2;
			}

			// 环弧半径
			double radius = angle <= 180 ? Math.min(
					width / 2, height) : Math.min(width / 2,
					height / 2);
			// 环弧心向上偏移部分
			double deviation = angle <= 180 ? 0 : radius;

			// 环外弧
			Arc2D outerArc = new Arc2D.Double(width / 2 - radius, height
					- deviation - radius, radius * 2, radius * 2, a, -angle,
					Arc2D.OPEN); // 顺时针绘制弧
			// 环内弧
			Arc2D innerArc = new Arc2D.Double(width / 2 - radius * 0.75, height
					- deviation - radius * 0.75, radius * 1.5, radius * 1.5, a
					- angle, angle, Arc2D.OPEN); // 逆时针绘制弧

			// For a full circle no radial edges are added; because the inner arc runs opposite to
			// the outer one, the default non-zero winding rule leaves the inner disc out of the
			// filled shape.
			GeneralPath gp = new GeneralPath();
			gp.moveTo((float) outerArc.getStartPoint().getX(), (float) outerArc
					.getStartPoint().getY());

			// 画笔自路径起始点画外弧
			gp.append(outerArc, false);
			// 连接外弧的结束点和内弧的起始点
			if (angle < 360) {
				Line2D line = new Line2D.Double(outerArc.getEndPoint(),
						innerArc.getStartPoint());
				gp.append(line, true);
			}
			// 通过直线，画笔至内弧的起始点。画内弧
			gp.append(innerArc, true);
			// 通过直线，连接内弧的结束点和外弧的起始点，最终形成一个闭合路径
			if (angle < 360) {
				Line2D line = new Line2D.Double(innerArc.getEndPoint(),
						outerArc.getStartPoint());
				gp.append(line, true);
			}

			gp.closePath();

			return gp;
		} else {
			return new Rectangle(0, 0, getWidth(),
					getHeight());
		}
	}

	private boolean nearlyEqual(double d1, double d2) {
		// Compares at six decimal places, so angles produced by repeated floating arithmetic still
		// match exact multiples of π/2.
		return Math.round(d1 * 1000000) == Math.round(d2 * 1000000);
	}
	
	private static Rectangle2D getTextBounds(Graphics2D g, String text) {
		Font font = g.getFont();
		Rectangle2D rect = font.getStringBounds(text, g.getFontRenderContext());
		// The bounds are made at least one pixel taller than the font size; the callers here read
		// only the width.
		if (rect.getHeight() < font.getSize()) {
			rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), font.getSize() + 1);
		}
		return rect;
	}
}
