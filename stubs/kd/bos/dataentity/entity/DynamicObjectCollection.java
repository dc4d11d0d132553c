/*
 * Stand-in for the host platform (not its code): the rows of an entry; addNew() appends a row that
 * carries its 1-based seq.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        add(row);
        row.set("seq", size());
        return row;
    }
}
