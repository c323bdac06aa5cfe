// Stand-in for the host application's query Criteria: a column equal to a value (comparator 0).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

public class Criteria {
    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public boolean matches(Row row) {
        return value.equals(row.get(column.getColumnName()));
    }
}
