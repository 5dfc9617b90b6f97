package com.report.swing;

import com.alvotec.util.LocaleSettings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A dialog holding a form of FormFields, with OK and Cancel buttons. The fields are read and
 * written by name; createContent gives the panel they are laid out in.
 */
public class FormDialog extends JDialog {
	protected FormPanel form = new FormPanel();
	/** The FormFields of the dialog, shared with its form panel. */
	public ArrayList fields = form.fields;
	protected Border panelBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);

	public FormDialog(Frame owner) {
		super(owner);
	}

	/**
	 * The buttons of createButtonPanel: OK runs accept and Cancel runs cancel.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = new ArrayList();
		JButton ok = new JButton(LocaleSettings.getString("swing.OK"), Resource.getIcon("ok"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accept();
			}
		});
		buttons.add(ok);
		JButton cancel = new JButton(LocaleSettings.getString("swing.Cancel"), Resource.getIcon("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttons.add(cancel);
		return buttons;
	}

	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ArrayList buttons = createButtons();
		for(int i = 0; i < buttons.size(); i++)
			panel.add((JButton)buttons.get(i));
		getRootPane().setDefaultButton((JButton)buttons.get(0));
		return panel;
	}

	/**
	 * The panel layoutFields lays the fields out in.
	 */
	protected JPanel createContent() {
		form.setBorder(panelBorder);
		return form;
	}

	/**
	 * Gives each field its height and its share of extra height, then lays the fields out in the
	 * content panel if createContent made one.
	 */
	public void layoutFields() {
		for(int i = 0; i < fields.size(); i++) {
			FormField ff = (FormField)fields.get(i);
			if(ff.height > 0)
				ff.component.setPreferredSize(new Dimension(ff.component.getPreferredSize().width, ff.height));
			if(ff.rows > 0)
				ff.weightY = ff.rows;
		}
		if(form.getParent() != null) {
			form.layoutFields();
			validate();
		}
	}

	public FormField findField(String name) {
		return form.findField(name);
	}

	/**
	 * The value of the field, or "" when there is none of that name.
	 */
	public String getItemValue(String name) {
		return form.getValue(name);
	}

	public void setItemValue(String name, Object value) {
		form.setValue(name, value == null ? "" : value.toString());
	}

	/**
	 * True when the field is empty, after telling the user it must be filled.
	 */
	public boolean isItemEmpty(String name) {
		return form.checkRequired(name);
	}

	public void centerWindow() {
		setLocationRelativeTo(getOwner());
	}

	/**
	 * OK: closes the dialog. Subclasses check and store the values first.
	 */
	public void accept() {
		setVisible(false);
	}

	public void cancel() {
		setVisible(false);
	}
}
