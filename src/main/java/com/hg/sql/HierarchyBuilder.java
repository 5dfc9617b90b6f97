/*
 * Answers a query that carries one key per filter expression by searching a multi-level index over
 * a table's rows, then keeps only the rows that also satisfy a condition. levels holds one
 * two-column RowSet per filter: column 0 is a distinct filter value, and column 1 is either an
 * inclusive range into the next level or, at the last level, the list of table row positions with
 * that value. buildLevel fills this once from the table, later select calls reuse it, and
 * findMatches and expandLevel walk it downward with binary search.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.IntList;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;

/**
 * Hilfsklasse für hierarchische Abfragen
 */
public class HierarchyBuilder {

    private TableIndex session;

    /**
     * Null until the first select; after that every call reuses the index built from the rows read
     * at that time.
     */
    private ArrayList levels;

    public HierarchyBuilder(TableIndex session_) {
        session = session_;
    }

    /**
     * Führt eine hierarchische Abfrage aus
     * 
     * @param c
     * @param v
     * @param fields
     * @param alias
     * @param cond
     * @return ein Ergebnisset
     * @throws HgException
     */
    public RowSet select(Connection2 c, ArrayList v, ArrayList fields,
            String alias, Condition cond) throws HgException {
        RowSet rows = session.table.getRows(c);

        if (levels == null) {
            levels = new ArrayList();
            for (int i = 0; i < session.filters.size(); i++) {
                ArrayList fields_ = new ArrayList();
                fields_.add(new Field("VAL", ((SqlExpression)session.filters
                        .get(i)).typeCode));
                fields_.add(new Field("NO", 9002));
                levels.add(new RowSet(fields_));
            }

            // Level 0 starts from all table rows, and the recursion fills every deeper level.
            buildLevel(c, null, 0);
        }

        ArrayList fields_ = new ArrayList();
        if (fields != null) {
            fields_ = FieldUtil.cloneFields(fields);
        } else {
            fields_ = rows.cloneFields();
        }

        RowSet retset = new RowSet(fields_);
        retset.alise = alias;

        // v must hold one Key per level; the first narrows level 0 and expandLevel applies the
        // rest in order.
        Key key = (Key)v.get(0);
        ValueList matches = findMatches((RowSet)levels
                .get(0), key);
        // With a single level the matched NO values are already row lists; otherwise they are
        // ranges that expandLevel resolves down to row lists.
        if (matches.size() > 0 && levels.size() > 1) {
            matches = expandLevel(matches, 1, v);
        }
        Row row = retset.createRow();

        for (int j = 0; j < matches.size(); j++) {
            IntList amatch = (IntList)matches.get(j);
            for (int i = 0; i < amatch.size(); i++) {
                
                if (fields != null) {
                    Row sr = rows.get(amatch.getInt(i));
                    for (int x=0;x<fields_.size();x++) {
                        // Projected fields are looked up by name in the table row, one per target
                        // column.
                        row.set(x, sr.get(row.fieldAt(x).name));
                    }
                } else {
                    row.data = rows.getData(amatch.getInt(i));
                }
                // rowno is one-based, so table position 4 is row 5 for the condition.
                row.rowno = amatch.getInt(i) + 1;
                cond.currentRow = row;
                if (cond.evaluate(c)) {
                    retset.add(row);
                }

            }
        }

        return retset;
    }

    /**
     * Expandiert eine Ebene
     * 
     * @param matches_
     * @param level
     * @param v
     * @return
     * @throws HgException
     */
    private ValueList expandLevel(ValueList matches_, int level, ArrayList v)
        throws HgException {

        RowSet _levels = (RowSet)levels.get(level);

        // subset is refilled for every match, so each match is searched only within its own
        // entries.
        RowSet subset = new RowSet(_levels.cloneFields());

        ValueList matches = new ValueList(9002);

        new IntList();

        for (int i = 0; i < matches_.size(); i++) {
            IntList amatch = (IntList)matches_.get(i);
            subset = new RowSet(_levels.cloneFields());
            // amatch is an inclusive range of next-level entries, for example [2, 2] for one
            // entry.
            for (int j = amatch.getInt(0); j <= amatch.getInt(1); j++) {
                subset.add(_levels.get(j));
            }
            ValueList match = findMatches(subset, ((Key)v.get(level)));
            if (match.size() > 0 && level + 1 < levels.size()) {
                match = expandLevel(match, level + 1, v);
            }
            matches.addAll(match);
        }
        return matches;
    }

    /**
     * Findet Treffer
     * 
     * @param rows
     * @param key
     * @return
     * @throws HgException
     */
    private static ValueList findMatches(RowSet rows, Key key)
        throws HgException {
        // Binary search over column 0, which buildLevel sorts ascending and keeps free of
        // duplicates within each block; mid ends on the equal or a neighbouring entry, and cmp
        // holds that entry's comparison with the key.
        int back = 0;
        int front = rows.size() - 1;

        int mid = -1;
        int cmp = -1;
        ValueList cc = new ValueList(9002);
        if (front >= back) {

            // Example: values 1,3,5,7 and key 4: mid 1 (3 < 4) moves back to 1, mid 2 (5 > 4)
            // moves front to 2, then the gap of one compares 3, then 5, and ends with mid 2 and
            // cmp positive.
            do {
                if (front - back > 1) {
                    mid = (back + front) / 2;
                    Object o1 = rows.getCellValue(mid, 0);

                    cmp = ValueComparator
                            .compare(o1, key.value, RowConverter.typeOf(o1));
                    if (cmp == 0) {
                        break;
                    } else if (cmp > 0) {
                        front = mid;
                    } else {
                        back = mid;
                    }

                } else if (front - back == 1) {

                    Object o1 = rows.getCellValue(back, 0);
                    cmp = ValueComparator.compare(o1, key.value,
                            RowConverter.typeOf(o1));
                    if (cmp >= 0) {
                        mid = back;
                    } else {
                        // If the back entry is below the key, the result rests on the front entry,
                        // even when the key lies between the two.
                        o1 = rows.getCellValue(front, 0);
                        cmp = ValueComparator.compare(o1, key.value,
                                RowConverter.typeOf(o1));
                        mid = front;
                    }
                    break;
                } else if (front - back == 0) {
                    Object o1 = rows.getCellValue(back, 0);
                    cmp = ValueComparator.compare(o1, key.value,
                            RowConverter.typeOf(o1));
                    mid = back;
                    break;
                }
            } while (true);

            // Findet alle Werte = Schlüssel
            if (key.operator == 4) {

                // Because values are distinct, equality yields at most the single entry at mid.
                if (cmp == 0) {
                    cc.add(rows.getCellValue(mid, 1));
                }
                return cc;
                // Findet alle Werte < Schlüssel
            } else if (key.operator == 8) {
                // Continuing the example with operator 8, cmp is positive so mid drops to 1 and
                // entries 0 and 1 (values 1 and 3) are returned; operator 6 keeps mid 2 and
                // returns 5 and 7.
                if (cmp >= 0) {
                    mid--;
                }

                for (int i = 0; i <= mid; i++) {
                    cc.add(rows.getCellValue(i, 1));
                }
                return cc;
                // Findet alle Werte <= Schlüssel
            } else if (key.operator == 9) {
                if (cmp > 0) {
                    mid--;
                }
                for (int i = 0; i <= mid; i++) {
                    cc.add(rows.getCellValue(i, 1));
                }
                return cc;

                // Findet alle Werte > Schlüssel
            } else if (key.operator == 6) {
                if (cmp <= 0) {
                    mid++;
                }

                for (int i = mid; i < rows.size(); i++) {
                    cc.add(rows.getCellValue(i, 1));
                }
                return cc;

                // Findet alle Werte >= Schlüssel
            } else if (key.operator == 7) {
                if (cmp < 0) {
                    mid++;
                }

                for (int i = mid; i < rows.size(); i++) {
                    cc.add(rows.getCellValue(i, 1));
                }
                return cc;

                // Findet alle Werte != Schlüssel
            } else if (key.operator == 5) {
                // Every entry is returned except the one at mid when it equals the key.
                for (int i = 0; i < rows.size(); i++) {
                    if (!(cmp == 0 && i == mid))
                        cc.add(rows.getCellValue(i, 1));
                }
                return cc;

            } else {
                // Any other operator code returns an empty list.
                return cc;
            }

        } else {
            return cc;

        }
    }

    /**
     * Erzeugt die indexierten Ebenen. Dazu werden die Daten aus der Tabelle gelesen und nach
     * den Kriterien für die Indexspalten gruppiert
     * 
     * @param c
     * @param matches
     * @param level
     * @throws HgException
     */
    private void buildLevel(Connection2 c, IntList matches, int level)
        throws HgException {

        RowSet rows = session.table.getRows(c);
        RowSet _levels = (RowSet)levels.get(level);

        // Entries from last onward are the ones this call adds; earlier entries belong to other
        // blocks and are neither regrouped nor sorted here.
        int last = _levels.size();

        SqlExpression filterExpr = ((SqlExpression)session.filters.get(level));

        if (level == 0) {
            // Auf der obersten Ebene gehören alle Zeilen dazu
            matches = new IntList();
            for (int i = 0; i < rows.size(); i++) {
                matches.add(i);
            }
        }
        Object compVal = null;
        // Each pass removes the first position and every later one whose value compares equal, so
        // matches ends empty; at deeper levels that list is the group stored in the parent's NO
        // cell.
        while (matches.size() > 0) {
            Object oval;
            IntList group;

            if (matches.size() > 1) {
                // Die Gruppe beginnt mit dem Wert des ersten Eintrags
                int index = matches.getInt(0);
                // The filter is evaluated for a row by setting currentRow, running execute and
                // reading cachedValue.
                filterExpr.currentRow = rows.get(index);
                filterExpr.execute(c);
                oval = filterExpr.cachedValue;

                group = new IntList();
                group.add(index);

                // Wir entfernen den ersten Eintrag
                matches.remove(0);

                // Alle Einträge mit gleichem Wert in die Gruppe verschieben
                int x = 0;
                while (x < matches.size()) {

                    index = matches.getInt(x);

                    filterExpr.currentRow = rows.get(index);

                    filterExpr.execute(c);

                    if (ValueComparator.compare(oval,
                            filterExpr.cachedValue, filterExpr.typeCode) == 0) {
                        group.add(index);
                        matches.remove(x);
                    } else {
                        x++;
                    }

                }

            } else {
                int index = matches.getInt(0);

                filterExpr.currentRow = rows.get(index);

                filterExpr.execute(c);

                oval = filterExpr.cachedValue;
                group = new IntList();
                group.add(index);
                matches.remove(0);

            }

            // Example with filters A then B and rows 0 (2,x), 1 (1,y), 2 (2,y): level 0 gets
            // (2,[0,2]) and (1,[1]); level 1 gets x [0] and y [2] as block 0..1, then y [1] at 2;
            // after sorting, level 0 is (1, 2..2) and (2, 0..1).
            Row r1 = _levels.add();
            r1.set(0, oval);
            r1.set(1, group);

        }

        // Gibt es tiefere Ebenen, werden nur die neu hinzugefügten Gruppen
        // rekursiv weiter aufgeteilt
        if (levels.size() > level + 1) {
            RowSet _levels1 = (RowSet)levels.get(level + 1);
            for (int i = last; i < _levels.size(); i++) {
                Row r1 = _levels.get(i);

                // fromIndex marks where the child block starts; after the recursion the group list
                // is replaced by the inclusive range of entries the child added.
                int fromIndex = _levels1.size();

                buildLevel(c, (IntList)_levels.getCellValue(i,
                        1), level + 1);

                // Die Gruppe wird durch den Bereich in der nächsten Ebene ersetzt
                IntList range = new IntList();
                range.add(fromIndex);
                range.add(_levels1.size() - 1);
                r1.set(1, range);
            }

        }

        // Neue Einträge nach ihrem Wert sortieren
        if (_levels.size() > 1) {
            // Selection sort of the new entries by value, ascending; rows keep their ranges when
            // swapped, so the next level's blocks stay valid.
            int x, minIndex, i;

            for (x = last; x < _levels.size(); x++) {
                Row smallest = _levels.get(x);
                minIndex = -1;
                for (i = x + 1; i < _levels.size(); i++) {

                    Row other = _levels.get(i);
                    if (ValueComparator.compare(
                            smallest.get(0), other.get(0), filterExpr.typeCode) > 0) {
                        minIndex = i;
                        smallest = other;
                    }
                }

                if (minIndex > -1) {
                    smallest = _levels.get(x);
                    _levels.set(x, _levels.get(minIndex));
                    _levels.set(minIndex, smallest);

                }
            }
        }
    }

}
