// Stand-in for the CFML query object of the SQL layer: column names and rows, enough to be returned by a component.
package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

public class QueryTable extends Table {
    private final String[] columnNames;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public QueryTable(String... columnNames) {
        this.columnNames = columnNames;
    }

    public QueryTable addRow(Object... row) {
        rows.add(row);
        return this;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
