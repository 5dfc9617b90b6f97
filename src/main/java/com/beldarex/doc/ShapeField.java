package com.beldarex.doc;

import com.report.swing.FormContainer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The field of a shape drawn from path data (a BaseShape with shapeContent); its value is that
 * path. In a form it is the input of a shape: it draws the shape, and a click asks for the path.
 */
public class ShapeField extends FieldInstance implements FormContainer {
	public ShapeField(Document2 editor, BaseShape shape) {
		super(editor, shape);
	}

	/**
	 * The input of a shape in a form.
	 */
	public ShapeField(Document2 editor) {
		this(editor, new BaseShape(new DragData()));
		MouseListener[] ml = getMouseListeners();
		for (int i = 0; i < ml.length; i++)
			removeMouseListener(ml[i]);
		MouseMotionListener[] mml = getMouseMotionListeners();
		for (int i = 0; i < mml.length; i++)
			removeMouseMotionListener(mml[i]);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String path = document.promptText(getValue());
				if (path != null)
					setValue(path);
			}
		});
		setPreferredSize(new Dimension(64, 64));
	}

	protected String getTypeName() {
		return "shape";
	}

	public String getValue() {
		return ((BaseShape) model).shapeContent;
	}

	public void setValue(String path) {
		((BaseShape) model).shapeContent = path;
		repaint();
	}

	/**
	 * In a form, the shape over the whole field.
	 */
	protected void paintComponent(Graphics g) {
		if (getParent() instanceof DocPane) {
			super.paintComponent(g);
			return;
		}
		BaseShape shape = (BaseShape) model;
		shape.x = shape.y = 2;
		shape.width = getWidth() - 4;
		shape.height = getHeight() - 4;
		shape.paint((Graphics2D) g);
	}
}
