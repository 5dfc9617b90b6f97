/*
 * Callback contract through which a caller hands a raw Map to an implementation for processing.
 */
package com.hg.doc.account;

import java.util.Map;

public interface MapConsumer {
	public void consume(Map map);
}
