/*
 * Fires DocPanel.edit on its panel, the same method that a left double click in the tree calls.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class EditAction extends CommandAction 
{
	final DocPanel panel;
	EditAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.edit();
	}
}
