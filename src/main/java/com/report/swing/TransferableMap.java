/*
 * A HashMap that acts as its own drag-and-drop payload. Each entry is offered as a flavour whose
 * class is the value's class and whose human-readable name is the key. getTransferData looks the
 * value up again by that name, and it gives null when no entry has that name.
 */
package com.report.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * HashMap based transferable
 */
public class TransferableMap extends HashMap implements Transferable {
	private DataFlavor[] flavors;
	
	public DataFlavor[] getTransferDataFlavors(){
		// Rebuilt on each call from the current entries, in the map's iteration order.
		flavors = new DataFlavor[this.size()];
		int index = 0;
		for(Iterator iter = this.keySet().iterator();iter.hasNext();){
			Object key = iter.next();
			flavors[index] = new DataFlavor(this.get(key).getClass(),key.toString());
			index++;
		}
		return flavors;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor){
		// Every flavour is reported as supported, so the name lookup in getTransferData is the
		// only filter.
		return true;
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException{
		return get(flavor.getHumanPresentableName());
	}
}
