package com.beldarex.doc;

import com.hg.sql.Query;

/**
 * The block of a document's expressions: names that the block and its parents don't hold are the
 * document's variables (DragData.findVariable), so "{%price * 2%}" reads the parameter, loop or
 * row value "price". Page fields ($[page]) put PAGE, PAGES, HEADING... in its vars.
 */
public class DocPageContext extends Query {
	private DragData data;

	public DocPageContext(Query parent, DragData data) {
		super(parent);
		this.data = data;
	}

	public DragData getDragData() {
		return data;
	}

	public Object getParameter(String name) {
		Object value = super.getParameter(name);
		if (value == null && data != null)
			value = data.findVariable(name);
		return value;
	}
}
