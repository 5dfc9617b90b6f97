package com.beldarex.doc;

import com.report.swing.ObjectTransferable;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * TabbedPane with draggable tabs.
 */
public class DraggableTabbedPane extends JTabbedPane implements DropTargetListener, DragSourceListener,
		DragGestureListener {

	/** Index of the dragged tab. */
	private int draggedTabIndex = -1;

	/**
	 * Constructor, places a drop target on the tabbedpane, and a drag gesture
	 * recognizer.
	 */
	public DraggableTabbedPane() {
		super();
		new DropTarget(this, this);
		DragSource.getDefaultDragSource()
				.createDefaultDragGestureRecognizer(this, // What component
															// to watch
															// for drag
															// events
				DnDConstants.ACTION_MOVE, // What kinds of drag events
											// to watch for
				this);
	}

	// Methods needed for DropTargetListener

	/**
	 * Empty
	 * 
	 * @param dtde
	 *            drop target drag event
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		// do nothing
	}

	/**
	 * Switches tab selection to the tab being dragged over.
	 * 
	 * @param dtde
	 *            drop target drag event
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		// A negative index means no drag started here (for example a single-tab pane), so drags
		// from elsewhere never change the selection.
		if (draggedTabIndex >= 0) {
			for (int i = 0; i < this.getTabCount(); i++) {
				// Hovering selects the tab under the cursor; that selection becomes the insertion
				// point used by drop.
				if (getBoundsAt(i).contains(dtde.getLocation())) {
					this.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Empty.
	 * 
	 * @param dtde
	 *            drop target drag event
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// do nothing
	}

	/**
	 * Empty.
	 * 
	 * @param dte
	 *            drop target event
	 */
	public void dragExit(DropTargetEvent dte) {
		// do nothing
	}

	/**
	 * Moves the tab.
	 * 
	 * @param dtde
	 *            drop target drag event
	 */
	public void drop(DropTargetDropEvent dtde) {
		if (draggedTabIndex >= 0) {
			Component tabComp = null;

			try {
				// Looked up reflectively so the call works even where JTabbedPane has no
				// getTabComponentAt; any failure just leaves tabComp null.
				java.lang.reflect.Method m = this.getClass().getMethod("getTabComponentAt", new Class[] { int.class });

				tabComp = (Component) m.invoke(this, new Object[] { new Integer(draggedTabIndex) });
			} catch (Exception ex) {
			}

			String title = getTitleAt(draggedTabIndex);
			Icon icon = getIconAt(draggedTabIndex);
			Component comp = getComponentAt(draggedTabIndex);

			// The target index is read before removing, so the tab lands exactly where it was
			// dropped.
			int tabIndex = this.getSelectedIndex();
			removeTabAt(draggedTabIndex);
			// Tooltip and per-tab icon are not carried over here; the icon is restored below and
			// the tooltip is lost.
			insertTab(title, null, comp, null, tabIndex);
			// Reselect the moved tab, since inserting may shift the selection.
			setSelectedIndex(tabIndex);

			if (tabComp != null) {
				try {
					java.lang.reflect.Method m = this.getClass().getMethod("setTabComponentAt",
							new Class[] { int.class, Component.class });
					m.invoke(this, new Object[] { new Integer(tabIndex), tabComp });
				} catch (Exception ex) {
				}
			}

			setIconAt(tabIndex, icon);
			// Reset so later drags from other sources are ignored until a new gesture starts.
			draggedTabIndex = -1;
		}
	}

	//
	// Methods for DragSourceListener
	//

	public void dragEnter(DragSourceDragEvent dsde) {
		// do nothing
	}

	public void dragOver(DragSourceDragEvent dsde) {
		// do nothing
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
		// do nothing
	}

	public void dragExit(DragSourceEvent dse) {
		// do nothing
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		draggedTabIndex = -1;
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		// With one tab there is nowhere to move it, so no drag starts and the index stays as it
		// was.
		if (this.getTabCount() > 1) {
			// The dragged tab is always the selected one, not necessarily the tab under the
			// gesture point.
			draggedTabIndex = this.getSelectedIndex();
			dge.startDrag(DragSource.DefaultMoveDrop, new ObjectTransferable(this, new DataFlavor(DraggableTabbedPane.class, "tab")), this);
		}
	}
}
