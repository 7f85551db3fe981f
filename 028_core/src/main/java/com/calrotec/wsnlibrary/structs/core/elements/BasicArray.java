/*
 * Named, serializable array whose entries are clones of one base element, named "[0]", "[1]" and
 * so on. A limited array takes its length from a Field found by sizeElementPath relative to the
 * parent, re-reading it on getCount, size and each read; an unlimited array clears itself and
 * keeps cloning and reading entries until the buffer is empty. Each read is reported to the
 * ParseController, whose returned id backs isParsed, and entry access synchronizes on the list.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.structs.core.ParseController;
import com.calrotec.wsnlibrary.structs.core.ParserRuntimeException;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicArray extends AbstractElement implements Array, NamedBlock, SerializableBlock, NamedSerializableElement {

	private ArrayList<Element> array;
	/**
	 * Template cloned for each entry; it must be set before setCount, fromString, an unlimited
	 * read or the copy constructor.
	 */
	private NamedElement baseElement;

	private String name = "";
	private ElementPath sizeElementPath = null;
	
	private boolean unlimited = false;
	/**
	 * True by default, so read failures are logged and swallowed unless this is turned off.
	 */
	private boolean ignoreErrors = true;
	
	private boolean hidden = false;
	
	private ByteOrder order = null;
	protected int id = -1;
	
	
	public BasicArray() {
		super();
		array = new ArrayList<Element>(10);
	}
	
	/**
	 * Copies the entries, template, name, size path, hidden and unlimited flags; order,
	 * ignoreErrors and id start from their defaults.
	 */
	public BasicArray(BasicArray other) {
		super(other);
		this.array = new ArrayList<Element>(other.array.size());
		for (Element element: other.array) {
			addElement((Element)element.clone());
		}
		this.hidden = other.hidden;
		this.baseElement = (NamedElement)other.baseElement.clone();
		this.name = other.name; 
		this.sizeElementPath = other.sizeElementPath;
		this.unlimited = other.unlimited;
	}
	
	@Override
	public boolean isParsed(ParseController controller) {
		return controller.isParsed(id, this);
	}
	
	@Override
	public boolean isHidden() {
		return hidden;
	}
	
	@Override
	public void addElement(Element element) {
		synchronized (array) {
			element.setParent(this);
			array.add(element);
		}
	}

	@Override
	public Element getElement(int index) {
		synchronized (array) {
			return array.get(index);
		}
	}

	public void removeElements() {
		synchronized (array) {
			array.clear();
		}
	}
	
	@Override
	public Object clone() {
		return new BasicArray(this);
	}

	public void setBaseElement(NamedElement baseElement) {
		this.baseElement = baseElement;		
	}
	
	/**
	 * Rebuilds only when the count differs, and then discards all current entries and their
	 * values; count 3 on an empty array adds fresh clones "[0]", "[1]", "[2]". A negative count
	 * leaves it empty.
	 */
	public void setCount(int count) {
		if (count != getElements().size()) {
			removeElements();
			for (int i = 0; i < count; i++) {
				NamedElement newElement = (NamedElement) baseElement.clone();
				newElement.setName("[" + i + "]");
				addElement(newElement);
			}
		}
	}

	protected void checkSizeElementValue() {
		if (sizeElementPath != null) {
			Element sizeElement = ElementUtils.getElement(getParent(), sizeElementPath);
			if (sizeElement != null && sizeElement instanceof Field) {  
				// The size field's value must be a FixPointValue, and its long value is cast to
				// int; if the path finds nothing or a non-Field, the count is left unchanged.
				setCount((int)((FixPointValue)((Field) sizeElement).getValue()).getLongValue());
			} 
		}		
	}

	private void checkSizeElementValue(ByteBuffer buffer) {
		if (sizeElementPath != null) {
			Element sizeElement = ElementUtils.getElement(getParent(), sizeElementPath);
			if (sizeElement != null && sizeElement instanceof Field) {
				int count = (int)((FixPointValue)((Field) sizeElement).getValue()).getLongValue();
				int elementSize = baseElementSize();
				// Rejects an impossible count before resizing: count 100 with 4-byte entries and
				// 64 bytes remaining gives 100 > 16 and throws. The check is skipped when the
				// count is zero or less or the entry size is 0.
				if (count > 0 && elementSize > 0 && count > buffer.remaining() / elementSize) {
					throw new ParserRuntimeException("Array " + getName() + " size " + count + " exceeds remaining data");
				}
			}
		}
		checkSizeElementValue();
	}

	/**
	 * Gives 0 when the template is not serializable or its size throws, which disables the bound
	 * check above.
	 */
	private int baseElementSize() {
		if (baseElement instanceof SerializableElement) {
			try {
				return ((SerializableElement) baseElement).size();
			} catch (RuntimeException ex) {
				return 0;
			}
		}
		return 0;
	}
	

	public void setSizeElementPath(ElementPath sizeElementPath) {
		this.sizeElementPath = sizeElementPath;
	}

	@Override
	public String toString() {
		List<Element> elements = getElements();
		StringBuilder builder = new StringBuilder();
		Field fld;
		boolean fieldArray = (baseElement instanceof Field);
		Iterator<Element> iter = elements.iterator();
		while (iter.hasNext()) {
			if (fieldArray) {
				fld =(Field) iter.next();
				builder.append(fld.getValue().toString());
			} else {
				builder.append(iter.next());
			}
			
			if (iter.hasNext()) {
				builder.append(" ");
			}
			
		}
		
		return builder.toString();
	}
	
	/**
	 * Splits on single spaces and assigns each token to one field in order after resizing, so "1 2
	 * 3" yields three fields; arrays of non-field templates ignore the call.
	 */
	public void fromString(String value) {
		String[] result = value.split(" ");		
		if (baseElement instanceof Field) {
			setCount(result.length);
			int i = 0;
			for (Element element : array) {
				Field field = (Field)element;
				field.setValue(result[i]);
				i++; 
			}			
		}
	}

	public boolean isUnlimited() {
		return unlimited;
	}
	
	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited; 
	}

	/**
	 * Re-reads the size field first, so a changed size value rebuilds the entries and loses their
	 * values.
	 */
	@Override
	public int getCount() {
		checkSizeElementValue();
		return getElements().size();
	}

	@Override
	public int size() {
		checkSizeElementValue();
		int size = 0;
		for (Element element : array) {
			if (element instanceof SerializableElement) {
				size += ((SerializableElement) element).size();
			}
		}
		return size;
	}

	@Override
	public void setName(String name) {
		this.name = name;		
	}

	@Override
	public String getName() {
		return name;
	}

	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller,
			SysLogger logger) {
		
		ByteOrder backupOrder = buffer.order();
		if (order != null) {
			buffer.order(order);
		}
		
		controller.parsingStarted(this);
		
		
		int result = 0;
		int elementsCount = 0; 		
		try {
			if (!unlimited) {
				// Checks the sibling count against the remaining bytes, then resizes to it;
				// entries already at that count are reused and overwritten by the reads below.
				checkSizeElementValue(buffer);
			}
			if (logger != null) {
				logger.trace("read array " + getName() + " " + getCount() + " unlim= " + unlimited);
			}
			if (unlimited == true) {
				this.removeElements();
				int i = 0;
				while (buffer.hasRemaining()) {
					NamedElement newElement = (NamedElement) baseElement.clone();
					if (!isHidden() && getName()!=null) {
						newElement.setName("[" + i + "]");
					}
					addElement(newElement);
					// The template must be serializable; each entry is appended before it is read,
					// so a failed read leaves it in the list until the cleanup below.
					result += ((SerializableElement) newElement).readFromByteBuffer(buffer, controller);
					elementsCount++;
					i++;
				}
			} else {
				synchronized (array) {
					for (Element el : array) {
						if (el instanceof SerializableElement) {
							result += ((SerializableElement) el).readFromByteBuffer(buffer, controller);
							elementsCount++;
						}
					}	
				}
				
			}
			if (logger != null) {
				logger.trace("read array " + getName() + " success");
			}
		} catch (RuntimeException ex) {
			// Keeps only the entries counted as read: with five entries and the third failing,
			// elementsCount is 2, so indices 4, 3 and 2 are removed. This assumes every entry is
			// serializable, since only those are counted.
			for (int i = array.size() - 1; i >= elementsCount; i--) {
				array.remove(i);
			}
			
			if (logger != null) {
				logger.decPrefix();
				logger.trace("read array " + getName() + " failed ", ex);
			}
			
			// When errors are ignored, the method returns the bytes read before the failure.
			if (!ignoreErrors) {
				throw ex;
			}
		} finally {
			// Runs on success and failure alike, so the controller always sees the parse end.
			id = controller.parsingFinished(this);			
		}
		
		if (order != null) {
			buffer.order(backupOrder);
		}
		
		return result;
	}

	@Override
	public List<Element> getAllElements() {
		return array;
	}
	
	@Override
	public List<Element> getElements() {
		return getAllElements();
	}

	@Override
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	@Override
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	/**
	 * Sets only this array's flag; the entries keep their own.
	 */
	@Override
	public void setTreeIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	@Override
	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller) {
		return readFromByteBuffer(buffer, controller, null);
	}

	@Override
	public void writeToByteBuffer(ByteBuffer buffer) {
		ByteOrder backupOrder = buffer.order();
		if (order != null) {
			buffer.order(order);
		}
		synchronized (array) {
			for (Element el : array) {
				if (el instanceof SerializableElement) {
					((SerializableElement) el).writeToByteBuffer(buffer);
				}
			}
		}
		if (order != null) {
			buffer.order(backupOrder);
		}
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public void order(ByteOrder order) {
		this.order = order;		
	}

	@Override
	public ByteOrder order() {
		return order;
	}	
}
