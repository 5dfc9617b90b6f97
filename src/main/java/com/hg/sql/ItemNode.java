/*
 * Holds a directory item's name and kind and renders them as an item XML element.
 */
package com.hg.sql;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ItemNode {
    public String itemName;
    public String itemFor;

    public ItemNode(String name, String itemType) {
        this.itemName = name;
        this.itemFor = itemType;
    }

    /**
     * Builds a standalone item element with name and for attributes.
     */
    public Element toElement() {
        Element e = DocumentHelper.createElement("item");
        e.addAttribute("name", itemName);
        e.addAttribute("for", itemFor);

        return e;
    }
}
