package com.hg.swing.data.binding;

/**
 * A source of data that a component can be bound to, dragged and dropped as its expression.
 */
public abstract class DataBinding {
	protected Object source;
	protected String name;
	protected int type;
	protected String alias;

	public DataBinding(Object source, String name, int type, String alias) {
		this.source = source;
		this.name = name;
		this.type = type;
		this.alias = alias;
	}

	/**
	 * The template expression that reads the bound data, such as "${xpath(a/b)}".
	 */
	public abstract String toExpression();
}
