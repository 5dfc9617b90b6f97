package com.report.swing;

import javax.swing.JFileChooser;

/**
 * Work on the file chosen in a chooser. The result is handed on as the chooser's client property
 * "result", so its property change listeners receive it.
 */
public abstract class FileChooserTask implements Runnable {
	protected JFileChooser chooser;

	public FileChooserTask(JFileChooser chooser) {
		this.chooser = chooser;
	}

	protected void setResult(Object result) {
		chooser.putClientProperty("result", result);
	}
}
