package com.beldarex.doc;

/**
 * The field of an entity (EntityData) on the canvas: a document of its own placed in the document.
 */
public class EntityInstance extends FieldInstance {
	public EntityInstance(Document2 editor, EntityData entity) {
		super(editor, entity);
	}
}
