/*
 * Renders a designed document model (DragData) as one HTML form page, written as UTF-8 to the
 * given stream. writeHtml writes the head, an optional watermark image and a form, then walks the
 * document's blocks and free figures. writeBlock, writeNode, writeTable and writeChildren recurse
 * through nested blocks, rects, cells and tables: text runs become styled spans, input elements
 * become form controls through writeField, and other figures become images. A field's value comes
 * from the request params first, then from values loaded from saved or inline data, then from the
 * element's own default. writeField sets instance flags during the walk, and writeHtml reads them
 * afterwards to decide which hidden fields and which submit button to append.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.DataUri;
import com.alvotec.util.DateUtil;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.StreamUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds state for one render. params and values are assigned at the start of writeHtml, and every
 * later field lookup depends on them.
 */
public class HtmlPageWriter 
{
  
  /**
   * Set by writeField during the body walk and read by writeHtml after it. hasInput decides
   * whether hidden fields and a submit button are written at all. The other two flags suppress the
   * generated _xdoc and _format fields when the design already supplies them.
   */
  private boolean hasInput = false, hasXdocField = false, hasFormatField=false;
  /**
   * params holds the request parameters; they win over everything else for field values and also
   * carry the underscore options. values holds field values parsed from a saved .xdat file or from
   * a _data URI; it is consulted second.
   */
  private Map params, values;
  /**
   * Printed line by line, in list order, after the form container and before the closing body tag.
   */
  private List trailingHtml = new ArrayList();
  /**
   * Every field passed to writeField, keyed by name. A later field with the same name replaces the
   * earlier entry.
   */
  private Map fieldsByName = new HashMap();
  
  public void writeHtml(DragData data, OutputStream out, String contextPath, String key, String resRoot, Map params, String relXdocPath) 
    throws Exception 
  {
    this.params = params;
    values = new HashMap();
    
    // Makes sure "xdoc" is appended as a path segment. For example, "/app" becomes "/app/", so the
    // default action becomes "/app/xdoc".
    if (!contextPath.endsWith("/")) contextPath += "/";
    // The writer encodes as UTF-8 to match the charset meta tag. Closing it at the end also closes
    // the caller's stream.
    PrintWriter p = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
    p.println("<!DOCTYPE html>");
    p.println("<html>");
    p.println("<head>");
    p.println("<title>"+Base64Codec.toHtml(data.getString("title", "XDOC"))+"</title>");
    // Only the favicon is rooted at resRoot. The stylesheet and script links below are relative
    // paths, so they resolve against the page's own URL.
    p.println("<link rel=\"shortcut icon\" href=\""+resRoot+"/favicon.ico\" />");
    p.println("<meta charset=\"utf-8\">");
    p.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
    p.println("<meta name=\"Generator\" content=\"XDOC 10.7.8\">");
    p.println("<meta name=\"DateTime\" content=\"" + DateUtil.now() + "\">");
    p.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"/>"); 
    // bootstrap
    p.println("<link href=\"form/css/bootstrap.min.css\" rel=\"stylesheet\"/>");
    // WYSIWYG editors
    p.println("<link href=\"form/css/simditor.css\" rel=\"stylesheet\"/>");
    p.println("<link href=\"form/css/simditor-markdown.css\" rel=\"stylesheet\"/>");
    // xform style
    p.println("<link href=\"form/css/xform.css\" rel=\"stylesheet\"/>");
    // jQuery
    p.println("<script src=\"form/js/jquery.min.js\"></script>");
    // bootstrap scripts
    p.println("<script src=\"form/js/bootstrap.min.js\"></script>");
    // WYSIWYG html editors
    p.println("<script src=\"form/js/module.min.js\"></script>");
    p.println("<script src=\"form/js/hotkeys.min.js\"></script>");
    p.println("<script src=\"form/js/uploader.min.js\"></script>");
    p.println("<script src=\"form/js/simditor.min.js\"></script>");
    p.println("<script src=\"form/js/simditor-markdown.min.js\"></script>");
    // form scripting    
    p.println("<script src=\"form/js/xform.min.js\"></script>");
    // external scripting: a script of this site only, by a path without scheme or host
    String scriptUrl = MapUtil.getString(params, "_script");
    // The pattern admits only word characters, dots, slashes and hyphens, so any value with a
    // scheme fails on its colon. "//host/a.js" passes the pattern but is rejected by the
    // startsWith test, while "js/extra.js" is written.
    if (scriptUrl.matches("[\\w./-]+") && !scriptUrl.startsWith("//")) p.println("<script src=\""+attrText(scriptUrl)+"\"></script>");
    p.println("</head>");
    p.flush();
    p.println("<body>");
    // The back layer is searched first, with z-index -100 so the image sits behind the form. The
    // front layer is used only when the back layer has no watermark, and it gets z-index 100 so
    // the image overlays the form.
    Element2 watermark = data.back.findByName("watermark");
    int wmLayer = -100;
    if (watermark == null) {
      watermark = data.front.findByName("watermark");
      wmLayer = 100;
    }
    // Only a Figure watermark is drawn. It is pinned to the viewport centre by pulling the margins
    // back by half its size; a 200×80 image gets margin-left:-100px and margin-top:-40px.
    if (watermark instanceof Figure) {
      Figure fig = (Figure)watermark;
      BufferedImage bi = Figure.toImage(fig);
      p.println("<img style=\"left:50%;top:50%;width:"+bi.getWidth()+"px;height:"+bi.getHeight()
        +"px;margin-left:-"+(bi.getWidth()/2)+"px;margin-top:-"+(bi.getHeight()/2)+"px;z-index:"+
        wmLayer+";position:fixed;\" src=\""+ImageUtil.toDataUrl((Image)bi)+"\"/>");
    }
    p.println("<div class=\"container\">");
    String action = contextPath+"xdoc";
    String id = null;
    // A _id of "*" is replaced by a fresh compact UUID. An id with a slash or backslash is
    // rejected before it is built into the ".xdat" file name, so the name cannot point outside the
    // current directory.
    if (params.containsKey("_id")) {
      id = MapUtil.getString(params, "_id", "");
      if ("*".equals(id))
        id = Base64Codec.compactUuid();
      if (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0)
        throw new IllegalArgumentException("Invalid _id");
    }
    // With an id, the saved values are read from "./_<id>.xdat". Any failure to open or parse the
    // file is swallowed and values stays the empty map, so a new id renders an empty form.
    if (id != null) {
      try { 
        InputStreamReader dr = new InputStreamReader(DocUtils.openStream("./_"+id+".xdat"), "UTF-8");
        try {
          values = XdatParser.parse(StreamUtil.readAll(dr));
        }
        finally {
          // Closed in finally so the reader is released even when reading or parsing throws.
          dr.close();
        }
      }
      catch (Exception e) {}
    }
    else if (params.containsKey("_data")) {
      // Without an id, a _data data URI can supply the values instead. A parse failure again
      // leaves values empty.
      String dataUri = MapUtil.getString(params, "_data");
      try {
        values = XdatParser.parse(StreamUtil.readString(new DataUri(dataUri).stream()));
      }
      catch (Exception e) {
      }
    }
    else {
      // Only when neither _id nor _data is given can _action redirect the form. Just its first
      // line is kept; "save.do\nrest" becomes "save.do".
      action = MapUtil.getString(params, "_action", action);
      if (action.indexOf("\n") >= 0)
        action = action.substring(0, action.indexOf("\n"));
    }
    
    // Top-level blocks get the back layer's fill colour as their fallback background. The
    // free-standing figures follow the blocks.
    p.println("<form id=\"xform\" name=\"xform\" action=\""+attrText(action)+"\" method=\"post\">");
    for (int i=0; i < data.blocks.size(); i++)
      writeBlock(p, (BlockElement)data.blocks.get(i), data.back.fillColor);
    for (int i=0; i < data.figures.size(); i++)
      writeItem(p, (Figure)data.figures.get(i));
    
    if (hasInput) {
      // With an id, the hidden fields ask the server to apply the posted values under that id
      // (_func "sup") and return HTML. _xid carries the document's own id.
      if (id != null) {
        p.println("<input id=\"_key\" name=\"_key\" type=\"hidden\" value=\""+key+"\">");
        p.println("<input id=\"_func\" name=\"_func\" type=\"hidden\" value=\"sup\">");
        p.println("<input id=\"_id\" name=\"_id\" type=\"hidden\" value=\""+attrText(id)+"\">");
        p.println("<input id=\"_xid\" name=\"_xid\" type=\"hidden\" value=\""+data.getString("id")+"\">");
        p.println("<input id=\"_xform\" name=\"_xform\" type=\"hidden\" value=\"true\">");
        p.println("<input id=\"_rformat\" name=\"_rformat\" type=\"hidden\" value=\"html\">");
      }
      else if (action.equals(contextPath+"xdoc")) {
        p.println("<input id=\"_runinput\" name=\"_runinput\" type=\"hidden\" value=\"true\">");
        // When the design has no _xdoc field, a hidden one is added naming the document: "./" plus
        // relXdocPath, or data.fileName when relXdocPath is empty. If there is no _format field
        // either, a format select is generated first.
        if (!hasXdocField) { // generate XDOC document field
          if (!hasFormatField) { 
            // options taken from "_saveformats"
            Element sel = DocumentHelper.createElement("select");
            sel.addAttribute("class", "form-control");
            sel.addAttribute("id", "_format");
            sel.addAttribute("name", "_format");
            sel.addAttribute("width", String.valueOf(data.getPageSetup().width));
            // The choices come from the comma-separated _saveformats parameter, or from the
            // built-in list. "html" is preselected whenever it is among them.
            String[] fmts = MapUtil.getString(params, "_saveformats", "pdf,docx,xls,html,viewer,txt,png,svg").split(",");
            for (int i=0; i < fmts.length; i++) {
              Element opt = sel.addElement("option");
              opt.addAttribute("value", fmts[i]);
              opt.setText(fmts[i]);
              if (fmts[i].equals("html"))
                opt.addAttribute("selected", "selected");
            }
            sel.addAttribute("style", "margin-top:10px;");
            p.println(sel.asXML());
          }
          // hidden field naming the XDOC document
          p.println("<input id=\"_xdoc\" name=\"_xdoc\" type=\"hidden\" value=\"" + 
            (relXdocPath.length() > 0 ? ("./"+relXdocPath) : data.fileName) + "\">");
        }
      }
      // The button label is looked up from the locale resources under "swing.OK".
      p.println("<input id=\"_submit\" name=\"_submit\" class=\"btn btn-primary btn-block\" type=\"submit\" style=\"margin-top:10px;\" value=\""+LocaleSettings.getString("swing.OK")+"\">");
    }
    p.println("</form>");
    p.println("</div>");

    for (int i=0; i < trailingHtml.size(); i++) 
      p.println(trailingHtml.get(i));

    p.println("</body>");
    p.println("</html>");
    p.flush();
    p.close();
  }
  
  /**
   * Wraps one block in a div whose style combines alignment, float and background. bgColor is the
   * inherited fallback background: the back layer's fill at top level, or the enclosing rect's or
   * cell's fill when reached through writeChildren.
   */
  private void writeBlock(PrintWriter p, BlockElement b, Color bgColor) {
    StringBuffer styleSB = new StringBuffer();
    
    p.print("<div");
    // "left" is the browser default, so no text-align is written for it.
    if (!b.align.equals("left")) {
      styleSB.append("text-align:").append(b.align).append(";");
    }
    // float style
    if (b.children.size() == 1 && (b.children.get(0) instanceof Figure)
       && ((Figure)b.children.get(0)).align.equals("around")) {
       // A block whose only child is a figure aligned "around" floats on its own alignment side,
       // and an empty alignment becomes left. Text that follows then wraps around the figure.
       if (b.align.length() == 0) b.align = "left";
       styleSB.append("float:").append(b.align).append(";");
    }
    // The block's own backColor wins. The inherited colour is used only when the block has none.
    if (b.backColor != null || bgColor != null)
      styleSB.append("background-color:").append(ColorUtil.toHex(b.backColor != null ? b.backColor:bgColor, false));
    if (styleSB.length() > 0) {
      p.print(" style=\"");
      p.print(styleSB.toString());
      p.println("\">");
      styleSB.setLength(0);
    }
    else 
      p.println(">");
    // Heading levels 1 to 6 map to h1–h6. Otherwise a block that isHeadingBlock accepts is
    // promoted to h1, and the closing test below repeats the same condition so the tags pair up.
    if (b.headingLevel > 0 && b.headingLevel < 7) {
      p.println("<h"+b.headingLevel+">");
    }
    else if (isHeadingBlock(b))
      p.println("<h1>");
    // Flow items are written first, then the direct children; a block can produce output from both
    // lists.
    if (b.flowSpec.length() > 0) {
      ArrayList flowItems = b.flowItems();
      for (int i=0; i < flowItems.size(); i++) { 
        if (flowItems.get(i) instanceof TextAttributeCollector)
          writeTextRun(p, (TextAttributeCollector)flowItems.get(i));
        else {
          writeItem(p, (Figure)flowItems.get(i));
        }
      }
    }
    
    for (int i=0; i < b.children.size(); i++) {
      if (b.children.get(i) instanceof TextAttributeCollector) {
        writeTextRun(p, (TextAttributeCollector)b.children.get(i));
      }
      else { // Figure
        writeItem(p, (Figure)b.children.get(i));
      }
    }
    if (b.headingLevel > 0 && b.headingLevel < 7) {
      p.println("</h"+b.headingLevel+">");
    }
    else if (isHeadingBlock(b))
      p.println("</h1>");
    p.println("</div>");
  }
  
  /**
   * True only for an unleveled block whose single child is a text run of font size 29 or more. A
   * size of 28 stays plain text; 30 becomes an h1.
   */
  private boolean isHeadingBlock(BlockElement b) {
    if (b.headingLevel == 0
      && b.children.size() == 1 && b.children.get(0) instanceof TextAttributeCollector &&
      ((TextAttributeCollector)b.children.get(0)).fontSize >= 29)
      return true;
    else
      return false;
  }
  
  /**
   * Returns the complete style attribute, quotes included, ready to follow a tag name. Tables also
   * get border-collapse so adjacent cell borders merge.
   */
  private String styleAttr(Figure fig) {
    StringBuffer sb = new StringBuffer();
    sb.append("style=\"");
    
    if (fig instanceof ElementBuilder)
      sb.append("border-collapse:collapse;");
    if (fig.align != null) {
      if (fig.align.equals("top")) 
        sb.append("vertical-align:top;");
      else if (fig.align.equals("center")) 
        sb.append("vertical-align:middle;");
    }
    // Borders are written only when a stroke colour is set. The width is lineWidth rounded to
    // whole pixels, so 1.5 gives 2px.
    if (fig.strokeColor != null) {
      int bw = (int)Math.round(fig.lineWidth);
      // An all-sides pattern gives one border-width. Any other pattern zeroes every side first and
      // then restores only the sides flagged '1'.
      if (!fig.borderSides.equals("11110000")) { // flags for left, top, right, bottom
        sb.append("border-width:0;");
        if (fig.borderSides.length() > 0 && fig.borderSides.charAt(0) == '1') sb.append("border-left-width:").append(bw).append("px;");
        if (fig.borderSides.length() > 0 && fig.borderSides.charAt(1) == '1') sb.append("border-top-width:").append(bw).append("px;");
        if (fig.borderSides.length() > 0 && fig.borderSides.charAt(2) == '1') sb.append("border-right-width:").append(bw).append("px;");
        if (fig.borderSides.length() > 0 && fig.borderSides.charAt(3) == '1') sb.append("border-bottom-width:").append(bw).append("px;");
      }
      else {
        sb.append("border-width:").append(bw).append("px;");
      }
      // dashStyle "0" means solid; every other value is drawn as dotted.
      if (fig.dashStyle.equals("0"))
        sb.append("border-style:solid;"); 
      else 
        sb.append("border-style:dotted;");
      sb.append("border-color:").append(ColorUtil.toHex(fig.strokeColor, false)).append(";");
    }
    if (fig.fillColor != null)
      sb.append("background-color:").append(ColorUtil.toHex(fig.fillColor, false)).append(";");
    sb.append("\"");
    return sb.toString();
  }
  
  /**
   * In normal flow, a field narrower than the page width minus 40 gets a max-width: 160px for
   * dates, otherwise its own width but at least 48px. Fields taller than 40 get 1.2 times their
   * height, capped at 400; height 100 gives "120.0px" because Math.min returns a double. Inside
   * table cells (unScaling true), only the uncapped scaled height is applied.
   */
  private void applySizeStyle(InputElement ie, Element field, boolean unScaling) {
    // size styles for the input element
    if (!unScaling) {
      StringBuffer stylesb = new StringBuffer();
      if (ie.width < ie.context.getPageSetup().width - 40) {
        if (ie.type.equals("date"))
          stylesb.append("max-width:").append("160px;");
        else
          stylesb.append("max-width:").append(Math.max(ie.width, 48)).append("px;");
      }
      if (ie.height > 40)
        stylesb.append("height:").append(Math.min(ie.height*1.2, 400)).append("px;");
      field.addAttribute("style", stylesb.toString());
    }
    else if (ie.height > 40)
      field.addAttribute("style", "height:" + ie.height*1.2 + "px;");
  }
  
  /**
   * Row heights and column widths come from comma lists, with 20 and 60 passed to
   * RowConverter.toInt as the defaults.
   */
  private void writeTable(PrintWriter p, ElementBuilder eb) {
    String[] h = eb.rowHeights.split(",");
    String[] w = eb.colWidths.split(",");
    int[] rh = new int[h.length];
    int[] cw = new int[w.length];
    for (int i=0; i < rh.length; i++)
      rh[i] = RowConverter.toInt((Object)h[i], 20);
    int tw = 0;
    for (int j=0; j < cw.length; j++) {
      cw[j] = RowConverter.toInt((Object)w[j], 60);
      tw += cw[j];
    }
    // tw is used only to turn column widths into percentages. Two 30-wide columns total 60, which
    // is raised to 96, so each gets round(31.25) = 31%.
    tw = Math.max(tw, 96); // at least 96
    
    // Grid of cells indexed by row and column. A cell positioned outside the declared rows or
    // columns is dropped.
    RowElement[][] cells = new RowElement[rh.length][cw.length];
    for (int i=0; i < eb.children.size(); i++) {
      RowElement re = (RowElement)eb.children.get(i);
      if (re.row < rh.length && re.col < cw.length)
        cells[re.row][re.col] = re;
    }
    // mark cells covered by a spanning cell
    for (int r=0; r < rh.length; r++)
    for (int c=0; c < cw.length; c++) if (cells[r][c] != null && 
      (cells[r][c].colSpan > 1 || cells[r][c].rowSpan > 1)) {
      // For each spanning cell, every other cell it covers is linked to it through mergedInto and
      // reset to a 1×1 span. The origin itself is skipped, and spans running past the grid edge
      // are clipped.
      for (int i=0; i < cells[r][c].rowSpan; i++)
      for (int j=0; j < cells[r][c].colSpan; j++) {
        if (i+j==0) continue;
        if (r+i >= cells.length) continue;
        if (c+j >= cells[r+i].length) continue;
        if (cells[r+i][c+j] != null) {
          cells[r+i][c+j].mergedInto = cells[r][c];
          cells[r+i][c+j].colSpan = 1;
          cells[r+i][c+j].rowSpan = 1;
        }
      }
    }
    
    // A plain table writes one td per cell that is present and not merged away. The cell content
    // is first resized to the bounds from getCellBounds, so merged cells lay out at their full
    // spanned size.
    if (!eb.asField) {
      p.print("<table class=\"table\" ");
      p.print(styleAttr(eb));
      p.println(">");
      for (int i=0; i < rh.length; i++) {
        p.println("<tr>");
        for (int j=0; j < cw.length; j++) {
          if (cells[i][j] == null || cells[i][j].mergedInto != null) continue;
          RowElement cell = cells[i][j];
          Rectangle bound = eb.getCellBounds(rh, cw, cells, i, j);
          cell.getContent().width = bound.width;
          cell.getContent().height = bound.height;
          p.print("<td ");
          // A column-spanning cell carries colspan and no width. Any other cell gets its column's
          // share of tw; for example, 60 of 240 gives width="25%".
          if (cell.colSpan > 1)
            p.print(" colspan="+cell.colSpan+" ");
          else {
            int percent = (int)Math.round(cw[j]/(double)tw * 100);
            p.print(" width=\"" + percent + "%\" ");
          }
          if (cell.rowSpan > 1)
            p.print(" rowspan="+cell.rowSpan+" ");
          
          Figure fig = cell.getContent();
          p.print(styleAttr(fig));
          p.println(">");
          // Content inside a cell is written with unscaling on, so fields in it get only the
          // height style from applySizeStyle.
          writeNode(p, fig, true);
          p.println("</td>");
        }
        p.println("</tr>");
      }
      p.println("</table>");
    }
    else { // as <input type="table">
      // A table marked as a field is replaced by one hidden input of type "table", named after the
      // table, whose value is resolved through fieldValue.
      InputElement inputField = new InputElement(eb.context);
      inputField.type = "table";
      inputField.name = eb.name;
      writeField(p, inputField, false);
    }
  }
  
  /**
   * Builds a dom4j element for the field according to its type and prints it with asXML. Every
   * call registers the field and sets hasInput, including for a button, which produces no markup.
   */
  private void writeField(PrintWriter p, InputElement f, boolean unScaling) {
    hasInput = true;
    fieldsByName.put(f.name, f);
    if (f.name.equals("_xdoc"))  // collect the xdoc-data-field
      hasXdocField = true;
    else if (f.name.equals("_format"))
      hasFormatField = true;
    String type = f.type;
    Element field = null;
    if (type.equals("button"))
      field = null;
    else if (type.equals("image") || type.equals("file")) {
      if (type.equals("sign"))
        type = "image";
      field = DocumentHelper.createElement("span");
      field.addAttribute("id", f.name+"__container");
      // img
      if (type.equals("image")) {
        Element imgField = field.addElement("img");
        imgField.addAttribute("class", "img-responsive");
        imgField.addAttribute("id", f.name+"__img");
        String v = fieldValue(f);
        if (v.length() > 0)
          imgField.addAttribute("src", v);
      }
      // file
      Element fileField = field.addElement("input");
      fileField.addAttribute("id", f.name+"__file");
      fileField.addAttribute("class", "form-control");
      if (type.equals("image"))
        fileField.addAttribute("accept", "image/*");
      fileField.addAttribute("type", "file");
      // hidden
      Element xfileField = field.addElement("input");
      xfileField.addAttribute("id", f.name);
      xfileField.addAttribute("name", f.name);
      if (type.equals("image")) 
        xfileField.addAttribute("class", "ximage");
      else
        xfileField.addAttribute("class", "xfile");
      xfileField.addAttribute("type", "hidden");
      xfileField.addAttribute("value", fieldValue(f));
    }
    else if (type.equals("sign")) {
      // A signature field is a 280×120 canvas plus a hidden input of class xsign holding the
      // value, and a clear button.
      field = DocumentHelper.createElement("span");
      field.addAttribute("id", f.name+"__container");
      // canvas
      Element imgField = field.addElement("canvas");
      imgField.addAttribute("id", f.name +"__canvas");
      imgField.addAttribute("style", "border:1px solid #ccc;border-radius:4px;");
      imgField.addAttribute("width", "280");
      imgField.addAttribute("height", "120");
      imgField.setText("");
      Element signField = field.addElement("input");
      signField.addAttribute("id", f.name);
      signField.addAttribute("name", f.name);
      signField.addAttribute("class", "xsign");
      signField.addAttribute("type", "hidden");
      signField.addAttribute("value", fieldValue(f));
      
      Element clearField = field.addElement("span");
      clearField.addAttribute("id", f.name+"__clear");
      clearField.addAttribute("class", "btn btn-default btn-block glyphicon glyphicon-erase");
    }
    else if (type.equals("textarea") || type.equals("html")) {
      field = DocumentHelper.createElement("textarea");
      if (type.equals("html"))
        field.addAttribute("class", "form-control xhtml");
      else
        field.addAttribute("class", "form-control");
      field.addAttribute("id", f.name);
      field.addAttribute("name", f.name);
      field.setText(fieldValue(f));
      applySizeStyle(f, field, unScaling);
    }
    else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
      field = DocumentHelper.createElement("select");
      field.addAttribute("class", "form-control");
      field.addAttribute("id", f.name);
      field.addAttribute("name", f.name);
      if (type.equals("list"))
        field.addAttribute("multiple", "multiple");
      applySizeStyle(f, field, unScaling);
      
      // Each line of option is "value,label", split at the first comma. "M,Male" gives value M and
      // label Male, "a,b,c" gives value a and label "b,c", and a line without a comma uses the
      // same text for both.
      String[] lines = f.option.split("\n");
      String[][] combos = new String[lines.length][2]; 
      for (int i=0; i < lines.length; i++) {
        if (lines[i].indexOf(",") >= 0) { // with value
          combos[i][0] = lines[i].substring(0, lines[i].indexOf(","));
          combos[i][1] = lines[i].substring(lines[i].indexOf(",")+1);
        }
        else { // value doubles as label
          combos[i][0] = lines[i];
          combos[i][1] = lines[i];
        }
      }
      // The current value is split on commas, and every option matching one of the parts is
      // selected. This lets a multiple "list" preselect several entries.
      String[] vs = fieldValue(f).split(",");
      for (int i=0; i < combos.length; i++) {
        Element option = field.addElement("option");
        option.addAttribute("value", combos[i][0]);
        option.setText(combos[i][1]);
        for (int j=0; j < vs.length; j++) 
          if (vs[j].equals(combos[i][0])) {
            option.addAttribute("selected", "selected");
            break;
          }
      }
    }
    else if (type.equals("radio") || type.equals("check")) {
      // Uses the same "value,label" option format as the select types. The "check" type becomes
      // checkbox, and each choice gets the id name_index, such as "color_0".
      String[] lines = f.option.split("\n");
      String[][] choices = new String[lines.length][2]; 
      for (int i=0; i < lines.length; i++) {
        if (lines[i].indexOf(",") >= 0) { // with value
          choices[i][0] = lines[i].substring(0, lines[i].indexOf(","));
          choices[i][1] = lines[i].substring(lines[i].indexOf(",")+1);
        }
        else { // value doubles as label
          choices[i][0] = lines[i];
          choices[i][1] = lines[i];
        }
      }
      if (type.equals("check")) type = "checkbox";
      String[] vs = fieldValue(f).split(",");
      field = DocumentHelper.createElement("div");
      for (int i=0; i < choices.length; i++) {
        Element option = field.addElement("div").addElement("label");
        Element check = option.addElement("input");
        check.addAttribute("id", f.name+"_"+i);
        check.addAttribute("name", f.name);
        check.addAttribute("type", type);
        for (int j=0; j < vs.length; j++) 
          if (vs[j].equals(choices[i][0])) {
            check.addAttribute("checked", "checked");
            break;
          }
        option.setText(choices[i][1]);
        check.addAttribute("value", choices[i][0]);
      }
    }
    else if (type.equals("hidden") || type.equals("password") || 
        type.equals("date") || type.equals("time")  || type.equals("datetime") || type.equals("color")) {
      field = DocumentHelper.createElement("input");
      field.addAttribute("class", "form-control");
      field.addAttribute("id", f.name);
      field.addAttribute("name", f.name);
      field.addAttribute("type", type);
      field.addAttribute("value", fieldValue(f));
      if (f.notNull.equals("true"))
        field.addAttribute("required", "required");
      if (!type.equals("hidden")) applySizeStyle(f, field, unScaling);
      if (f.placeholder.length() > 0) field.addAttribute("placeholder", f.placeholder);
    }
    else if (type.equals("table")) {
      // A table field is stored as a hidden input of class xtable holding the field's resolved
      // value.
      field = DocumentHelper.createElement("input");
      field.addAttribute("class", "xtable");
      field.addAttribute("id", f.name);
      field.addAttribute("name", f.name);
      field.addAttribute("type", "hidden");
      field.addAttribute("value", fieldValue(f));
    }
    else {
      // Every other type, including "label" (written read-only), becomes a text input.
      field = DocumentHelper.createElement("input");
      field.addAttribute("class", "form-control");
      field.addAttribute("id", f.name);
      field.addAttribute("name", f.name);
      if (type.equals("label"))
        field.addAttribute("readonly", "readonly");
      if (f.notNull.equals("true"))
        field.addAttribute("required", "required");
      if (f.placeholder.length() > 0) field.addAttribute("placeholder", f.placeholder);
      field.addAttribute("type", "text");
      field.addAttribute("value", fieldValue(f));
      applySizeStyle(f, field, unScaling);
    }
    if (field != null)
      p.println(field.asXML());
  }
  
  /**
   * The placeholders %date%, %time% and %datetime% are replaced by the current time first. The
   * result is the request parameter, else the loaded value, else that default, with each later
   * source passed as the fallback. A default of "%date%" with no parameter and no saved value
   * gives today's date as yyyy-MM-dd.
   */
  private String fieldValue(InputElement f) {
    String v = f.value;
    if (v.equals("%date%")) // generate current date
      v = DateUtil.formatDate(new java.util.Date(), "yyyy-MM-dd");
    else if (v.equals("%time%")) // generate current time
      v = DateUtil.formatDate(new java.util.Date(), "HH:mm:ss");
    else if (v.equals("%datetime%")) // generate current datetime
      v = DateUtil.now();
    
    return MapUtil.getString(params, f.name, MapUtil.getString(values, f.name, v));
  }
  
  private void writeItem(PrintWriter p, Figure fig) {
    // Figures outside table cells are written with unscaling off.
    writeNode(p, fig, false);
  }
  
  /**
   * An && binds tighter than ||, so the children are expanded for a rect that is not a direct
   * image, and for any cell. All other figures fall through to an image, which is wrapped in a
   * link when href is set.
   */
  private void writeNode(PrintWriter p, Figure fig, boolean unScalingTable) { 
    if (fig instanceof ElementBuilder) { 
      writeTable(p, (ElementBuilder)fig);
    }
    else if (fig instanceof InputElement) {
      writeField(p, (InputElement)fig, unScalingTable);
    }
    else if (fig instanceof HorizontalRule) {
      p.println("<hr/>");
    }
    else if (fig.tag.equals("rect") && !Figure.isDirectImage(fig) || fig.tag.equals("cell")) { 
      // contains child nodes
      writeChildren(p, fig);
    }
    else {
      // convert to image element
      if (fig.href.length() > 0)
        p.print("<a href="+hrefAttr(fig.href)+">");
      p.print("<img class=\"img-responsive\" src=\""+imageSource(fig)+"\" />");
      if (fig.href.length() > 0)
        p.println("</a>");
    }
  }
  
  /**
   * A direct image whose source is a data:, http: or https: link, and which has no options, is
   * referenced as-is. Every other figure is rendered with Figure.toImage and embedded as a data
   * URL.
   */
  private String imageSource(Figure fig) {
    if (fig instanceof ImageElement && Figure.isDirectImage(fig)) {
      ImageElement ie = (ImageElement)fig;
      // data/http(s) links without options are used as they are
      if ((ie.src.startsWith("data:") || ie.src.startsWith("http:") || ie.src.startsWith("https:"))
        && ie.sourceType.equals(ImageElement.LINK_KIND) && ie.options.length() == 0)
        return ie.src;
    }
    return ImageUtil.toDataUrl((Image)Figure.toImage(fig));
  }
  
  /**
   * Empty text writes nothing. Formatting tags open in the order b, i, u, del, a and close in
   * reverse, so the nesting stays well formed.
   */
  private void writeTextRun(PrintWriter p, TextAttributeCollector t) {
    if (t.text.length() > 0) {
      StringBuffer sb = new StringBuffer("<span style=\"");
      if (t.vAlign != null) {
        if (t.vAlign.equals("top")) 
          sb.append("vertical-align:top;");
        else if (t.vAlign.equals("center")) 
          sb.append("vertical-align:middle;");
      }
      if (t.fontColor != null)
        sb.append("color:").append(ColorUtil.toHex(t.fontColor, false)).append(";");
      if (t.backColor != null)
        sb.append("background-color:").append(ColorUtil.toHex(t.backColor, false)).append(";");
      sb.append("\">");
      if (t.bold)
        sb.append("<b>");
      if (t.italic)
        sb.append("<i>");
      if (t.underline > 0)
        sb.append("<u>");
      if (t.strike)
        sb.append("<del>");
      if (t.href.length() > 0)
        sb.append("<a href=").append(hrefAttr(t.href)).append(">");
      sb.append(Base64Codec.toHtml(t.getText()));
      if (t.href.length() > 0)
        sb.append("</a>");
      if (t.strike)
        sb.append("</del>");
      if (t.underline > 0)
        sb.append("</u>");
      if (t.italic)
        sb.append("</i>");
      if (t.bold)
        sb.append("</b>");
      sb.append("</span>");
      p.println(sb.toString());
    }
  }
  
  // <rect>, <cell> only
  private void writeChildren(PrintWriter p, Figure fig) { 
    // Child blocks inherit this figure's fill as their fallback background, and child figures are
    // written normally. Children of any other kind are skipped.
    for (int i=0; i < fig.children.size(); i++) {
      Element2 child = (Element2)fig.children.get(i);
      if (child instanceof BlockElement)
        writeBlock(p, (BlockElement)child, fig.fillColor);
      else if (child instanceof Figure)
        writeItem(p, (Figure)child);
    }
  }
  
  /**
   * Returns the value already wrapped in double quotes. An href containing a newline is read as a
   * submit spec and becomes a javascript: call built by submitScript.
   */
  private String hrefAttr(String href) {
    if (href.indexOf('\n') >= 0) // Javascript expression
      return new StringBuffer("\"").append("javascript:").append(submitScript(href)).append("\"").toString();
    else
      return new StringBuffer("\"").append(href).append("\"").toString();
  }
  
  /**
   * Replaces the five characters that are special in HTML attributes and text with entities, so
   * a"b becomes a&quot;b.
   */
  private static String attrText(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i=0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * The spec lines are url, target and method. The target defaults to _blank when it is missing or
   * empty, and any method other than "get" becomes "post". "save.do\n\nget" yields
   * submitXDocForm('save.do','get','_blank'), so the method comes before the target in the call.
   */
  private String submitScript(String spec) {
    StringBuffer js = new StringBuffer("submitXDocForm('");
    // lines: url, target, method
    String[] parts = spec.split("\n");
    String url = "", target = "_blank", method = "post";
    if (parts.length > 0) url = parts[0];
    if (parts.length > 1 && parts[1].length() > 0) target = parts[1];
    if (parts.length > 2) {
      method = parts[2];
      if (!method.equals("get")) method = "post";
    }
    js.append(url);
    js.append("','").append(method);
    js.append("','").append(target);
    js.append("')");
    return js.toString();
  }
}
