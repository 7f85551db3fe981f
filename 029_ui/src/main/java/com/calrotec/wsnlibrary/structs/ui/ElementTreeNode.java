package com.calrotec.wsnlibrary.structs.ui;

import com.calrotec.wsnlibrary.structs.core.elements.Array;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.NamedElement;
import com.calrotec.wsnlibrary.structs.core.elements.SerializableBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

//this class hooks very closely into the element mechanism
public class ElementTreeNode implements MutableTreeNode {

	/**
	 * A single instance is reused: every children() call restarts it. One enumeration must be
	 * finished before children() is called again.
	 */
	protected class TreeEnumerator implements Enumeration<ElementTreeNode> {
		private ListIterator<ElementTreeNode> iterator;
		
		public void dropIterator() {
			iterator = children.listIterator();
		}
		
		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		@Override
		public ElementTreeNode nextElement() {
			return iterator.next();
		}	
	}
		
	private TreeEnumerator enumeration;
	protected ArrayList<ElementTreeNode> children;
	protected NamedElement element;
	private MutableTreeNode parentNode = null;
	
	//this is -1 if this is not the element of the array
	private int arrayIndex = -1;
	
	public ElementTreeNode()
	{
		enumeration = new TreeEnumerator();
		children = new ArrayList<ElementTreeNode>();
	}

	public int getArrayIndex() {
		return arrayIndex;
	}

	public void setArrayIndex(int arrayIndex) {
		this.arrayIndex = arrayIndex;
	}

	public String toString()
	{
		if(arrayIndex>=0)
			return "["+arrayIndex+"]";
		else if(element instanceof NamedElement)
			return element.getName();
		else if(element!=null)
			return element.toString();
		else
			return "";
	}

	//use to recreate the tree from a dynamic element. Used by the
	//objects as they change. Essentially what we will do is compare the
	//elements with the child nodes on the way down, and rebuild the first
	//branch that differs, adding it to a list of changed items
	public void refreshTree(List<TreeNode> addedTo)
	{
		//before continuing down a branch, try the fast test, have the
		//children or elements changed?
		
		//only do it if it is a block!
		if(element instanceof SerializableBlock)
		{
			@SuppressWarnings("unchecked")
			Iterator<? extends Element> iterElements = ((Block)element).getElements().iterator();
			Iterator<ElementTreeNode> iterChildren = children.iterator();
			
			// Unnamed blocks are flattened here the same way as in addElements, so the walk lines
			// up with the child list. Elements are compared by identity, not equals.
			boolean changed = compareLists(iterElements, iterChildren);
			
			//anything left over on either side means the counts differ
			boolean finalTests = (iterChildren.hasNext() || iterElements.hasNext());
			
			// On a difference this whole node is rebuilt from its current element and reported
			// once. Its new descendants are not walked.
			if(changed || finalTests) {
				setElement(getElement(), false);
				addedTo.add(this);
			} else {
				//go down the tree
				for(ElementTreeNode child : children)
				{
					child.refreshTree(addedTo);
				}
			}
		}
	}
	
	public void setElement(NamedElement element) {
		setElement(element, true);
	}
	
	//so when building the tree, we don't want the added block's name, 
	//these are their own groups, so they are ignored and then any children
	//they have are added to the parent block.
	@SuppressWarnings("unchecked")
	public void setElement(NamedElement element, boolean forceUpdate)
	{
		// Children are cleared and later re-added under the same lock. The element assignment is
		// outside the lock.
		synchronized(children) {
			this.children.clear();
		}
		this.element = element;

		//if this is a block we need to add the children
		if(element instanceof NamedBlock)
		{
			//add all the items
			NamedBlock currentElement = null;
			addElements(((NamedBlock) element).getElements(), forceUpdate);
		}
	}
	
	//return true means a difference
	private boolean compareLists(Iterator<? extends Element> iterElements, Iterator<ElementTreeNode> iterChildren)
	{
		// The children iterator is shared through the recursion, so flattened blocks consume
		// children in order. The result is true when an element differs or there are more named
		// elements than children. Leftover children are checked by the caller.
		boolean returnVal = false;
		
		while(iterElements.hasNext())
		{
			Element element = iterElements.next();
			//check if an element is a block, but not a named block
			if(element instanceof Block && !(element instanceof NamedElement))
			{
				//check if there is any children in the block we are adding
				if(((Block)element).getElements()!=null)
				{
					returnVal |= compareLists(((Block)element).getElements().iterator(), iterChildren);
				}
			}
			else if(element instanceof NamedElement)
			{
				if(iterChildren.hasNext())
				{
					//compare the elements, they should be the same if nothing is changed
					returnVal |= (element != (iterChildren.next().getElement()));
				}
				else
				{
					returnVal = true;
				}
			}
		}
		
		return returnVal;
	}

	//so when building the tree, we don't want the added block's name, and if it is an array
	//I will add the index before
	private void addElements(Collection<? extends Element> elements, boolean forceUpdate)
	{
		if(elements!=null)
		{
			// Every element advances the index, including unnamed blocks. Array indexes are
			// therefore positions in the collection, and a nested unnamed block restarts its own
			// count at 0.
			int currentIndex = 0;
			boolean isArray = false;
			
			if(this.element instanceof Array)
			{
				isArray = true;
			}
			
			for(Element element : elements)
			{
				if(element instanceof Block && !(element instanceof NamedElement))
				{
					addElements((((Block)element).getElements()), forceUpdate);
				}
				else if(element instanceof NamedElement)
				{
					ElementTreeNode newNode = new ElementTreeNode();
					
					// The child's subtree is built before the child is attached to this node.
					newNode.setElement((NamedElement)element, forceUpdate);
					if(isArray)
					{
						newNode.setArrayIndex(currentIndex);
					}
					//set parent
					newNode.setParent(this);
					synchronized(children) {
						children.add(newNode);
					}
				}
				currentIndex++;
			}
		}
	}

	public NamedElement getElement()
	{
		return element;
	}

	//Tree operation implementations used to implement the nodes
	@SuppressWarnings("unchecked")
	public Enumeration children() {
		enumeration.dropIterator();
		return enumeration;
	}

	public boolean getAllowsChildren() {
		// Only SerializableBlock allows children, and refreshTree checks the same type.
		if(element instanceof SerializableBlock)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public TreeNode getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	public TreeNode getParent() {
		return parentNode;
	}

	public boolean isLeaf() {
		//a basic name/type/value is a leaf
		if(!(element instanceof Block) || (children.size()==0))
		{
			return true;
		}
		//a block with children is not a leaf
		else
		{
			return false;
		}
	}

	/**
	 * Nodes of other types are ignored. The inserted node's parent is not set here.
	 */
	public void insert(MutableTreeNode node, int index) {
		if(node instanceof ElementTreeNode)
		{
			children.add(index, (ElementTreeNode)node);
		}
	}

	public void remove(int index) {
		children.remove(index);
	}

	public void remove(MutableTreeNode node) {
		children.remove(node);
	}

	public void removeFromParent() {
		// Only valid once setParent has been called. addElements does this for every child it
		// creates.
		parentNode.remove(this);
	}

	public void setParent(MutableTreeNode newParent) {
		this.parentNode = newParent;
	}

	/**
	 * The element is set through setElement, never through the user object.
	 */
	public void setUserObject(Object object) {}
}
