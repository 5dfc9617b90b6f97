package com.beldarex.doc;

import java.awt.Container;

import javax.swing.BoxLayout;

/**
 * The layout of a DocToolBar: its components in one row (axis 2, BoxLayout.LINE_AXIS) or one
 * column (axis 3, BoxLayout.PAGE_AXIS) at their preferred sizes. What does not fit is moved into
 * the overflow menu by DocToolBar.setBounds.
 */
public class OverflowLayout extends BoxLayout {
	public OverflowLayout(Container target, int axis) {
		super(target, axis);
	}
}
