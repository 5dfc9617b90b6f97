/*
 * A Field that also carries a string value, an extra string and a kind code, which kindOf maps
 * from a textual marker.
 */
package com.hg.data;

public class AttributeField extends Field {
	public static final int KIND_PLAIN = 1;
	public static final int KIND_ROW = 2;
	public static final int KIND_ELEMENT = 3;
	
	public int kind = KIND_PLAIN;
	public String value = "";
	public String extra = "";

	/**
	 * Sets name directly and leaves type at VARCHAR via the implicit no-argument Field
	 * constructor.
	 */
	public AttributeField(String name, String value) {
		this.name = name; 
		this.value = value;
	}
	
	/**
	 * The single string serves as both field name and value.
	 */
	public AttributeField(String value) {
		super(value); 
		this.value = value;
	}

	public AttributeField(String value, int type) {
		super(value, type); 
		this.value = value;
	}

	/**
	 * Only the exact strings ROW_ATTRIBUTE and ELE_ATTRIBUTE select row or element; anything else
	 * gives KIND_PLAIN, and null throws.
	 */
	public static int kindOf(String s) {
		return
			s.equals("ROW_ATTRIBUTE") ? KIND_ROW :
			s.equals("ELE_ATTRIBUTE") ? KIND_ELEMENT :
			KIND_PLAIN; 
	}

}
