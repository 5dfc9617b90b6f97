package com.beldarex.doc;

import com.report.swing.Resource;
import com.report.swing.ToolbarButton;

/**
 * The path of an image, with a button that chooses the file. A thumbnail panel that holds it hears
 * of each choice.
 */
public class ImageField extends ToolbarButton {
	public ThumbnailPanel thumbnail;
	private Document2 editor;

	public ImageField(Document2 editor) {
		this.editor = editor;
		setIcon(Resource.getIcon("img"));
		valueField.setRows(1);
	}

	protected void execute() {
		String path = editor.getResources().chooseImage();
		if (path != null) {
			setValue(path);
			if (thumbnail != null)
				thumbnail.stateChanged(null);
		}
	}
}
