package com.report.swing;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action of a toolbar or a menu, named and with an icon. The name is also its tooltip, since a
 * toolbar shows only the icon. The owner is the object the action works for.
 */
public abstract class CommandAction extends AbstractAction {

	public CommandAction(String name, Icon icon) {
		this(name, icon, null);
	}

	public CommandAction(String name, Icon icon, Object owner) {
		super(name, icon);
		putValue(Action.SHORT_DESCRIPTION, name);
	}
}
