/*
 * Swing panel that shows an XML document as a lazily loaded tree, with a search bar above it and a
 * field below it that shows the selected node's value. setRoot builds a fresh XmlTree and wires
 * its selection to the value field. search and selectNode walk the tree row by row, expanding each
 * row so that its children load and become further rows. When editing is on, Enter in the value
 * field or the OK button passes the tree and the edited text to the listener.
 */
package com.hg.swing.xml;

import com.report.swing.ComponentRegistry;
import com.report.swing.InputField;
import com.alvotec.util.LocaleSettings;
import com.report.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Element;
import org.dom4j.Node;

public class XmlPanel extends JPanel implements ActionListener {
	
	private InputField searchField, valueField;
	
	private JButton okButton;
	
	public XmlTree tree;
	
	private JScrollPane scrollPane;
	
	private JToolBar toolBar;
	
	/**
	 * Editing is possible only while a tree is shown; setRoot(null) calls this with false.
	 */
	public void setEditing(boolean editing) {
		valueField.setEditable(editing && tree != null);
		okButton.setVisible(editing && tree != null);
	}
	
	public XmlValueListener listener;
	
	/**
	 * Rows are expanded one at a time as the loop passes them, so the walk reaches nodes not yet
	 * loaded. Matching is by object identity with the dom4j node, and a node outside this document
	 * leaves every row expanded and nothing newly selected.
	 */
	public void selectNode(Node node) {
		if(node != null) {
			int row = 0;
			do {
				if(tree == null) return;
				tree.expandRow(row);
				XmlElementNode treeNode = (XmlElementNode)tree.getPathForRow(row).getLastPathComponent();
				Object o = treeNode.getUserObject();
				if ((o instanceof XmlAttributeNode && ((XmlAttributeNode)o).attribute == node) 
						|| (o instanceof XmlElementWrapper && ((XmlElementWrapper)o).element == node)) {
					tree.setSelectionRow(row);
					tree.scrollPathToVisible(tree.getPathForRow(row));
					return;
				}
				row++;
			} while(row < tree.getRowCount());
		}
		return;
	}
	
	public JToolBar getToolBar() {
		return toolBar;
	}
	
	/**
	 * The top bar holds an inner tool bar, exposed by getToolBar for extra buttons, plus the
	 * search field and search button; the bottom bar holds the read-only value field and a hidden
	 * OK button that setEditing reveals.
	 */
	public XmlPanel() {
		this.setLayout(new BorderLayout());
		JToolBar tb = new JToolBar(LocaleSettings.getString("swing.ToolBar")); //$NON-NLS-1$
		tb.setLayout(new BorderLayout());
        tb.setRollover(true);
        tb.setFloatable(false);
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setBorder(BorderFactory.createEmptyBorder());
        tb.add(toolBar, BorderLayout.WEST);
        searchField = new InputField();
        // Enter with blank input does nothing here, while the search button reports blank input in
        // a dialog.
        searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(searchField.getText().trim().length() > 0) {
					search();
				}
			}
        });
        tb.add(searchField, BorderLayout.CENTER);
        JButton searchBtn = new JButton(Resource.getIcon("query"));//$NON-NLS-1$
        searchBtn.setToolTipText(LocaleSettings.getString("swing.Search")); //$NON-NLS-1$
        searchBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	search();
            }
        });
        tb.add(searchBtn, BorderLayout.EAST);
        this.add(tb, BorderLayout.NORTH);
        
		this.scrollPane = new JScrollPane();
		this.add(this.scrollPane, BorderLayout.CENTER);
		 
        tb = new JToolBar();
        tb.setLayout(new BorderLayout());
        tb.setRollover(true);
        tb.setFloatable(false);
        valueField = new InputField();
        valueField.setEditable(false);
        valueField.addActionListener(this);
        tb.add(new JLabel(LocaleSettings.getString("swing.Text") + ":"), BorderLayout.WEST);//$NON-NLS-1$ //$NON-NLS-2$
        tb.add(valueField, BorderLayout.CENTER);
        okButton = new JButton(Resource.getIcon("ok"));//$NON-NLS-1$
        okButton.setToolTipText(LocaleSettings.getString("swing.OK"));//$NON-NLS-1$
        okButton.setVisible(false);
        okButton.addActionListener(this);
        tb.add(okButton, BorderLayout.EAST);
		this.add(tb, BorderLayout.SOUTH);
		
		ComponentRegistry.register(this);
	}
	
	/**
	 * Each call replaces the tree, so selection and expansion from the previous document are lost;
	 * a null root also turns editing off.
	 */
	public void setRoot(Element root) {
	    if(root != null) {
	    	tree = new XmlTree(root);
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent ev) {
					valueField.setText(getNodeText(ev.getPath()));
					valueField.setCaretPosition(0);
				}
			});
			this.scrollPane.setViewportView(tree);
	    } else {
	    	tree = null;
	    	setEditing(false);
	    	scrollPane.setViewportView(null);
	    }
	}
	
	/**
	 * Joins the node's name and its text, so a search term matches either of them.
	 */
	private String buildSearchText(TreePath path) {
		return new StringBuffer(((XmlElementNode)path.getLastPathComponent()).getUserObject().toString()).append(getNodeText(path)).toString();
	}
	
	/**
	 * Attributes give their value and elements give their own text as dom4j returns it.
	 */
	public String getNodeText(TreePath path) {
		Object o = ((XmlElementNode)path.getLastPathComponent()).getUserObject();
		return (o instanceof XmlAttributeNode) ? ((XmlAttributeNode)o).attribute.getText() : 
    		((XmlElementWrapper)o).element.getText();
	}
	
	public String getSelectedText() {
		return getNodeText(tree.getSelectionPath());
	}
	
	/**
	 * Like getSelectedText, this needs a selected row, since a null selection path cannot be read.
	 */
	public String getSelectedUniquePath() {
		Object o = ((XmlElementNode)tree.getSelectionPath().getLastPathComponent()).getUserObject();
		return (o instanceof XmlAttributeNode) ? ((XmlAttributeNode)o).attribute.getUniquePath() : 
    		((XmlElementWrapper)o).element.getUniquePath();
	}
	
	/**
	 * Case-insensitive substring search that starts after the current selection and wraps around.
	 * With no selection, row 0 is selected first, so the search begins at row 1; with row 3
	 * selected it checks rows 4 to the end, then rows 0 to 3. Each row passed is expanded, which
	 * loads its children, so rows can be added while the loop runs.
	 */
	protected void search() {
	    if(tree == null) return;
        if(searchField.getText().trim().length() > 0) {
            String s = searchField.getText().trim().toLowerCase();
            int begin = 0;
            if(tree.getRowCount() > 0 && (tree.getSelectionRows() == null || tree.getSelectionRows().length == 0)) {
                tree.setSelectionRow(0);
            }
            begin = tree.getSelectionRows() == null || tree.getSelectionRows().length < 0 ? 0 : tree.getSelectionRows()[0] + 1;
            boolean fromStart = begin == 0 ? true : false;
            boolean found = false;
            for(int i = begin; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
                String text = buildSearchText(tree.getPathForRow(i));
                if(text.toLowerCase().indexOf(s) >= 0) {
                    found = true;
                    tree.setSelectionRow(i);
                    tree.scrollRowToVisible(i);
                    break;
                }
            }
            // wrap around to the rows before the current selection
            if(!found && !fromStart) {
                for(int j = 0; j <= tree.getSelectionRows()[0]; j++) {
                    tree.expandRow(j);
                    String text = buildSearchText(tree.getPathForRow(j));
                    if(text.toLowerCase().indexOf(s) >= 0) {
                        tree.setSelectionRow(j);
                        tree.scrollRowToVisible(j);
                        found = true;
                        break;
                    }
                }
            }
            // A miss leaves the selection where it was, including a row 0 chosen above.
            if(!found) JOptionPane.showMessageDialog(this, LocaleSettings.getString("swing.NotFound")); //$NON-NLS-1$
        }
        else {
            JOptionPane.showMessageDialog(this, LocaleSettings.getString("swing.PleaseInput", LocaleSettings.getString("swing.Text")));  //$NON-NLS-1$ //$NON-NLS-2$
            searchField.requestFocus();
        }
    }

	/**
	 * The value is not written to the document here; it is only handed to the listener together
	 * with the tree.
	 */
	public void actionPerformed(ActionEvent ev) {
		if(listener != null)
			listener.onValueEdited(tree, valueField.getText());
	}
}
