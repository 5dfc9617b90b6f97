/*
 * Turns a table laid out by TableExporter into comma-separated text on a PrintWriter. allocate
 * must run before the other methods, since they index the arrays it creates. setCell and
 * clearRange then fill the grid, and writeRows prints it.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;

import java.io.PrintWriter;

public class CsvExporter extends TableExporter {

    private PrintWriter pw;
    private int[] rowSizes;
    private int[] colSizes;
    /**
     * Cell text per grid position. A null prints as an empty field, so the covered parts of a
     * merged range add only their commas.
     */
    private Object[][] cells;

    public CsvExporter(DragData doc, PrintWriter pw) throws Exception {
        super(doc);
        this.pw = pw;
    }

    /**
     * Prints the whole grid whatever rowIndex is, one line per row, with no line break after the
     * last row; rowSizes and colSizes serve only for their lengths.
     */
    protected void writeRows(int rowIndex) {
        for (int i = 0; i < rowSizes.length; i++) {
            if (i > 0) {
                pw.println();
            }
            for (int j = 0; j < colSizes.length; j++) {
                if (j > 0) {
                    pw.print(",");
                }
                if (cells[i][j] != null) {
                    String str = (String) cells[i][j];
                    if (str.indexOf("\"") >= 0) {
                        str = Base64Codec.replace(str, "\"", "\"\"");
                    }
                    // Wraps a field in quotes when it holds a quote, a newline or a comma, or
                    // starts or ends with a space; for example a,b is printed as "a,b".
                    if (str.indexOf("\"") >= 0 || str.indexOf("\n") >= 0 || str.indexOf(",") >= 0
                            || str.startsWith(" ") || str.endsWith(" ")) {
                        str = "\"" + str + "\"";
                    }
                    pw.print(str);
                }
            }
        }
        pw.flush();
    }

    protected void allocate(int rows, int cols) {
        rowSizes = new int[rows];
        colSizes = new int[cols];
        cells = new Object[rows][cols];
    }

    protected void setRowSize(int row, int height) {
        rowSizes[row] = height;
    }

    protected void setColSize(int col, int width) {
        colSizes[col] = width;
    }

    /** Marks the top-left cell of a merged range as empty and the rest as absent. */
    protected void clearRange(int i1, int j1, int i2, int j2) {
        for (int i = i1; i < i2 + 1; i++) {
            for (int j = j1; j < j2 + 1; j++) {
                if (i == i1 && j == j1) {
                    cells[i][j] = "";
                }
                else {
                    cells[i][j] = null;
                }
            }
        }
    }

    protected void setCell(Figure figure, int i, int j) {
        cells[i][j] = figure.toString();
    }
}
