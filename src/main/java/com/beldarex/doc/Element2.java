/*
 * Builds a tree of document elements whose attributes hold template placeholders, and expands that
 * tree against a database connection into a new resolved tree. Each node keeps a generated or
 * supplied name, a child list and a map that only retains values containing ${...} or {%...%}.
 * expand first creates a fresh node bound to a new context from the connection. resolveParams then
 * expands the attribute text into that node, and expandChildren expands each child recursively and
 * merges the result. Each result is flattened, offset, split or wrapped according to the child's
 * type and mode. resolveParams also records the resolved values on the source node, where lookup
 * reads them.
 */
package com.beldarex.doc;

import com.hg.sql.Connection2;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Element2 implements Cloneable {

  /**
   * Shared by every instance across all trees, and advanced only through nextId so concurrent
   * constructors get distinct values.
   */
  private static int idCounter = 0;

  /**
   * Synchronized on the class so the post-increment happens as one step; the first call returns 0,
   * so names run x0, x1, x2 and so on.
   */
  private static synchronized int nextId() {
    return idCounter++;
  }

  public static final String TEXT_TYPE = "TEXT";

  /**
   * Set by the constructor and pushed down the whole subtree by setContext; expandChildren
   * consults its expandInputs flag.
   */
  public DragData context;

  /**
   * Raw list of Element2 nodes; code here casts every entry to Element2, and to Figure in several
   * expandChildren branches.
   */
  public ArrayList children = new ArrayList();

  public String name;

  /**
   * Holds only values that contain a placeholder, since putAttributes removes any key whose value
   * has none; the name is kept in its own field.
   */
  protected HashMap attributes = new HashMap();

  protected Element2 parent;

  /**
   * Null until resolveParams first runs; after that it holds this node's attributes overlaid with
   * the expanded values, and lookup reads it.
   */
  protected HashMap resolvedAttributes;

  public String tag;
  
  /**
   * The copy is a plain Element2 sharing this context, with the same name and placeholder
   * attributes but no children.
   */
  public Object clone(){
    return new Element2(context, getAttributes());
  }

  public Element2(DragData dragData) {
    this.context = dragData;
    // Gives every element a unique default name, which putAttributes may then replace with a name
    // entry.
    initName();
  }

  public Element2(DragData dragData, HashMap attribs) {
    this(dragData);
    // Goes through putAttributes, so plain-text values in attribs are dropped and a name entry
    // overrides the generated one.
    putAttributes(attribs);
  }

  protected void initName() {
    name = new StringBuffer("x").append(nextId()).toString();
  }

  /**
   * Recursive, so each descendant ends up with the same DragData.
   */
  public void setContext(DragData dragData) {
    this.context = dragData;
    for (int i = 0; i < children.size(); i++) {
      ((Element2) children.get(i)).setContext(dragData);
    }
  }

  /**
   * The result is a new node from createInstance with its own context, so subclasses decide the
   * resulting type by overriding createInstance; attributes are resolved into it before the
   * children are merged.
   */
  public Element2 expand(Connection2 cn) throws HgException {
    Element2 resolvedEl = createInstance(DocSession.createContext(cn));
    resolveParams(cn, resolvedEl);
    expandChildren(cn, resolvedEl);
    return resolvedEl;
  }
  
  /**
   * Does nothing in this class.
   */
  protected void onText(String text){
    
  }

  /**
   * Copies the name and placeholder attributes into a node bound to the given context; expand uses
   * it to obtain the result node.
   */
  protected Element2 createInstance(DragData dragData) {
    return new Element2(dragData, getAttributes());
  }

  /**
   * Expands each child and merges the results into resolvedEl.
   * 
   * @throws HgException
   */
  public void expandChildren(Connection2 cn, Element2 resolvedEl) throws HgException {
    // Children are handled in order, and the first matching branch below decides how each result
    // is merged; a null result is skipped.
    for (int i = 0; i < children.size(); i++) {
      Element2 child = (Element2) children.get(i);
      Element2 resolvedChild = child.expand(cn);
      if (resolvedChild != null) {
        // An autoout figure whose content overflows its box in either direction is replaced by its
        // children, e.g. a 100x50 box with 80x60 content overflows in height.
        if (resolvedChild instanceof Figure && ((Figure) resolvedChild).sizeMode.equals("autoout")) {
          Figure autoInfShp = (Figure) resolvedChild;
          Point cp1 = autoInfShp.getBoxSize();
          Point cp2 = autoInfShp.getContentSize();
          if (cp2.x > cp1.x || cp2.y > cp1.y) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
            continue;
          }
        }
        // Field commands are kept whole and are checked before any of the type tests below.
        if (child instanceof FieldCommand) {
          resolvedEl.children.add(resolvedChild);
        } else if (child instanceof GroupFigure && !(resolvedChild instanceof PageSetData)
            && (this instanceof Figure || this instanceof BlockElement)) {
          // Group children are lifted into the result and each must be a Figure; each is shifted
          // by the group's x and y, e.g. a child at 5,5 in a group at 100,20 lands at 105,25,
          // while kind 3 groups have each child's own children merged instead.
          Figure childGroup = (Figure) child;
          for (int j = 0; j < resolvedChild.children.size(); j++) {
            Figure dg = (Figure) resolvedChild.children.get(j);
            if (child instanceof GroupFigure && ((GroupFigure) child).kind == 3) {
              appendChildren(resolvedEl, dg);
            } else {
              dg.x += childGroup.x;
              dg.y += childGroup.y;
              resolvedEl.children.add(dg);
            }
          }
          // Only a Figure parent is relaid out after receiving the lifted shapes; a BlockElement
          // parent is not.
          if (this instanceof Figure) {
            ((Figure) resolvedEl).relayout();
          }
        } else if (context.expandInputs && resolvedChild instanceof InputElement) {
          // Marks xdoc and html inputs, which are flattened into their children unless they built
          // a block or an image.
          boolean flag = ((InputElement) resolvedChild).type.equals("xdoc")
              || ((InputElement) resolvedChild).type.equals("html");
          Element2 inputValue = InputElement.buildElement(context, (InputElement) resolvedChild,
              resolvedEl instanceof Figure);
          // Resulting rules: a block adds its children, an image is added only when its src is
          // non-empty, a value from any other input type is added whole, and an xdoc or html value
          // adds its children.
          if (inputValue instanceof BlockElement) {
            // no group must be added
            resolvedEl.children.addAll(inputValue.children);
          } else if ((flag || inputValue instanceof ImageElement) && inputValue instanceof ImageElement) {
            if (((ImageElement) inputValue).src.length() > 0) {
              resolvedEl.children.add(inputValue);
            }
          } else if (!flag || inputValue instanceof ImageElement) {
            resolvedEl.children.add(inputValue);
          } else {
            resolvedEl.children.addAll(inputValue.children);
          }
        } else if (child instanceof ViewElement) {
          ViewElement view2 = (ViewElement) child;
          // content and text modes merge the figure's children, group and gshape wrap it in an
          // autosized reference, and any other mode adds it as is; ContentView and InfoView below
          // follow the same rule.
          if (isContentType(view2.mode)) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
          } else if (view2.mode.equals("group") || view2.mode.equals("gshape")) {
            resolvedEl.children.add(toAutoSized((Figure) resolvedChild));
          } else {
            resolvedEl.children.add(resolvedChild);
          }
        } else if (child instanceof ContentView) {
          ContentView contentView = (ContentView) child;
          if (isContentType(contentView.mode)) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
          } else if (contentView.mode.equals("group") || contentView.mode.equals("gshape")) {
            resolvedEl.children.add(toAutoSized((Figure) resolvedChild));
          } else {
            resolvedEl.children.add(resolvedChild);
          }
        } else if (child instanceof InfoView) {
          InfoView infView = (InfoView) child;
          if (isContentType(infView.mode)) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
          } else if (infView.mode.equals("group") || infView.mode.equals("gshape")) {
            resolvedEl.children.add(toAutoSized((Figure) resolvedChild));
          } else {
            resolvedEl.children.add(resolvedChild);
          }
        } else if (child instanceof DocModelHolder) {
          // Has no group handling: content and text merge the children, and everything else is
          // added whole.
          DocModelHolder docModelView = (DocModelHolder) child;
          if (isContentType(docModelView.mode)) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
          } else {
            resolvedEl.children.add(resolvedChild);
          }
        } else if (child instanceof BlockElement) {
          // Nested blocks are separated from loose content by splitGroups.
          splitGroups(resolvedEl.children, (BlockElement) resolvedChild);
        } else if (child instanceof ListElement) {
          ListElement listEl = (ListElement) resolvedChild;
          // prepare runs before the mode is read; modes other than rect and content add nothing to
          // the result.
          listEl.prepare();
          if (listEl.mode.equals("rect")) {
            resolvedEl.children.add(listEl);
          } else if (listEl.mode.equals("content")) {
            appendChildren(resolvedEl, listEl);
          }
        } else if (child instanceof TableView) {
          TableView tableView = (TableView) child;
          // A result that is not a Figure is always added whole; for a Figure, rect adds it,
          // content merges its children and any other mode adds nothing.
          if (tableView.mode.equals("rect") || !(resolvedChild instanceof Figure)) {
            resolvedEl.children.add(resolvedChild);
          } else if (tableView.mode.equals("content")) {
            appendChildren(resolvedEl, (Figure) resolvedChild);
          }
        } else {
          resolvedEl.children.add(resolvedChild);
        }
      }
    }
  }

  /**
   * The figure is relaid out in autosize mode so its children are expanded, then its reference is
   * built; the ReferenceShape takes the attributes captured before that relayout.
   */
  public static ReferenceShape toAutoSized(Figure shp) {
    ReferenceShape aau = new ReferenceShape(shp.context, shp.getAttributes());
    {
      // temp autosize to expand children
      shp.sizeMode = "autosize";
      shp.relayout();
      // Left as normal afterwards, whatever sizeMode was before.
      shp.sizeMode = "normal";
      aau.refName = GroupDo.toReference(shp);
    }
    return aau;
  }

  private static boolean isContentType(String string) {
    if(string.equals("content") || string.equals("text")){
      return true;
    }else{
      return false;
    }
  }

  /**
   * The split depends on this node's own child count, not on shp's: with one child, or outside a
   * block, all of shp's children are appended.
   */
  private void appendChildren(Element2 resolvedEl, Figure shp) {
    if (this instanceof BlockElement && children.size() > 1) {
      // the first child block is merged, the other children are appended
      boolean firstBlock = true;
      for (int j = 0; j < shp.children.size(); j++) {
        Element2 ggel = (Element2) shp.children.get(j);
        // Only the first BlockElement met is flattened into its children; later blocks and all
        // other nodes are appended whole, e.g. [a, B1, B2] gives a, B1's children, B2.
        if (firstBlock && ggel instanceof BlockElement) {
          resolvedEl.children.addAll(ggel.children);
          firstBlock = false;
        } else {
          resolvedEl.children.add(ggel);
        }
      }
    } else {
      resolvedEl.children.addAll(shp.children);
    }
  }

  /**
   * Keeps nested blocks at the top level and wraps each run of other children in a new block with
   * the source block's attributes, e.g. [a, B1, b, c] yields Block(a), B1, Block(b, c); a block
   * without nested blocks is added unchanged.
   */
  private static void splitGroups(ArrayList arrayList, BlockElement resolvedBlock) {
    boolean mixedFlag = false;
    for (int i = 0; i < resolvedBlock.children.size(); i++) {
      if (resolvedBlock.children.get(i) instanceof BlockElement) {
        mixedFlag = true;
        break;
      }
    }
    if (mixedFlag) {
      HashMap bmap = resolvedBlock.getAttributes();
      BlockElement groupBlock = null;
      for (int i = 0; i < resolvedBlock.children.size(); i++) {
        if (resolvedBlock.children.get(i) instanceof BlockElement) {
          if (groupBlock != null) {
            arrayList.add(groupBlock);
            groupBlock = null;
          }
          arrayList.add(resolvedBlock.children.get(i));
        } else {
          if (groupBlock == null) {
            groupBlock = new BlockElement(resolvedBlock.context, bmap);
          }
          groupBlock.children.add(resolvedBlock.children.get(i));
        }
      }
      if (groupBlock != null) {
        arrayList.add(groupBlock);
      }
    } else {
      arrayList.add(resolvedBlock);
    }
  }

  protected void resolveParams(Connection2 cn, Element2 el) throws HgException {
    // Works on a copy of el's placeholder attributes; values must be Strings because of the casts
    // below.
    HashMap resolvedMap = (HashMap) el.attributes.clone();
    // Replacing the value of an existing key is not a structural change to a HashMap, so putting
    // into resolvedMap while iterating its key set is allowed.
    for (Iterator it = resolvedMap.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      String attVal = (String) resolvedMap.get(key);
      // A param value holds several parameters: it is parsed into a map, each value is expanded
      // separately, and the map is encoded back into one string.
      if (key.equals("param")) {
        HashMap paramMap = new HashMap();
        HashMap resolvedParamMap = new HashMap();
        ViewElement.parseParams(paramMap, attVal);
        for (Iterator ik = paramMap.keySet().iterator(); ik.hasNext();) {
          String ky = (String) ik.next();
          resolvedParamMap.put(ky, DocTemplate.expandText(cn, (String) paramMap.get(ky)));
        }
        resolvedMap.put(key, OptionItem.encodeMap(resolvedParamMap));
      } else {
        resolvedMap.put(key, DocTemplate.expandText(cn, attVal));
      }
    }
    // As with any putAttributes call, expanded values that no longer contain a placeholder are
    // removed from el's attributes.
    el.putAttributes(resolvedMap);
    // The map is reused across calls, and clearing it drops the results of an earlier expansion.
    if (resolvedAttributes == null) {
      resolvedAttributes = new HashMap();
    } else {
      resolvedAttributes.clear();
    }
    // Expanded values win over this node's own attributes because they are put second.
    resolvedAttributes.putAll(getAttributes());
    resolvedAttributes.putAll(resolvedMap);
  }

  /**
   * A plain-text value removes the key instead of storing it; a name key also updates the name.
   */
  public void setAttribute(String key, Object obj) {
    HashMap map = new HashMap();
    map.put(key, obj);
    putAttributes(map);
  }

  public HashMap getAttributes() {
    HashMap map = new HashMap();
    map.put("name", name);
    map.putAll(attributes);
    return map;
  }

  public void putAttributes(HashMap map) {
    // Each value is read as a string, with "" for a missing one; a placeholder value is stored and
    // any other removes the key, e.g. "${total}" is stored while "12" is removed.
    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      String val = MapUtil.getString(map, key, "");
      if (hasPlaceholder(val)) {
        attributes.put(key, val);
      } else {
        attributes.remove(key);
      }
    }
    // Only a name entry changes the name; otherwise the current one is kept.
    name = MapUtil.getString(map, "name", name);
  }

  /**
   * Tells whether the value contains a ${...} or {%...%} placeholder.
   */
  private boolean hasPlaceholder(String val) {
    for (int i = 0; i < val.length(); i++) {
      char c = val.charAt(i);
      switch (c){
      case '$':{
        // A ${ counts only if some } follows it later, e.g. "a${b" fails but "${b}" passes.
        if (i + 1 < val.length() && val.charAt(i + 1) == '{') {
          for (int k = i + 2; k < val.length(); k++) {
            if (val.charAt(k) == '}') {
              return true;
            }
          }
        }
        break;
      }
      case '{':{
        if (i + 1 < val.length() && val.charAt(i + 1) == '%') {
          for (int k = i + 2; k < val.length(); k++) {
            // A {% needs a later %} pair, so "{%x%}" passes while "{%x}" fails.
            if (val.charAt(k) == '%' && k + 1 < val.length() && val.charAt(k + 1) == '}') {
              return true;
            }
          }
        }
        break;
      }

      }
    }
    // Also reached for an empty string.
    return false;
  }

  /**
   * Searches depth-first and case-insensitively, testing this node before its children; the first
   * match found wins, and null comes back when nothing matches.
   */
  public Element2 findByName(String s) {
    if (name.equalsIgnoreCase(s)){
      return this;
    }
    for (int i = 0; i < children.size(); i++) {
      Element2 el = ((Element2) children.get(i)).findByName(s);
      if (el != null){
        return el;
      }
    }
    return null;
  }

  public Object evaluate(Connection2 cn, String exp) {
    // Ignores both arguments and returns the element's name.
    return toString();
  }

  /**
   * A property of the element as text: its attribute, "" when it has none.
   */
  public String getProperty(String key) {
    // Reads through getAttributes, so name is also available as a property.
    Object v = getAttributes().get(key);
    return v == null ? "" : v.toString();
  }

  /**
   * Sets a property of the element as its attribute, from its text; null is "".
   */
  public void setProperty(String key, Object value) {
    // Goes through setAttribute, so text without a placeholder removes the attribute instead of
    // setting it.
    setAttribute(key, value == null ? "" : value.toString());
  }

  public Object getAttribute(String key) {
    return getAttributes().get(key);
  }

  protected Object getAttributeOr(String key, Object defaultValue) {
    // The key is matched through MapUtil.findKey against the same map, and defaultValue stands in
    // for a null result.
    Map attributes = getAttributes();
    Object result = attributes.get(MapUtil.findKey(attributes, key));
    return result != null ? result : defaultValue;
  }

  public String toString() {
    return name;
  }

  /**
   * Low level tree copy
   */
  public static Element2 copyTree(DragData dragData, Element2 el) throws HgException {
    try {
      // getConstructor matches parameter types exactly, so el's class needs a public constructor
      // taking the runtime class of dragData and a HashMap; any reflection failure is wrapped in
      // HgException.
      Element2 resolvedEl = (Element2) el.getClass().getConstructor(
          new Class[] { dragData.getClass(), HashMap.class })
          .newInstance(new Object[] { dragData, el.getAttributes() });
      for (int i = 0; i < el.children.size(); i++) {
        // Copies recursively, so the whole subtree is rebuilt on the new context.
        resolvedEl.children.add(copyTree(dragData, (Element2) el.children.get(i)));
      }
      return resolvedEl;
    } catch (Exception e) {
      throw new HgException(e);
    }
  }

  protected Object lookup(String key) {
    Object result;
    try {
      // While resolvedAttributes is still null, before resolveParams has run, this call throws and
      // the plain attribute is returned instead.
      result = resolvedAttributes.get(MapUtil.findKey(resolvedAttributes, key));
    } catch (Exception ex) {
      result = getAttribute(key);
    }
    return result;
  }

  /**
   * Does nothing in this class.
   */
  public void onTag(String string) {
    
  }

}
