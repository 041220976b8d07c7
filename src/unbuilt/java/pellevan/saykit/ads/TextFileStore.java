/*
 * Reads and writes whole text files as UTF-8.
 */
package pellevan.saykit.ads;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class TextFileStore implements FileStore {
    public final String readText(File file) {
        if (file.exists()) {
            return FilesKt.readText(file, Charsets.UTF_8);
        }
        // A missing file reads as null instead of throwing.
        return null;
    }

    public final void writeText(File file, String text) throws IOException {
        File parentFile = file.getParentFile();
        // Parent directories are created first. A bare file name has no parent, so nothing is
        // created for it.
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
