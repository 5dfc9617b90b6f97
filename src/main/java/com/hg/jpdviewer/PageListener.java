package com.hg.jpdviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Routes the events of the slide view (DocumentPanel and its PageView). The command picks the
 * action of a button or menu item: 0 previous page, 1 next page, 4 first page, 5 last page, 6 ask
 * for a page, 10 the typed page, 12 the animation setting and 13 the aspect setting. As a Runnable
 * it repaints the area the page view marked dirty.
 */
public class PageListener implements ActionListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, Runnable {
	private DocumentPanel panel;
	private int command;

	public PageListener(DocumentPanel panel) {
		this(panel, -1);
	}

	public PageListener(DocumentPanel panel, int command) {
		this.panel = panel;
		this.command = command;
	}

	public void actionPerformed(ActionEvent e) {
		PageView v = panel.pageView;
		if (command == 0) {
			v.previousPage();
		} else if (command == 1) {
			v.nextPage();
		} else if (command == 4) {
			v.firstPage();
		} else if (command == 5) {
			v.lastPage();
		} else if (command == 6) {
			v.promptPage();
		} else if (command == 10) {
			panel.goToTypedPage();
		} else if (command == 12) {
			panel.applyAnimationSetting();
		} else if (command == 13) {
			panel.applyAspectSetting();
		}
	}

	/**
	 * The right button opens the popup; any other click follows the link under the pointer, or
	 * turns to the next page.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			panel.pageView.showPopup(e.getPoint());
		} else {
			panel.pageView.followLink(e.getPoint());
		}
	}

	public void mousePressed(MouseEvent e) {
		panel.pageView.requestFocus();
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		panel.pageView.updateHover(e.getPoint());
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getWheelRotation() > 0) {
			panel.pageView.nextPage();
		} else if (e.getWheelRotation() < 0) {
			panel.pageView.previousPage();
		}
	}

	public void keyPressed(KeyEvent e) {
		panel.pageView.handleKey(e);
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void run() {
		PageView v = panel.pageView;
		if (v.dirtyRect != null) {
			v.repaint(v.dirtyRect);
		}
	}
}
