/*
 * Cuts by running the panel's copy and then its delete, so the selection is on the clipboard
 * before its items are removed.
 */
package com.beldarex.doc;

import com.report.swing.CommandAction;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class CutAction extends CommandAction 
{
	final DocPanel panel;
	CutAction(DocPanel panel, String name, ImageIcon icon, Object owner)
	{
		super(name, icon, owner);
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e)
	{
		panel.copy();
		panel.delete();
	}
}
