/*
 * Form of named fields laid out on a grid bag, each as an optional label followed by its component
 * and, when checkable is set, a check box. Fields are added first and then laid out, onto this
 * panel by layoutFields or onto a new panel by createPanel. A field's position in the fields list
 * decides its grid cell. Values are read and written by field name through findField.
 */
package com.report.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.alvotec.util.LocaleSettings;

/**
 * 一个表单面板
 */
public class FormPanel extends JPanel {
    
    public ArrayList fields = new ArrayList();
    
    /**
     * Number of label-and-component pairs placed on each grid row.
     */
    protected int columns = 1;
    
    protected boolean dirty = false;
    
    protected boolean checkable = false;
    
    /**
     * A Swing component has only one parent, so laying out both here and through layoutFields
     * leaves the components wherever the last layout put them.
     */
    protected JPanel createPanel() {
        JPanel panel = new JPanel();
        layoutComponents(panel);
        return panel;
    }
    
    public String getValue(String name) {
        FormField ff = findField(name);
        if(ff != null) return ff.getValue();
        return "";//$NON-NLS-1$
    }
    /**
     * Check boxes are assigned only while laying out with checkable set, so this must be called
     * after such a layout.
     */
    public boolean isChecked(String name) {
    	return findField(name).checkBox.isSelected();
    }
    public void setValue(String name, String value) {
        FormField ff = findField(name);
        if(ff != null) ff.setValue(value);
    }
    /**
     * Linear search that returns the first field with the given name, or null.
     */
    public FormField findField(String name) {
        for(int i = 0; i < fields.size(); i++) {
            FormField ff = (FormField)fields.get(i);
            if(ff.name.equals(name)) return ff;
        }
        return null;
    }
    public void addField(FormField ff) {
        fields.add(ff);
    }
    public void layoutFields() {
        layoutComponents(this);
    }
    private void layoutComponents(JPanel layoutPanel) {
        layoutPanel.setLayout(new GridBagLayout());

        GridBagConstraints CC = new GridBagConstraints();
        CC.fill = GridBagConstraints.HORIZONTAL;
        CC.anchor = GridBagConstraints.EAST;
        CC.gridwidth = 1;
        CC.gridheight = 1;
        for(int i = 0; i < fields.size(); i++) {
            FormField ff = (FormField)fields.get(i);
            if(ff != null && ff.component.isVisible()) {
                // i / columns is integer division, so ceil changes nothing and the row is just the
                // quotient. With columns 2, field 3 goes to row 1, with its label at x 2 and its
                // component at x 3. Hidden fields keep their index and leave a gap.
                CC.gridy = Integer.parseInt(String.valueOf(Math.round(java.lang.Math.ceil(i / columns))));
                CC.gridx = (i % columns) * 2;
                ff.component.setName(ff.name);
                // A field with an empty label gets no label cell, and its component spans both
                // cells of its pair.
                if(ff.label.length() == 0) {
                    CC.gridwidth = 2;
                }
                else {
                    CC.gridwidth = 1;
                    CC.weightx = 0;
                    CC.weighty = ff.weightY;
                    CC.fill = GridBagConstraints.NONE;
                    JLabel label = new FormLabel(
                    		ff.label.equals(" ") ? "" : " " +ff.label + ":" );//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                    if(ff.tooltip != null && ff.tooltip.length() > 0) {
                        label.setToolTipText(ff.tooltip);
                        label.setIconTextGap(0);
                        label.setIcon(Resource.getIcon("help"));//$NON-NLS-1$
                    }
                    label.setName("label__" + ff.name);//$NON-NLS-1$
                    layoutPanel.add(label, CC);
                    CC.gridx = (i % columns) * 2 + 1;
                }
                CC.weightx = 100;
                CC.weighty = ff.weightY;
                CC.fill = GridBagConstraints.BOTH;
                layoutPanel.add(ff.component, CC);
                if(checkable) {
                	CC.gridx++;
                	ff.checkBox = new JCheckBox("", false);
                	CC.weightx = 0;
                	layoutPanel.add(ff.checkBox, CC);
                }
            }
        }
    }
    
    public HashMap getValues() {
        HashMap map = new HashMap();
        for(int i = 0; i < fields.size(); i++) {
            FormField ff = (FormField)fields.get(i);
            map.put(ff.name, ff.getValue());
        }
        return map;
    }
    public void addFields(ArrayList fields) {
        this.fields.addAll(fields);
    }
    
    /**
     * Returns true when the field is empty, after showing a message and moving focus to the field;
     * the name must belong to an existing field.
     */
    public boolean checkRequired(String src) {
    	boolean flg = false;
    	if(getValue(src).length() == 0) {
    		JOptionPane.showMessageDialog(this, LocaleSettings.getString(
    				"swing.CanNotNull", findField(src).label));//$NON-NLS-1$
    		findField(src).component.requestFocus();
    		flg = true;
    	}
    	return flg;
    }
}
