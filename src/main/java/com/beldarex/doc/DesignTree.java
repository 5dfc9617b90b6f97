/*
 * Shows a document's design entries (option items, groups, connections) as a Swing tree that acts
 * as both a drag source and a drop target. When a drag starts, the selected nodes are packed into
 * a DragData, an XML form, markup strings and a plain-text form, offered as three flavors.
 * Dropping option nodes onto another option node in this tree reorders the params list. A drop
 * from elsewhere that carries the paths flavor selects matching entities in the document.
 * selectedNodes is filled when a drag starts and cleared when the drag or drop ends; whether it is
 * empty decides which drop path runs.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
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
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.alvotec.util.Base64Codec;
import com.alvotec.util.Config;
import com.alvotec.util.RowSetUtil;
import com.report.swing.ErrorLogger;
import com.report.swing.ObjectTransferable;

public class DesignTree extends JTree implements DropTargetListener, DragSourceListener, DragGestureListener {
	private Document2 document;
	private DragData dragData;
	/**
	 * Holds the OptionItem user objects of the drag in progress; groups and connections are never
	 * added, so only option nodes take part in reordering.
	 */
	private ArrayList selectedNodes;
	/**
	 * Passed to TransferFlavors.createFigure for every dragged entry; the value -6 also switches
	 * the drag to a single placeholder string.
	 */
	public int dragMode;

	public DesignTree(Document2 document) {
		selectedNodes=new ArrayList();

		this.document=document;
		setCellRenderer(new NodeRenderer());
		setModel(new DesignTreeModel());

		setDragEnabled(true);
		// Constructing the DropTarget attaches it to this tree with the tree as its listener, so
		// the reference need not be kept.
		new DropTarget(this, this);
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	/**
	 * The reorder in drop edits the params of the DragData stored here, so this must run before
	 * internal drops.
	 */
	public void loadData(DragData dragData) {
		this.dragData=dragData;
		((DesignTreeModel)getModel()).loadData(document, dragData);
		updateUI();
		// getRowCount is re-read on each pass, so rows revealed by earlier expansions are also
		// expanded and the whole tree ends up open.
		for(int i=0;i<getRowCount();i++) {
			expandRow(i);
		}
	}

//drag

	public void dragGestureRecognized(DragGestureEvent dge) {
		TreePath[] paths=getSelectionPaths();
		// Nothing is selected, so no drag starts.
		if(paths==null) {
			return;
		}
		selectedNodes.clear();
		DragData dragData=new DragData();
		String value=null;
		StringBuffer title=new StringBuffer();
		StringBuffer userfriendly=new StringBuffer();
		ArrayList al=new ArrayList();
		for(int i=0;i<paths.length;i++) {
			DefaultMutableTreeNode entryNode=(DefaultMutableTreeNode)paths[i].getLastPathComponent();
			Object entry=entryNode.getUserObject();
			if(entry instanceof OptionItem) {
				selectedNodes.add(entry);
				// in mode -6 the first option is dragged as a ${label} placeholder text
				if(dragMode==-6) {
					// Only the first option builds the placeholder; later options still go into
					// params and markup.
					if(value==null) {
						value=(new StringBuffer("${")).append(((OptionItem)entry).label).append("}").toString();
					}
				}
				dragData.params.add(entry);
				// title is a comma-separated list: options a and b plus group g give "a,b,g",
				// while userfriendly joins without a separator, giving "${a}${b}g".
				if(title.length()>0) {
					title.append(",");
				}
				title.append(((OptionItem)entry).getSubmitValue());
				userfriendly.append(new StringBuffer("${").append(((OptionItem)entry).label).append("}").toString());
				al.add(makeMarkup(entry));
			}
			else if(entry instanceof GroupNode) {
				dragData.groups.put(((GroupNode)entry).name, entry);
				if(title.length()>0) {
					title.append(",");
				}
				title.append(((GroupNode)entry).name);
				userfriendly.append(((GroupNode)entry).name);
				al.add(makeMarkup(((GroupNode)entry).name));
			}
			else if(entry instanceof Config) {
				dragData.connections.put(((Config)entry).name, entry);
				if(title.length()>0) {
					title.append(",");
				}
				title.append(((Config)entry).name);
				userfriendly.append(((Config)entry).name);
				al.add(makeMarkup(((Config)entry).name));
			}
		}
		dragData.attributes.put("title", title.toString());
		Transferable trans;
		// Without a placeholder (mode is not -6 or no option was dragged), the markup array goes
		// out as PATH_LIST_FLAVOR; otherwise the placeholder goes out as PATH_FLAVOR. The XML and
		// plain-text flavors are offered in both cases.
		if(value==null) {
			String[] nodes=new String[al.size()];
			for(int i=0;i<nodes.length;i++) {
				nodes[i]=(String)al.get(i);
			}
			Object[] objs=new Object[]{nodes, TransferUtil.toXml(dragData, false), userfriendly.toString()};
			DataFlavor[] flavors=new DataFlavor[]{TransferFlavors.PATH_LIST_FLAVOR, TransferFlavors.docFlavor,  DataFlavor.stringFlavor};
			trans=new ObjectTransferable(objs, flavors);
		}
		else {
			Object[] objs=new Object[]{value, TransferUtil.toXml(dragData, false), userfriendly.toString()};
			DataFlavor[] flavors=new DataFlavor[]{TransferFlavors.PATH_FLAVOR, TransferFlavors.docFlavor,  DataFlavor.stringFlavor};
			trans=new ObjectTransferable(objs, flavors);
		}
		dge.startDrag(DragSource.DefaultMoveDrop, trans, this);
	}

	/**
	 * Builds a figure for one entry and returns its transfer form; groups and connections arrive
	 * here as their name strings.
	 */
	private String makeMarkup(Object entry) {
		Figure fig;
		if(entry instanceof OptionItem) {
			OptionItem option=(OptionItem)entry;
			String value=(new StringBuffer("${")).append(option.label).append("}").toString();
			fig=TransferFlavors.createFigure(document, dragMode, value, option.label);
			if(fig instanceof InputElement) {
				InputElement fld=(InputElement)fig;
				// A "data" option becomes a grid: a 24-high header row and a 144-high input row
				// (168 in total), with one 96-wide column per field parsed from option.key. For
				// example, three fields give colWidths "96,96,96" and width 288.
				if(option.type.equals("data")) {
					ElementBuilder frm=new ElementBuilder(document.getDragData());
					frm.name=option.label;
					frm.setProperty("value", (new StringBuffer("${")).append(option.label).append("}").toString());
					frm.visible="true";
					frm.headerRows=1;
					frm.height=168;
					frm.rowHeights="24,144";
					frm.colWidths="";
					if(option.key.length()>0) {
						RowSet rowSet=RowSetUtil.parseRowSet(option.key);
						if(rowSet.fieldSize()>0) {
							for(int i=0;i<rowSet.fieldSize();i++) {
								if(i>0) {
									frm.colWidths+=",";
								}
								frm.colWidths+=96;
								// Each column gets a header cell with the field name at row 0 and
								// a named input cell at row 1.
								RowElement rowContainer=new RowElement(frm.context);
								Figure.setText(rowContainer, rowSet.fieldAt(i).name);
								rowContainer.row=0;
								rowContainer.col=i;
								frm.children.add(rowContainer);
								InputElement fig2=new InputElement(frm.context);
								fig2.name=rowSet.fieldAt(i).name;
								fig2.row=1;
								fig2.col=i;
								frm.children.add(new RowElement(fig2));
							}
							frm.width=96*rowSet.fieldSize();
						}
					}
					// An empty key, or one that parses to no fields, leaves colWidths empty, so a
					// single column labelled with the option's label is built instead.
					if(frm.colWidths.length()==0) {
						frm.colWidths=""+96;
						RowElement rowContainer=new RowElement(frm.context);
						Figure.setText(rowContainer, option.label);
						rowContainer.row=0;
						rowContainer.col=0;
						frm.children.add(rowContainer);
						InputElement fig2=new InputElement(frm.context);
						fig2.name=option.label;
						fig2.row=1;
						fig2.col=0;
						frm.children.add(new RowElement(fig2));
					}
					fig=frm;
				}
				else {
					// Other types take their size from FieldSizes; "hidden" becomes an invisible
					// text field.
					Dimension dimens=FieldSizes.forType(option.type);
					fld.width=dimens.width;
					fld.height=dimens.height;
					if(option.type.equals("hidden")) {
						fld.type="text";
						fld.visible="false";
					}
					else {
						fld.type=option.type;
					}
					fld.option=option.items;
					fld.setAttribute("value", option.key);
					// Every type except text, password and date gets this borderSides setting.
					if(!fld.type.equals("text") && !fld.type.equals("password") && !fld.type.equals("date")) {
						fld.borderSides="11110000";
					}
				}
			}
			else if(fig instanceof ListElement) {
				((ListElement)fig).itemsText=Base64Codec.replace(option.items, ",", "=");
			}
		}
		else {
			// Groups and connections use their name as both the value and the label.
			fig=TransferFlavors.createFigure(document, dragMode, entry.toString(), entry.toString());
		}
		return TransferUtil.toTransferData(fig);
	}

	public void dragEnter(DropTargetDragEvent drop) {}
	/**
	 * While dragging over an option node that is not itself being dragged, the selection follows
	 * the cursor; drop later reads the parent of this selection.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		if(selectedNodes==null) return;
		TreePath path= getPathForLocation((int)dtde.getLocation().getX(), (int)dtde.getLocation().getY());
		if(path==null) return;
		Object node=path.getLastPathComponent();
		if(node!=null && (node instanceof DefaultMutableTreeNode) && ((DefaultMutableTreeNode)node).getUserObject() instanceof OptionItem) {
			Object entry=((DefaultMutableTreeNode)node).getUserObject();
			for(int i=0;i<selectedNodes.size();i++) {
				if(entry==selectedNodes.get(i)) return;
			}
			setSelectionPath(path);
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {}
	public void dragExit(DropTargetEvent dte) {}

	public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {}
	public void dragOver(DragSourceDragEvent dragSourceDragEvent) {}
	public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {}
	public void dragExit(DragSourceEvent dragSourceEvent) {}
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Clearing here lets a later drop from outside find the list empty and take the external
		// path.
		selectedNodes.clear();
	}


	public void drop(DropTargetDropEvent drop) {
		// An empty list means the drag did not start in this tree.
		if(selectedNodes.size()<=0) {
			Transferable trans=drop.getTransferable();
			DataFlavor[] flavors=trans.getTransferDataFlavors();
			for(int i=0;i<flavors.length;i++) {
				// Flavors are compared by identity, so only the exact pathsFlavor instance
				// matches.
				if(flavors[i]==TransferFlavors.pathsFlavor) {
					drop.acceptDrop(drop.getDropAction());
					try {
						String[] values=(String[])trans.getTransferData(flavors[i]);
						for(int j=0;j<values.length;j++) {
							String s=values[j];
							// Each string is looked up as a figure in the document's drag data;
							// entity instances with an id are selected in the document.
							FieldInstance fieldInstance=FieldInstance.create(document, DocUtils.findFigure(document.getDragData(), s));
							if(fieldInstance instanceof EntityInstance) {
								EntityData entityData=(EntityData)fieldInstance.model;
								if(entityData.entityId!=null) {
									document.select(entityData.entityId);
								}
							}
						}
						drop.dropComplete(true);
					}
					catch(Exception e) {
						ErrorLogger.log(e);
						drop.dropComplete(false);
					}
					return;
				}
			}
			// Without the paths flavor the drop is neither accepted nor rejected.
			return;
		}

		TreePath path= getPathForLocation((int)drop.getLocation().getX(), (int)drop.getLocation().getY());
		if(path!=null) {
			Object node=path.getLastPathComponent();
			if(node!=null && (node instanceof DefaultMutableTreeNode) && ((DefaultMutableTreeNode)node).getUserObject() instanceof OptionItem) {
				Object entry=((DefaultMutableTreeNode)node).getUserObject();
				for(int i=0;i<selectedNodes.size();i++) {
					// Dropping onto one of the dragged nodes does nothing; selectedNodes is still
					// cleared by dragDropEnd.
					if(entry==selectedNodes.get(i)) return;
				}

				// Dragged items are removed, then reinserted in selection order before the target.
				// For example, [A,B,C,D] with B and D dropped on A becomes [A,C], then [B,D,A,C].
				ArrayList options=dragData.params;
				for(int i=0;i<selectedNodes.size();i++) {
					options.remove(selectedNodes.get(i));
				}
				int index=options.indexOf(entry);
				for(int i=0;i<selectedNodes.size();i++) {
					options.add(index+i, selectedNodes.get(i));
				}
				dragData.updateParams();
				drop.getDropTargetContext().dropComplete(true);
				try {
					((TreeRoot)getSelectionPath().getParentPath().getLastPathComponent()).load();
				}
				catch(Exception e) {
					ErrorLogger.log(e);
				}
				updateUI();
			}
		}
		selectedNodes.clear();
	}

}
