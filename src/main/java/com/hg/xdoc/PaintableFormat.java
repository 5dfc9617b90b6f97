/*
 * Page-drawn format: call begin with the stream and page size, then nextPage for each page, then
 * end.
 */
package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

public interface PaintableFormat extends NamableFormat {

	public void begin(OutputStream os, int pageWidth, int pageHeight) throws Exception;

	public Graphics2D nextPage() throws Exception;

	public void end() throws Exception;

}
