/*
 * Turns Swing events into viewer commands. Each instance holds one command id and a JpdViewer,
 * plus a ToolPanel when it is built with the panel constructor. actionPerformed compares the id
 * with the command constants and calls the panel, its page view or the viewer. Mouse, key and
 * change events ignore the id and always go to the panel. The drag origin and drag flag are
 * static, so all instances share one drag in progress.
 */
package com.hg.jpdviewer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * JPD查看器用户界面的动作处理
 */
public class CommandHandler implements Action, ActionListener, MouseMotionListener, MouseListener, KeyListener, ChangeListener {
	public static final int CMD_FIT_ALL = 0;
	public static final int CMD_ZOOM_IN = 1;
	public static final int CMD_ZOOM_OUT = 2;
	/**
	 * 打印
	 */
	public static final int CMD_PRINT = 3;
	public static final int CMD_ZOOM_RESET = 6;
	public static final int CMD_ROTATE = 7;
	public static final int CMD_MIRROR = 8;
	public static final int CMD_VIEW_MODE = 12;
	/**
	 * 切换工具栏
	 */
	public static final int CMD_TOGGLE_BAR = 13;
	/**
	 * 切换导航
	 */
	public static final int CMD_TOGGLE_NAV = 14;
	/**
	 * 关于
	 */
	public static final int CMD_ABOUT = 15;
	/**
	 * 保存
	 */
	public static final int CMD_SAVE = 16;
	/**
	 * 上一页
	 */
	public static final int CMD_PREVIOUS_PAGE = 17;
	/**
	 * 下一页
	 */
	public static final int CMD_NEXT_PAGE = 18;
	/**
	 * 第一页
	 */
	public static final int CMD_FIRST_PAGE = 19;
	/**
	 * 最后一页
	 */
	public static final int CMD_LAST_PAGE = 20;
	/**
	 * 到某一页
	 */
	public static final int CMD_GO_TO_PAGE = 21;
	/**
	 * 打开文档
	 */
	public static final int CMD_OPEN = 22;
	public static final int CMD_SKIP_TWO = 26;
	public static final int CMD_SKIP_THREE = 27;
	public static final int CMD_SKIP_NONE = 28;
	public static final int CMD_GOTO_PANEL = 29;
	/**
	 * 合并文档
	 */
	public static final int CMD_MERGE_DATA = 30;

	/**
	 * 命令
	 */
	private int commandId;
	private ToolPanel frame;
	private JpdViewer viewer;

	/**
	 * Leaves frame null. An instance built here works only for commands the viewer handles alone:
	 * about, view mode, bar and navigation toggles, save, open, print and merge.
	 */
	public CommandHandler(JpdViewer v, int command) {
		viewer = v;
		commandId = command;
	}

	/**
	 * Takes the viewer from the panel's jpdViewer field, so panel commands and viewer commands
	 * both work on this instance.
	 */
	public CommandHandler(ToolPanel t, int command) {
		frame = t;
		viewer = t.jpdViewer;
		commandId = command;
	}

	/**
	 * 处理命令
	 */
	public void actionPerformed(ActionEvent event) {
		if (commandId == CMD_FIT_ALL) {
			frame.applyZoomFromField();
		}else if (commandId == CMD_ZOOM_IN) {
			frame.zoomIn();
		} else if (commandId == CMD_ZOOM_OUT) {
			frame.zoomOut();
		} else if (commandId == CMD_FIRST_PAGE) {
			frame.pageView.firstPage();
		} else if (commandId == CMD_PREVIOUS_PAGE) {
			frame.pageView.previousPage();
		} else if (commandId == CMD_NEXT_PAGE) {
			frame.pageView.nextPage();
		} else if (commandId == CMD_LAST_PAGE) {
			frame.pageView.lastPage();
		} else if (commandId == CMD_GO_TO_PAGE) {
			frame.pageView.goToTypedPage();
		} else if (commandId == CMD_SKIP_TWO) {
			frame.setFitMode(2);
		} else if (commandId == CMD_SKIP_THREE) {
			frame.setFitMode(3);
		} else if (commandId == CMD_SKIP_NONE) {
			frame.setFitMode(0);
		} else if(commandId==CMD_ABOUT){
			viewer.about();
		} else if (commandId == CMD_VIEW_MODE) {
			viewer.changeType();
		} else if (commandId == CMD_TOGGLE_NAV) {
			// A JCheckBoxMenuItem has already flipped its own selection before firing, so this
			// flips it back. The new visibility comes from the current view's state instead, and
			// each action inverts it once.
			if (event.getSource() instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
				item.setSelected(!item.isSelected());
			}
			viewer.setNavVisible(!viewer.getCurrentView().isNavigationVisible());
		} else if (commandId == CMD_TOGGLE_BAR) {
			if (event.getSource() instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
				item.setSelected(!item.isSelected());
			}
			viewer.setBarVisible(!viewer.getCurrentView().isToolBarVisible());
		} else if (commandId == CMD_SAVE) {
			// Save, open and print run only when the viewer reports them enabled; otherwise the
			// action is ignored without feedback.
			if (viewer.isSaveEnable())
				viewer.save();
		} else if (commandId == CMD_OPEN) {
			if (viewer.isOpenEnable()) {
				viewer.open();
			}
		} else if (commandId == CMD_PRINT) {
			if (viewer.isPrintEnable()) {
				viewer.print();
			}
		} else if (commandId == CMD_GOTO_PANEL) {
			frame.updateZoomForThumbs();
		} else if (commandId == CMD_MERGE_DATA) {
			viewer.mergeData();
		}
	}

	/**
	 * 鼠标拖动画时的拖动起点
	 */
	private static Point dragOrigin;

	/**
	 * 是否在拖动
	 */
	private static boolean dragging = false;

	/**
	 * 处理鼠标点击
	 */
	public void mouseClicked(MouseEvent event) {
		// The right button opens the popup menu at the click point. For a double click, AWT first
		// delivers a click with count 1, so handleClick runs before handleAltClick. Three or more
		// clicks fall back to handleClick.
		if (event.getButton() == MouseEvent.BUTTON3) {
			frame.pageView.showPopup(event.getPoint());
		} else {
			if (event.getClickCount() == 2) {
				frame.handleAltClick(event.getPoint());
			}else{
				frame.handleClick(event.getPoint());
			}
		}
	}

	public void mousePressed(MouseEvent event) {
		// Focus moves to the page view on each press, so later key presses go to that component.
		frame.getPageView() .requestFocus();
		dragOrigin = event.getPoint();
		dragging = true;
	}

	/**
	 * Ends the drag; drag events that follow are ignored until the next press sets a new origin.
	 */
	public void mouseReleased(MouseEvent event) {
		dragging = false;
	}

	public void mouseEntered(MouseEvent event) {

	}

	public void mouseExited(MouseEvent event) {

	}

	public void mouseDragged(MouseEvent event) {
		if (dragging) {
			Point point = event.getPoint();
			// The point is in page view coordinates and the view moves with each scroll, so the
			// offset from the press point is the movement since the previous event.
			frame.scrollBy(point.x - dragOrigin.x, point.y - dragOrigin.y);
		}
	}

	/**
	 * AWT sends move events only while no button is held, so pointer handling here never overlaps
	 * a drag.
	 */
	public void mouseMoved(MouseEvent event) {
		frame.handlePointerAction(event.getPoint());
	}

	public void keyTyped(KeyEvent e) {

	}

	public void keyPressed(KeyEvent e) {
		frame.pageView.handleKey( e);
	}

	public void keyReleased(KeyEvent e) {

	}

	/**
	 * Returns null for every key and putValue discards its input, so a component bound to this
	 * Action gets no text, icon or tooltip from it.
	 */
	public Object getValue(String key) {
		return null;
	}

	public void putValue(String key, Object value) {

	}

	public void setEnabled(boolean b) {

	}

	/**
	 * Always true, and setEnabled and the listener methods do nothing, so a bound component is
	 * never disabled through this Action.
	 */
	public boolean isEnabled() {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {

	}

	public void removePropertyChangeListener(PropertyChangeListener l) {

	}

	public void stateChanged(ChangeEvent e) {
		// The event is not inspected, so every change notification re-applies the zoom, whatever
		// its source.
		frame.applySliderZoom();
	}

}
