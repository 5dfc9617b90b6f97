package com.beldarex.doc;

/**
 * The user's libraries of resources, folders under the editor's folder (DocHelper.getDocDir): an
 * image is chosen from the last folder used, or from a library folder by its number.
 */
public class DocResources {
	/** the folders, by number: autosave, tmp, style, comp, img, shape and font */
	public static final String[] FOLDERS = { "autosave", "tmp", "style", "comp", "img", "shape", "font" };
	private Document2 editor;

	public DocResources(Document2 editor) {
		this.editor = editor;
	}

	/**
	 * An image file chosen where the last choice was made; null when cancelled.
	 */
	public String chooseImage() {
		return DocHelper.chooseFile(editor, new String[] { "$img" }, "");
	}

	/**
	 * An image file chosen in the library folder of the number (FOLDERS); null when cancelled.
	 */
	public String chooseImageByType(int type) {
		return DocHelper.chooseFile(editor, new String[] { "$img" }, DocHelper.getDocDir() + "/" + FOLDERS[type] + "/");
	}
}
