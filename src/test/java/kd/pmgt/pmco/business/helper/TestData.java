package kd.pmgt.pmco.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and saves the tests' data in the platform stand-in. */
final class TestData {
    private TestData() {
    }

    /** A new object of the entity with the given name/value pairs. */
    static DynamicObject create(String entity, Object... values) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    /** The same, saved (it gets an id). */
    static DynamicObject saved(String entity, Object... values) {
        DynamicObject object = create(entity, values);
        SaveServiceHelper.save(object);
        return object;
    }

    /** Adds a row with the given name/value pairs to the object's entry. */
    static DynamicObject addRow(DynamicObject object, String entry, Object... values) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
        DynamicObject row = fill(new DynamicObject(rows.getDynamicObjectType()), values);
        rows.add(row);
        return row;
    }

    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** Runs one statement with its parameters on the database behind DB.query for the module's route. */
    static void sql(String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:mem:pmco;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/pmco.sql'");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    private static DynamicObject fill(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }
}
