package com.beldarex.doc;

import com.report.swing.TextEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;

/**
 * The editor of the paragraphs of a text box, on the canvas: the text as its runs (TextRun) show
 * it, one line a paragraph. Typing goes into the run at the caret, Enter splits the paragraph,
 * deleting across runs and paragraphs joins them, and an attribute (Ctrl+B, Ctrl+I, Ctrl+U, or the
 * property sheet) goes to the selected part of the runs, which are split where the selection
 * starts and ends. commit writes the paragraphs back to the figure.
 */
public class RunEditor extends TextEditor implements DocumentListener {
	public DragData document;
	private Figure figure;
	private ApplyAction context;
	/** the paragraphs, each a list of its runs; the first block of each for its attributes */
	private List paragraphs = new ArrayList();
	private List blocks = new ArrayList();

	public RunEditor(Figure figure, Document2 view) {
		this.figure = figure;
		this.document = figure.context;
		context = new ApplyAction(this, view, null, null);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < figure.children.size(); i++) {
			if (!(figure.children.get(i) instanceof BlockElement))
				continue;
			BlockElement block = (BlockElement) figure.children.get(i);
			List runs = new ArrayList();
			for (int j = 0; j < block.children.size(); j++)
				if (block.children.get(j) instanceof TextAttributeCollector)
					runs.add(new TextRun(context, (TextAttributeCollector) ((Element2) block.children.get(j)).clone()));
			if (runs.isEmpty())
				runs.add(new TextRun(context));
			text.append(paragraphs.isEmpty() ? "" : "\n");
			for (int j = 0; j < runs.size(); j++)
				text.append(((TextRun) runs.get(j)).getText());
			paragraphs.add(runs);
			blocks.add(block);
		}
		if (paragraphs.isEmpty()) {
			ArrayList runs = new ArrayList();
			runs.add(new TextRun(context));
			paragraphs.add(runs);
			blocks.add(new BlockElement(document));
		}
		setText(text.toString());
		getDocument().addDocumentListener(this);
		setCaret(new RunCaret());
		setBackground(Color.WHITE);
		bind(KeyEvent.VK_B, "fontBold");
		bind(KeyEvent.VK_I, "fontItalic");
		bind(KeyEvent.VK_U, "fontUnderline");
	}

	private void bind(int key, String attribute) {
		getInputMap().put(KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK), attribute);
		getActionMap().put(attribute, new ApplyAction(this, context.view, attribute, null));
	}

	/** the paragraphs: lists of runs */
	public List getParagraphs() {
		return paragraphs;
	}

	// keeping the runs as the text changes

	public void insertUpdate(DocumentEvent e) {
		String text = getText().substring(e.getOffset(), e.getOffset() + e.getLength());
		int[] at = locate(e.getOffset());
		List runs = (List) paragraphs.get(at[0]);
		TextRun run = (TextRun) runs.get(at[1]);
		run.insertText(at[2], text);
		int p = at[0];
		int pos = at[2];
		int runIndex = at[1];
		int nl;
		// each new line splits the paragraph after it
		while ((nl = run.getText().indexOf('\n', pos)) >= 0) {
			TextRun rest = run.splitAt(nl);
			rest.setText(rest.getText().substring(1));
			List next = new ArrayList();
			next.add(rest);
			while (runs.size() > runIndex + 1)
				next.add(runs.remove(runIndex + 1));
			paragraphs.add(p + 1, next);
			blocks.add(p + 1, blocks.get(p));
			p++;
			runs = next;
			run = rest;
			runIndex = 0;
			pos = 0;
		}
		repaint();
	}

	public void removeUpdate(DocumentEvent e) {
		int start = e.getOffset(), end = start + e.getLength();
		int offset = 0;
		boolean[] join = new boolean[paragraphs.size()];
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			for (int r = 0; r < runs.size(); r++) {
				TextRun run = (TextRun) runs.get(r);
				String t = run.getText();
				int from = Math.max(start - offset, 0), to = Math.min(end - offset, t.length());
				if (from < to)
					run.setText(t.substring(0, from) + t.substring(to));
				offset += t.length();
			}
			// the line break after this paragraph was removed: the next one joins it
			join[p] = p + 1 < paragraphs.size() && offset >= start && offset < end;
			offset++;
		}
		for (int p = paragraphs.size() - 2; p >= 0; p--) {
			if (join[p]) {
				((List) paragraphs.get(p)).addAll((List) paragraphs.remove(p + 1));
				blocks.remove(p + 1);
			}
		}
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			for (int r = runs.size() - 1; r >= 0 && runs.size() > 1; r--)
				if (((TextRun) runs.get(r)).getText().length() == 0)
					runs.remove(r);
		}
		repaint();
	}

	private static int runsLength(List runs) {
		int n = 0;
		for (int i = 0; i < runs.size(); i++)
			n += ((TextRun) runs.get(i)).getText().length();
		return n;
	}

	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * Where the offset of the text lies: the paragraph, the run, and the position in the run; an
	 * offset between two runs lies at the end of the first.
	 */
	int[] locate(int offset) {
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			for (int r = 0; r < runs.size(); r++) {
				int len = ((TextRun) runs.get(r)).getText().length();
				if (offset < len || offset == len && (offset > 0 || r == runs.size() - 1))
					return new int[] { p, r, offset };
				offset -= len;
			}
			offset--;
		}
		List last = (List) paragraphs.get(paragraphs.size() - 1);
		return new int[] { paragraphs.size() - 1, last.size() - 1, ((TextRun) last.get(last.size() - 1)).getText().length() };
	}

	/**
	 * The run that the character after the offset is in.
	 */
	public TextRun getRunAt(int offset) {
		int[] at = locate(offset);
		return (TextRun) ((List) paragraphs.get(at[0])).get(at[1]);
	}

	/**
	 * Gives the selected text the attribute (TextRun.applyAttribute): the runs are split at the
	 * selection's ends, so only the selected part takes it; with nothing selected, the whole text.
	 */
	public void applyAttribute(String attribute, Object value) {
		int start = getSelectionStart(), end = getSelectionEnd();
		if (start == end) {
			start = 0;
			end = getText().length();
		}
		split(end);
		split(start);
		int offset = 0;
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			for (int r = 0; r < runs.size(); r++) {
				TextRun run = (TextRun) runs.get(r);
				int len = run.getText().length();
				if (offset >= start && offset + len <= end && len > 0)
					run.applyAttribute(attribute, value);
				offset += len;
			}
			offset++;
		}
		repaint();
	}

	/** splits the run at the offset, unless the offset is at one of its ends */
	private void split(int offset) {
		int[] at = locate(offset);
		List runs = (List) paragraphs.get(at[0]);
		TextRun run = (TextRun) runs.get(at[1]);
		if (at[2] > 0 && at[2] < run.getText().length())
			runs.add(at[1] + 1, run.splitAt(at[2]));
	}

	/**
	 * Writes the paragraphs back to the figure: each a paragraph of the attributes it was split
	 * from, holding its runs; the figure's other content stays after them.
	 */
	public void commit() {
		ArrayList others = new ArrayList();
		for (int i = 0; i < figure.children.size(); i++)
			if (!(figure.children.get(i) instanceof BlockElement))
				others.add(figure.children.get(i));
		figure.children.clear();
		for (int p = 0; p < paragraphs.size(); p++) {
			BlockElement block = (BlockElement) ((BlockElement) blocks.get(p)).clone();
			List runs = (List) paragraphs.get(p);
			for (int r = 0; r < runs.size(); r++)
				block.children.add(((TextRun) runs.get(r)).attributes);
			figure.children.add(block);
		}
		figure.children.addAll(others);
	}

	// drawing the runs, and the caret where they put it

	private int lineHeight(List runs) {
		int h = 0;
		for (int r = 0; r < runs.size(); r++)
			h = Math.max(h, (int) Math.ceil(((TextRun) runs.get(r)).measure(((TextRun) runs.get(r)).getFont(), "Ag").getHeight()));
		return h + 2;
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		ImageUtil.setRenderingHints(g2);
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		int start = getSelectionStart(), end = getSelectionEnd(), caret = getCaretPosition();
		int offset = 0, y = 2;
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			int h = lineHeight(runs), x = 2;
			for (int r = 0; r < runs.size(); r++) {
				TextRun run = (TextRun) runs.get(r);
				int len = run.getText().length();
				run.setSelection(Math.max(0, Math.min(len, start - offset)), Math.max(0, Math.min(len, end - offset)));
				run.paint(g2, x, y, h, 0);
				if (hasFocus() && start == end && caret >= offset && caret <= offset + len
						&& (caret < offset + len || r == runs.size() - 1)) {
					int cx = x + run.getWidthBetween(0, caret - offset);
					g2.setColor(Color.BLACK);
					g2.drawLine(cx, y + 1, cx, y + h - 1);
				}
				run.clearSelection();
				x += (int) run.getTextWidth();
				offset += len;
			}
			offset++;
			y += h;
		}
		g2.dispose();
	}

	public Dimension getPreferredSize() {
		int w = 0, h = 4;
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			int x = 4;
			for (int r = 0; r < runs.size(); r++)
				x += (int) ((TextRun) runs.get(r)).getTextWidth();
			w = Math.max(w, x + 8);
			h += lineHeight(runs);
		}
		return new Dimension(w, h);
	}

	/**
	 * The offset of the text at the point, as the runs lay it out.
	 */
	public int offsetAt(Point pt) {
		int offset = 0, y = 2;
		for (int p = 0; p < paragraphs.size(); p++) {
			List runs = (List) paragraphs.get(p);
			int h = lineHeight(runs);
			if (pt.y < y + h || p == paragraphs.size() - 1) {
				int x = 2;
				for (int r = 0; r < runs.size(); r++) {
					TextRun run = (TextRun) runs.get(r);
					int w = (int) run.getTextWidth();
					if (pt.x < x + w || r == runs.size() - 1)
						return offset + run.indexAtWidth(pt.x - x);
					x += w;
					offset += run.getText().length();
				}
				return offset;
			}
			offset += runsLength(runs) + 1;
			y += h;
		}
		return offset;
	}

	/**
	 * A caret that finds its place by the runs, and is drawn by the editor.
	 */
	private class RunCaret extends DefaultCaret {
		RunCaret() {
			setBlinkRate(0);
		}

		protected void positionCaret(MouseEvent e) {
			setDot(offsetAt(e.getPoint()));
		}

		protected void moveCaret(MouseEvent e) {
			moveDot(offsetAt(e.getPoint()));
		}

		public void paint(Graphics g) {
		}

		protected synchronized void damage(java.awt.Rectangle r) {
			if (getComponent() != null)
				getComponent().repaint();
		}
	}
}
