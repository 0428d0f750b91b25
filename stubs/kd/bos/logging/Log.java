/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.logging;

/** Writes to standard error; {} in a message takes the next argument. */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO " + name + " - " + message);
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + " - " + error);
    }
}
