/*
 * Auto-pairs brackets and quotes as the user types in a text component, and opens completion
 * popups on certain keys. One shared listener is handed out by getInstance and attached with
 * install. keyTyped inserts the closing partner at the caret and then puts the caret back, so the
 * typed opening character lands in front of it. Typing { or [ right after a $, typing a dot, or
 * pressing Ctrl with 1 creates a CompletionPopup for the current owner, placed under the caret.
 */
package com.beldarex.doc;

import com.alvotec.util.HgLogger;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class BracketPairKeyListener implements KeyListener {
	/**
	 * Single instance shared by every component passed to install.
	 */
	private static BracketPairKeyListener instance;

	private Document2 owner;

	/**
	 * Each call replaces owner on the shared instance, so popups from all installed components use
	 * whichever Document2 was passed last.
	 */
	public static BracketPairKeyListener getInstance(Document2 owner) {
		if (instance == null)
			instance = new BracketPairKeyListener();
		instance.owner = owner;
		return instance;
	}

	public void keyTyped(KeyEvent e) {
		try {
			if (e.getSource() instanceof JTextComponent) {
				JTextComponent oText = (JTextComponent) e.getSource();
				char oKey = e.getKeyChar();
				int nPos = oText.getCaretPosition();
				// The two strings are parallel: the character at an index of oOrig is closed by
				// the one at the same index of oPair. For example, '(' sits at index 4, and index
				// 4 of oPair is ')'.
				String oOrig = "'\"<{([\u3016\u3010\u300a\uff08";
				String oPair = "'\">})]\u3017\u3011\u300b\uff09";
				if (oOrig.indexOf(oKey) >= 0) {
					// A selection is removed first and the caret moved to its start, so the
					// closing character goes where the selection began rather than at its end.
					if (oText.getSelectedText() != null
							&& oText.getSelectedText().length() > 0) {
						nPos = oText.getSelectionStart();
						oText.replaceSelection("");
						oText.setCaretPosition(nPos);
					}
					if (oText instanceof JTextArea) {
						((JTextArea) oText).insert(
								new StringBuffer()
										.append(oPair.charAt(oOrig.indexOf(oKey)))
										.toString(), nPos);
					} else {
						String oTxt = oText.getText();
						oText.setText(new StringBuffer().append(
								oTxt.substring(0, nPos)).append(
								oPair.charAt(oOrig.indexOf(oKey))).append(
								oTxt.substring(nPos)).toString());
					}
					// The caret goes back in front of the inserted closer. The event is not
					// consumed, so the component's own handling then inserts the typed opener
					// there, giving ( and ) with the caret between them.
					oText.setCaretPosition(nPos);

					// 当按下${时 弹出选择公式或函数选择菜单
					if (oKey == '{' && nPos > 0) {
						// nPos still points before the typed '{', so charAt(nPos - 1) is the
						// character just left of it.
						if (oText.getText().charAt(nPos - 1) == '$') {
							Point oPoint = oText.getCaret().getMagicCaretPosition();
							// The magic caret position can be null, in which case the popup is
							// placed at the top-left.
							if (oPoint == null) {
								oPoint = new Point(0, 0);
							}
							CompletionPopup pop = new CompletionPopup(owner);
							pop.showPopup(oText, "${", oPoint.x,
									oPoint.y + oText.getFont().getSize());
						}
					}

					// 当按下$[时 弹出选择公式或函数选择菜单
					if (oKey == '[' && nPos > 0) {
						if (oText.getText().charAt(nPos - 1) == '$') {
							Point oPoint = oText.getCaret().getMagicCaretPosition();
							if (oPoint == null) {
								oPoint = new Point(0, 0);
							}
							CompletionPopup pop = new CompletionPopup(owner);
							pop.showPopup(oText, "$[", oPoint.x,
									oPoint.y + oText.getFont().getSize());
						}
					}
				} else if (oKey == '%') {
					if (oText.getSelectedText() != null
							&& oText.getSelectedText().length() > 0) {
						nPos = oText.getSelectionStart();
						oText.replaceSelection("");
						oText.setCaretPosition(nPos);
					}
					// '%' is doubled only right after '{', so typing '{' then '%' yields {%%} with
					// the caret in the middle; elsewhere the key is left to normal handling.
					if (nPos > 0 && oText.getText().charAt(nPos - 1) == '{') {
						if (oText instanceof JTextArea) {
							((JTextArea) oText).insert(String.valueOf(oKey), nPos);
						} else {
							String oTxt = oText.getText();
							oText.setText(new StringBuffer().append(
									oTxt.substring(0, nPos)).append(oKey)
									.append(oTxt.substring(nPos)).toString());
						}
						oText.setCaretPosition(nPos);
					}
				} else if (oKey == '.') {
					Point oPoint = oText.getCaret().getMagicCaretPosition();
					if (oPoint == null) {
						oPoint = new Point(0, 0);
					}
					CompletionPopup pop = new CompletionPopup(owner);
					// Everything from the start of the text up to the caret is passed as the
					// prefix to complete; getText can throw, which the catch below logs.
					pop.showPopup(oText, oText.getText(0, nPos), oPoint.x, oPoint.y
							+ oText.getFont().getSize());
				}
			}
		} catch (Exception ex) {
			// Any failure is logged and swallowed, so the key event still reaches the component.
			HgLogger.error(ex);
		}
	}

	public void keyPressed(KeyEvent e) {
		if (e.getSource() instanceof JTextComponent) {
			JTextComponent oText = (JTextComponent) e.getSource();
			// The marker string "__FUNC_LIST__" is passed as the prefix in place of typed text.
			if (e.isControlDown() && e.getKeyChar() == '1') {
				Point oPoint = oText.getCaret().getMagicCaretPosition();
				if (oPoint == null) {
					oPoint = new Point(0, 0);
				}
				CompletionPopup pop = new CompletionPopup(owner);
				pop.showPopup(oText, "__FUNC_LIST__", oPoint.x, oPoint.y
						+ oText.getFont().getSize());
			}
		}
	}

	public void keyReleased(KeyEvent e) {

	}

	public static void install(Document2 owner, JTextComponent comp) {
		comp.addKeyListener(BracketPairKeyListener.getInstance(owner));
	}
}
