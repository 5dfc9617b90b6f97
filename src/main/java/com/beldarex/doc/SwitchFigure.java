/*
 * Figure that, when expanded against a connection, keeps only the child whose name matches its
 * item value. expand builds a fresh instance with resolved parameters. It picks the first child
 * whose name passes the codec's numeric-range or comma-list test, or else the last unnamed child.
 * It returns that child expanded, with the switch's position and colors. In the designer only the
 * first Figure child is painted, at the origin, and the switch itself paints nothing.
 */
package com.beldarex.doc;

import com.hg.sql.Connection2;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Figure that displays the one child whose name matches the item value.
 */
public class SwitchFigure extends Figure {
  public String tarType, item;

  protected Element2 createInstance(DragData context) {
    return new SwitchFigure(context, getAttributes());
  }

  /**
   * Constructor.
   */
  public SwitchFigure(DragData context, HashMap attr) {
    super(context, attr);
  }

  protected void initName() {
    super.initName();
    tag = "switch";
    item = "";
    ratio = "2";
    tarType = "rect";
  }

  /**
   * Constructor.
   */
  public SwitchFigure(DragData context) {
    super(context);
  }

  public void putAttributes(HashMap attr) {
    super.putAttributes(attr);
    tarType = MapUtil.getString(attr, "tarType", tarType);
    item = MapUtil.getString(attr, "item", item);
  }

  public HashMap getAttributes() {
    HashMap atr = super.getAttributes();
    atr.put("tarType", tarType);
    atr.put("item", item);
    atr.putAll(attributes);
    return atr;
  }

  public Object clone() {
    return new SwitchFigure(context, getAttributes());
  }

  /**
   * Selects the child to display for the item value.
   */
  public Element2 expand(Connection2 conn) throws HgException {
    // The returned value is a chosen child or null, never this instance; its children are cleared,
    // and it only supplies resolved attributes, position and colors.
    Element2 ret = createInstance(DocSession.createContext(conn));
    resolveParams(conn, ret);
    String items = (String)ret.getAttribute("item");
    Element2 item = null, def = null, cur = null;
    // if items is in range of child name, display that child
    for (int i = 0; i < children.size(); i++) {
      cur = (Element2)children.get(i);
      boolean isNum = Base64Codec.isNumeric(items);
      double num = isNum ? Double.parseDouble(items) : 0;
      if ((isNum && Base64Codec.inRange(num, cur.name)) ||
          (Base64Codec.inCommaList(items, cur.name))) {
        item = cur;
        break;
      }
      if (cur.name.length() == 0)
        def = cur;
    }
    ret.children.clear();
    if (item != null)
      cur = item; // highest priority
    else if (def != null)
      cur = def; // default
    else
      cur = null;
    if (cur != null) {
      cur = cur.expand(conn);
      // The chosen child takes the switch's position and colors; for example, a switch at (40, 60)
      // places its child at (40, 60).
      if (cur instanceof Figure) {
        ((Figure)cur).x = ((Figure)ret).x;
        ((Figure)cur).y = ((Figure)ret).y;
        ((Figure)cur).fillColor = ((Figure)ret).fillColor;
        ((Figure)cur).strokeColor = ((Figure)ret).strokeColor;
      }
    }
    // Returns null when no child matches and none is unnamed.
    return cur;
  }

  protected void paintChildren(Graphics2D g) {
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof Figure) {
        // only 1 item display
        Figure child = (Figure)children.get(i);
        // The bounds are saved and restored around painting, so the move to the origin lasts only
        // while the child draws.
        Rectangle r = child.getBounds();
        child.x = 0;
        child.y = 0;
        child.fillColor = fillColor;
        child.strokeColor = strokeColor;
        child.paint(g);
        child.setBounds(r);
        break;
      }
    }
  }

  protected List getItemNames() {
    List ret = new ArrayList();
    for (int i = 0; i < children.size(); i++)
      if (children.get(i) instanceof Figure)
        ret.add(((Figure)children.get(i)).name);
    return ret;
  }

  protected void paintSelf(Graphics2D g) {
    // transparent
  }
}
