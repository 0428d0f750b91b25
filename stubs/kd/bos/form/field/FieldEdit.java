/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final DynamicProperty property;

    public FieldEdit(String field, String caption) {
        super(field);
        property = new DynamicProperty(field, caption);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
