/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
    /** Gives the objects and their entry rows new ids where they have none, and stores copies. */
    public static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            MemoryStore.put(object);
        }
    }

    /** Stores copies over the same ids. */
    public static void update(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            MemoryStore.put(object);
        }
    }

    private static void assignIds(DynamicObject object) {
        if (Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", DB.genLongIds(object.getDynamicObjectType().getName(), 1)[0]);
        }
        for (DynamicObjectCollection rows : object.getEntries()) {
            rows.forEach(SaveServiceHelper::assignIds);
        }
    }
}
