/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
