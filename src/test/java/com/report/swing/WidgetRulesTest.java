/*
 * Exercises Swing helpers by building each component directly and checking the values it hands
 * back: Resource icons and their '&' composites, BackgroundTask's split between a worker thread
 * and the event thread, FormField values over several component kinds, and RowSetTableModel's
 * typed storage.
 */
package com.report.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.hg.data.Field;
import com.hg.data.RowSet;

/** The rules under the widgets; all run headless. */
class WidgetRulesTest {

	private static int pixel(ImageIcon icon, int x, int y) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// Draws the icon onto a transparent 16x16 image, so pixels of different icons can be
		// compared by their ARGB value.
		img.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		return img.getRGB(x, y);
	}

	@Test
	void compositeIconDrawsSecondOverFirstQuarter() {
		ImageIcon a = Resource.getIcon("add"), b = Resource.getIcon("delete"), ab = Resource.getIcon("add&delete");
		assertNotEquals(pixel(a, 0, 0), pixel(b, 0, 0), "placeholders differ by name");
		// The composite's top-left pixel matches the first icon, and its bottom-right pixel
		// matches the second.
		assertEquals(pixel(a, 0, 0), pixel(ab, 0, 0));
		assertEquals(pixel(b, 15, 15), pixel(ab, 15, 15));
		// A second request returns the same composite instance.
		assertSame(ab, Resource.getIcon("add&delete"));
		// A null name still yields an icon with an image.
		assertNotNull(Resource.getIcon(null).getImage());
	}

	@Test
	void backgroundTaskWorksOffTheEventThreadThenReportsOnIt() throws Exception {
		AtomicReference<String> trace = new AtomicReference<>("");
		// Counted down once by the first task's finished and once by the second task's failed.
		CountDownLatch done = new CountDownLatch(2);
		new BackgroundTask(null) {
			public void execute() {
				trace.set(trace.get() + "work:" + SwingUtilities.isEventDispatchThread());
			}

			public void finished() {
				trace.set(trace.get() + " finished:" + SwingUtilities.isEventDispatchThread());
				done.countDown();
			}
		}.launch();
		Exception boom = new Exception("boom");
		AtomicReference<Exception> failure = new AtomicReference<>();
		new BackgroundTask(null) {
			public void execute() throws Exception {
				throw boom;
			}

			public void finished() {
				fail("finished after a failure");
			}

			public void failed(Exception ex) {
				// Records the exception only when failed runs on the event thread.
				failure.set(SwingUtilities.isEventDispatchThread() ? ex : null);
				done.countDown();
			}
		}.launch();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// execute ran off the event thread, and finished ran on it.
		assertEquals("work:false finished:true", trace.get());
		assertSame(boom, failure.get());
	}

	@Test
	void editableComboValueIsTheItemValueOrTheTextTyped() {
		EditableCombo combo = new EditableCombo();
		combo.setEditable(true);
		combo.addItem(new ComboItem("_self", "Same window"));
		combo.addItem(new ComboItem("_top", "Top window"));
		FormField field = new FormField("target", "Target", combo);
		// A value that matches an item selects that item.
		field.setValue("_top");
		assertEquals(1, combo.getSelectedIndex());
		assertEquals("_top", field.getValue());
		// On an editable combo, a value that matches no item is kept as typed text.
		field.setValue("frame2");
		assertEquals("frame2", field.getValue());
		combo.getEditor().setItem("typed");
		assertEquals("typed", field.getValue());

		EditableCombo fixed = EditableCombo.createCombo(new String[] {"", "_xdata"}, "_xdata");
		fixed.setEditable(false);
		FormField f2 = new FormField("name", "Name", fixed);
		assertEquals("_xdata", f2.getValue());
		f2.setValue("unknown");
		// On a combo that isn't editable, an unknown value leaves "_xdata" selected.
		assertEquals("_xdata", f2.getValue(), "a fixed combo keeps its choice for an unknown value");
	}

	@Test
	void rowSetTableModelStoresEditsAsTheFieldType() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("QTY", Types.INTEGER));
		RowSet rs = new RowSet(fields);
		rs.add().set("NAME", "pen");
		RowSetTableModel model = new RowSetTableModel(rs);
		assertEquals(2, model.getColumnCount());
		assertEquals("QTY", model.getColumnName(1));
		// "12" is stored as Integer 12 in the INTEGER column, and Boolean.TRUE in the NAME column,
		// which has no type given, as "true".
		model.setValueAt("12", 0, 1);
		model.setValueAt(Boolean.TRUE, 0, 0);
		assertEquals(Integer.valueOf(12), rs.get(0).get("QTY"));
		assertEquals("true", rs.get(0).get("NAME"));
		// Empty text in the number column stores null.
		model.setValueAt("", 0, 1);
		assertNull(rs.getCellValue(0, 1), "empty text is no number");
	}

	@Test
	void formFieldReadsEachKindOfComponent() {
		JTextField text = new JTextField();
		FormField f = new FormField("a", "A", text);
		f.setValue("x");
		assertEquals("x", text.getText());
		ChoicePanel checks = new ChoicePanel(ChoicePanel.CHECKBOX, "a,Apple\nb,Banana\nc,Cherry");
		FormField g = new FormField("c", "C", checks);
		// Values given in any order come back in the panel's item order: "c,a" gives "a,c".
		g.setValue("c,a");
		assertEquals("a,c", g.getValue());
		ColorPopup color = new ColorPopup(java.awt.Color.RED);
		FormField h = new FormField("color", "Color", color);
		// A hex string sets the popup's colour.
		h.setValue("#00ff00");
		assertEquals(java.awt.Color.GREEN, color.getColor());
	}
}
