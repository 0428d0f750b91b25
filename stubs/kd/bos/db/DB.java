/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids come from one counter that starts far above hand-set ids. Queries run on an H2 in-memory
 * database named after the route key, which runs the schema db/&lt;key&gt;.sql from the classpath
 * at every connection (so the schema creates its tables only if they do not exist).
 */
public class DB {
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000L);

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        String key = route.getRouteKey();
        String url = "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/" + key + ".sql'";
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
