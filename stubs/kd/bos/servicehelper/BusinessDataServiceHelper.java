/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Loads copies from the in-memory store; field lists are accepted and whole objects returned. */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = MemoryStore.find(entity, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryStore.find(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> MemoryStore.get(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }
}
