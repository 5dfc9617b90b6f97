/*
 * Builds a Swing input panel from a newline-separated list of "name,label" lines and converts its
 * selection to and from one string, in one of four modes fixed at construction. TEXT and COMBO
 * fill an EditableCombo with ComboItems; RADIO adds grouped radio buttons and CHECKBOX adds check
 * boxes, storing each line's first field as the component name. setValue and getValue branch on
 * the same mode, so a string returned by getValue can be passed back to setValue.
 */
package com.report.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChoicePanel extends JPanel {
	public static final int TEXT=1,RADIO=2,CHECKBOX=3,COMBO=4;
	private int mode=TEXT;
	private EditableCombo editor;
	private ArrayList choices;
	
	public ChoicePanel(int mode,String values) {
		this.mode=mode;
		if (mode==TEXT || mode==COMBO)
			setLayout(new BorderLayout());
		else
			setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		
		// An empty list in CHECKBOX mode becomes one box named "true" with a blank label, so
		// getValue yields "true" or "".
		if (mode==CHECKBOX && values.length()==0)
			values="true,    ";
		// A line with one field uses it as both name and label, e.g. "b" gives name "b", label
		// "b"; fields after the second are ignored.
		String lines[]=values.split("\n");
		// The group makes the radio buttons mutually exclusive; it is filled only in RADIO mode.
		ButtonGroup bg=new ButtonGroup();
		if (mode==TEXT || mode==COMBO) {
			editor=new EditableCombo();
			// TEXT accepts typed input, while COMBO limits the choice to the listed items.
			editor.setEditable(mode==TEXT);
			add(editor,BorderLayout.CENTER);
		} else {
			choices=new ArrayList();
		}
		for (int c=0;c<lines.length;c++) {
			String name[]=lines[c].split(",");
			if (mode==TEXT || mode==COMBO) {
				editor.addItem(new ComboItem(name[0],name[name.length>1?1:0]));
			} else if (mode==RADIO) {
				JRadioButton rb=new JRadioButton(name[name.length>1?1:0],false);
				rb.setName(name[0]);
				bg.add(rb);
				add(rb);
				choices.add(rb);
			} else if (mode==CHECKBOX) {
				JCheckBox cb=new JCheckBox(name[name.length>1?1:0],false);
				cb.setName(name[0]);
				add(cb);
				choices.add(cb);
			}
		}
	}
	
	/**
	 * When nothing matches in TEXT, COMBO or RADIO mode, the current selection stays as it was.
	 */
	public void setValue(String value) {
		if (mode==TEXT || mode==COMBO) {
			for (int c=0;c<editor.getItemCount();c++) {
				if (((ComboItem)editor.getItemAt(c)).value.equals(value)) {
					editor.setSelectedIndex(c);
	    			break;
				}
			}
		} else if (mode==RADIO) {
			for (int c=0;c<choices.size();c++) {
				if (((JRadioButton)choices.get(c)).getName().equals(value)) {
					((JRadioButton)choices.get(c)).setSelected(true);
					break;
				}
			}
		} else {
			// For example, "a,c" checks boxes a and c and clears every other box.
			String values[]=value.split(",");
			for (int c=0;c<choices.size();c++) {
				boolean selected=false;
				for (int v=0;v<values.length;v++)
					if (((JCheckBox)choices.get(c)).getName().equals(values[v]))
						selected=true;
				((JCheckBox)choices.get(c)).setSelected(selected);
			}
		}
	}
	public String getValue() {
		if (mode==TEXT || mode==COMBO) {
			String value="";
			if (editor.getSelectedItem()!=null) {
				// An editable combo may hold typed text rather than a ComboItem, so toString is
				// used in that case.
				value=(editor.getSelectedItem() instanceof ComboItem)?(((ComboItem)editor.getSelectedItem()).value):editor.getSelectedItem().toString();
			}
			return value;
		} else if (mode==RADIO) {
			for (int c=0;c<choices.size();c++) {
				if (((JRadioButton)choices.get(c)).isSelected())
					return ((JRadioButton)choices.get(c)).getName();
			}
			return "";
		} else if (mode==CHECKBOX) {
			// Joins the checked names in panel order, e.g. "a,c", or returns "" when none is
			// checked.
			StringBuffer buf=new StringBuffer();
			for (int c=0;c<choices.size();c++) {
				if (((JCheckBox)choices.get(c)).isSelected()) {
					if (buf.length()>0)
						buf.append(",");
					buf.append(((JCheckBox)choices.get(c)).getName());
				}
			}
			return buf.toString();
		}
		return "";
	}
}
