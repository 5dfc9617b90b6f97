/*
 * Holds a colour range as "from,to" text. Its button asks for each end in a colour chooser and
 * saves both ends as hex only if neither chooser is cancelled.
 */
package com.beldarex.doc;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.LocaleSettings;
import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

import java.awt.Color;

import javax.swing.JColorChooser;

/**
 * A range of colours, "from,to" (two hex colours), with a button that chooses both ends.
 */
public class ColorRangeField extends ToolbarButton {
	public ColorRangeField() {
		setIcon(Resource.getIcon("color"));
	}

	protected void execute() {
		// The appended comma and the limit of -1 give at least two parts, so a value without a
		// comma gets an empty second end.
		String[] ends = (getValue() + ",").split(",", -1);
		Color from = JColorChooser.showDialog(this, LocaleSettings.getString("doc.Color"), ColorUtil.parseColor(ends[0], Color.WHITE));
		if (from == null)
			return;
		Color to = JColorChooser.showDialog(this, LocaleSettings.getString("doc.Color"),
				ColorUtil.parseColor(ends.length > 1 ? ends[1] : "", Color.BLACK));
		if (to != null)
			setValue(ColorUtil.toHex(from, false) + "," + ColorUtil.toHex(to, false));
	}
}
