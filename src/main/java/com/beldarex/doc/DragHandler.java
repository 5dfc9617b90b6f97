package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.report.swing.Resource;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The drag types of the data panel's nodes, as buttons in a popup: the one chosen becomes the
 * panel's drag type. A type gives the page a figure (TransferFlavors.createFigure) or, for the XML
 * data, a function of the path (TreeTransferHandler): -1 count, -2 sum, -3 avg, -4 max, -5 min,
 * -6 the value as text, -7 xml, 10 xpath.
 */
public class DragHandler extends JPanel {
	/** the types: type, the key of its name, its icon */
	static final Object[][] TYPES = { { 0, "swing.Text", "text" }, { -6, "doc.a.Value", "stext" },
			{ 12, "doc.DragInput", "textfield" }, { 23, "doc.DragList", "dic" }, { 16, "doc.input.image", "img" },
			{ 22, "doc.DragBarcode", "barcode" }, { -1, "doc.DragCount", "gen" }, { -2, "doc.DragSum", "gen" },
			{ -3, "doc.DragAvg", "gen" }, { -4, "doc.DragMax", "gen" }, { -5, "doc.DragMin", "gen" },
			{ 10, "doc.DragXPath", "path" }, { -7, "doc.DragXml", "xtable" } };
	private DocPanel panel;

	public DragHandler() {
		super(new GridLayout(0, 1));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		for (int i = 0; i < TYPES.length; i++) {
			final int type = ((Integer) TYPES[i][0]).intValue();
			final String text = LocaleSettings.getString((String) TYPES[i][1]);
			final Icon icon = Resource.getIcon((String) TYPES[i][2]);
			JButton button = new JButton(text, icon);
			button.setHorizontalAlignment(JButton.LEFT);
			button.setBorderPainted(false);
			button.setName(String.valueOf(type));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (panel != null)
						panel.setDragType(type, text, icon);
					JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, DragHandler.this);
					if (popup != null)
						popup.setVisible(false);
				}
			});
			add(button);
		}
	}

	/** The panel whose drag type the buttons set. */
	public void attach(DocPanel panel) {
		this.panel = panel;
	}
}
