package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ErrorLogger;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

/**
 * A font's name, with a button that chooses one of the fonts there are.
 */
public class FontField extends ToolbarButton {
	public FontField() {
		setIcon(Resource.getIcon("text"));
	}

	protected void execute() {
		String[] names = XFont.getFontNames();
		int sel = ErrorLogger.choose(this, LocaleSettings.getString("swing.Select"), names,
				Math.max(0, java.util.Arrays.asList(names).indexOf(getValue())));
		if (sel >= 0)
			setValue(names[sel]);
	}
}
