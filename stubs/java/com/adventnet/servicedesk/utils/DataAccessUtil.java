// Stand-in for the host application's DataAccessUtil: an in-memory row store for the life of the JVM.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataAccessUtil {
    private static DataAccessUtil instance;
    private final List<Row> store = new ArrayList<>();

    public static DataAccessUtil getInstance() {
        if (instance == null) instance = new DataAccessUtil();
        return instance;
    }

    public synchronized void add(DataObject dataObject) {
        store.addAll(dataObject.getRows());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized DataObject get(SelectQuery query) {
        List<Row> rows = new ArrayList<>();
        for (Row row : store) {
            if (row.getTableName().equals(query.getTable().getTableName())
                    && (query.getCriteria() == null || query.getCriteria().matches(row))) {
                rows.add(row);
            }
        }
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sort : query.getSortColumns()) {
            String name = sort.getColumn().getColumnName();
            Comparator<Row> byColumn = (a, b) -> ((Comparable) a.get(name)).compareTo(b.get(name));
            order = order.thenComparing(sort.isAscending() ? byColumn : byColumn.reversed());
        }
        rows.sort(order);
        DataObject result = new WritableDataObject();
        rows.forEach(result::addRow);
        return result;
    }
}
