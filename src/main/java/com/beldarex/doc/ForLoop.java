/*
 * Expands a repeating element into one outer Figure that holds a child Figure for each index from
 * fromPage to toPage inclusive. Children are placed one after another down the page (direction 0),
 * across (direction 1), or all at the origin (any other direction). While the loop runs it puts a
 * fresh current row on the shared context and pushes itself onto the context's loop stack, so
 * nested content can read i and n through getVariable; both are put back afterwards. The from and
 * to attributes are evaluated as expressions at expansion time, and sizeMode decides whether the
 * content size is measured or taken from paintTop or the configured size.
 */
package com.beldarex.doc;

import com.hg.data.Row;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.hg.sql.Connection2;

import java.util.HashMap;

public class ForLoop extends DocElement
{
    public int fromPage;

    public int toPage;

    protected void initName()
    {
        super.initName();

        this.tag = "for";
        this.fromPage = 1;
        this.toPage = 1;
    }

    public ForLoop(DragData aDoc)
    {
        super(aDoc);
    }

    public ForLoop(DragData aDoc, HashMap attrs)
    {
        super(aDoc, attrs);
    }

    public Element2 expand(Connection2 conn) throws HgException
    {
        // Sets the index that getVariable reports while the outer figure is set up; the for
        // statement below then sets it to fromPage.
        itemIndex = 0;

        Figure out = new Figure(
            DocSession.createContext(conn), this.getAttributes());

        this.initFigure(conn, out);

        // With direction 2 the outer figure is also placed at the origin, like each child in the
        // else branch of the loop.
        if (this.direction == 2) {
            out.x = 0;
            out.y = 0;
        }

        // Running offset along the stacking axis. For example, children 20, 30 and 10 high in
        // direction 0 get y = 0, 20 and 50, and paintTop ends at 60.
        int paintTop = 0;

        // from and to may hold expressions
        if (this.attributes.containsKey("from")) {
            // The expanded expression replaces any value set by putAttributes. For example, from
            // "2" and to "4" gives three passes with i = 2, 3 and 4.
            this.fromPage = RowConverter.toInt(
                 DocTemplate.expandText(conn, (String) this.attributes.get("from")));
        }

        if (this.attributes.containsKey("to")) {
            this.toPage = RowConverter.toInt(
                 DocTemplate.expandText(conn, (String) this.attributes.get("to")));
        }

        int loopCount = 0;

        // make sure we do not loose a potential previous iterator state !
        Row _prev_row = this.context.currentRow;
        // The enclosing row is saved first so an outer loop's row and rowno are untouched by this
        // loop and can be put back afterwards.
        this.context.currentRow = new Row(new HashMap());

        // record this loop
        this.context.loopStack.add(this);

        // Both bounds are inclusive. If from is greater than to, no children are added and
        // paintTop stays 0.
        for (this.itemIndex = this.fromPage; this.itemIndex <= this.toPage; itemIndex++)
        {
            this.context.currentRow.rowno = itemIndex;

            Figure sub = new Figure(
                DocSession.createContext(conn), this.getAttributes());

            // Each child gets a distinct name, such as "list_3" for a loop named "list" on index
            // 3.
            sub.name = this.name + "_" + itemIndex;

            this.initFigure(conn, sub);

            this.fillFigure(conn, sub);
            sub.relayout();

            // 0 stacks the items vertically, 1 horizontally
            if (this.direction == 0) {
                sub.y = paintTop;
                sub.x = 0;
                paintTop += sub.height;
            } else if (this.direction == 1) {
                sub.x = paintTop;
                sub.y = 0;
                paintTop += sub.width;
            } else {
                sub.x = 0;
                sub.y = 0;
            }

            out.children.add(sub);

            // Receives the count before it is incremented, so the first pass reports 0.
            DocTemplate.checkLoopLimit(loopCount++);
        }

        // restore previous iterator state
        this.context.currentRow = _prev_row;
        // Pops the last entry, which is this loop's entry as long as nested loops have popped
        // their own.
        this.context.loopStack.remove(this.context.loopStack.size() - 1);

        out.relayout();

        // autoheight and autosize take the measured height. Otherwise direction 0 uses the summed
        // child heights and any other direction keeps the configured height.
        if (this.sizeMode.equals("autoheight") ||
            this.sizeMode.equals("autosize")) {
            this.contentHeight = out.height;
        } else {
            if (this.direction == 0) {
                this.contentHeight = paintTop;
            } else {
                this.contentHeight = this.height;
            }
        }

        // Same rule for the width, with direction 1 using the summed child widths.
        if (this.sizeMode.equals("autowidth") ||
            this.sizeMode.equals("autosize")) {
            this.contentWidth = out.width;
        } else {
            if (this.direction == 1) {
                this.contentWidth = paintTop;
            } else {
                this.contentWidth = this.width;
            }
        }

        return out;
    }

    // --- ATTRIBUTES --------------------------------------------------------

    public void putAttributes(HashMap map)
    {
        super.putAttributes(map);

        // A from or to value that is not a number leaves the current field value in place; the raw
        // text still stays in attributes for expand.
        this.fromPage = MapUtil.getInt(map, "from", this.fromPage);
        this.toPage = MapUtil.getInt(map, "to", this.toPage);
    }

    public HashMap getAttributes()
    {
        HashMap map = super.getAttributes();

        map.put("from", String.valueOf(this.fromPage));
        map.put("to", String.valueOf(this.toPage));

        // The raw attributes go in last and replace the numeric from and to strings, so
        // expressions survive getAttributes and clone.
        map.putAll(this.attributes);

        return map;
    }

    // --- VARIABLES ---------------------------------------------------------

    public Object getVariable(Connection2 conn, String name)
    {
        // Names are matched ignoring case here but case-sensitively in getAttributeValue. n counts
        // the iterations, for example 4 - 2 + 1 = 3.
        if (name.equalsIgnoreCase("i")) {
            return new Long(this.itemIndex);
        } else if (name.equalsIgnoreCase("n")) {
            return new Long(this.toPage - this.fromPage + 1);
        } else {
            return super.getVariable(conn, name);
        }
    }

    protected Object getAttributeValue(String name)
    {
        if (name.equals("n")) {
            return new Long(this.toPage - this.fromPage + 1);
        } else if (name.equals("i")) {
            return new Long(this.itemIndex);
        } else if (name.equals("from")) {
            return new Long(this.fromPage);
        } else if (name.equals("to")) {
            return new Long(this.toPage);
        } else {
            return super.getAttributeValue(name);
        }
    }

    public Object clone()
    {
        // Builds the copy from getAttributes, so from and to expressions carry over to the clone.
        return new ForLoop(this.context, this.getAttributes());
    }
}
