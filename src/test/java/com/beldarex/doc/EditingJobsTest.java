/*
 * Drives the document editor through whole editing jobs on the canvas and checks the model that
 * each job leaves behind. Each test runs its steps inside onEdt and works on the editor, window,
 * temporary folder and document that EditorFixture supplies. The tests insert fields, send
 * synthetic mouse and key events, and then read the figures, the property catalog and the toolbars
 * back. Steps run in a fixed order because later steps read the active field or selection that
 * earlier steps set.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvotec.util.LocaleSettings;
import com.report.swing.ColorButton;
import com.report.swing.RangeSlider;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/**
 * The jobs of editing on the canvas.
 */
class EditingJobsTest extends EditorFixture {
	@Test
	void insertSelectMoveResizeAndDeleteEachKind() throws Exception {
		onEdt(() -> {
			// The two arrays are paired by index: each kind inserted must yield a field of the
			// class at the same position, so both arrays must keep the same length and order.
			String[] kinds = { "text", "paragraph", "shape", "barcode", "chart", "dic", "if", "extension" };
			Class[] fields = { ParagraphField.class, ParagraphField.class, BoxShape.class, FieldInstance.class,
					FieldInstance.class, DictionaryField.class, IfBlockPanel.class, DocBlock.class };
			for (int i = 0; i < kinds.length; i++) {
				FieldInstance field = editor.insert(kinds[i]);
				assertEquals(fields[i], field.getClass(), kinds[i]);
				assertSame(field, editor.getActiveField());
				// Position and width are read before the gestures so the asserts can compare them
				// with the figure's own fields, which the drags change in place.
				Figure fig = (Figure) field.model;
				int x = fig.x, w = fig.width;
				// Pressing at (20, 20) and releasing at (50, 40) drags by 30 horizontally, so the
				// figure's x must grow by exactly 30.
				mouse(field, MouseEvent.MOUSE_PRESSED, 20, 20);
				mouse(field, MouseEvent.MOUSE_DRAGGED, 50, 40);
				mouse(field, MouseEvent.MOUSE_RELEASED, 50, 40);
				assertEquals(x + 30, fig.x, kinds[i]);
				// The field is looked up again from the active pane for the same figure, so the
				// handles used next belong to the field the pane holds after the move.
				field = editor.getActivePane().fieldOf(fig);
				java.awt.Rectangle east = field.getHandles()[3];
				// Handle 3 is the one this check drags for width. The press lands two pixels
				// inside its corner and the drag moves 20 pixels right at the same height, so the
				// width must grow by 20.
				mouse(field, MouseEvent.MOUSE_PRESSED, east.x + 2, east.y + 2);
				mouse(field, MouseEvent.MOUSE_DRAGGED, east.x + 22, east.y + 2);
				mouse(field, MouseEvent.MOUSE_RELEASED, east.x + 22, east.y + 2);
				assertEquals(w + 20, fig.width, kinds[i]);
			}
			// Every kind adds one figure, so the document holds eight. Deleting the selection then
			// removes only the last inserted field, which is still selected, and leaves nothing
			// active.
			assertEquals(kinds.length, doc().figures.size());
			editor.deleteSelection();
			assertEquals(kinds.length - 1, doc().figures.size());
			assertEquals(null, editor.getActiveField());
		});
	}

	@Test
	void extensionElementIsInsertedMovedAndEditedThroughTheSheet() throws Exception {
		onEdt(() -> {
			// Inserting the extension kind gives a document element whose extension object starts
			// as a clock, and a 20-pixel drag moves its x by 20.
			FieldInstance field = editor.insert("extension");
			DocElement ele = (DocElement) field.model;
			assertTrue(ele.ext instanceof EleClock);
			int x = ele.x;
			mouse(field, MouseEvent.MOUSE_PRESSED, 20, 20);
			mouse(field, MouseEvent.MOUSE_DRAGGED, 40, 20);
			mouse(field, MouseEvent.MOUSE_RELEASED, 40, 20);
			assertEquals(x + 20, ele.x);
			// Once the sheet shows the active field it offers a type row. Setting value writes
			// through to the extension's attribute, and setting type to Tick replaces the
			// extension object itself, which the sheet then reports back as Tick.
			editor.catalog.showFor(editor.getActiveField());
			assertTrue(editor.catalog.row("type") != null);
			editor.catalog.setAttr("value", "10:30:00");
			assertEquals("10:30:00", ele.ext.getAttribute("value"));
			editor.catalog.setAttr("type", "Tick");
			assertTrue(ele.ext instanceof EleTick);
			assertEquals("Tick", editor.catalog.attr("type"));
		});
	}

	@Test
	void propertySheetShowsAndEditsTheSelection() throws Exception {
		onEdt(() -> {
			// The sheet is bound to the inserted field. The fontStyle value is a comma list whose
			// names become flags on the first text run, so bold and shadow are set and italic
			// stays off, and reading the attribute returns the same list.
			FieldInstance box = editor.insert("paragraph");
			editor.showProperties();
			FormatCatalog catalog = editor.catalog;
			assertSame(box, catalog.element);
			assertTrue(catalog.row("fontStyle").component instanceof FontStylePanel);
			catalog.setAttr("fontStyle", "bold,shadow");
			TextAttributeCollector run = (TextAttributeCollector) editor.getActiveField().getTextRuns().get(0);
			assertTrue(run.bold && run.shadow && !run.italic);
			assertEquals("bold,shadow", catalog.attr("fontStyle"));
			// A hex colour string is parsed into the figure's fill, #ff0000 giving Color.RED.
			catalog.setAttr("fillColor", "#ff0000");
			assertEquals(Color.RED, ((Figure) editor.getActiveField().model).fillColor);
			// Showing page 6 moves the sheet's selected index to 6, and the show-panel action, run
			// with no event, brings it back to the first page.
			catalog.getPage(6).showFor(editor.getActiveField());
			assertEquals(6, catalog.selectedIndex);
			new ShowPanelAction(catalog, null).actionPerformed(null);
			assertEquals(0, catalog.selectedIndex);

			// An input element of type date gets its value from the value row's button, which
			// fills in %date%.
			FieldInstance input = editor.insertFigure(new InputElement(doc()));
			input.setProperty("type", "date");
			editor.showProperties();
			((ValueButton) editor.catalog.row("value").component).execute();
			assertEquals("%date%", ((InputElement) editor.getActiveField().model).value);

			// A cross table built on a one-row query reports its columns as fields, and refreshing
			// the field switches the sheet to page 2. The first field's name is compared
			// upper-cased, so the check holds in whichever case the database returns it.
			CrossTableSource source = new CrossTableSource(doc());
			source.source = "select 1 as a, 'x' as b";
			FieldInstance cross = FieldInstance.create(editor, source);
			cross.refresh();
			assertEquals(2, editor.catalog.selectedIndex);
			assertTrue(editor.catalog.row("dataItem").component instanceof DataItemPanel);
			List fields = editor.catalog.getFields();
			assertEquals("A", ((com.hg.data.Field) fields.get(0)).name.toUpperCase());
			// The dialog is given all names A, B, C and the preselected C, A. Its result lists the
			// chosen ones in the order of the full list, giving A,C.
			DocSelectDialog select = new DocSelectDialog(editor, new String[] { "A", "B", "C" }, new String[] { "C", "A" });
			assertEquals("A,C", select.getSelectedItems());
			editor.catalog.setAttr("dataItem", "A,C");
			assertEquals("A,C", source.dataItem);

			// With nothing selected the sheet shows the document itself, so title is written as a
			// document string.
			editor.getActivePane().select(null);
			assertTrue(editor.catalog.element instanceof DragData);
			editor.catalog.setAttr("title", "Report");
			assertEquals("Report", doc().getString("title"));
		});
	}

	@Test
	void valueFormsAndInsertingTheirValue() throws Exception {
		onEdt(() -> {
			ArrayList<OptionItem> items = new ArrayList<OptionItem>();
			OptionItem a = new OptionItem("A", "a");
			a.type = "combo";
			a.items = "1,One\n2,Two";
			items.add(a);
			OptionItem b = new OptionItem("B", "b");
			b.type = "textarea";
			items.add(b);
			// The initial text is key=value lines with entity-escaped values. The combo value 2
			// comes back as it is, and the textarea value decodes &amp; and &#10; into an
			// ampersand and a line break.
			ValueDialog dlg = new ValueDialog(items, "A=2\nB=x &amp; y&#10;z", editor);
			assertEquals("2", dlg.getResult("A"));
			assertEquals("x & y\nz", dlg.getResult("B"));

			editor.insert("paragraph");
			// The insert menu appends to the paragraph's current text, which starts as the
			// localised default paragraph label.
			InsertMenuPanel text = (InsertMenuPanel) editor.catalog.row("text").component;
			text.insert(" ${name}");
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph") + " ${name}", editor.getActiveField().getValue());
		});
	}

	@Test
	void shapeStyleToolbarChangesTheSelectedShapeAndFollowsIt() throws Exception {
		onEdt(() -> {
			FieldInstance shape = editor.insert("shape");
			// Toolbar controls are found by their localised labels. The colour is set and then
			// fireChange is called to pass it on to the selected shape.
			ColorButton fill = (ColorButton) find(editor, LocaleSettings.getString("doc.FillColor"));
			fill.setColor(Color.BLUE);
			fill.fireChange();
			((JComboBox) find(editor, LocaleSettings.getString("doc.LineWeight"))).setSelectedItem("3");
			((JComboBox) find(editor, LocaleSettings.getString("doc.LineStyle"))).setSelectedItem("5,2");
			((RangeSlider) find(editor, LocaleSettings.getString("doc.FullRotate"))).slider.setValue(45);
			((RangeSlider) find(editor, LocaleSettings.getString("doc.RectMargin"))).slider.setValue(8);
			// Line weight 3 is stored as a double width, the dash pattern as its string, and the
			// two slider values as rotation and padding.
			Figure fig = (Figure) editor.getActiveField().model;
			assertEquals(Color.BLUE, fig.fillColor);
			assertEquals(3.0, fig.lineWidth);
			assertEquals("5,2", fig.dashStyle);
			assertEquals(45, fig.rotation);
			assertEquals(8, fig.padding);

			// The toolbar follows the selection: a new shape shows a white fill, and selecting the
			// first shape again brings back its blue fill and weight 3.
			FieldInstance other = editor.insert("shape");
			assertEquals(Color.WHITE, fill.getColor());
			editor.select(editor.getActivePane().fieldOf(fig));
			assertEquals(Color.BLUE, fill.getColor());
			assertEquals("3", ((JComboBox) find(editor, LocaleSettings.getString("doc.LineWeight"))).getSelectedItem());
			((AbstractButton) find(editor, LocaleSettings.getString("doc.ClearShapeStyle"))).doClick();
			fig = (Figure) editor.getActiveField().model;
			assertEquals(null, fig.fillColor);
			assertEquals(0, fig.rotation);
			assertEquals(96, fig.width);
		});
	}

	@Test
	void colourMenuSwatchesAreGradients() throws Exception {
		onEdt(() -> {
			editor.insert("shape");
			// The gradient row's menu shows a shared popup whose component 1 is the panel of
			// swatch buttons. Clicking the button at index 5 stores gradient 6, one more than the
			// index, and the row's shown button takes the matching swatch icon.
			ColorPickerMenu menu = (ColorPickerMenu) editor.catalog.row("gradient").component;
			menu.showPopup();
			javax.swing.JPanel swatches = (javax.swing.JPanel) ColorPickerMenu.popupMenu.getComponent(1);
			((AbstractButton) swatches.getComponent(5)).doClick();
			assertEquals("6", ((Figure) editor.getActiveField().model).gradient);
			AbstractButton shown = (AbstractButton) ((ColorPickerMenu) editor.catalog.row("gradient").component).getComponent(1);
			assertSame(ColorPickerMenu.swatchIcons[6], shown.getIcon());
			// The popup is static, so it is hidden here to keep it from staying open for later
			// tests.
			ColorPickerMenu.popupMenu.setVisible(false);
		});
		BufferedImage img = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		// Drawn across 40 pixels from black to white, the blue channel is near 0 at x 1 and near
		// 255 at x 38.
		Checkerboard.draw(g, 0, 0, new java.awt.Rectangle(0, 0, 40, 10), Color.BLACK, Color.WHITE);
		assertTrue((img.getRGB(1, 5) & 0xff) < 40 && (img.getRGB(38, 5) & 0xff) > 215);
		// A gradient name past the swatches, such as 25, falls back to icon 0, while 7 maps to
		// icon 7.
		assertSame(ColorPickerMenu.swatchIcons[0], ColorPickerMenu.getSwatchIcon("25"));
		assertSame(ColorPickerMenu.swatchIcons[7], ColorPickerMenu.getSwatchIcon("7"));
	}

	@Test
	void styleLibraryKeepsStylesAndThePainterAppliesThem() throws Exception {
		onEdt(() -> {
			FieldInstance source = editor.insert("shape");
			// The style is set on the shape and committed with updateItem before the library reads
			// it. The library keeps its file in the temporary folder.
			source.setProperty("fillColor", Color.ORANGE);
			source.setProperty("arc", "12");
			editor.updateItem(source, true);
			StyleLibPanel lib = new StyleLibPanel(editor, tmp.toString());
			((AbstractButton) lib.toolbar.getComponent(0)).doClick();
			assertTrue(tmp.resolve(StyleLibPanel.styleFile).toFile().exists());
			StyleLibPanel again = new StyleLibPanel(editor, tmp.toString());
			assertEquals(1, again.items.size());

			// Applying the saved style to a paragraph copies fill and arc but keeps the
			// paragraph's text, and it leaves the style painter toggle off.
			FieldInstance target = editor.insert("paragraph");
			again.panel.setSelectedIndex(0);
			again.onOpen();
			Figure fig = (Figure) editor.getActiveField().model;
			assertEquals(Color.ORANGE, fig.fillColor);
			assertEquals(12, fig.arc);
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph"), editor.getActiveField().getValue());
			assertFalse(editor.stylePainter.toggle.isSelected());
		});
	}

	@Test
	void thumbnailIsGeneratedClearedAndViewed() throws Exception {
		onEdt(() -> {
			editor.insert("shape").setProperty("fillColor", Color.RED);
			// The generated thumbnail is as wide as the page. Clearing it with an empty string and
			// then firing stateChanged stores an empty thumb string in the document.
			editor.thumbnails.autoGenerateThumbnail();
			BufferedImage thumb = doc().getThumbnail();
			assertNotNull(thumb);
			assertEquals(doc().getPageSetup().getWidth(), thumb.getWidth());
			editor.thumbnails.setThumbnail("");
			editor.thumbnails.stateChanged(null);
			assertEquals("", doc().getString("thumb"));

			// On a 400 by 400 viewer, zoomBy(0.5) leaves zoom at 1.5, and the pan adds its dx and
			// dy to offsets of -100 on each axis.
			ImageViewer viewer = new ImageViewer();
			viewer.setSize(400, 400);
			viewer.setImage(thumb);
			viewer.zoomBy(0.5);
			viewer.pan(10, -5);
			assertEquals(1.5, viewer.zoom);
			assertEquals(-100 + 10, viewer.offsetX);
			assertEquals(-100 - 5, viewer.offsetY);
		});
	}

	@Test
	void thumbnailIsEditedInASecondWindow() throws Exception {
		onEdt(() -> {
			// The second window edits the thumbnail as its own document of kind $thumb$, whose
			// first figure is 240 wide. Closing that window hides it, and the main document's
			// thumbnail comes back 240 wide.
			Document2 sub = editThumbnail();
			assertEquals("$thumb$", sub.getCurrent().state.kind);
			assertEquals(240, ((Figure) sub.getDragData().figures.get(0)).width);
			sub.frame.dispatchEvent(new java.awt.event.WindowEvent(sub.frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
			assertFalse(sub.frame.isVisible());
			assertEquals(240, doc().getThumbnail().getWidth());
		});
	}

	/** the thumbnail opened in the second window: its editor */
	Document2 editThumbnail() {
		// Opens the thumbnail window and then searches every frame for one that is visible, is not
		// the fixture's own window, is a JFrame, and holds a Document2 as its first content
		// component. If several match, the last one found wins.
		editor.thumbnails.editThumbnail();
		Document2 sub = null;
		for (java.awt.Frame f : java.awt.Frame.getFrames())
			if (f != win && f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof Document2)
				sub = (Document2) ((JFrame) f).getContentPane().getComponent(0);
		// Fails the calling test when no such window opened.
		assertNotNull(sub);
		return sub;
	}

	@Test
	void generatedThumbnailIsEditedAtItsSizeAndKept() throws Exception {
		String path = tmp.resolve("thumb.xdoc").toString();
		onEdt(() -> {
			editor.thumbnails.autoGenerateThumbnail();
			int width = doc().getThumbnail().getWidth();
			// The sub-editor's first figure takes the generated thumbnail's width, so the edit
			// happens at the size the thumbnail was made.
			Document2 sub = editThumbnail();
			assertEquals(width, ((Figure) sub.getDragData().figures.get(0)).width);
			Figure rect = (Figure) sub.insert("shape").model;
			rect.fillColor = Color.RED;
			// Closing the window writes the red shape into the thumbnail. Saving and reopening
			// must keep both its width and the red pixel read at the shape's centre in figure
			// coordinates.
			sub.frame.dispatchEvent(new java.awt.event.WindowEvent(sub.frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
			doc().fileName = path;
			editor.saveDocument(false);
			editor.openUrl(path, "");
			assertEquals(width, doc().getThumbnail().getWidth());
			assertEquals(Color.RED.getRGB(), doc().getThumbnail().getRGB(rect.x + rect.width / 2, rect.y + rect.height / 2));
		});
	}

	@Test
	void capturedImagePastesIntoTheDocument() throws Exception {
		onEdt(() -> {
			BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
			// A 30 by 20 image put on the clipboard is pasted as an image shape of the same width
			// with a non-empty value.
			ScreenCapture.copyImageToClipboard(null, img);
			editor.getActivePane().paste();
			FieldInstance field = editor.getActiveField();
			assertTrue(field instanceof ImageShape);
			assertEquals(30, ((Figure) field.model).width);
			assertTrue(field.getValue().length() > 0);
		});
	}

	@Test
	void linkTargetsAndTheLinkOfText() throws Exception {
		onEdt(() -> {
			// Target names come from named figures and parameters, sorted, with the parameter
			// whose name starts with an underscore left out.
			editor.insert("shape").model.name = "zeta";
			editor.insert("text").model.name = "alpha";
			doc().params.add(new OptionItem("beta", ""));
			doc().params.add(new OptionItem("_hidden", ""));
			List names = new LinkTargetList(editor).getTargetNames();
			assertEquals("[alpha, beta, zeta]", names.toString());

			TextRun run = new TextRun(null, new TextAttributeCollector(doc()));
			// A non-empty href underlines the run and colours it blue, and an empty href removes
			// the underline again.
			run.applyAttribute("href", "http://example.com");
			assertEquals(1, run.getUnderline());
			assertEquals(Color.BLUE, run.getFontColor());
			run.applyAttribute("href", "");
			assertEquals(0, run.getUnderline());
		});
	}

	@Test
	void paragraphIsEditedAsStyledRuns() throws Exception {
		onEdt(() -> {
			ParagraphField field = (ParagraphField) editor.insert("paragraph");
			// The edit appends " one" at the end, bolds the first character and types an opening
			// parenthesis, which the editor closes itself, so the text ends with one().
			field.startEditing();
			RunEditor ed = field.getEditor();
			ed.setCaretPosition(ed.getText().length());
			ed.replaceSelection(" one");
			ed.select(0, 1);
			ed.applyAttribute("fontBold", "true");
			ed.setCaretPosition(ed.getText().length());
			ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '('));
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph") + " one()", ed.getText());
			// Stopping the edit writes the runs back to the field: the bold first character forms
			// one run and the rest of the text a second, plain run.
			field.stopEditing();
			List runs = editor.getActiveField().getTextRuns();
			assertEquals(2, runs.size());
			assertEquals(LocaleSettings.getString("doc.Insert.paragraph").substring(0, 1), ((TextAttributeCollector) runs.get(0)).text);
			assertTrue(((TextAttributeCollector) runs.get(0)).bold);
			assertFalse(((TextAttributeCollector) runs.get(1)).bold);
		});
	}
}
