/*
 * Fires DocPanel.copy on its panel, which puts the selected group items on the system clipboard as
 * document XML and text.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class CopyAction extends CommandAction 
{
	final DocPanel panel;
	CopyAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.copy();
	}
}
