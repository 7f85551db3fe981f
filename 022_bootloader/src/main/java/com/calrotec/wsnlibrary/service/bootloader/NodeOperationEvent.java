/*
 * Immutable event that carries the source node, the kind of event and a message; the two-argument
 * constructor uses an empty message. The runner's listener reads the source to get the current
 * upload progress.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public class NodeOperationEvent {
	
	private Node source;
	private EventType eventType;
	private String message;

	/**
	 * The runner's listener logs MESSAGE, FAIL, OPERATION_COMPLETE and OPERATION_FAILED, and draws
	 * progress for OPERATION_PROGRESS; it ignores STATISTIC and DEBUG.
	 */
	public enum EventType {
		OPERATION_PROGRESS, FAIL, MESSAGE, STATISTIC, DEBUG, OPERATION_COMPLETE, OPERATION_FAILED
	}
	
	public String getMessage() {
		return message;
	}

	public NodeOperationEvent(Node source, EventType eventType) {
		this(source, eventType, "");
	}

	public NodeOperationEvent(Node source, EventType eventType, String message) {
		super();
		this.source = source;
		this.eventType = eventType;
		this.message = message;
	}
	/**
	 * Node the event comes from
	 * @return
	 */
	public Node getSource() {
		return source;
	}
	/**
	 * Operation type
	 * @return
	 */
	public EventType getEventType() {
		return eventType;
	}

	
}
