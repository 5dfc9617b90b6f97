/*
 * A Swing timer, started on construction and stopped by stop, checks the open windows every 100 ms
 * on the event thread. Each showing JDialog has its label texts collected into texts and is then
 * disposed. Create it before the call that opens a modal dialog, since that call blocks until the
 * dialog closes.
 */
package com.report.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Closes every modal dialog that opens while it runs, keeping the texts of its labels.
 */
class Dialogs {
	/**
	 * One entry per closed dialog, with each label's text followed by '|'.
	 */
	final List<String> texts = new ArrayList<>();
	private final Timer timer = new Timer(100, e -> {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				StringBuilder sb = new StringBuilder();
				collect(w, sb);
				texts.add(sb.toString());
				w.dispose();
			}
	});

	Dialogs() {
		timer.start();
	}

	void stop() {
		timer.stop();
	}

	/**
	 * Walks the component tree depth first, so labels are collected in the order of their
	 * containers.
	 */
	private static void collect(Component c, StringBuilder sb) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null)
			sb.append(((JLabel) c).getText()).append('|');
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, sb);
	}
}
