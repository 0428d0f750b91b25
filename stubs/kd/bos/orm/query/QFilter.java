/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Conditions joined by and. cp is "=", "!=" or "in" (a Collection or an array; empty matches
 * nothing). A property is a dot path, a collection on the way matching when any row does, or
 * YEAR(f) for the calendar year of date field f. Values compare by meaning: an object by its pk,
 * an unset value as 0, numbers by value whatever their type, true as "1".
 */
public class QFilter {
    private final List<String[]> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new String[]{property, cp});
        values.add(value);
        return this;
    }

    public boolean test(DynamicObject object) {
        for (int i = 0; i < conditions.size(); i++) {
            String property = conditions.get(i)[0];
            boolean year = property.startsWith("YEAR(");
            String path = year ? property.substring(5, property.length() - 1) : property;
            List<Object> found = new ArrayList<>();
            collect(object, path.split("\\."), 0, found);
            String cp = conditions.get(i)[1];
            boolean matched = false;
            for (Object value : found) {
                if (year && value instanceof Date) {
                    value = ((Date) value).toInstant().atZone(ZoneId.systemDefault()).getYear();
                }
                matched |= holds(canonical(value), cp, values.get(i));
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static void collect(Object value, String[] path, int index, List<Object> found) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collect(row, path, index, found);
            }
        } else if (index == path.length) {
            found.add(value);
        } else if (value instanceof DynamicObject) {
            collect(((DynamicObject) value).get(path[index]), path, index + 1, found);
        }
    }

    private static boolean holds(String value, String cp, Object target) {
        switch (cp) {
            case "=":
                return value.equals(canonical(target));
            case "!=":
                return !value.equals(canonical(target));
            case "in":
                Collection<?> targets = target instanceof Collection ? (Collection<?>) target : Arrays.asList((Object[]) target);
                return targets.stream().anyMatch(it -> value.equals(canonical(it)));
            default:
                throw new IllegalArgumentException("unsupported cp " + cp);
        }
    }

    private static String canonical(Object value) {
        if (value == null) {
            return "0";
        }
        if (value instanceof DynamicObject) {
            return canonical(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        try {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }
}
