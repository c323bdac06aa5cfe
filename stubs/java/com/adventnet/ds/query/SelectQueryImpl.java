// Stand-in for the host application's SelectQueryImpl: holds table, criteria and sort columns; all columns are returned.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private Criteria criteria;
    private final List<SortColumn> sortColumns = new ArrayList<>();

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    /**
     * Ignored in this stub, which returns every column; the host query keeps it.
     */
    public void addSelectColumn(Column column) {
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }
}
