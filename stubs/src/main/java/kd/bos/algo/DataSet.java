/* Stand-in for the platform's algo DataSet: the rows of a query, read once by iteration. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.Values;

/**
 * Rows come from an in-memory list of field-to-value maps and are read once through one shared
 * iterator, so each iterator() call resumes where the last one stopped; after close, hasNext is
 * false and next throws.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final Iterator<Map<String, Object>> rows;
    private boolean closed;

    /** A data set over rows given as field -> value, fields in the given order. */
    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    public Row next() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return new MapRow(fields, rows.next());
    }

    @Override
    public void close() {
        closed = true;
    }

    private static final class MapRow implements Row {

        private final List<String> fields;
        private final Map<String, Object> values;

        MapRow(List<String> fields, Map<String, Object> values) {
            this.fields = fields;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("DataSet has no field " + field + ", it has " + fields);
            }
            return values.get(field);
        }

        @Override
        public Object get(int index) {
            return values.get(fields.get(index));
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Date ? Values.formatDate((Date) v) : v.toString();
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toBigDecimal(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
