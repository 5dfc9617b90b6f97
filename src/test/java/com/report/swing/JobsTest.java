/*
 * Runs the Swing components in a real frame: each test shows its component through show, drives it
 * on the event thread with invokeAndWait, and checks the values it hands on. Tests that open modal
 * dialogs call the blocking method off the event thread and let a Timer or Dialogs close the
 * dialog, then check what it left behind. Every test is skipped when no display exists, and the
 * frame is disposed after each one.
 */
package com.report.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvotec.util.HgException;
import com.hg.data.Field;
import com.hg.data.RowSet;

/** The jobs of the Swing kit, each in a window; they need a display (CI runs them under Xvfb). */
class JobsTest {
	private JFrame frame;

	@BeforeEach
	void display() {
		// Skips the test, rather than failing it, when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@AfterEach
	void close() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
	}

	private void show(JComponent c) throws Exception {
		// invokeAndWait builds the frame on the event thread and returns only once the frame is
		// shown, so the test can use it at once.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("job");
			frame.getContentPane().add(c);
			frame.setSize(320, 200);
			frame.setVisible(true);
		});
	}

	/**
	 * Calls each mouse listener directly with a click at (2, 2) instead of posting an event, so
	 * the effect is complete when this returns; the tests call it only on the event thread.
	 */
	private static void click(Component c, int button) {
		for (MouseListener l : c.getMouseListeners())
			l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, button));
	}

	@Test
	void colorButtonTakesSwatchTransparencyAndNoColor() throws Exception {
		ColorButton button = new ColorButton("fill", "Fill", "cfill", Color.BLACK);
		AtomicReference<Color> got = new AtomicReference<>();
		// The owner is told of every colour change, and got keeps the latest value.
		button.owner = e -> got.set(((ColorButton) e.getSource()).getColor());
		show(button);
		SwingUtilities.invokeAndWait(() -> {
			button.doClick();
			// The popup and its slider are reached through ColorPopup's static fields.
			assertTrue(ColorPopup.popup.isVisible());
			JPanel swatches = (JPanel) ColorPopup.popup.getComponent(1);
			click(swatches.getComponent(16), MouseEvent.BUTTON1); // 0xFF0000
			assertEquals(Color.RED, got.get());
			// Moving the alpha slider keeps the chosen red and changes only the alpha, giving 255,
			// 0, 0 with alpha 100.
			ColorPopup.alphaSlider.setValue(100);
			assertEquals(new Color(255, 0, 0, 100), got.get());
			assertEquals(new Color(255, 0, 0, 100), button.getColor());
			BufferedImage icon = (BufferedImage) ((javax.swing.ImageIcon) button.getIcon()).getImage();
			assertEquals(new Color(255, 0, 0, 100).getRGB(), icon.getRGB(0, 14), "the bar shows the colour unblended");
			((JButton) ColorPopup.popup.getComponent(0)).doClick();
			assertNull(got.get());
		});
	}

	@Test
	void choicePanelTakesAChoiceOrATypedValue() throws Exception {
		// Each line is value,label: the combo shows Apple and Banana, while getValue returns a and
		// b.
		ChoicePanel panel = new ChoicePanel(ChoicePanel.TEXT, "a,Apple\nb,Banana");
		show(panel);
		SwingUtilities.invokeAndWait(() -> {
			EditableCombo combo = (EditableCombo) panel.getComponent(0);
			combo.setSelectedIndex(1);
			assertEquals("b", panel.getValue());
			JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
			// Text typed into the editor and confirmed with an action event becomes the value as
			// it stands.
			editor.setText("kiwi");
			editor.postActionEvent();
			assertEquals("kiwi", panel.getValue());
			// setValue finds the label for a known value and selects it.
			panel.setValue("a");
			assertEquals("Apple", combo.getSelectedItem().toString());
		});
	}

	@Test
	void editPopupMenuCopiesPastesSelectsAndDeletes() throws Exception {
		JTextField field = new JTextField("hello world");
		EditPopupMenu.install(field);
		show(field);
		SwingUtilities.invokeAndWait(() -> {
			// A right click opens the menu, which is itself one of the field's mouse listeners.
			click(field, MouseEvent.BUTTON3);
			EditPopupMenu menu = null;
			for (MouseListener l : field.getMouseListeners())
				if (l instanceof EditPopupMenu)
					menu = (EditPopupMenu) l;
			assertTrue(menu.isVisible());
			((JMenuItem) menu.getComponent(5)).doClick(); // select all
			assertEquals("hello world", field.getSelectedText());
			((JMenuItem) menu.getComponent(1)).doClick(); // copy
			((JMenuItem) menu.getComponent(3)).doClick(); // delete
			// Delete removes the whole selection, leaving the field empty, and paste then restores
			// the text from the clipboard.
			assertEquals("", field.getText());
			((JMenuItem) menu.getComponent(2)).doClick(); // paste
			assertEquals("hello world", field.getText());
		});
		// Read after the event-thread work has finished, the system clipboard still holds the
		// copied text.
		assertEquals("hello world", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void popupListButtonHandsOnTheNameChosen() throws Exception {
		ArrayList<String> got = new ArrayList<>();
		PopupListButton button = new PopupListButton(null) {
			public java.util.List getTargetNames() {
				return java.util.Arrays.asList("alpha", "beta");
			}
		};
		button.addActionListener(e -> got.add(e.getActionCommand()));
		show(button);
		SwingUtilities.invokeAndWait(() -> {
			// Clicking only opens the popup of target names; no action is fired yet.
			button.doClick();
			assertTrue(got.isEmpty(), got.toString());
			// The open popup is the first element of the current menu selection path.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			((JMenuItem) popup.getComponent(1)).doClick();
			// Choosing item 1 fires the action with that name, beta, as its command.
			assertEquals("[beta]", got.toString());
		});
	}

	@Test
	void formPanelReturnsValuesAndRequiresAField() throws Exception {
		FormPanel form = new FormPanel();
		InputField name = new InputField();
		form.addField(new FormField("name", "Name", name, "Your name"));
		form.addField(new FormField("size", "Size", EditableCombo.createCombo(new String[] {"A4", "A5"}, "A4")));
		form.layoutFields();
		show(form);
		// layoutFields puts a label before each field, so the first component is a FormLabel.
		SwingUtilities.invokeAndWait(() -> assertTrue(form.getComponent(0) instanceof FormLabel));
		Dialogs dialogs = new Dialogs();
		// While the name is empty, checkRequired opens a modal message; it is called off the event
		// thread so that Dialogs can close that message.
		assertTrue(form.checkRequired("name"));
		dialogs.stop();
		// Exactly one message was shown for the empty field.
		assertEquals(1, dialogs.texts.size());
		SwingUtilities.invokeAndWait(() -> {
			name.setText("Ann");
			// With a name entered, the check returns false and shows no message.
			assertFalse(form.checkRequired("name"));
			assertEquals("Ann", form.getValues().get("name"));
			assertEquals("A4", form.getValues().get("size"));
		});
	}

	@Test
	void baseDialogLaysOutItsFieldsAndClosesOnOk() throws Exception {
		com.beldarex.doc.BaseDialog dialog = new com.beldarex.doc.BaseDialog();
		TextEditor body = new TextEditor();
		dialog.fields.add(new FormField("to", "To", EditableCombo.createCombo(new String[] {"", "a@b.c"}, "")));
		FormField field = new FormField("body", "Body", body);
		field.rows = 5;
		dialog.fields.add(field);
		dialog.getContentPane().add(dialog.createContent(), java.awt.BorderLayout.CENTER);
		dialog.getContentPane().add(dialog.createButtonPanel(), java.awt.BorderLayout.SOUTH);
		dialog.layoutFields();
		dialog.setItemValue("to", "a@b.c");
		// A value that is not a string is shown as text, hence "42".
		dialog.setItemValue("body", 42);
		assertEquals("a@b.c", dialog.getItemValue("to"));
		assertEquals("42", dialog.getItemValue("body"));
		// rows = 5 gives the field a vertical weight of 5.0.
		assertEquals(5.0, dialog.findField("body").weightY);
		// Both fields are laid out in the same container.
		assertSame(body.getParent(), dialog.findField("to").component.getParent());
		// setVisible blocks while the dialog is open, so a one-shot timer presses the default
		// button 200 ms later; the dialog must be hidden once setVisible returns.
		Timer ok = new Timer(200, e -> dialog.getRootPane().getDefaultButton().doClick());
		ok.setRepeats(false);
		ok.start();
		dialog.setSize(300, 200);
		dialog.setVisible(true);
		assertFalse(dialog.isVisible());
	}

	@Test
	void rowSetDialogEditsTheRowSetShown() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("QTY", Types.INTEGER));
		RowSet rs = new RowSet(fields);
		rs.add().set("NAME", "pen");
		rs.add().set("NAME", "ink");
		// show blocks while the dialog is open, so the timer does the editing: it types 7 into row
		// 1, column 1 (QTY of ink), commits the edit and presses the first button of the button
		// panel.
		Timer edit = new Timer(200, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof RowSetDialog && w.isShowing()) {
					JTable table = ((RowSetDialog) w).table;
					table.editCellAt(1, 1);
					((JTextField) table.getEditorComponent()).setText("7");
					// stopCellEditing writes the typed text into the table model before the dialog
					// closes.
					table.getCellEditor().stopCellEditing();
					((JButton) ((JPanel) ((RowSetDialog) w).getContentPane().getComponent(1)).getComponent(0)).doClick();
				}
		});
		edit.start();
		RowSetDialog.show(rs);
		edit.stop();
		// The text 7 is stored as an Integer, following the INTEGER field type.
		assertEquals(Integer.valueOf(7), rs.get(1).get("QTY"));
		assertEquals("ink", rs.get(1).get("NAME"));
	}

	@Test
	void imageLinkPanelShowsTheImageOfALocalFile(@TempDir File dir) throws Exception {
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		File file = new File(dir, "red.png");
		ImageIO.write(red, "png", file);
		ImageLinkPanel panel = new ImageLinkPanel("Title", file.toURI().toString(), "http://127.0.0.1/");
		show(panel);
		BufferedImage shot = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		// The image appears only once it has loaded, so the panel is repainted every 50 ms for up
		// to 2.5 s until its centre turns red.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				panel.setSize(300, 150);
				panel.paint(shot.getGraphics());
			});
			if (shot.getRGB(150, 75) == Color.RED.getRGB())
				break;
		}
		assertEquals(Color.RED.getRGB(), shot.getRGB(150, 75));
		// The 20 by 20 image is scaled into the middle of the panel, which leaves the left edge
		// white.
		assertEquals(Color.WHITE.getRGB(), shot.getRGB(5, 75), "the image is scaled into the middle");
	}

	@Test
	void failedBackgroundTaskShowsTheError() throws Exception {
		// Dialogs is started before launch so that the error dialog is caught as soon as it opens.
		Dialogs dialogs = new Dialogs();
		JLabel owner = new JLabel("owner");
		show(owner);
		new BackgroundTask(owner) {
			public void execute() throws Exception {
				throw new HgException("disk full");
			}
		}.launch();
		// Waits up to 2.5 s for the error dialog to appear.
		for (int i = 0; i < 50 && dialogs.texts.isEmpty(); i++)
			Thread.sleep(50);
		dialogs.stop();
		// The exception's message shows up among the dialog's labels.
		assertTrue(dialogs.texts.get(0).contains("disk full"), dialogs.texts.toString());
	}
}
