/*
 * Block that serializes its children in list order, reading and writing only those that are
 * SerializableElement and summing their sizes. A read can apply its own byte order, reports start
 * and end to the ParseController, and is skipped entirely, consuming nothing and returning 0, when
 * readFromPacket is false. Failures propagate unless ignoreErrors is set.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.structs.core.ParseController;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BasicBlock extends AbstractBlock implements SerializableBlock {

	
	private boolean ignoreErrors = false;
	private boolean readFromPacket = true;
	
	private ByteOrder order = null;
	protected int id = -1;

	
	public BasicBlock() {
		super();
	}
	
	/**
	 * Copies the flags but not order or id, which start from null and -1.
	 */
	public BasicBlock(BasicBlock other) {
		super(other);
		
		this.ignoreErrors = other.ignoreErrors;
		this.readFromPacket = other.readFromPacket;
	}
	 
	@Override
	public boolean isParsed(ParseController controller) {
		return controller.isParsed(id, this);
	}
	
	public boolean isReadFromPacket() {
		return readFromPacket;
	}

	public void setReadFromPacket(boolean readFromPacket) {
		this.readFromPacket = readFromPacket;
	}
	
	public void removeElements() {
		elements.clear();
	}
	
	@Override
	public Object clone() {
		return new BasicBlock(this);
	}

	@Override
	public int size() {
		int size = 0;
		for (Element element : elements) {
			if (element instanceof SerializableElement) {
				size += ((SerializableElement) element).size();
			}
		}		
		return size;
	}

	public int readFromByteBuffer(ByteBuffer buffer, ParseController controller, SysLogger logger) {
		
		int result = 0;
		
		// When this is false the controller never sees this block, so its id keeps its previous
		// value.
		if (readFromPacket) {
			controller.parsingStarted(this);
			
			ByteOrder backupOrder = buffer.order();
			if (order != null) {
				buffer.order(order);
			}
			try {
				if (logger != null) {
					logger.trace("read block ");
					logger.incPrefix();
				}
				
				// Each child consumes bytes from the shared buffer position, so list order is the
				// wire order; result is the total consumed.
				for (Element element : elements) {
					if (element instanceof SerializableElement) {
						result += ((SerializableElement) element).readFromByteBuffer(buffer, controller);
					}
				}
				
				if (logger != null) {
					logger.decPrefix();
					logger.trace("read block success");
				}
			} catch (RuntimeException ex) {
				
				if (logger != null) {
					logger.decPrefix();
					logger.trace("read block failed", ex);
				}
				
				// With ignoreErrors set, the bytes read before the failure are returned and the
				// children after it keep their old values.
				if (!ignoreErrors) {
					throw ex;
				}
			} finally {
				// Records the controller's id even when the read failed.
				id = controller.parsingFinished(this);
			}
			
			if (order != null) {
				buffer.order(backupOrder);
			}
		}
		return result;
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

		for (Element element : elements) {
			if (element instanceof SerializableElement) {
				((SerializableElement)element).writeToByteBuffer(buffer);
			}
		}
		
		if (order != null) {
			buffer.order(backupOrder);
		}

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
	 * Applies the flag to this block and, recursively, to every child that is itself a
	 * SerializableBlock.
	 */
	@Override
	public void setTreeIgnoreErrors(boolean ignoreErrors) {
		setIgnoreErrors(ignoreErrors);
		for (Element element : elements) {
			if (element instanceof SerializableBlock) {
				((SerializableBlock)element).setTreeIgnoreErrors(ignoreErrors);
			}
		}
	}
	
	@Override
	public void setProperty(String propertyName, Object value) {
		// Forwards the property to every child, serializable or not.
		super.setProperty(propertyName, value);
		for (Element element : elements) {
			element.setProperty(propertyName, value);
		}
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
