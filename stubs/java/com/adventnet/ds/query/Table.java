// Stand-in for the host application's query Table: names a table of the in-memory store.
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    private Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return tableName;
    }
}
