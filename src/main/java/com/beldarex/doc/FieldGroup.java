package com.beldarex.doc;

import java.util.ArrayList;

/**
 * The fields of the figures in one paragraph of a field's element.
 */
public class FieldGroup {
	public ArrayList fields = new ArrayList();

	public FieldGroup(Document2 document, BlockElement block) {
		for (int i = 0; i < block.children.size(); i++)
			if (block.children.get(i) instanceof Figure)
				fields.add(FieldInstance.create(document, block.children.get(i)));
	}
}
