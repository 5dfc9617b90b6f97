package com.report.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFileChooser;

/**
 * A text field for a file path; a double click chooses the file.
 */
public class FileField extends InputField {
	public FileField(int columns) {
		setColumns(columns);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2 && isEnabled()) {
					FileChooser chooser = new FileChooser(getText());
					if(chooser.showOpenDialog(FileField.this) == JFileChooser.APPROVE_OPTION)
						setText(chooser.getSelectedFile().getPath());
				}
			}
		});
	}
}
