/*
 * Fires DocPanel.paste on its panel, which merges document data or entity references from the
 * system clipboard into the session.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class PasteAction extends CommandAction 
{
	final DocPanel panel;
	PasteAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.paste();
	}
}
