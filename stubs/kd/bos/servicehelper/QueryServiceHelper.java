/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return MemoryStore.find(entity, filters).length > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.get(entity, pk) != null;
    }

    /** Rows that hold just the listed fields. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject object : MemoryStore.find(entity, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields.split(",")) {
                row.set(field.trim(), object.get(field.trim()));
            }
            rows.add(row);
        }
        return rows;
    }
}
