package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ErrorLogger;
import com.report.swing.InputField;
import com.report.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * The XML data source of the document shown (its xdataUrl): a file, a URL or XML text, typed or
 * chosen as a file. A new source is read into the document's XDATA, which the editor's data tree
 * shows, and then the listener is told; a source that can't be read shows its error and is kept,
 * its data empty.
 */
public class SourceSelector extends JPanel {
	public ActionListener listener;
	private Document2 editor;
	private InputField field = new InputField();

	public SourceSelector(Document2 editor) {
		super(new BorderLayout());
		this.editor = editor;
		field.setColumns(8);
		field.setToolTipText(LocaleSettings.getString("doc.DataSource"));
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				select(field.getText().trim());
			}
		});
		JButton choose = new JButton(Resource.getIcon("open"));
		choose.setToolTipText(LocaleSettings.getString("doc.DataSource"));
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(SourceSelector.this) == JFileChooser.APPROVE_OPTION)
					select(chooser.getSelectedFile().getPath());
			}
		});
		add(field, BorderLayout.CENTER);
		add(choose, BorderLayout.EAST);
	}

	/** Shows the source of the document shown. */
	public void refresh() {
		DragData doc = editor.getDragData();
		field.setText(doc == null ? "" : doc.xdataUrl);
	}

	/** Makes the source the document's and reads its data; "" leaves the document without data. */
	public void select(String source) {
		DragData doc = editor.getDragData();
		if (doc == null)
			return;
		doc.xdataUrl = source;
		doc.document = null;
		field.setText(source);
		try {
			doc.loadXData(null);
		} catch (Exception e) {
			ErrorLogger.showError(this, e);
		}
		editor.getActivePane().syncChanges();
		editor.showData();
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, source));
	}
}
