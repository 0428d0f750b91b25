/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The stand-in's store: copies of saved objects per entity (an object's type name), by pk. */
public class MemoryStore {
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new HashMap<>();

    public static synchronized void put(DynamicObject object) {
        ENTITIES.computeIfAbsent(object.getDynamicObjectType().getName(), key -> new LinkedHashMap<>())
                .put(String.valueOf(object.getPkValue()), object.copy());
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject object = ENTITIES.getOrDefault(entity, Map.of()).get(String.valueOf(pk));
        return object == null ? null : object.copy();
    }

    public static synchronized DynamicObject[] find(String entity, QFilter[] filters) {
        Stream<DynamicObject> objects = ENTITIES.getOrDefault(entity, Map.of()).values().stream();
        return objects.filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
