// Stand-in for the host application's WritableDataObject: a list of rows.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class WritableDataObject implements DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public boolean containsTable(String tableName) {
        return getFirstRow(tableName) != null;
    }

    public Row getFirstRow(String tableName) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) return row;
        }
        return null;
    }

    public List<Row> getRows() {
        return rows;
    }
}
