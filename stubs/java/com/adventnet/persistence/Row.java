// Stand-in for the host application's persistence Row: values of one table row, columns as in data-dictionary.xml.
package com.adventnet.persistence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Row {
    private static Map<String, List<String>> schema;
    private final String tableName;
    private final Map<String, Object> values = new HashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    private static synchronized List<String> columns(String tableName) {
        if (schema == null) {
            Map<String, List<String>> read = new HashMap<>();
            try (InputStream in = Row.class.getResourceAsStream("/data-dictionary.xml")) {
                NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("table");
                for (int i = 0; i < tables.getLength(); i++) {
                    Element table = (Element) tables.item(i);
                    NodeList cols = table.getElementsByTagName("column");
                    List<String> names = new ArrayList<>();
                    for (int j = 0; j < cols.getLength(); j++) {
                        names.add(((Element) cols.item(j)).getAttribute("name"));
                    }
                    read.put(table.getAttribute("name"), names);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read data-dictionary.xml", e);
            }
            schema = read;
        }
        List<String> names = schema.get(tableName);
        if (names == null) throw new IllegalArgumentException("Unknown table " + tableName);
        return names;
    }

    public void set(int position, Object value) {
        values.put(columns(tableName).get(position - 1), value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getTableName() {
        return tableName;
    }
}
