package com.calrotec.wsnlibrary.structs.core.elements;

/**
 * Named block of serializable elements: a whole command or a named part of one.
 */
public class Struct extends BasicBlock implements NamedBlock, NamedSerializableElement {

	private String name = null;
	private String shortcut = null;

	public Struct() {
		super();
	}

	/**
	 * Copies name and shortcut as well as the block; clone goes through here, so a field added
	 * later must be copied here too.
	 */
	public Struct(Struct other) {
		super(other);
		this.name = other.name;
		this.shortcut = other.shortcut;
	}

	@Override
	public Object clone() {
		return new Struct(this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

}
