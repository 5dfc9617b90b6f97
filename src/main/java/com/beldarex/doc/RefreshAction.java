/*
 * Fires DocPanel.refresh on its panel, which reloads the selected node when that node is a group
 * root.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class RefreshAction extends CommandAction 
{
	final DocPanel panel;
	RefreshAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.refresh();
	}
}
