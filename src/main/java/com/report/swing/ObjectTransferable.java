/*
 * Wraps objects for AWT data transfer, pairing each object with the DataFlavor at the same index
 * of a parallel array.
 */
package com.report.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ObjectTransferable implements Transferable {

    private Object[] data;
    private DataFlavor[] flavors;

    public ObjectTransferable(Object[] data, DataFlavor[] flavors) {
        this.data = data;
        this.flavors = flavors;
    }

    public ObjectTransferable(Object data, DataFlavor flavor) {
        this.data = new Object[] { data };
        this.flavors = new DataFlavor[] { flavor };
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int c = 0; c < flavors.length; c++) {
            // Flavors are compared by identity, so a caller must pass the same DataFlavor instance
            // it registered; an equal but separate instance does not match.
            if (flavors[c] == flavor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        for (int c = 0; c < flavors.length; c++) {
            if (flavors[c] == flavor) {
                return data[c];
            }
        }
        // An unmatched flavor yields null rather than an exception.
        return null;
    }

}
