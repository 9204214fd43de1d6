/*
 * Turns a list of items into aligned plain text. addColumn stores a header and its getter at the
 * same index, and createString builds the header row plus one row of getter results per item. It
 * then measures each column's widest cell and left-justifies every cell to that width with " | "
 * between cells, ending each row with a newline.
 */
package com.cyriLio;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builds a plain-text table from a list: a header row, then one row per item, with one column per
 * getter, each column padded to its widest cell.
 */
public class TableStringBuilder<T> {
    private final List<String> headers = new ArrayList<String>();
    private final List<Function<T, String>> getters = new ArrayList<Function<T, String>>();

    public void addColumn(String header, Function<T, String> getter) {
        headers.add(header);
        getters.add(getter);
    }

    public String createString(List<T> items) {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(headers);
        for (T item : items) {
            List<String> row = new ArrayList<String>();
            for (Function<T, String> getter : getters)
                row.add(String.valueOf(getter.apply(item)));
            rows.add(row);
        }
        int[] widths = new int[headers.size()];
        for (List<String> row : rows)
            for (int c = 0; c < widths.length; c++)
                widths[c] = Math.max(widths[c], row.get(c).length());

        StringBuilder table = new StringBuilder();
        for (List<String> row : rows) {
            for (int c = 0; c < widths.length; c++) {
                if (c > 0)
                    table.append(" | ");
                // The width is raised to at least 1 because a column whose header and cells are
                // all empty has width 0, and "%-0s" is not a valid format.
                table.append(String.format("%-" + Math.max(1, widths[c]) + "s", row.get(c)));
            }
            table.append("\n");
        }
        return table.toString();
    }
}
