/*
 * Flattens a document tree into plain text. writeDoc writes all blocks, then all figures, and
 * closes the writer; toText does the same for a single node into a string. writeNode recurses,
 * printing the nodes that carry text and descending into blocks and figures.
 */
package com.beldarex.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class TextExporter {

    public void writeDoc(DragData doc, PrintWriter pw)
            throws UnsupportedEncodingException {
        for (int i = 0; i < doc.blocks.size(); i++) {
            writeNode(pw, (Element2) doc.blocks.get(i));
        }
        for (int i = 0; i < doc.figures.size(); i++) {
            writeNode(pw, (Element2) doc.figures.get(i));
        }
        pw.flush();
        pw.close();
    }

    private static void writeNode(PrintWriter pw, Element2 nd) {
        if (nd instanceof BlockElement) {
            BlockElement block = (BlockElement) nd;
            for (int i = 0; i < block.children.size(); i++) {
                writeNode(pw, (Element2) block.children.get(i));
            }
            // Each block ends with a line break after its children, so nested blocks each add
            // their own.
            pw.println();
        }
        else if (nd instanceof TextAttributeCollector) {
            pw.print(((TextAttributeCollector) nd).getText());
        }
        else if (nd instanceof TextBlock) {
            pw.print(((TextBlock) nd).toString());
        }
        else if (nd instanceof RawElement) {
            pw.print(nd.toString());
        }
        else if (nd instanceof Figure) {
            // A RowElement whose content is another node prints only that content; when getContent
            // returns the row itself, it is handled as an ordinary figure.
            if (nd instanceof RowElement
                    && ((RowElement) nd).getContent() != nd) {
                writeNode(pw, ((RowElement) nd).getContent());
                return;
            }
            Figure parent = (Figure) nd;
            // A value or input figure prints its own text before its children, and node types not
            // matched above print nothing.
            if (nd instanceof ValueElement) {
                pw.print(((ValueElement) nd).text);
            }
            else if (nd instanceof InputElement) {
                pw.print(((InputElement) nd).value);
            }
            for (int i = 0; i < parent.children.size(); i++) {
                writeNode(pw, (Element2) parent.children.get(i));
            }
        }
    }

    public static String toText(Element2 nd) {
        StringWriter sw = new StringWriter();
        writeNode(new PrintWriter(sw), nd);
        return sw.toString();
    }
}
