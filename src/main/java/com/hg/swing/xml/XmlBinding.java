/*
 * Binds a path under an XML root element and turns the node it selects into string columns, each
 * with a ${...} expression and a display name stored under the "ALISE" alias key. getColumns
 * resolves the path and hands the node to buildColumns, which reads attributes first and then
 * child elements.
 */
package com.hg.swing.xml;

import com.alvotec.util.HgException;
import com.hg.sql.Column;
import com.hg.swing.data.binding.DataBinding;
import com.alvotec.util.LocaleSettings;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class XmlBinding extends DataBinding {
    
    // holds root, not context
    private Element element;
    private String path;
    
    public XmlBinding(Element root, String path) {
        super(null, null, 0, null);
        element = root;
        this.path = path;
    }
    
    public String toExpression() {
        if(path.startsWith("/") && path.indexOf("/", 1) > 0) { //$NON-NLS-1$ //$NON-NLS-2$
            String subPath = path.substring(path.indexOf("/", 1) + 1); //$NON-NLS-1$
            return "${xpath(" +subPath +")}"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return "${xpath(" + path +")}"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public String getAlias() {
        String alias = path;
        if(alias.lastIndexOf("/") >= 0)  //$NON-NLS-1$
            alias = alias.substring(alias.lastIndexOf("/") + 1); //$NON-NLS-1$
        if(alias.startsWith("@")) //$NON-NLS-1$
            alias = alias.substring(1);
        return alias;
    }
    
    /**
     * build columns from the attributes and child elements of a node
     */
    public static ArrayList buildColumns(Node root) {
        ArrayList list = new ArrayList();

		if(root != null) {
			if(root instanceof Element) {
				Element element = (Element)root;
				
				// 处理Attributes
				String tempColumn = ""; //$NON-NLS-1$
				List al = element.attributes();
				for(int i = 0; i < al.size(); i++) {
					Attribute att = (Attribute)al.get(i);
					String tp = att.getName();
					tempColumn = "${@" + tp + "}"; //$NON-NLS-1$ //$NON-NLS-2$
					Column column = new Column(tempColumn,
							Types.VARCHAR);
					column.aliases.put("ALISE", tp); //$NON-NLS-1$
					list.add(column);
				}
				
				// 处理Elements
				al = element.elements();
				int idx = 0;
				Element cSubElement;
				for(int i = 0; i < al.size(); i++) {
					cSubElement = (Element)al.get(i);
					String tName = cSubElement.getName();
					boolean hasDup = false;
					int sC = 0;
					for(int k = 0; k < al.size(); k++) {
						Element se0 = (Element)al.get(k);
						if(se0.getName().equals(tName)) {
							sC++;
							if(sC > 1) {
								hasDup = true;
								break;
							}
						}
					}
					
					// A repeated name gets one plus the count of same-named earlier siblings, so
					// of three <row> children the second gives "row[2]" with alias "row_2"; a
					// unique name keeps 0 and gets no index.
					idx = 0;
					if(hasDup) {
						idx = 1;
						for(int f = 0; f < i; f++) {
							Element se2 = (Element)al.get(f);
							if(se2.getName().equals(tName)) {
								idx++;
							}
						}
					}
					
					// A pure container, with no attributes, no trimmed text and at least one
					// child, is expanded one level into columns such as "${row[2]/cell}" aliased
					// "row_2_cell"; children with attributes get "/text()" so the column points at
					// their text.
					if(cSubElement.attributeCount() == 0 &&cSubElement.getTextTrim().length() == 0 
							&& cSubElement.elementIterator().hasNext()) {
						Iterator ite = cSubElement.elementIterator();
						while(ite.hasNext()) {
							Element se = (Element)ite.next();
							String rp = (idx > 0 ? tName + 
									"[" + idx + "]" : tName) +  //$NON-NLS-1$ //$NON-NLS-2$
									"/" + se.getName() + (se.attributeCount() > 0 ?  //$NON-NLS-1$
											"/text()" : ""); //$NON-NLS-1$ //$NON-NLS-2$
							Column column = new Column(
									"${" + rp + "}",//$NON-NLS-1$ //$NON-NLS-2$
									Types.VARCHAR);
							column.aliases.put("ALISE", //$NON-NLS-1$
									(idx > 0 ? tName + 
							                "_" + idx : tName) + "_" + se.getName());  //$NON-NLS-1$//$NON-NLS-2$
							list.add(column);
						}
					} else {
						tempColumn = "${" + (idx > 0 ? tName + 
								"[" + idx + "]" : tName) + (((Element)al.get(i)).attributeCount() > 0 ? //$NON-NLS-3$ //$NON-NLS-4$
										"/text()" : "") + "}"; //$NON-NLS-1$ //$NON-NLS-2$
						Column column = new Column(tempColumn, //$NON-NLS-1$
								Types.VARCHAR);
						tempColumn = idx > 0 ? tName + "_" + idx : tName;  //$NON-NLS-1$ //$NON-NLS-2$
						column.aliases.put("ALISE", tempColumn); //$NON-NLS-1$
						list.add(column);
					}
				}
				
			}
			
			// A non-element node, or an element with neither attributes nor children, yields one
			// "${}" column named by the localized text label; a null node yields an empty list.
			if(list.size() == 0) {
				String[] types = {"${}"}; //$NON-NLS-1$
				String[] names = {LocaleSettings.getString("swing.Text")};//$NON-NLS-1$
				for(int i = 0; i < types.length; i++) {
					Column column = new Column(types[i],
							Types.VARCHAR);
					column.aliases.put("ALISE", names[i]); //$NON-NLS-1$
					list.add(column);
				}
			}
		}
        return list;
    }
    
    /**
     * When the path matches nothing, selectSingleNode gives null and so there are no columns.
     */
    public ArrayList getColumns() throws HgException {
        return XmlBinding.buildColumns(element.selectSingleNode(path));
    }
   
}
