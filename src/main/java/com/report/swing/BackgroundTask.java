package com.report.swing;

import java.awt.Component;
import java.awt.Cursor;

import com.alvotec.util.HgLogger;

import javax.swing.SwingUtilities;

/**
 * Work that runs off the event thread. launch starts execute on a new thread, with a wait cursor
 * on the component; then finished, or failed with the exception, runs on the event thread.
 */
public abstract class BackgroundTask {
	protected Component component;

	public BackgroundTask(Component component) {
		this.component = component;
	}

	/**
	 * The work itself, off the event thread.
	 */
	public abstract void execute() throws Exception;

	/**
	 * Runs on the event thread after execute has returned.
	 */
	public void finished() {
	}

	/**
	 * Runs on the event thread after execute has thrown; shows the error.
	 */
	public void failed(Exception ex) {
		ErrorLogger.showError(component, ex);
	}

	/**
	 * Reports the step the work is at, to the log.
	 */
	protected void setStatus(String text) {
		HgLogger.info(text);
	}

	public void launch() {
		final Cursor cursor = component != null ? component.getCursor() : null;
		if(component != null)
			component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Thread(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					execute();
				} catch(Exception ex) {
					error = ex;
				}
				final Exception result = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(component != null)
							component.setCursor(cursor);
						if(result == null)
							finished();
						else
							failed(result);
					}
				});
			}
		}, "BackgroundTask").start();
	}
}
