package de.zalriza.android.fritzappmedia.prefs;

import java.io.Closeable;
import java.io.IOException;

/**
 * Collection of static helpers to close streams in finally blocks
 */
public class StreamUtils {

    /**
     * Closes the given stream; null and errors on closing are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        // Only IOException is swallowed. Runtime exceptions from close still propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    /**
     * Same as closeQuietly; errors on closing are ignored here too.
     */
    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

}
