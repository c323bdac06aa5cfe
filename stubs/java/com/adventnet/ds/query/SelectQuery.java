// Stand-in for the host application's SelectQuery: a query on one table of the in-memory store.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    Table getTable();

    Criteria getCriteria();

    List<SortColumn> getSortColumns();
}
