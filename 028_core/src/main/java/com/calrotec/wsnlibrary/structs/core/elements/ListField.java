/*
 * Field limited to a list of named values. allowedValues keeps the texts in insertion order, and
 * allowedValuesMap maps each value to its text. Text given to either setValue is first looked up
 * as an alias and replaced by a clone of the mapped value; otherwise it is stored as given.
 */
package com.calrotec.wsnlibrary.structs.core.elements;

import com.calrotec.wsnlibrary.core.values.StringValue;
import com.calrotec.wsnlibrary.core.values.Value;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListField extends BasicField implements FieldWithValueAlias{
	protected List<String> allowedValues;
	protected Map<Value, String>  allowedValuesMap;
	
	public ListField(String name) {
		super(name);
		this.allowedValues = new LinkedList<String>();
		this.allowedValuesMap = new HashMap<Value, String>();
	}
	
	public ListField() {
		super();
		this.allowedValues = new LinkedList<String>();
		this.allowedValuesMap = new HashMap<Value, String>();
	}
	
	public ListField(ListField element) {
		super(element);
		this.allowedValues = new LinkedList<String>();
		this.allowedValues.addAll(element.allowedValues);
		this.allowedValuesMap = new HashMap<Value, String>();
		this.allowedValuesMap.putAll(element.allowedValuesMap);
	}

    @Override
    public Object clone() {
        return new ListField(this);
    }

	public List<String> getAllowedValuesPresent (){
		return allowedValues;
	}
	
	public Value getAliasValue(String alias) {
		// Linear search through the map. If two values share a text, HashMap iteration order
		// decides which one is returned.
		if (alias != null && allowedValuesMap.size() != 0) {
			for (Map.Entry<Value, String> entry: allowedValuesMap.entrySet()) {
				if ( (entry.getValue()).equals(alias)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	public String getTextByValue(Value value){
		return allowedValuesMap.get(value);
	}
	
	public boolean isInAllowedList(Value value){
		return allowedValuesMap.containsKey(value);
		
	}

	public void addAllowedValue(String text, Value value){
		// Adding the same value twice replaces its text in the map but keeps both texts in the
		// list.
		allowedValues.add(text);
		allowedValuesMap.put(value, text);
	}
	
	public void setValue(Value value){
		// Alias values are cloned so that later changes to the field's value cannot alter a key
		// held in the map.
		if (value != getValue()) {
			if (value instanceof StringValue) {
				Value alias = getAliasValue(value.toString());
				if (alias != null) {
					super.setValue((Value)alias.clone());
					return;
				}
			}
			super.setValue(value);
		}
	}
	public void setValue(String alias){
		Value aliasValue = getAliasValue(alias);
		if (aliasValue != null) {
			super.setValue((Value)aliasValue.clone());
		}
		else {
			super.setValue(alias);
		}
	}
	
	@Override
	public String getStringValue() {
		// Returns null when the current value is not in the allowed list.
		return getTextByValue(getValue());
	}
	


}
