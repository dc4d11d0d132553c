/*
 * Stand-in for the host platform (not its code): rows that can be read once; copy() gives a fresh
 * reader of the rows not yet read, union() appends the rows of other data sets.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return next < rows.size();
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
                return rows.get(next++);
            }
        };
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    public DataSet union(DataSet... others) {
        List<Row> all = new ArrayList<>(rows.subList(next, rows.size()));
        for (DataSet other : others) {
            all.addAll(other.rows.subList(other.next, other.rows.size()));
        }
        return new DataSet(all);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
