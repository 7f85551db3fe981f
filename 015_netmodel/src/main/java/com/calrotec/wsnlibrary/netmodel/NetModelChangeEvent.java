/*
 * Carries what happened to which node, as a change type and the node it concerns, to model
 * listeners.
 */
package com.calrotec.wsnlibrary.netmodel;

/**
 * Network model event
 */
public class NetModelChangeEvent {
	
	private NetModelChangeEventType type;
	private Node node;
	
	/**
	 * Kinds of node change an event can report.
	 */
	public static enum NetModelChangeEventType
	{
		NODE_ADDED,
		NODE_REMOVED,
		NODE_CHANGED
	}
	
	public NetModelChangeEvent(NetModelChangeEventType type, Node node)
	{
		this.type = type;
		this.node = node;
	}
	
	public NetModelChangeEventType getType()
	{
		return type;
	}
	
	public Node getNode()
	{
		return node;
	}

}
