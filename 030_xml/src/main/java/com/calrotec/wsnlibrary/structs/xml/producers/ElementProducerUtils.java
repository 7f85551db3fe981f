/*
 * Resolves textual references between element producers into ElementPath index lists, and follows
 * such paths back to producers. generateElementPath starts at an element's parent and climbs one
 * level at a time, recording -1 for each step, until searchInCurrentBlock matches the dotted,
 * optionally indexed name. searchInCurrentBlock relies on the name-lookup overload of
 * getElementProducer, which scans children in order, descends into blocks without a unique name
 * and prepends child indexes. getElementProducer with an ElementPath replays these steps from the
 * same starting block: negative entries go up to the parent, others select a child.
 */
package com.calrotec.wsnlibrary.structs.xml.producers;

import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;

import java.util.LinkedList;
import java.util.List;

/**
 * Some utils for working with {@link ElementProducer}s
 */
public class ElementProducerUtils {

    /**
     * Generate an {@link ElementPath} from one {@link ElementProducer} for some child with given name
     * 
     * @param current start element from which to generate the path
     * @param name name of searched child with path to
     * @return the {@link ElementPath} or <code>null</code> if the path can't be followed
     */
    public static ElementPath generateElementPath(ElementProducer current, String name) {
        // Searches with onTopOnly set, so each block is scanned only up to the element the search
        // came from.
        return generateElementPath(current, name, true);
    }

    /**
     * With onTopOnly, each block is scanned only up to the element, or the enclosing block, the
     * search came from; without it, whole blocks are scanned. Returns null when no block up to and
     * including the first one with a non-null getUName holds the name. Example: a reference x from
     * an unnamed block that lacks x, whose parent holds x as child 2, yields the path -1, 2.
     */
    public static ElementPath generateElementPath(ElementProducer currentElem, String name, boolean onTopOnly) {
        // Paths are relative to this parent block, which is also where
        // getElementProducer(BlockProducer, ElementPath) must start when replaying them.
        BlockProducer current = currentElem.getParent();
        try {
            LinkedList<Integer> path = new LinkedList<Integer>();

            // check if we have to start in the parent hierarchy
            while (name.length() > 0 && name.charAt(0) == '-') {
                // Each dash climbs at least one level and keeps climbing past blocks that are not
                // NamedBlockProducers with a name, adding -1 per step; e.g. "-x" from parent P
                // inside named struct S adds one -1 and searches S, or more if P's parent is
                // unnamed.
                do {
                    current = current.getParent();
                    path.add(-1);
                } while (current != null && !(current instanceof NamedBlockProducer &&
                    ((NamedBlockProducer) current).getName() != null));
                name = name.substring(1);
            }

            boolean complete = false;
            boolean stop = false;

            // protection against errors in the path, the sub path will always be added to the main path
            LinkedList<Integer> subPath = new LinkedList<Integer>();

            // Searches outward block by block; it ends on a match, when no parent is left, or
            // after scanning a block whose getUName is non-null, which bounds the scope.
            while (!complete && current != null && !stop) {

                subPath.clear();

                if (onTopOnly) {
                    // Passing currentElem cuts off the scan of each child list where that element
                    // appears, including inside nested unnamed blocks.
                    complete = searchInCurrentBlock(current, name, subPath, currentElem);
                }
                else {
                    complete = searchInCurrentBlock(current, name, subPath, null);
                }

                stop = (current instanceof NamedBlockProducer ?
                    ((NamedBlockProducer) current).getUName() != null : false);

                if (!complete && !stop) {
                    // After climbing, the block just left becomes the stop element, so the parent
                    // is scanned only up to it.
                    currentElem = current;
                    current = current.getParent();
                    path.add(-1);
                }
            }

            // subPath holds only the indices of the last attempt, because it is cleared before
            // every search.
            path.addAll(subPath);

            if (complete) {
                // Copies the boxed indices into the int array that ElementPath takes.
                int[] array = new int[path.size()];
                int index = 0;
                for (int v : path) {
                    array[index] = v;
                    index++;
                }

                return new ElementPath(array);
            }
            else {
                return null;
            }
        } catch (RuntimeException e) {
            // Logs the remaining reference text and rethrows, so the caller still receives the
            // original exception.
            System.out.println("Can't generate path for path: " + name);
            throw e;
        }
    }

    /**
     * search into current block and stop at stopElement
     *
     * @param stopElement if not inner block, search in inner blocks if null
     * @return true if some element has found
     */
    public static boolean searchInCurrentBlock(BlockProducer current, String name, List<Integer> path, ElementProducer stopElement) {
        // Consumes name one segment at a time: a plain segment before a dot selects a named block,
        // a segment with [n] selects that block and then its child n, and a final plain segment
        // must match a named element. Example: a.b[2].c adds the index of a, the index of b, 2,
        // then the index of c inside child 2 when it is a block. A leading [n] indexes the current
        // block directly, so "[3]" completes with just 3 when child 3 exists.
        int index;
        boolean complete = false;

        while (!complete && name.length() > 0 && current != null) {
            index = name.indexOf(".");
            int arrayAfterIndex = -1;
            // No dot and a closing bracket at the end means the whole rest is one indexed segment,
            // e.g. b[2] gives index 1 and arrayAfterIndex 4.
            if (index < 0 && name.charAt(name.length() - 1) == ']') {
                index = name.indexOf("[");
                arrayAfterIndex = name.length();
            } else if (index >= 0 && name.charAt(index - 1) == ']') {
                // A bracket right before the dot: the segment up to the dot is indexed, so index
                // moves back to its '['.
                arrayAfterIndex = index;
                index = name.indexOf("[");
            }

            if (index >= 0) {
                if (index > 0) {
                    // The prefix must name a NamedBlockProducer, otherwise the cast throws
                    // ClassCastException; the lookup has already appended its index chain to path.
                    current = (NamedBlockProducer) getElementProducer(current, name.substring(0, index), path, stopElement);
                    if (current == null) {
                        break;
                    }
                }
                // For an indexed segment this skips the '[' instead of a dot.
                index++; // Always omit dot
                if (arrayAfterIndex > 0) {
                    // The digits lie between '[' and the ']' at arrayAfterIndex - 1;
                    // Integer.valueOf throws NumberFormatException for anything else.
                    int ind = Integer.valueOf(name.substring(index, arrayAfterIndex - 1));
                    path.add(ind);
                    index = arrayAfterIndex;

                    // The index picks a child by position, named or not; if that child is not a
                    // block, current stays on the indexed block.
                    ElementProducer element = current.getChilds().get(ind);
                    if (element instanceof BlockProducer) {
                        current = (BlockProducer) element;
                    }

                    // A dot after ']' continues the path; reaching the end completes only when the
                    // indexed child is non-null.
                    if (name.length() > index && name.charAt(index) == '.') {
                        index++;
                    } else if (name.length() <= index && element != null) {
                        complete = true;
                    }
                }
                // name keeps only the unconsumed rest for the next round.
                name = name.substring(index);
            } else {
                // The last segment is looked up anywhere in current, including inside nested
                // unnamed blocks, and its index chain is appended.
                NamedElementProducer prod = getElementProducer(current, name, path, stopElement);
                if (prod == null) {
                    break;
                }
                complete = true;
            }
        }
        // On failure path may already hold indices of a matched prefix; generateElementPath
        // discards them through subPath.
        return complete;
    }

    /**
     * Replays a path from currentBlock: each entry but the last moves down to that child block or,
     * when negative, up to the parent; the last entry selects the returned child, which need not
     * be a block. Example: the path -1, 2 from block B returns child 2 of B's parent.
     */
    public static ElementProducer getElementProducer(BlockProducer currentBlock, ElementPath path) {
        if (currentBlock == null || path == null) {
            return null;
        }

        for (int i = 0; i < path.size() - 1; i++) {
            int blockIndex = path.getIndex(i);
            if (blockIndex >= 0) {
                // Intermediate entries must address BlockProducer children, or this cast fails.
                currentBlock = (BlockProducer) currentBlock.getChilds().get(blockIndex);
            } else {
                currentBlock = currentBlock.getParent();
            }
        }

        return currentBlock.getChilds().get(path.getIndex(path.size() - 1));
    }

    /**
     * @param stopElement if not inner block, search in inner blocks if null
     */
    protected static NamedElementProducer getElementProducer(BlockProducer parent, String name, List<Integer> list, ElementProducer stopElement) {
        // Depth-first search of parent's children, in order, for a producer whose getUName equals
        // name; children without a unique name are entered if they are blocks, while named
        // producers with another unique name are not. Each scanned child list is cut off where
        // stopElement appears. On a match, each enclosing child index is inserted at listPosition,
        // so outer indices come first: a match at index 0 inside an unnamed block at index 1 adds
        // 1, 0.
        NamedElementProducer searched = null;
        // Recorded before any recursion, so this level's index can be placed ahead of the indices
        // a nested call appends.
        int listPosition = list.size();
        int index = 0;
        for (ElementProducer prod : parent.getChilds()) {
            if (prod == stopElement) {
                break;
            }
            // A named producer with a null unique name falls through to the block branch below.
            if (prod instanceof NamedElementProducer && ((NamedElementProducer) prod).getUName() != null) {
                if (name.equals(((NamedElementProducer) prod).getUName())) {
                    searched = (NamedElementProducer) prod;
                }
            } else if (prod instanceof BlockProducer) {
                searched = getElementProducer((BlockProducer) prod, name, list, stopElement);
            }
            if (searched != null) {
                list.add(listPosition, index);
                break;
            }
            index++;
        }

        return searched;
    }

}
