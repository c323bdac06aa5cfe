// Stand-in for the host application's DataObject: a set of rows.
package com.adventnet.persistence;

import java.util.List;

public interface DataObject {
    void addRow(Row row);

    boolean containsTable(String tableName);

    Row getFirstRow(String tableName);

    List<Row> getRows();
}
