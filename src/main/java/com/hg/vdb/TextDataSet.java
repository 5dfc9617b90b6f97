/*
 * Reads and writes a data set as delimited text, using the configurable field and line separators.
 * readData scans character by character, tracking whether it is inside a quoted cell, and converts
 * each finished cell to its field's type. writeData joins text cells with the same separators
 * after quoteCell, so unquote undoes what writeData adds. escape and unescape are separate static
 * helpers for backslash escapes of line breaks, tabs and backslashes.
 */
package com.hg.vdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Data set stored as delimited text. Cells that contain a double quote, the field separator or a
 * line break are written inside quotes, with each inner quote doubled.
 */
public class TextDataSet extends FileDataSet {
    /**
     * When this is empty and lineSeparator is "\n", readData takes each whole line as the first
     * column.
     */
    public String fieldSeparator = ",";
    public String lineSeparator = "\n";
    public static String quote = "\"";
    private static String quoteMarker = "*))%@@";

    public TextDataSet(String name, Database db) {
        super(name, db);
    }

    public TextDataSet(String name, Database db, ArrayList fields) {
        super(name, db, fields);
    }

    public TextDataSet(String name, Database db, String where, ArrayList fields) {
        super(name, db, where, fields);
    }

    protected RowSet readData(Connection2 cn1) throws HgException {
        // The result gets a copy of the configured field list; a missing file yields this empty
        // set rather than an error.
        RowSet rowSet = new RowSet((ArrayList) fields.clone());
        Reader reader;
        try {
            reader = openReader(cn1);
        } catch (FileNotFoundException ex) {
            return rowSet;
        }
        Row row = new Row(rowSet.cloneFields());
        int j = 0;
        StringBuffer bufCell = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(reader);
            String line;
            // Fast path: each line becomes a new row whose first column is the raw line, with no
            // unquoting or type conversion.
            if (lineSeparator.equals("\n") && fieldSeparator.length() == 0) {
                while ((line = in.readLine()) != null) {
                    row = rowSet.add(row);
                    row.set(0, line);
                }
            } else {
                // tainted: inside a quoted cell; closed: a quote was just seen inside it
                boolean tainted = false;
                boolean closed = false;
                int i = 0;
                int cellStartAt = 0;
                while ((line = in.readLine()) != null) {
                    // readLine drops the line ending, so a "\n" is put back; this lets a quoted
                    // cell keep its line breaks, and a "\r\n" inside one becomes "\n".
                    line += "\n";
                    for (int p = 0; p < line.length(); p++) {
                        char c = line.charAt(p);
                        if (c != '"') {
                            // Any character after a closing quote ends the quoted state, while a
                            // second quote right after it counts as an escaped quote, so "a""b"
                            // stays open until its last quote.
                            if (closed) {
                                tainted = false;
                                closed = false;
                            }
                        }
                        if (c == '"') {
                            if (!tainted) {
                                tainted = true;
                            } else if (closed) {
                                closed = false;
                            } else {
                                closed = true;
                            }
                        } else if (!tainted) {
                            // A line separator ends both the current cell and the row. For
                            // example, a,"b,c" plus the added "\n" stores a and b,c, adds the row,
                            // and starts the next cell after the separator.
                            if (p + lineSeparator.length() <= line.length() &&
                                    line.substring(p, p + lineSeparator.length()).equals(lineSeparator)) {
                                i++;
                                bufCell.append(line.substring(cellStartAt, p));
                                // Cells beyond the declared fields are dropped; missing trailing
                                // cells are simply not set.
                                if (j < rowSet.fieldSize()) {
                                    Field field = rowSet.fieldAt(j);
                                    row.set(field.name, RowConverter.convert(unquote(bufCell.toString()),
                                            field.type));
                                }
                                rowSet.add(row);
                                row.clear();
                                // Skips the rest of a multi-character separator; the loop's own
                                // p++ covers its last character.
                                p += lineSeparator.length() - 1;
                                cellStartAt = p + 1;
                                j = 0;
                                bufCell.setLength(0);
                            }
                            if (p + fieldSeparator.length() <= line.length() &&
                                    line.substring(p, p + fieldSeparator.length()).equals(fieldSeparator)) {
                                // A field separator ends only the cell; j moves on so that the
                                // following cell fills the next column.
                                bufCell.append(line.substring(cellStartAt, p));
                                if (j < rowSet.fieldSize()) {
                                    Field field = rowSet.fieldAt(j);
                                    row.set(field.name, RowConverter.convert(unquote(bufCell.toString()),
                                            field.type));
                                }
                                p += fieldSeparator.length() - 1;
                                j++;
                                bufCell.setLength(0);
                                cellStartAt = p + 1;
                            }
                        }
                    }
                    // Carries leftover text on this line into the open cell as it stands; the
                    // cell is unquoted once, where it ends. The length minus 1 skips a lone
                    // re-added "\n" outside a quoted cell.
                    if (cellStartAt < line.length() - 1 || tainted && cellStartAt < line.length()) {
                        bufCell.append(line.substring(cellStartAt));
                    }
                    // Each new line is scanned from its start; text carried over from earlier
                    // lines sits in bufCell.
                    cellStartAt = 0;
                }
                // Flushes a last record that no line separator closed, such as a quoted cell still
                // open at the end of the file.
                if (bufCell.length() > 0) {
                    if (j < rowSet.fieldSize()) {
                        Field field = rowSet.fieldAt(j);
                        row.set(field.name, RowConverter.convert(unquote(bufCell.toString()),
                                field.type));
                    }
                    i++;
                    rowSet.add(row);
                }
            }
            in.close();
            return rowSet;
        } catch (Exception ex1) {
            // Any read or conversion failure is wrapped in an HgException; the finally block
            // closes the reader either way.
            throw new HgException("读取文本数据集错误", ex1);
        } finally {
            try {
                reader.close();
            } catch (Exception ex2) {
            }
        }
    }

    protected void writeData(Connection2 cn1, RowSet rowSet1) throws HgException {
        StringBuffer buf = new StringBuffer();
        Writer wr = null;
        try {
            // The existing file is backed up before openWriter is called.
            backupFile();
            wr = openWriter(cn1);
            Row row;
            for (int i = 0; i < rowSet1.size(); i++) {
                row = rowSet1.get(i);
                buf.setLength(0);
                // Rows are joined with lineSeparator, so the output has no trailing separator;
                // each cell is RowConverter text passed through quoteCell. For example, a row
                // holding a"b and x is written with the defaults as "a""b",x.
                if (i > 0)
                    buf.append(lineSeparator);
                for (int j = 0; j < rowSet1.fieldSize(); j++) {
                    if (j > 0)
                        buf.append(fieldSeparator);
                    buf.append(quoteCell(RowConverter.toText(row.get(rowSet1.fieldAt(j).name))));
                }
                wr.write(buf.toString());
            }
            wr.close();
        } catch (Exception err1) {
            throw new HgException("保存文本数据集错误", err1);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception err2) {
                }
            }
        }
    }

    /**
     * Only cells that contain a quote, the field separator, the line separator or a line break
     * get wrapped. For example, a"b is written as "a""b", and a,b as "a,b".
     */
    private String quoteCell(String val) {
        if (val.indexOf("\"") >= 0 || val.indexOf('\n') >= 0 || val.indexOf('\r') >= 0
                || fieldSeparator.length() > 0 && val.indexOf(fieldSeparator) >= 0
                || lineSeparator.length() > 0 && val.indexOf(lineSeparator) >= 0) {
            val = new StringBuffer("\"").append(Base64Codec.replace(val, "\"", "\"\"")).append("\"").
                    toString();
        }
        return val;
    }

    /**
     * Reverses quoteCell. "a""b" becomes a"b, and a cell of exactly four quotes becomes one quote.
     * The marker step must come before lone quotes are removed, or the doubled quotes would be
     * lost.
     */
    private String unquote(String val) {
        if (val.equals("\"\"\"\""))
            return "\"";
        if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\""))
            val = val.substring(1, val.length() - 1);
        val = Base64Codec.replace(val, "\"\"", quoteMarker);
        val = Base64Codec.replace(val, "\"", "");
        val = Base64Codec.replace(val, quoteMarker, "\"");
        return val;
    }

    /**
     * Turns \n, \r, \t and \\ into the characters they name; any other backslash pair is kept as
     * written, so \x stays \x, and a final lone backslash is kept too.
     */
    public static String unescape(String val) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c == '\\' && i + 1 < val.length()) {
                char d = val.charAt(++i);
                if (d == 'n')
                    buf.append('\n');
                else if (d == 'r')
                    buf.append('\r');
                else if (d == 't')
                    buf.append('\t');
                else if (d == '\\')
                    buf.append('\\');
                else
                    buf.append(c).append(d);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    public static String escape(String val) {
        // Backslashes are doubled first; doing it later would also double the backslashes just
        // added for line breaks and tabs. For example, a line break becomes \n, which unescape
        // turns back.
        val = Base64Codec.replace(val, "\\", "\\\\");
        val = Base64Codec.replace(val, "\n", "\\n");
        val = Base64Codec.replace(val, "\r", "\\r");
        val = Base64Codec.replace(val, "\t", "\\t");
        return val;
    }
}
