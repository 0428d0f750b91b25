/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.FieldEdit;

/** An entry's grid: one FieldEdit column per declared field; the host sets the selection. */
public class EntryGrid extends Control {
    private final List<Control> items = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void addField(String field, String caption) {
        items.add(new FieldEdit(field, caption));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
