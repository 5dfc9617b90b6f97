package com.report.swing;

import com.alvotec.util.HgException;
import com.alvotec.util.HgLogger;
import com.alvotec.util.LocaleSettings;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Reports errors to the log and to the user, and asks the user simple questions. The owner of a
 * dialog may be any object: a component is used as the parent, anything else gives the main
 * frame.
 */
public class ErrorLogger {

	public static void log(Throwable t) {
		log(null, t);
	}

	/**
	 * Writes the error to the log. With a component as owner, the user is also shown it.
	 */
	public static void log(Object owner, Throwable t) {
		HgLogger.error(getMessage(t), t);
		if(owner instanceof Component)
			JOptionPane.showMessageDialog(parent(owner), getMessage(t),
					LocaleSettings.getString("swing.Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Logs the error and shows it. A tip (an HgException without a cause) is shown as a warning.
	 */
	public static void showError(Object owner, Throwable t) {
		boolean tip = HgException.isTip(t);
		if(tip)
			HgLogger.warn(getMessage(t));
		else
			HgLogger.error(getMessage(t), t);
		JOptionPane.showMessageDialog(parent(owner), getMessage(t), LocaleSettings.getString("swing.Error"),
				tip ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(String msg) {
		showMessage(null, msg);
	}

	public static void showMessage(Object owner, String msg) {
		JOptionPane.showMessageDialog(parent(owner), msg, LocaleSettings.getString("swing.Message"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Asks the user to confirm a deletion.
	 */
	public static boolean confirm() {
		return JOptionPane.showConfirmDialog(ComponentRegistry.getMainFrame(), LocaleSettings.getString("swing.ConfirmDelete"),
				LocaleSettings.getString("swing.Confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * The index of the item chosen, starting on sel, or -1 when cancelled.
	 */
	public static int choose(Object owner, String title, String[] items, int sel) {
		Object value = JOptionPane.showInputDialog(parent(owner), null, title, JOptionPane.QUESTION_MESSAGE, null,
				items, sel >= 0 && sel < items.length ? items[sel] : null);
		for(int i = 0; value != null && i < items.length; i++)
			if(items[i] == value)
				return i;
		return -1;
	}

	/**
	 * The indexes of the items chosen, or null when cancelled.
	 */
	public static int[] chooseMany(Object owner, String title, String[] items) {
		JList list = new JList(items);
		list.setVisibleRowCount(Math.min(items.length, 10));
		if(JOptionPane.showConfirmDialog(parent(owner), new JScrollPane(list), title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		return list.getSelectedIndices();
	}

	private static Component parent(Object owner) {
		return owner instanceof Component ? (Component)owner : ComponentRegistry.getMainFrame();
	}

	private static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}
}
