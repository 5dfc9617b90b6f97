/*
 * Modal dialog that edits page size and margins in pixels at 96 dpi, each mirrored by a read-only
 * centimetre field. setSettings loads a PageSetup through selectPaperSize and syncDimensions, and
 * collectSettings reads the six pixel fields back into the same settings object. Paper choice,
 * orientation radios, margin presets and the slider all act by rewriting pixel text and then
 * refreshing the mirrors. buildPaperPanel, run by the constructor, creates every widget these
 * methods use.
 */
package com.beldarex.doc;

import com.report.swing.ComponentRegistry;
import com.report.swing.EditableCombo;
import com.report.swing.InputField;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageSetupDialog extends BaseDialog {

	private InputField widthField;
	private InputField heightField;
	private InputField leftMarginField;
	private InputField topMarginField;
	private InputField rightMarginField;
	private InputField bottomMarginField;

	private JTextField widthCmField;
	private JTextField heightCmField;
	private JTextField leftMarginCmField;
	private JTextField topMarginCmField;
	private JTextField rightMarginCmField;
	private JTextField bottomMarginCmField;

	/**
	 * Filled in place by collectSettings; after setSettings this is the caller's own bean, so
	 * collectSettings then writes into that object.
	 */
	public PageSetup settings = new PageSetup(null);

	private EditableCombo paperCombo;
	public JRadioButton verticalRadio;
	public JRadioButton horizontalRadio;
	/**
	 * Fixed order width, height, left, top, right, bottom; collectSettings reads by index, so
	 * reordering here breaks it.
	 */
	private InputField[] marginFields;
	/**
	 * Range 0 to 100; moving it writes one value into all four margin fields.
	 */
	private JSlider marginSlider;

	/**
	 * The paper name is the selected item's string form, which for the last entry is the localized
	 * user-defined label.
	 */
	public PageSetup collectSettings() {
		settings.paperName = paperCombo.getSelectedItem().toString();
		int[] args = new int[marginFields.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = RowConverter.toInt(marginFields[i].getText());
		}

		// Indexes 2 to 5 follow marginFields: left, top, right, bottom.
		settings.setLeftMargin(args[2]);
		settings.setTopMargin(args[3]);
		settings.setRightMargin(args[4]);
		settings.setBottomMargin(args[5]);

		// Taken as shown, already ordered for the chosen orientation by syncDimensions.
		settings.width = args[0];
		settings.height = args[1];

		return settings;
	}

	/**
	 * Order matters: selectPaperSize sets the landscape radio and the combo, which rewrites width
	 * and height; margins follow; the closing syncDimensions orders width and height to match the
	 * radios.
	 */
	public void setSettings(PageSetup bean) {
		settings = bean;
		selectPaperSize(bean.width, bean.height);

		leftMarginField.setText(String.valueOf(bean.getLeftMargin()));
		topMarginField.setText(String.valueOf(bean.getTopMargin()));
		rightMarginField.setText(String.valueOf(bean.getRightMargin()));
		bottomMarginField.setText(String.valueOf(bean.getBottomMargin()));

		// For a square page both calls pass false, so neither radio is selected here.
		verticalRadio.setSelected(bean.width < bean.height);
		horizontalRadio.setSelected(bean.width > bean.height);
		// Needed even when the radios did not change, since then no change event runs
		// syncDimensions.
		syncDimensions();
	}

	public PageSetupDialog(Document2 doc) {
		super(doc);
		buildDialog();
		setModal(true);
	}

	public void buildDialog() {
		setTitle(LocaleSettings.getString("swing.PageSetup"));

		getContentPane().add(buildPaperPanel(), "Center");
		getContentPane().add(createButtonPanel(), "South");
		setSize(480, 220);

		centerWindow();
	}

	/**
	 * Lays out a GridBagLayout: row 1 paper and orientation, rows 2 to 4 pairs of label, pixel
	 * field and centimetre field, row 5 the margin bar.
	 */
	protected JPanel buildPaperPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(panelBorder);

		paperCombo = new EditableCombo();
		MediaSizeName[] sizes = { MediaSizeName.ISO_A3,
				MediaSizeName.ISO_A4, MediaSizeName.ISO_A5,
				MediaSizeName.ISO_B4, MediaSizeName.ISO_B5, };
		String[] names = { "A3", "A4", "A5", "B4", "B5" };
		// paper sizes in pixels at 96 dpi
		for (int i = 0; i < sizes.length; i++) {
			// Inches times 96, truncated by the int cast: A4 is 8.2677 by 11.6929 inches, giving
			// the label "A4 793x1122".
			MediaSize paper = MediaSize.getMediaSizeForName(sizes[i]);
			// A size the lookup cannot resolve is skipped, shifting the index of every later item.
			if (paper != null) {
				PaperSize size = new PaperSize(names[i] + " "
						+ (int) (96f * paper.getX(Size2DSyntax.INCH)) + "x"
						+ (int) (96f * paper.getY(Size2DSyntax.INCH)),
						(int) (96f * paper.getX(Size2DSyntax.INCH)),
						(int) (96f * paper.getY(Size2DSyntax.INCH)));
				paperCombo.addItem(size);
			}
		}
		paperCombo.addItem(new PaperSize("400x300", 400, 300));
		paperCombo.addItem(new PaperSize("640x480", 640, 480));
		paperCombo.addItem(new PaperSize("800x600", 800, 600));
		// A plain String, not a PaperSize; it must stay last because selectPaperSize casts every
		// earlier item to PaperSize.
		paperCombo.addItem(LocaleSettings.getString("doc.UserDefined"));

		// For a preset, copies its stored width and height and lets syncDimensions order them for
		// the orientation; the user-defined entry only re-syncs. The handler uses fields created
		// further down; the setSelectedIndex near the end of this method runs it once they exist.
		paperCombo.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				if (paperCombo.getSelectedItem() instanceof PaperSize) {
					PaperSize paper = (PaperSize) paperCombo.getSelectedItem();

					widthField.setText(String.valueOf(paper.width));
					heightField.setText(String.valueOf(paper.height));
				}
				syncDimensions();
			}
		});

		widthField = new InputField();
		heightField = new InputField();
		leftMarginField = new InputField();
		// Default margins of 96 px, one inch; String.valueOf of a float writes "96.0".
		leftMarginField.setText(String.valueOf(96f * 1f));
		rightMarginField = new InputField();
		rightMarginField.setText(String.valueOf(96f * 1f));
		topMarginField = new InputField();
		topMarginField.setText(String.valueOf(96f * 1f));
		bottomMarginField = new InputField();
		bottomMarginField.setText(String.valueOf(96f * 1f));

		widthCmField = createCmField();
		heightCmField = createCmField();
		leftMarginCmField = createCmField();
		rightMarginCmField = createCmField();
		topMarginCmField = createCmField();
		bottomMarginCmField = createCmField();
		// Needs all twelve fields created; width and height are still empty here.
		updateCmLabels();

		ActionListener refreshListener = new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				updateCmLabels();
			}
		};
		widthField.addActionListener(refreshListener);
		heightField.addActionListener(refreshListener);
		leftMarginField.addActionListener(refreshListener);
		rightMarginField.addActionListener(refreshListener);
		topMarginField.addActionListener(refreshListener);
		bottomMarginField.addActionListener(refreshListener);

		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(
				new JLabel(" " + LocaleSettings.getString("doc.Paper") + ":"),
				gbc);
		// Spanning two columns lines the combo up with the pixel and centimetre columns below.
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = 2;
		panel.add(paperCombo, gbc);

		verticalRadio = new JRadioButton(LocaleSettings
				.getString("doc.PaperVertical"), true);
		horizontalRadio = new JRadioButton(LocaleSettings
				.getString("doc.PaperHorizontal"));
		// Button change events also fire on rollover and press; repeating syncDimensions gives the
		// same pair each time, since min and max do not change.
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				syncDimensions();
			}
		};
		verticalRadio.addChangeListener(changeListener);
		horizontalRadio.addChangeListener(changeListener);
		ButtonGroup group = new ButtonGroup();
		JPanel wrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		wrap.setBorder(ComponentRegistry.createBorder());
		group.add(horizontalRadio);
		group.add(verticalRadio);
		wrap.add(verticalRadio);
		wrap.add(horizontalRadio);

		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.gridx = 4;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.PaperDirection") + ":"), gbc);

		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = 5;
		panel.add(wrap, gbc);

		// gridx walks columns 1 to 6 in each row: label, pixel field, centimetre field, then the
		// same for the second value.
		int gridx;
		gbc.gridwidth = 1;
		gridx = 1;
		gbc.gridy = 2;

		gbc.gridx = gridx++;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.a.Width") + ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(widthField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(widthCmField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.a.Height") + ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(heightField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(heightCmField, gbc);

		gridx = 1;
		gbc.gridy = 3;

		gbc.gridx = gridx++;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.PaperLeftMargin") + ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(leftMarginField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(leftMarginCmField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(
				new JLabel(" "
						+ LocaleSettings.getString("doc.PaperRightMargin")
						+ ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(rightMarginField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(rightMarginCmField, gbc);

		gridx = 1;
		gbc.gridy = 4;

		gbc.gridx = gridx++;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.PaperTopMargin") + ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(topMarginField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(topMarginCmField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(
				new JLabel(" "
						+ LocaleSettings.getString("doc.PaperBottomMargin")
						+ ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 50;
		gbc.gridx = gridx++;
		panel.add(bottomMarginField, gbc);

		gbc.weightx = 0;
		gbc.gridx = gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(bottomMarginCmField, gbc);

		// The margin bar starts under the first pixel field and spans five columns to the row's
		// end.
		gbc.gridy = 5;
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(" "
				+ LocaleSettings.getString("doc.PaperMargin") + ":"), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.weightx = 100;
		gbc.gridwidth = 5;

		// each preset button carries its margin in pixels as its name
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An unparsable name falls back to 0. The slider's listener fills the margin
				// fields; a preset equal to the slider's current value fires no change event,
				// leaving them as they are.
				marginSlider.setValue(RowConverter.toInt(((JButton) e
						.getSource()).getName(), 0));
			}
		};

		// 24, 48 and 96 px are 0.25, 0.5 and 1 inch at 96 dpi, all inside the slider's 0 to 100
		// range.
		String[][] items = {
				{ "24",
						LocaleSettings.getString("doc.Inch", "0.25") },
				{ "48",
						LocaleSettings.getString("doc.Inch", "0.5") },
				{ "96",
						LocaleSettings.getString("doc.Inch", "1") }, };
		JToolBar bar = new JToolBar();
		bar.setRollover(true);
		bar.setFloatable(false);
		bar.setBorder(ComponentRegistry.createBorder());
		for (int i = 0; i < items.length; i++) {
			JButton btn = new JButton(items[i][1]);
			btn.setName(items[i][0]);
			btn.addActionListener(l);
			bar.add(btn);
		}
		// Starts at 0 before its listener exists, so the one-inch defaults stay until the slider
		// moves.
		marginSlider = new JSlider(0, 100, 0);
		marginSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				String v = String.valueOf(((JSlider) e.getSource())
						.getValue());
				topMarginField.setText(v);
				leftMarginField.setText(v);
				rightMarginField.setText(v);
				bottomMarginField.setText(v);
				updateCmLabels();
			}
		});
		bar.add(marginSlider);
		panel.add(bar, gbc);

		// With all five ISO sizes present, index 4 is B5 (665x944); this runs the combo handler,
		// filling width and height for the first time.
		paperCombo.setSelectedIndex(4);

		marginFields = new InputField[] { widthField, heightField,
				leftMarginField, topMarginField, rightMarginField,
				bottomMarginField };

		return panel;
	}

	/**
	 * Preferred width of 60 px, also used as the minimum so GridBagLayout does not collapse the
	 * field.
	 */
	private JTextField createCmField() {
		JTextField tf = new JTextField();
		tf
				.setPreferredSize(new Dimension(60, tf
						.getPreferredSize().height));
		tf.setMinimumSize(tf.getPreferredSize());
		tf.setSize(tf.getPreferredSize());
		tf.setEditable(false);
		return tf;
	}

	private void updateCmLabels() {
		widthCmField.setText(formatCm(widthField.getText()) + "cm");
		heightCmField.setText(formatCm(heightField.getText()) + "cm");
		topMarginCmField.setText(formatCm(topMarginField.getText()) + "cm");
		leftMarginCmField.setText(formatCm(leftMarginField.getText()) + "cm");
		rightMarginCmField.setText(formatCm(rightMarginField.getText()) + "cm");
		bottomMarginCmField.setText(formatCm(bottomMarginField.getText()) + "cm");
	}

	/**
	 * 96 / 2.54 = 37.795 px per cm, so 96 px gives 2.54; the default-locale NumberFormat shows at
	 * most three fraction digits.
	 */
	private String formatCm(String pixels) {
		// pixels per centimetre at 96 dpi
		return NumberFormat.getNumberInstance().format(
				RowConverter.toInt(pixels) / 37.79527559);
	}

	/**
	 * Puts the shorter side into width for portrait and the longer side into width for landscape.
	 * Values that don't parse go through RowConverter.toInt.
	 */
	protected void syncDimensions() {
		// Example: 1122 and 793 become 793x1122 in portrait and 1122x793 in landscape.
		int width = RowConverter.toInt(widthField.getText());
		int height = RowConverter.toInt(heightField.getText());
		if (verticalRadio.isSelected()) {
			widthField.setText(String.valueOf(Math.min(width, height)));
			heightField.setText(String.valueOf(Math.max(width, height)));
		} else {
			widthField.setText(String.valueOf(Math.max(width, height)));
			heightField.setText(String.valueOf(Math.min(width, height)));
		}

		updateCmLabels();
	}

	/**
	 * The comparison uses the portrait form (width <= height) of both the page and each preset.
	 * The radio is set to landscape first so the original orientation is kept.
	 */
	private void selectPaperSize(int width, int height) {
		horizontalRadio.setSelected(width > height);
		if (width > height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		boolean found = false;
		// the last item is the user-defined entry
		for (int i = 0; i < paperCombo.getItemCount() - 1; i++) {
			// The cast holds because the loop bound leaves out the String entry.
			PaperSize size = (PaperSize) paperCombo.getItemAt(i);
			if (Math.min(size.width, size.height) == width
					&& Math.max(size.width, size.height) == height) {
				// Selecting fires the combo handler, which copies the preset and orders it using
				// the radio set above.
				paperCombo.setSelectedIndex(i);
				found = true;
				break;
			}
		}
		// No preset matches: the user-defined entry is chosen and the sizes written in portrait
		// form, e.g. 900x600 becomes 600x900 here and 900x600 again after setSettings' closing
		// syncDimensions.
		if (!found) {
			paperCombo.setSelectedIndex(paperCombo.getItemCount() - 1);
			widthField.setText(String.valueOf(width));
			heightField.setText(String.valueOf(height));
		}
	}

	/**
	 * A preset is returned as stored, portrait for the ISO sizes, not the orientation-ordered
	 * field values.
	 */
	public PaperSize getSelectedPaper() {
		if (paperCombo.getSelectedItem() instanceof PaperSize) {
			return (PaperSize) paperCombo.getSelectedItem();
		}
		return new PaperSize(LocaleSettings
				.getString("doc.UserDefined"), RowConverter.toInt(widthField
				.getText()), RowConverter.toInt(heightField
				.getText()));
	}
}
