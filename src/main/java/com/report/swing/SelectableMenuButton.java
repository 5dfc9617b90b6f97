/*
 * A menu button whose drop-down items can each be picked as its current choice. Every item shares
 * one handler, which records the item's position in the popup menu and copies its icon, plus
 * either its text or a "title:text" tooltip, onto the button. It then forwards the event to the
 * optional itemListener. setSelectedIndex applies the same display update by index without firing
 * any event.
 */
package com.report.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A ButtonMenuItem that has a drop-down menu whose members can be selected to make them the
 * current one.
 */
public class SelectableMenuButton extends BaseMenuItem {

	private ActionListener itemListener;
	private ActionListener itemHandler;
	private boolean useItemText = false; //false is ToolTipText;
	private String title;
	private int selectedIndex = 0;
	
	public SelectableMenuButton(String name) {
		super(name,"");
		title = name;
		
		itemHandler = new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				JMenuItem menuItem = (JMenuItem)evt.getSource();
				// The index is the item's position among the popup's components, so it matches the
				// order of addItem calls.
				selectedIndex = popupMenu.getComponentIndex(menuItem);
				setIcon(menuItem.getIcon());
				if(useItemText)
					setText(menuItem.getText());
				else{
					// An item without text leaves the previous tooltip in place; with title
					// "Align" and item "Left" the tooltip becomes "Align:Left".
					if(menuItem.getText()!=null&&menuItem.getText().length()>0){
						setToolTipText(title!=null&&title.length()>0
							?title + ":" + menuItem.getText()
							:menuItem.getText());
					}
				}
				if(itemListener!=null){
					itemListener.actionPerformed(evt);
				}
			}
		};
	}
	
	public void setUseItemText(boolean b){
		useItemText = b;
	}
	
	public void addItem(String text){
		addItem(text,null);
	}
	
	public void addIcon(Icon icon){
		addItem(null,icon);
	}
	
	public void addItem(String text,Icon icon){
		JMenuItem menuItem = popupMenu.add(new JMenuItem());
		menuItem.setIcon(icon);
		menuItem.setText(text);
		menuItem.addActionListener(itemHandler);
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	public void setSelectedIndex(int index){
		// An index at or past the item count is ignored and leaves the selection unchanged.
		if(index<popupMenu.getComponentCount()){
			selectedIndex = index;
			JMenuItem item = (JMenuItem)popupMenu.getComponent(selectedIndex);
			setIcon(item.getIcon());
			if(useItemText)
				setText(item.getText());
			else{
				if(item.getText()!=null&&item.getText().length()>0){
					setToolTipText(title!=null&&title.length()>0
						?title + ":" + item.getText()
						:item.getText());
				}
			}
		}
	}
	
	public void setItemListener(ActionListener l){
		itemListener = l;
	}
}
