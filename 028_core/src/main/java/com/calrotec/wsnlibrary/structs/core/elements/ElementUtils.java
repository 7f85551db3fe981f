/*
 * Resolves, builds and flattens references to elements in a tree of blocks. generateElementPath
 * turns text such as "-a.b[2].c" into an ElementPath of child indices, where -1 means a step to
 * the parent, and getElement(Block, ElementPath) replays such a path. getElement(Block, String)
 * resolves the same kind of text directly, without recording indices. Both text searches start in
 * the given block and climb through its parents. They stop after searching the first block that is
 * a NamedBlock with a non-null name. collectFields and collectNamedElements walk the tree and hand
 * what they find to caller-supplied collectors.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ElementUtils {
    /**
     * Replays a path: each index except the last picks a child, which must be a Block, or steps to
     * the parent when the index is negative; the last index picks the element to return. For the
     * path [-1, 2, 0] it goes to the parent, then to that parent's child 2, and returns that
     * block's element 0. Returns null if the block or path is null or if a step reaches a null
     * block.
     */
    public static Element getElement(Block block, ElementPath path) {
    	if (block != null && path != null) {
    		for (int x=0; x < path.size() - 1 && block != null; x++) {
    			int index = path.getIndex(x);
    			Element element = null;
    			if (index >= 0) {
    				element = block.getElement(index);
    				block = (Block) element;
    			} else {
    				block = block.getParent();
    			}
    		} // !for
    		if (block != null) {
    			return block.getElement(path.getIndex(path.size()-1));
    		}
    	}
    	
    	return null;
    }

    public static Element getAllElement(Block block, String text) {
    	// When no path is found, the null path makes getElement return null.
    	ElementPath path = generateElementPath(block, text);
    	return getElement(block, path);
    }

    /**
     * Recursively passes each non-hidden Field to the collector under a dotted name. A block adds
     * its name to the prefix only when it is named, not hidden and has a parent, so the root's
     * name never appears. For root > block "hdr" > field "id" the key is "hdr.id". If an Array's
     * name is added, no dot follows it. An unnamed or hidden block passes its prefix on unchanged.
     * VarField elements are skipped, but hidden blocks are still descended.
     */
    public static void collectFields(Block block, FieldCollector coll, String prefix){
    	Collection<? extends Element> elems = block.getElements();
    	boolean flag = false;

    	if (block instanceof NamedElement 
    			&& ((NamedElement)(block)).getName() != null
    			&& block.isHidden() == false
    			&& block.getParent() != null) {
    		prefix += ((NamedElement)(block)).getName();
    		flag = true;
    	}
    	
    	if(block instanceof Array) {
    		flag = false;
    	}
    	if (elems != null) {
    		Iterator<? extends Element> ite = elems.iterator();
    		while (ite.hasNext()) {
    			String wname = prefix;
    			Element elem = ite.next();
    			
    			if (flag == true) {
    				wname += ".";
    			}
    			
    			if(elem instanceof VarField) {
    				// variable fields are not collected
					}
    				else if(elem instanceof Field && elem.isHidden() == false) {
    					String fname = "";
    					if (((Field)(elem)).getName() != null) {
        					fname = ((Field)(elem)).getName();
    					}
    					coll.putField(wname + fname, (Field)elem);
    				}
    			if(elem instanceof Block) {
    				collectFields((Block)elem, coll, wname);
    			}
    		}
    	}
    }

    /**
     * Gives each direct NamedElement to the collector under its name. Only unnamed
     * SerializableBlocks are descended, so elements inside named blocks are not collected.
     */
    public static void collectNamedElements(Block block, NamedElementCollector coll){
    	Collection<? extends Element> elems = block.getElements();
    	if (elems != null) {
    		Iterator<? extends Element> ite = elems.iterator();
    		while (ite.hasNext()) {
    			Element elem = ite.next();
    			if (elem instanceof NamedElement) {
    				coll.putElement(((NamedElement)elem).getName(), elem);
    			}
    			else {
    				if (elem instanceof SerializableBlock) {
    					 collectNamedElements((Block)elem, coll);
    				}
    			}
    		}
    	}
    }
    
    /**
    * return path to the element either in fields or in block dictionary
    * Function searches from calling block to the head of document
    */
   public static ElementPath generateElementPath(Block blk, String text){
   	LinkedList<Integer> list = null;
   	int i;
   	boolean ok=false;
   	boolean stop=false;
   	Block block = blk;
   	list = new LinkedList<Integer>(); 
   	
   	// Each '-' leaves the current block and climbs on to the next named block above it.
   	while(text.length() > 0 && text.charAt(0)=='-') {
   		text = text.substring(1);
   		do {
   			block = block.getParent();
   			// Each step up is recorded as -1 so that replaying the path repeats the climb.
   			list.add(-1);
   		} while ( (block != null) 
   				&& ((block instanceof NamedBlock == false)
   				|| (((NamedBlock)(block)).getName() == null)));
   	}
   	
   	LinkedList<Integer> list1 = null;
   	list1 = new LinkedList<Integer>(); 
   	// Searches the current block, then climbs one parent at a time and records -1 for each step.
   	// It stops when a match is found or once a block with a set name has been searched. list1 is
   	// cleared on each attempt, so indices left by a failed search are dropped.
   	while(ok == false && block != null && stop == false) {
   		list1.clear();
   		ok = searchInCurrentBlock(block, text, list1);
   		stop = ((block instanceof NamedBlock) == true ) && (((NamedBlock)(block)).getName() != null);;
   		if (ok == false && stop == false) {
   			block = block.getParent();
   			list.add(-1);
   		}
   	}
   	// The path is the climb steps followed by the indices inside the block where the match was
   	// found. It is null when nothing matched, including when the text is empty.
   	list.addAll(list1);
   	if (ok == true) {
		int[] indAr = new int[list.size()];
		i = 0;
		for (Integer x : list) {
			indAr[i] = x;
			i++;
		}
		return (new ElementPath(indAr));
   	} else {
   		return null;
   	}
   }
   
	/**
     * Searching for one element *in current block only*
     */
    public static boolean searchInCurrentBlock(Block block, String text, List<Integer> list){
    	// Consumes the text one segment at a time and appends each child index to the list. "a.b"
    	// resolves a, then b inside it. "a[2]" resolves a, adds 2 and takes
    	// a.getAllElements().get(2). "a[2].c" then continues inside that element if it is a block.
    	// A segment that starts with '[' indexes the current block. Returns true only when the
    	// whole text has resolved; after a failure the list may still hold partial indices.
    	boolean ok=false;
    	while(ok == false && text.length() > 0 && block != null) {
    		int st1 = text.indexOf(".");
    		int st2 = -1;
    		if (st1 < 0) {
    			if (text.charAt(text.length()-1) == ']') {
        			st1 = text.indexOf("[");
        			st2 = text.length();
    			} 
			} else {
				// A dot right after ']' marks an indexed name: st2 becomes the dot's position (the
				// ']' position plus 1) and st1 becomes the '[' position.
				if (text.charAt(st1-1) == ']') {
	    			st2 = st1; // end of "[dddd]"
	    			st1 = text.indexOf("[");
				}
			}
    		if (st1 >= 0) {
    			if (st1 > 0) {
    				block = (NamedBlock)getElementFromAll(block, text.substring(0, st1), list);
    				if (block == null) {
    					break;
    				}
    			}
    			st1++;
    			if (st2 > 0) {
    				// st2 - 1 is the position of ']', so only the digits between the brackets
    				// remain.
    				String str = text.substring(st1, (st2-1)); // "[dddd]" -> "dddd"
    				int k = Integer.valueOf(str); // index of array
    				list.add(k);
    				st1 = st2;
    				Element elem = block.getAllElements().get(k);		
    				if (elem instanceof Block) {
						block = (Block) elem;
					}
    				if (text.length() <= st1 || text.charAt(st1) != '.') { // next item
    					if (text.length() <= st1 && elem != null)
    						ok = true;
    				} else { // next symbol after word
    					st1++;
    				}
    			}
    			text = text.substring(st1);
			} else { // last element
				NamedElement elem = getElementFromAll(block, text, list);
				if (elem != null) {
					ok = true;
				} else {
					break;
				}
			}
    	}
    	return ok;
    }
    
    /**
     * Searching for one element *in current block only*
     */
    protected static NamedElement getElementFromAll (Block block, String str, List<Integer> list){
    	NamedElement found = null;
    	// Depth-first search by name through getAllElements, descending into blocks that are
    	// unnamed or have a null name. Each level inserts its position k at the list size seen on
    	// entry, so outer indices come before inner ones. A match at position 3 inside unnamed
    	// child 1 therefore adds [1, 3].
    	int index = list.size();
    	int k = 0;
    	if (block != null) {
    		Iterator<? extends Element> ite = block.getAllElements().iterator();
    		while (ite.hasNext()) {
    			Element elem = ite.next();
    			if (elem instanceof NamedElement && ((NamedElement)elem).getName() != null) {
    				if (str.equals(((NamedElement)elem).getName())) {
    					found = ((NamedElement)elem);
    				}
    			}
    			else  {
    				if (elem instanceof Block) {
    					found = getElementFromAll ((Block)elem, str, list);
    				}
    			}
    			if (found != null) {
    				list.add(index, k);
    				return found;
    			}
    			k++;
    		}
    	}
    	return found;
    }
    
   
   /** 
    * return element either in fields or in block dictionary
    * Function searches from calling block to the head of document
    */
    public static Element getElement(Block blk, String text){
    	// Runs the same upward search as generateElementPath but returns the element itself. A
    	// leading '-' climbs only while the current block is not a NamedBlock with a set name.
    	// From such a block the '-' therefore stays put, whereas generateElementPath always takes
    	// at least one step.
    	Element elem = null;
    	Block block = blk;
    	while(text.length() > 0 && text.charAt(0)=='-') {
    		text = text.substring(1);
    		while ( (block != null) 
    				&& ((block instanceof NamedBlock == false)
    				|| (((NamedBlock)(block)).getName() == null))){
    			block = block.getParent();
    		}
    	}
    	boolean stop = false;
    	while(elem == null && block != null && stop == false) {
    		elem = searchInCurrentBlock(block, text);
    		stop = ((block instanceof NamedBlock) == true ) && (((NamedBlock)(block)).getName() != null);;
    		if (elem == null && stop == false) {
    			block = block.getParent();
    		}
    	}
    	return elem;
    }
    
    
    /**
     * Searching for one element *in current block only*
     */
    public static Element searchInCurrentBlock(Block block, String text){
    	// Parses segments the same way as the list version, but looks names up with getIntElement
    	// and indexes through getElements(). A partly resolved element is discarded, so only a
    	// full match is returned.
    	boolean ok=false;
    	Element elem = null;
    	while(ok == false && text.length() > 0 && block != null) {
    		int st1 = text.indexOf(".");
    		int st2 = -1;
    		if (st1 < 0) {
    			if (text.charAt(text.length()-1) == ']') {
        			st1 = text.indexOf("[");
        			st2 = text.length();
    			} 
			} else {
				if (text.charAt(st1-1) == ']') {
	    			st2 = st1; // end of "[dddd]"
	    			st1 = text.indexOf("[");
				}
			}
    		if (st1 >= 0) {
    			if (st1 > 0) {
    				block = (NamedBlock)getIntElement(block, text.substring(0, st1));
    				if (block == null) {
    					break;
    				}
    			}
    			st1++;
    			if (st2 > 0) {
    				String str = text.substring(st1, (st2-1)); // "[dddd]" -> "dddd"
    				int k = Integer.valueOf(str); // index of array
    				st1 = st2;
    				elem = block.getElements().get(k);		
    				if (elem instanceof Block) {
						block = (Block) elem;
					}
    				if (text.length() <= st1 || text.charAt(st1) != '.') { // next item
    					if (text.length() <= st1 && elem != null)
    						ok = true;
    				} else { // next symbol after word
    					st1++;
    				}
    			}
    			text = text.substring(st1);
			} else { // last element
				elem = getIntElement(block, text);
				if (elem != null) {
					ok = true;
				} else {
					break;
				}
			}
    	}
    	if (ok == false) {
    		elem = null;
    	}
    	return elem;
    }
    
    
    /**
     * Searching for one element *in current block only*
     */
    protected static NamedElement getIntElement (Block block, String str){
    	// Returns the first element in getElements() order whose name equals str, descending
    	// depth-first into blocks that are not NamedElements. Named blocks are not entered. A
    	// block whose getElements() is null, such as a disabled IfBlock, is skipped.
    	NamedElement elem = null;
    	if (block != null && block.getElements() != null) {
    		Iterator<? extends Element> ite = block.getElements().iterator();
    		while (ite.hasNext()) {
    			Element x = ite.next();
    			if (x instanceof NamedElement) {
    				if (str.equals(((NamedElement)x).getName())) {
    					elem = ((NamedElement)x);
    				}
    			}
    			else  {
    				if (x instanceof Block) {
    					elem = getIntElement ((Block)x, str);
    				}
    			}
    			if (elem != null) {
    				break;
    			}
     		}
    	}
    	return elem;
    }

    public static interface FieldCollector {
        void putField(String name, Field field);
    }

    public static interface NamedElementCollector {
        void putElement(String name, Element element);
    }
}
