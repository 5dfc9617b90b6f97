package com.beldarex.doc;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A command button of a DocToolBar: the action's icon, with its name as the tooltip. Clicked in
 * the toolbar's overflow menu, it leaves the menu open.
 */
public class ToolBarButton extends JButton {
	public ToolBarButton(Action action) {
		super(action);
		setHideActionText(true);
		setFocusable(false);
	}
}
