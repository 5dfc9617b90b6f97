package com.report.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A toolbar button that drops down its popup menu when pressed, at the side of ComponentRegistry's
 * showPopup that the mode names.
 */
public class BaseMenuItem extends JButton {
	public JPopupMenu popupMenu = new JPopupMenu();
	private int mode = ComponentRegistry.BELOW;

	public BaseMenuItem(String text, String icon) {
		super(text);
		if(icon != null && icon.length() > 0)
			setIcon(Resource.getIcon(icon));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(popupMenu.getComponentCount() > 0)
					ComponentRegistry.showPopup(BaseMenuItem.this, popupMenu, mode);
			}
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
