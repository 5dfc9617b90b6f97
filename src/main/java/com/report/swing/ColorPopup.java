/*
 * A colour field that shows its value as hex text on a label filled with that colour, together
 * with one popup shared by every ColorPopup and ColorButton. The popup offers a "no colour"
 * button, a grid of 40 preset colours, an alpha slider and a "more colours" button that opens a
 * JColorChooser. Each component sets the static owner to itself before showing the popup, and
 * every handler routes its result to owner. A ColorPopup owner is updated with setColorValue and
 * fireValueChanged, and a ColorButton owner with setColor and fireChange. Because the popup,
 * slider and owner are static, only one colour edit can be in progress at a time.
 */
package com.report.swing;

import com.alvotec.util.ColorUtil;
import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorPopup extends BaseLabelPanel {
    public static JPopupMenu popup = new JPopupMenu();
    /**
     * Component that the popup, the slider and the chooser currently write to; handlers check its
     * type and do nothing for other types.
     */
    public static JComponent owner;
    public static JSlider alphaSlider;
    private static JPanel southPanel;
    private static JButton extraButton;

    static {
        popup.setLayout(new BorderLayout());

        MouseListener colorListener = new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                JLabel label = (JLabel) e.getSource();
                Color temp = label.getBackground();
                // A preset keeps its RGB but takes the slider's alpha, so a click on red with the
                // slider at 128 gives red at half opacity.
                Color c = new Color(temp.getRed(),temp.getGreen(),temp.getBlue(),
                				alphaSlider.getValue());

                String color = ColorUtil.toHex(c, true);
                popup.setVisible(false);

                if (owner instanceof ColorPopup) {
                    ((ColorPopup) owner).setColorValue(color);
                    ((ColorPopup) owner).fireValueChanged();
                }
                else if (owner instanceof ColorButton) {
                    ((ColorButton) owner).setColor(c);
                    ((ColorButton) owner).fireChange();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        };

        // Sets the owner to no colour: an empty value for a ColorPopup, null for a ColorButton.
        JButton noButton = new JButton(LocaleSettings.getString("doc.NoColor"));
        noButton.setPreferredSize(new Dimension(0,20));
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (owner instanceof ColorPopup) {
                    ((ColorPopup) owner).setColorValue("");
                    ((ColorPopup) owner).fireValueChanged();
                }
                else if (owner instanceof ColorButton) {
                    ((ColorButton) owner).setColor(null);
                    ((ColorButton) owner).fireChange();
                }

                popup.setVisible(false);
            }
        });

         popup.add(noButton, BorderLayout.NORTH);

        Color[] colors = {
            Color.black, new Color(0x993300), new Color(0x333300), new Color(0x003300),
            new Color(0x003366), new Color(0, 0, 0x80), new Color(0x333399),
            new Color(0x404040), new Color(0x800000), new Color(0xfc6600), new Color(0x808000), new Color(0x008000),
            new Color(0x008080), new Color(0x0000FF), new Color(0x666699),
            new Color(0x808080), new Color(0xFF0000), new Color(0xFF9900), new Color(0x99CC00), new Color(0x339966),
            new Color(0x33CCCC), new Color(0x3366FF), new Color(0x800080), new Color(0xC0C0C0),
            new Color(0xFF00FF), new Color(0xFFCC00), new Color(0xFFFF00), new Color(0x00FF00),
            new Color(0x00FFFF), new Color(0x00CCFF), new Color(0x993366), new Color(0xF0F0F0),
            new Color(0xff99cc), new Color(0xffcc99), new Color(0xffff99),new Color(0xccffcc),
            new Color(0xccffff), new Color(0x99ccff), new Color(0xcc99ff), new Color(0xffffff)
        };

        // Five rows of eight cells hold exactly the 40 presets in the array above, filled row by
        // row.
        JPanel colorPane = new JPanel(new GridLayout(5, 8));
        Border eb = ComponentRegistry.getCellBorder();

        for (int i = 0; i < colors.length; i++) {
            JLabel l = new JLabel();
            l.setOpaque(true);
            l.setBorder(eb);
            l.setBackground(colors[i]);
            // The tooltip is the hex form without alpha, since the presets are all opaque.
            l.setToolTipText(ColorUtil.toHex(colors[i], false));
            l.addMouseListener(colorListener);

            colorPane.add(l);
        }

        popup.add(colorPane, BorderLayout.CENTER);

        JButton moreButton = new JButton(LocaleSettings.getString("doc.MoreColor"));
        southPanel = new JPanel(new BorderLayout());
        southPanel.add(moreButton, BorderLayout.CENTER);
        southPanel.setPreferredSize(new Dimension(0,20));
        moreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseColor();
            }
        });

        alphaSlider = new JSlider(JSlider.VERTICAL);
	    alphaSlider.setMaximum(255);
	    alphaSlider.setMinimum(0);
        alphaSlider.setValue(255);
	    alphaSlider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                // Reset code sets owner to null before moving the slider, and this check makes
                // that reset leave the owner untouched.
                if(owner != null){
                    if (owner instanceof ColorPopup) {
                    	Color c = ((ColorPopup)owner).getColor();
                    	// With no current colour the alpha is applied to white, so moving the
                    	// slider on an empty field gives a white colour with that alpha.
                    	if(c==null) c = Color.WHITE;
                    	c = new Color(c.getRed(),c.getGreen(),c.getBlue(),alphaSlider.getValue());
					    ((ColorPopup)owner).setColorValue(ColorUtil.toHex(c, true));
					    ((ColorPopup)owner).fireValueChanged();
					}else if(owner instanceof ColorButton){
						Color c = ((ColorButton)owner).getColor();
                    	if(c==null) c = Color.WHITE;
                    	c = new Color(c.getRed(),c.getGreen(),c.getBlue(),alphaSlider.getValue());
						((ColorButton)owner).setColor(c);
					    ((ColorButton)owner).fireChange();
					}
				}
			}
		});
	    alphaSlider.setToolTipText(LocaleSettings.getString("doc.Transparency"));

        popup.add(alphaSlider, BorderLayout.EAST);
        popup.add(southPanel, BorderLayout.SOUTH);

        popup.setPopupSize(170, 150);
        // The south panel holds no extra button until setExtraButton adds one.
        extraButton = null;
    }

    protected String getTypeName() {
        return "color";
    }

    public ColorPopup(Color color) {
        this(color, null);
    }

    public ColorPopup(Color color, String iconFile) {
        // try to load icon
        if (iconFile != null) {
            setLabelIcon(Resource.getIcon(iconFile));
        }

        // A double click on the label skips the popup and opens the colour chooser directly for
        // this field.
        label.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    owner = ColorPopup.this;
                    chooseColor();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        // init color label
        setColorValue(ColorUtil.toHex(color, true));
    }

    // set alpha slider value first
    protected void showPopup() {
        try {
            owner = this;
            Color c = getColor();
            if(c!=null)
            	alphaSlider.setValue(c.getAlpha());
            else {
            	owner = null;
            	alphaSlider.setValue(255);
            	owner = this;
            }

            ComponentRegistry.showPopup(this, popup, 3);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The chooser starts from the owner's colour, or from black when a ColorPopup value cannot be
     * parsed. A result is written back only when the dialog returns a colour and it differs from
     * the current one, so Cancel or choosing the same colour fires no change event.
     */
    protected static void chooseColor() {
        Color initColor = Color.BLACK;
        Color current = null;

        if (owner instanceof ColorPopup) {
            current = ColorUtil.parseColor(((ColorPopup) owner).getValue(), null);
            if (current != null) initColor = current;
        }
        else if (owner instanceof ColorButton) {
            initColor = ((ColorButton) owner).getColor();
            current = initColor;
        }

        Color color = JColorChooser.showDialog(ComponentRegistry.getMainFrame(),
                                               LocaleSettings.getString("doc.Select",
                                                    LocaleSettings.getString("doc.Color")),
                                                    initColor);

        if (color != null && !color.equals(current)) {
            if (owner instanceof ColorPopup) {
                ((ColorPopup) owner).setColorValue(ColorUtil.toHex(color, true));
                ((ColorPopup) owner).fireValueChanged();
            }
            else if (owner instanceof ColorButton) {
                ((ColorButton) owner).setColor(color);
                ((ColorButton) owner).fireChange();
            }
        }
    }

    /**
     * Text shows the full value, alpha included, while the background drops alpha and the
     * foreground is the RGB inverse for contrast; for example 336699 gives a background of
     * 51,102,153 with text in 204,153,102. A value that cannot be parsed shows as white text on
     * black.
     */
    public void setColorValue(String color) {
        label.setText(color);
        Color c = ColorUtil.parseColor(color, Color.BLACK);
        label.setForeground(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
        label.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue()));
    }

    public Color getColor() {
        // Passes null rather than black as the fallback, so callers can tell an empty or
        // unreadable value from black.
        return ColorUtil.parseColor(getValue(), null);
    }

    public static void setExtraButton(JButton button) {
        // The previous extra button is removed first, so the south panel holds at most one; null
        // only removes it.
        if (extraButton != null) {
            southPanel.remove(extraButton);
        }
        if (button != null) {
            extraButton = button;
            southPanel.add(extraButton, BorderLayout.EAST);
        }
    }
}
