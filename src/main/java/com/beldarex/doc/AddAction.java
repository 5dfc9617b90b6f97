/*
 * Fires DocPanel.addNode on its panel, which adds a new item under each group root on the selected
 * tree path.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class AddAction extends CommandAction 
{
	final DocPanel panel;
	AddAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.addNode();
	}
}
