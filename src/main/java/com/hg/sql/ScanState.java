/*
 * Holds one scan's progress: a done flag, current value and positions.
 */
package com.hg.sql;

import com.hg.data.IntList;

public class ScanState {

    public boolean done = false;

    public Object value;

    //Liste der Datenpositionen
    public IntList indexes = new IntList();


}
