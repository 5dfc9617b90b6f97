/*
 * Pairs a name and label with a column index; the constructor's column argument becomes index.
 */
package com.hg.sql;

public class Slot {
    public String name;
    public int index;
    public String label;

    public Slot(String name, int column, String label) {
        this.name = name;
        this.index = column;
        this.label = label;
    }
}
