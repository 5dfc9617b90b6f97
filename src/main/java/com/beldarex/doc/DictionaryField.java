/*
 * Field instance of type "dic" built on a list element. duplicate builds a new field over a clone
 * of the list element model, and the context constructor wraps a fresh ListElement.
 */
package com.beldarex.doc;

/**
 * Dictionary Item.
 */
public class DictionaryField extends FieldInstance {

  public DictionaryField(Document2 editor, ListElement el) {
    super(editor, el);
  }

  public DictionaryField(Document2 editor, DragData context) {
    this(editor, new ListElement(context));
  }

  protected FieldInstance duplicate() {
    return new DictionaryField(document, (ListElement)model.clone());
  }

  protected String getTypeName() {
    return "dic";
  }
}
