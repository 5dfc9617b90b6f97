package com.report.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that lists the names of getTargetNames in a popup when pressed. The name chosen is
 * handed to the button's action listeners as the action command.
 */
public abstract class PopupListButton extends JButton {

	public PopupListButton(Icon icon) {
		super(icon);
	}

	public abstract List getTargetNames();

	protected void fireActionPerformed(ActionEvent e) {
		if(e.getSource() != getModel()) {
			super.fireActionPerformed(e);
			return;
		}
		JPopupMenu popup = new JPopupMenu();
		List names = getTargetNames();
		for(int i = 0; i < names.size(); i++) {
			final String name = String.valueOf(names.get(i));
			popup.add(new JMenuItem(name)).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					fireActionPerformed(new ActionEvent(ev.getSource(), ActionEvent.ACTION_PERFORMED, name));
				}
			});
		}
		ComponentRegistry.showPopup(this, popup, ComponentRegistry.BELOW);
	}
}
