/*
 * Fires DocPanel.delete on its panel, which removes the selected group items from the document and
 * reloads the tree.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DeleteAction extends CommandAction 
{
	final DocPanel panel;
	DeleteAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.delete();
	}
}
