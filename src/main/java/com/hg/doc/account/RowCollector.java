/*
 * Gathers every row map handed to consume into this list, in arrival order.
 */
package com.hg.doc.account;

import java.util.ArrayList;
import java.util.Map;

public class RowCollector extends ArrayList implements MapConsumer {
	public void consume(Map mr) {
		add(mr);
	}
}
