/*
 * Splits a comma-separated list into SqlExpression items, breaking only at commas outside single
 * quotes and outside parentheses. A doubled quote inside a quoted string counts as an escaped
 * quote, not the end of the string. Empty or blank input yields no items; otherwise the text after
 * the last split comma is always added as the final item.
 */
package com.hg.sql;

import java.util.ArrayList;

public class ColumnListParser extends SqlCommand {
    private ArrayList items = new ArrayList();

    public ColumnListParser(Query parent, String sql) {
        super(parent, sql);
    }

    public void prepare() {
        if (prepared) {
            return;
        }

        String s = sql.trim();
        if (s.length() > 0) {
            boolean quoteStart = false;
            boolean quoteEnd = false;
            int lbracketCount = 0;
            int startIdx = 0;
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // A quote followed by a non-quote character closes the string; quoteEnd marks a
                // tentative close until the next character decides.
                if ((c != '\'') && quoteEnd) {
                    quoteStart = false;
                    quoteEnd = false;
                }

                if (c == '\'') {
                    if (!quoteStart) {
                        quoteStart = true;
                    } else if (quoteEnd) {
                        quoteEnd = false;
                    } else {
                        quoteEnd = true;
                    }
                } else if (!quoteStart && (c == '(')) {
                    lbracketCount++;
                } else if (!quoteStart && (c == ')')) {
                    lbracketCount--;
                } else if (!quoteStart && (lbracketCount == 0) && (c == ',')) {
                    SqlExpression expr = new SqlExpression(parent, s.substring(startIdx, k));
                    items.add(expr);

                    startIdx = k + 1;
                }
            }
            items.add(new SqlExpression(parent, s.substring(startIdx)));
        }

        prepared = true;
    }
}
