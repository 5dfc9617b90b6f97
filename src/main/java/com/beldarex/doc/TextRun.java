/*
 * Holds one stretch of uniformly styled text, together with a selection, and paints it with its
 * decorations. All style, and the text itself under the "text" attribute, lives in the
 * TextAttributeCollector, which the getters and setters read and write directly. applyAttribute
 * maps editor attribute names onto that collector. paint splits the run at the selection and calls
 * drawText and drawLine for each part, and drawText layers shadow, outline, hollow, circle,
 * rectangle and emphasis effects before the plain glyphs. Sizes follow the zoom of the attached
 * context's view.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.RowConverter;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class TextRun implements Cloneable {
   /**
    * When null, the run is drawn at scale 1; the single-argument constructor reads its editor's
    * document, so it needs a non-null context.
    */
   protected ApplyAction context;
   /**
    * Character offsets into the text, with start inclusive and end exclusive; paint clamps selEnd
    * to the text length but does not check selStart.
    */
   public int selStart = 0;
   public int selEnd = 0;
   public TextAttributeCollector attributes;

   public Font getFont() {
      Font f = this.attributes.createFont();
      if(this.getScale() != 1.0D) {
         // The scaled size is truncated to int: a 12 point font at zoom 1.5 gives 18, and at zoom
         // 1.25 gives 15.
         f = f.deriveFont(f.getStyle(), (int)((double)f.getSize() * this.getScale()));
      }

      return f;
   }

   /**
    * The zoom of the editor that the run is drawn in; 1 outside an editor.
    */
   private double getScale() {
      return this.context == null ? 1.0D : this.context.view.getZoom();
   }

   public Color getFontColor() {
      return this.attributes.fontColor;
   }

   public void setFontColor(Color c) {
      this.attributes.fontColor = c;
   }

   public Color getBackColor() {
      return this.attributes.backColor;
   }

   public void setBackColor(Color c) {
      this.attributes.backColor = c;
   }

   public int getUnderline() {
      return this.attributes.underline;
   }

   public boolean isThroughline() {
      return this.attributes.strike;
   }

   public boolean isAboveline() {
      return this.attributes.aboveline;
   }

   public void setUnderline(int underline) {
      this.attributes.underline = underline;
   }

   public void setThroughline(boolean throughline) {
      this.attributes.strike = throughline;
   }

   public void setAboveline(boolean aboveline) {
      this.attributes.aboveline = aboveline;
   }

   public void setValign(String valign) {
      this.attributes.vAlign = valign;
   }

   public String getText() {
      String s = (String)this.attributes.getAttribute("text");
      // Missing text reads as an empty string, so the editing and measuring methods never see
      // null.
      return s == null?"":s;
   }

   public void setText(String text) {
      this.attributes.setAttribute("text", text);
   }

   public TextRun(TextRun orig) {
      // The attributes are cloned, so style edits on the copy leave the original alone; the
      // context object is shared.
      this(orig.context, (TextAttributeCollector)orig.attributes.clone());
   }

   public TextRun(ApplyAction context, TextAttributeCollector attrs) {
      this.attributes = attrs;
      this.context = context;
   }

   public TextRun(ApplyAction context) {
      this(context, new TextAttributeCollector(context.editor.document));
   }

   /**
    * Values mostly arrive as strings and are parsed here, while colors arrive as Color objects. A
    * name that matches no branch and has no leading colon is ignored.
    */
   public void applyAttribute(String attrName, Object original) {
      if(attrName.equals("fontColor")) {
         this.setFontColor((Color)original);
      } else if(attrName.equals("backColor")) {
         // A back fill starting with "$" or "#$" survives a new back color; any other fill is
         // cleared so the plain color shows.
         if(!this.attributes.backFill.startsWith("$") && !this.attributes.backFill.startsWith("#$")) {
            this.attributes.backFill = "";
         }

         this.setBackColor((Color)original);
      } else if(attrName.equals("fontName")) {
         this.attributes.fontName = (String)original;
      } else if(attrName.equals("fontSize")) {
         // A size that cannot be read as an integer falls back to the default font size.
         this.attributes.fontSize = RowConverter.toInt((Object)((String)original), XFont.defaultFontSize);
      } else if(attrName.equals("fontBold")) {
         // Boolean.valueOf gives false for null and for anything except "true" in any letter case.
         this.attributes.bold = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontItalic")) {
         this.attributes.italic = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontUnderline")) {
         this.setUnderline(RowConverter.toInt(original));
      } else if(attrName.equals("fontThroughline")) {
         this.setThroughline(Boolean.valueOf((String)original).booleanValue());
      } else if(attrName.equals("fontAboveline")) {
         this.setAboveline(Boolean.valueOf((String)original).booleanValue());
      } else if(attrName.equals("fontShadow")) {
         this.attributes.shadow = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontOutline")) {
         this.attributes.outline = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontBlank")) {
         this.attributes.blank = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontCircle")) {
         this.attributes.circle = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontRect")) {
         this.attributes.rectangle = Boolean.valueOf((String)original);
      } else if(attrName.equals("fontStress")) {
         this.attributes.emphasis = Boolean.valueOf((String)original);
      } else if(attrName.equals("valign")) {
         this.setValign((String)original);
      } else if(attrName.equals("zoom")) {
         // The value is a signed step; a step that would leave the size at zero or below is
         // ignored. For example, size 3 with step -3 stays 3, and with step -2 becomes 1.
         int delta = Integer.parseInt((String)original);
         int sz = this.attributes.fontSize;
         if(sz + delta > 0) {
            sz += delta;
         }

         this.attributes.fontSize = sz;
      } else if(attrName.equals("href")) {
         this.attributes.setAttribute(attrName, original);
         // A non-empty link turns on underline style 1 unless an underline style is already set;
         // an empty link removes the underline.
         this.setUnderline(original.toString().length() > 0?(this.attributes.underline == 0?1:this.attributes.underline):0);
         // Only an unset or black font color is replaced by blue, so a color the user chose is
         // kept.
         if(original.toString().length() > 0 && (this.attributes.fontColor == null || this.attributes.fontColor.equals(Color.BLACK))) {
            this.setFontColor(Color.BLUE);
         }
      } else if(attrName.equals("underlineColor")) {
         this.attributes.underlineColor = (Color)original;
         // Setting an underline color switches the underline on if it was off; a null color leaves
         // the underline style as it is.
         if(original != null && this.attributes.underline == 0) {
            this.attributes.underline = 1;
         }
      } else if(attrName.equals(":format")) {
         String curFormat = this.attributes.format;
         String newFormat = (String)original;
         // a format holding a placeholder keeps its text; the new format is stored separately
         if((curFormat.indexOf("{%") < 0 || curFormat.indexOf("%}") <= curFormat.indexOf("{%")) && (curFormat.indexOf("${") < 0 || curFormat.indexOf("}") <= curFormat.indexOf("${"))) {
            this.attributes.deferredFormat = "";
            this.attributes.format = Base64Codec.formatValue(curFormat, newFormat);
         } else {
            this.attributes.deferredFormat = newFormat;
         }
      } else if(attrName.startsWith(":")) {
         // Any other name with a leading colon is stored as a plain attribute, under the name
         // without the colon.
         this.attributes.setAttribute(attrName.substring(1), original);
      }

   }

   public String getFontName() {
      return this.attributes.fontName;
   }

   public void insertChar(int position, char ch) {
      // position must lie between 0 and the text length, or StringBuffer.insert throws.
      StringBuffer sb = new StringBuffer(this.getText());
      sb.insert(position, ch);
      this.setText(sb.toString());
   }

   public void insertText(int position, String text) {
      StringBuffer sb = new StringBuffer(this.getText());
      sb.insert(position, text);
      this.setText(sb.toString());
   }

   /**
    * The x and y arguments are the top-left of the box, and the width argument serves as its
    * vertical extent. The baseline sits at y + width minus the descent, and the background spans
    * that many pixels down.
    */
   public void paint(Graphics2D g2, int x, int y, int width, int height) {
      String runText = this.getText();
      if(runText.length() != 0) {
         // Keeps the substring calls below in range when selEnd points past the text.
         if(this.selEnd > runText.length()) {
            this.selEnd = runText.length();
         }

         Font font = this.getFont();
         Rectangle2D size = this.measure(font, runText);
         // Decorated modes paint their own fills in drawText, so the flat background is drawn only
         // for plain runs that have a color or fill.
         if(!this.attributes.outline && !this.attributes.shadow && !this.attributes.blank && !this.attributes.circle && !this.attributes.rectangle && (this.getBackColor() != null || this.attributes.backFill.length() > 0)) {
            TextPainter.fill(g2, this.attributes.context, new Rectangle2D.Double((double)x, (double)y, size.getWidth(), (double)width), this.attributes.backColor, this.attributes.backFill);
         }

         // The bounds' y is negative above the baseline, so height plus y is the part below it: y
         // -12 with height 16 gives a descent of 4.
         int descent = (int)(size.getHeight() + size.getY());
         g2.setFont(font);
         int selHeight = 0;
         // selHeight lifts the text. With width 30, height 10 and a text height of 14, "top" gives
         // 6 and "center" gives 3; any other value, or null, gives 0.
         if(this.attributes.vAlign != null) {
            if(this.attributes.vAlign.equals("top")) {
               selHeight = width - height - (int)size.getHeight();
            } else if(this.attributes.vAlign.equals("center")) {
               selHeight = (width - height - (int)size.getHeight()) / 2;
            }
         }

         // the run is drawn in up to three parts: before, inside and after the selection
         if(this.selEnd > this.selStart) {
            int tis = 0;
            // The unselected prefix is drawn first, and x advances by its measured width so the
            // selected part starts where the prefix ends.
            if(this.selStart > 0) {
               size = this.measure(font, runText.substring(0, this.selStart));
               tis = (int)size.getWidth();
               this.drawText(g2, runText.substring(0, this.selStart), x, y + width - descent - selHeight, false);
               if(this.isThroughline()) {
                  this.drawLine(g2, x, y + width - (int)size.getHeight() / 2 - selHeight, x + tis, false, false);
               }

               if(this.isAboveline()) {
                  this.drawLine(g2, x, y, x + tis, false, false);
               }

               if(this.getUnderline() > 0) {
                  this.drawLine(g2, x, y + width - selHeight - this.getUnderlineOffset(), x + tis, true, false);
               }

               x += tis;
            }

            size = this.measure(font, runText.substring(this.selStart, this.selEnd));
            int ws = (int)size.getWidth();
            // The highlight uses the inverted back color, or black when there is none, and is
            // skipped when a decorated effect is on. It grows 2 pixels downward to cover
            // underlines and emphasis dots.
            if(!this.attributes.outline && !this.attributes.blank && !this.attributes.shadow && !this.attributes.circle && !this.attributes.rectangle) {
               Rectangle2D shape = new Rectangle2D.Double((double)x, (double)y, (double)ws, (double)width);
               Color bc = this.getBackColor();
               if(bc == null) {
                  bc = Color.BLACK;
               } else {
                  bc = ColorUtil.invert(bc);
               }

               if(this.attributes.underline > 0 || this.attributes.emphasis) {
                  shape.setFrame(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight() + 2.0D);
               }

               TextPainter.fill(g2, this.attributes.context, shape, bc, this.attributes.backFill);
            }

            // Passing invert true makes drawText and drawLine invert every color they use, so the
            // text stays readable on the highlight.
            this.drawText(g2, runText.substring(this.selStart, this.selEnd), x, y + width - descent - selHeight, true);
            if(this.isThroughline()) {
               this.drawLine(g2, x, y + width - (int)size.getHeight() / 2 - selHeight, x + ws, false, true);
            }

            if(this.isAboveline()) {
               this.drawLine(g2, x, y, x + ws, false, true);
            }

            if(this.getUnderline() > 0) {
               this.drawLine(g2, x, y + width - selHeight - this.getUnderlineOffset(), x + ws, true, true);
            }

            x += ws;
            if(this.selEnd < runText.length()) {
               size = this.measure(font, runText.substring(this.selEnd));
               this.drawText(g2, runText.substring(this.selEnd), x, y + width - descent - selHeight, false);
               if(this.isThroughline()) {
                  this.drawLine(g2, x, y + width - (int)size.getHeight() / 2 - selHeight, x + (int)size.getWidth(), false, false);
               }

               if(this.isAboveline()) {
                  this.drawLine(g2, x, y, x + (int)size.getWidth(), false, false);
               }

               if(this.getUnderline() > 0) {
                  this.drawLine(g2, x, y + width - selHeight - this.getUnderlineOffset(), x + (int)size.getWidth(), true, false);
               }
            }
         } else {
            this.drawText(g2, runText, x, y + width - descent - selHeight, false);
            if(this.isThroughline()) {
               this.drawLine(g2, x, y + width - (int)size.getHeight() / 2 - selHeight, x + (int)size.getWidth(), false, false);
            }

            if(this.isAboveline()) {
               this.drawLine(g2, x, y, x + (int)size.getWidth(), false, false);
            }

            if(this.getUnderline() > 0) {
               this.drawLine(g2, x, y + width - selHeight - this.getUnderlineOffset(), x + (int)size.getWidth(), true, false);
            }
         }

      }
   }

   public Rectangle2D measure(Font font, String text) {
      return this.attributes.getStringBounds(font, text);
   }

   void drawText(Graphics2D g2, String text, int x, int y, boolean invert) {
      if(TextPainter.adjustBaseline) {
         // Moves the baseline down by a fifth of (size - 5) in integer math: size 20 gives 3, and
         // sizes 1 to 9 give 0.
         y += (g2.getFont().getSize() - 5) / 5;
      }

      if(text.length() > 0) {
         if(text.indexOf("\t") >= 0) {
            // Tabs become spaces sized for the current font before anything is drawn.
            text = Base64Codec.replace(text, "\t", TextAttributeCollector.getTabSpaces(g2.getFont()));
         }

         // The shadow is drawn first, offset by the shadow size times the zoom rounded up, so
         // later layers cover it.
         if(this.attributes.shadow) {
            Color sc = this.attributes.backColor != null?this.attributes.backColor:Color.LIGHT_GRAY;
            if(invert) {
               sc = ColorUtil.invert(sc);
            }

            TextPainter.applyPaint(g2, this.attributes.context, sc, this.attributes.backFill);
            int shadow = (int)Math.ceil(this.getScale() * (double)this.attributes.getShadowOffset());
            this.drawPlainText(g2, text, x + shadow, y + shadow);
         }

         if(this.attributes.outline || this.attributes.blank) {
            Shape sh = this.attributes.getTextOutline(text, g2.getFont(), x, y, false);
            if(this.attributes.outline) {
               Color pc = this.attributes.backColor != null?this.attributes.backColor:Color.YELLOW;
               if(invert) {
                  pc = ColorUtil.invert(pc);
               }

               TextPainter.applyPaint(g2, this.attributes.context, pc, this.attributes.backFill);
               // The outline stroke is a fifth of the font size wide, with round caps and joins.
               g2.setStroke(new BasicStroke(g2.getFont().getSize2D() / 5.0F, 1, 1));
               g2.draw(sh);
               g2.setStroke(new BasicStroke());
            }

            if(this.attributes.blank) {
               g2.setStroke(new BasicStroke((float)this.getScale() * this.attributes.getBlankStrokeWidth(), 1, 1));
               // The hollow interior is filled only when there is a back color or fill, or when
               // the text is selected; the outline is then drawn in the font color.
               if(this.attributes.backColor != null || this.attributes.backFill.length() > 0 || invert) {
                  Color fc = this.attributes.backColor != null?this.attributes.backColor:Color.WHITE;
                  if(invert) {
                     fc = ColorUtil.invert(fc);
                  }

                  TextPainter.fill(g2, this.attributes.context, sh, fc, this.attributes.backFill);
               }

               Color pc = this.attributes.fontColor != null?this.attributes.fontColor:Color.BLACK;
               if(invert) {
                  pc = ColorUtil.invert(pc);
               }

               g2.setColor(pc);
               g2.draw(sh);
               g2.setStroke(new BasicStroke());
            }
         }

         if(this.attributes.circle || this.attributes.rectangle) {
            int cx = 0;
            Color pc1 = this.attributes.backColor != null?this.attributes.backColor:Color.WHITE;
            if(invert) {
               pc1 = ColorUtil.invert(pc1);
            }

            // Per-character shapes are filled only with a back color, a fill or a selection.
            // Spaces get no shape but still advance cx.
            if(this.attributes.backColor != null || this.attributes.backFill.length() > 0 || invert) {
               for(int i = 0; i < text.length(); ++i) {
                  Rectangle2D char_bnds = this.measure(g2.getFont(), String.valueOf(text.charAt(i)));
                  if(text.charAt(i) != 32) {
                     if(this.attributes.circle) {
                        TextPainter.fill(g2, this.attributes.context, new Ellipse2D.Double((double)(x + cx), (double)(y + (int)char_bnds.getY()), (double)((int)char_bnds.getWidth()), (double)((int)char_bnds.getHeight())), pc1, this.attributes.backFill);
                     }

                     if(this.attributes.rectangle) {
                        TextPainter.fill(g2, this.attributes.context, new Rectangle(x + cx, y + (int)char_bnds.getY(), (int)char_bnds.getWidth(), (int)char_bnds.getHeight()), pc1, this.attributes.backFill);
                     }
                  }

                  cx = (int)((double)cx + char_bnds.getWidth());
               }
            }
         }

         Color pc2 = this.attributes.fontColor != null?this.attributes.fontColor:Color.black;
         if(invert) {
            pc2 = ColorUtil.invert(pc2);
         }

         g2.setColor(pc2);
         int cx1 = 0;
         if(this.attributes.emphasis || this.attributes.circle || this.attributes.rectangle) {
            // The dot diameter is a fifth of the font size, for example 3 for a 15 point font.
            int dot = g2.getFont().getSize() / 5;
            BasicStroke bs = this.getStroke();

            for(int i1 = 0; i1 < text.length(); ++i1) {
               Rectangle2D char_bnds1 = this.measure(g2.getFont(), String.valueOf(text.charAt(i1)));
               if(text.charAt(i1) != 32) {
                  if(this.attributes.emphasis) {
                     // emphasis dot under the middle of the character
                     this.drawShapeEffects(g2, new Ellipse2D.Double((double)(x + cx1 + (int)char_bnds1.getWidth() / 2 - dot / 2), (double)(y + (int)(char_bnds1.getHeight() + char_bnds1.getY()) - this.getUnderlineOffset()), (double)dot, (double)dot), pc2, bs, invert, true);
                  }

                  if(this.attributes.circle) {
                     this.drawShape(g2, new Ellipse2D.Double((double)(x + cx1), (double)(y + (int)char_bnds1.getY()), (double)((int)char_bnds1.getWidth()), (double)((int)char_bnds1.getHeight())), pc2, bs, invert);
                  }

                  if(this.attributes.rectangle) {
                     this.drawShape(g2, new Rectangle(x + cx1, y + (int)char_bnds1.getY(), (int)char_bnds1.getWidth(), (int)char_bnds1.getHeight()), pc2, bs, invert);
                  }
               }

               cx1 = (int)((double)cx1 + char_bnds1.getWidth());
            }
         }

         // Hollow text is already drawn as an outline above, so its glyphs are not filled.
         if(!this.attributes.blank) {
            this.drawPlainText(g2, text, x, y);
         }

      }
   }

   protected void drawPlainText(Graphics2D g2, String text, int x, int y) {
      this.attributes.drawString(g2, text, x, y);
   }

   private void drawShape(Graphics2D g2, Shape sh, Color normalColor, Stroke normalStroke, boolean invert) {
      this.drawShapeEffects(g2, sh, normalColor, normalStroke, invert, false);
   }

   /**
    * Draws the outline and shadow layers before the shape itself in normalColor; fill chooses
    * filling over stroking. The translation used for the shadow is undone before the final draw.
    */
   private void drawShapeEffects(Graphics2D g2, Shape sh, Color normalColor, Stroke normalStroke, boolean invert, boolean fill) {
      if(this.attributes.outline || this.attributes.shadow) {
         if(this.attributes.outline) {
            Color outlineColor = this.attributes.backColor != null?this.attributes.backColor:Color.YELLOW;
            if(invert) {
               outlineColor = ColorUtil.invert(outlineColor);
            }

            TextPainter.applyPaint(g2, this.attributes.context, outlineColor, this.attributes.backFill);
            g2.setStroke(new BasicStroke(g2.getFont().getSize2D() / 5.0F, 1, 1, 20.0F));
            g2.draw(sh);
         }

         if(this.attributes.shadow) {
            Color shadowColor = this.attributes.backColor != null?this.attributes.backColor:Color.LIGHT_GRAY;
            if(invert) {
               shadowColor = ColorUtil.invert(shadowColor);
            }

            TextPainter.applyPaint(g2, this.attributes.context, shadowColor, this.attributes.backFill);
            g2.setStroke(normalStroke);
            int offset = (int)Math.ceil(this.getScale() * (double)this.attributes.getShadowOffset());
            g2.translate(offset, offset);
            if(fill) {
               g2.fill(sh);
            } else {
               g2.draw(sh);
            }

            g2.translate(-offset, -offset);
         }
      }

      g2.setColor(normalColor);
      if(fill) {
         g2.fill(sh);
      } else {
         g2.setStroke(normalStroke);
         g2.draw(sh);
      }

   }

   /**
    * Draws a horizontal line at y1 from x1 to x2. With outline or shadow on, it first draws those
    * layers and then resets the color to the font color; otherwise the line takes whatever color
    * g2 already has.
    */
   private void drawLine(Graphics2D g2, int x1, int y1, int x2, boolean isUnderline, boolean invert) {
      if(this.attributes.outline || this.attributes.shadow) {
         if(this.attributes.outline) {
            Color outlineColor = this.attributes.backColor != null?this.attributes.backColor:Color.YELLOW;
            if(invert) {
               outlineColor = ColorUtil.invert(outlineColor);
            }

            TextPainter.applyPaint(g2, this.attributes.context, outlineColor, this.attributes.backFill);
            g2.setStroke(new BasicStroke(g2.getFont().getSize2D() / 5.0F, 1, 1, 20.0F));
            Stroke lineStroke;
            if(isUnderline) {
               lineStroke = this.attributes.getUnderlineStroke(this.getScale());
            } else {
               lineStroke = this.getStroke();
            }

            // Tracing the stroked shape makes the outline surround the line's full thickness, not
            // just its center.
            g2.draw(lineStroke.createStrokedShape(new Line2D.Float((float)x1, (float)y1, (float)x2, (float)y1)));
         }

         if(this.attributes.shadow) {
            Color shadowColor = this.attributes.backColor != null?this.attributes.backColor:Color.LIGHT_GRAY;
            if(invert) {
               shadowColor = ColorUtil.invert(shadowColor);
            }

            TextPainter.applyPaint(g2, this.attributes.context, shadowColor, this.attributes.backFill);
            if(isUnderline) {
               g2.setStroke(this.attributes.getUnderlineStroke(this.getScale()));
            } else {
               g2.setStroke(this.getStroke());
            }

            int offset = (int)Math.ceil(this.getScale() * (double)this.attributes.getShadowOffset());
            g2.draw(new Line2D.Float((float)(x1 + offset), (float)(y1 + offset), (float)(x2 + offset), (float)(y1 + offset)));
         }

         g2.setColor(this.attributes.fontColor != null?this.attributes.fontColor:Color.BLACK);
         if(invert) {
            g2.setColor(ColorUtil.invert(g2.getColor()));
         }
      }

      if(isUnderline) {
         // A set underline color overrides the current color for underlines only.
         if(this.attributes.underlineColor != null) {
            Color lineColor = this.attributes.underlineColor;
            if(invert) {
               lineColor = ColorUtil.invert(lineColor);
            }

            g2.setColor(lineColor);
         }

         g2.setStroke(this.attributes.getUnderlineStroke(this.getScale()));
      } else {
         g2.setStroke(this.getStroke());
      }

      g2.draw(new Line2D.Float((float)x1, (float)y1, (float)x2, (float)y1));
   }

   private int getUnderlineOffset() {
      // Twice the line width at the current zoom, rounded: a line width of 1 at zoom 1.5 gives 3.
      return (int)Math.round(this.getScale() * (double)this.attributes.getLineWidth() * 2.0D);
   }

   private BasicStroke getStroke() {
      return new BasicStroke((float)(this.getScale() * (double)this.attributes.getLineWidth()));
   }

   public double getTextWidth() {
      Rectangle2D r = this.attributes.getStringBounds(this.getFont(), this.getText());
      return r.getWidth();
   }

   public void selectAll() {
      this.selStart = 0;
      this.selEnd = this.getText().length();
   }

   public void selectFrom(int startPos) {
      this.selStart = startPos;
      this.selEnd = this.getText().length();
   }

   public void setSelection(int startPos, int endPos) {
      this.selStart = startPos;
      this.selEnd = endPos;
   }

   public void clearSelection() {
      this.selStart = 0;
      this.selEnd = 0;
   }

   /**
    * The new run gets a cloned style, the text from atIndex on and an empty selection; this run
    * keeps the text before atIndex.
    */
   public TextRun splitAt(int atIndex) {
      TextRun newRun = new TextRun(this);
      newRun.setText(this.getText().substring(atIndex));
      this.setText(this.getText().substring(0, atIndex));
      return newRun;
   }

   public void collapseSelection() {
      this.selStart = 0;
      this.selEnd = 0;
   }

   public int getWidthBetween(int x1, int x2) {
      // clamp both character indexes to the text before measuring
      if(x1 > this.getText().length()) {
         x1 = this.getText().length() - 1;
      }

      if(x1 < 0) {
         x1 = 0;
      }

      if(x2 > this.getText().length()) {
         x2 = this.getText().length();
      }

      if(x2 < 0) {
         x2 = 0;
      }

      return (int)this.attributes.getStringBounds(this.getFont(), this.getText().substring(x1, x2)).getWidth();
   }

   /**
    * Adds up the truncated widths of single characters and returns the first index whose character
    * would cross x, or the text length if none does. With widths 5, 5, 5 and x = 12, the result is
    * 2.
    */
   public int indexAtWidth(int x) {
      int i = 0;
      String t = this.getText();
      int index = -1;
      int ws = 0;

      for(int pos = 0; pos < t.length(); ++pos) {
         ws = (int)this.attributes.getStringBounds(this.getFont(), t.substring(pos, pos + 1)).getWidth();
         if(i + ws > x) {
            index = pos;
            break;
         }

         i += ws;
      }

      if(index < 0) {
         index = t.length();
      }

      return index;
   }

   /**
    * Goes through the copy constructor, so the attributes are cloned, the context is shared and
    * the selection starts empty.
    */
   public Object clone() {
      TextRun output = new TextRun(this);
      return output;
   }

   /**
    * Compares every style field but not the text, the selection or format. fontName, vAlign,
    * styleName, backFill and deferredFormat are compared by calling equals on this run's values,
    * so those must not be null.
    */
   public boolean isSameStyleAs(TextRun cp) {
      return this.attributes.fontName.equals(cp.attributes.fontName) && this.attributes.fontSize == cp.attributes.fontSize && this.attributes.bold == cp.attributes.bold && this.attributes.italic == cp.attributes.italic && (this.getFontColor() == null && cp.getFontColor() == null || this.getFontColor() != null && this.getFontColor().equals(cp.getFontColor())) && (this.getBackColor() == null && cp.getBackColor() == null || this.getBackColor() != null && this.getBackColor().equals(cp.getBackColor())) && this.getUnderline() == cp.getUnderline() && (this.attributes.underlineColor != null && this.attributes.underlineColor.equals(cp.attributes.underlineColor) || this.attributes.underlineColor == cp.attributes.underlineColor) && this.attributes.vAlign.equals(cp.attributes.vAlign) && this.isThroughline() == cp.isThroughline() && this.isAboveline() == cp.isAboveline() && this.attributes.shadow == cp.attributes.shadow && this.attributes.circle == cp.attributes.circle && this.attributes.rectangle == cp.attributes.rectangle && this.attributes.emphasis == cp.attributes.emphasis && this.attributes.outline == cp.attributes.outline && this.attributes.blank == cp.attributes.blank && this.attributes.styleName.equals(cp.attributes.styleName) && this.attributes.backFill.equals(cp.attributes.backFill) && this.attributes.deferredFormat.equals(cp.attributes.deferredFormat);
   }

   /**
    * Rewrites references in every style value through ExpressionUtil and keeps the same keys, so
    * the map's key set does not change while it is iterated.
    */
   public void replaceInStyles(String original, String newValue, int position) {
      Iterator i = this.attributes.styles.keySet().iterator();

      while(i.hasNext()) {
         String key = (String)i.next();
         this.attributes.styles.put(key, ExpressionUtil.replaceReference((String)this.attributes.styles.get(key), original, newValue, position));
      }

   }
}
