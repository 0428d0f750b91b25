/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes the file into the temp folder and gives its file: URL. */
public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
