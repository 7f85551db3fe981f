package com.calrotec.wsnlibrary.structs.ui;

import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;

import java.util.LinkedList;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** Control to set or show data struct */
public class StructConfigurator extends JScrollPane {

	private static final long serialVersionUID = -5210258448226104170L;

	private JTree tree;
	private ElementTreeNode root = new ElementTreeNode();
	private ElementTreeEditor editor;
	
	/** Create Public Data Struct Configurator */
	public StructConfigurator() {
		// Editable by default.
		this(true);
	}

	/**
	 * Create Public Data Struct Configurator
	 * 
	 * @param editable allow editing in the tree control
	 */
	public StructConfigurator(boolean editable) {
		super();
	    
		tree = new JTree(root);
		tree.setRowHeight(20);
		tree.setCellRenderer(new ElementTreeRenderer());

		if (editable) {
		  
			tree.setEditable(true);
			editor = new ElementTreeEditor();
			editor.addCellEditorListener(new CellEditorListener(){

				@Override
				public void editingCanceled(ChangeEvent e) {
					
				}

				@Override
				public void editingStopped(ChangeEvent e) {
						
					// Every node that root.refreshTree adds to the list is reported as changed, so
					// the tree reloads it.
					LinkedList<TreeNode> updated = new LinkedList<TreeNode>();
					
					root.refreshTree(updated);
		
					for (TreeNode node : updated) {
						
						((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
					}
				}
			});
	
			tree.setCellEditor(editor);
		}
	
		setViewportView(tree);		
	}
	
	/**
	 * Get constructed struct
	 * 
	 * @return Returns constructed struct
	 */
	public Element getElement() {
		return (Element)root.getElement();
	}
	
	/**
	 * Set struct and update tree control
	 * 
	 * @param element - root struct
	 */
	public void setElement(NamedElement element) {
		
		// Defaults onlyValues to true.
		setElement(element, true);
	}
	
	/**
	 * Set struct and update tree control
	 * 
	 * @param element - root struct
	 * @param onlyValues set control to read or edit structure
	 */		  
	public void setElement(NamedElement element, boolean onlyValues) {
		
		// editor is null when the tree is not editable. Any edit in progress is ended before the
		// nodes are replaced.
		if (null != editor) {
			editor.stopCellEditing();
		}
		
		root.setElement(element, onlyValues);
		
		// Resetting the root makes the model reload the whole tree
		((DefaultTreeModel)tree.getModel()).setRoot(root);

		// After the full reload, nodes collected by refreshTree are reloaded again.
		LinkedList<TreeNode> updated = new LinkedList<TreeNode>();
		
		root.refreshTree(updated);

		for (TreeNode node : updated) {
			
			((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
		}
	}
}
