/*
 * Deletes everything under the app's cache directory, depth first, and leaves the directory itself
 * in place.
 */
package core.schoox.utils;

import android.content.Context;

import java.io.File;

public class CacheCleaner {
    private final Context context;

    public CacheCleaner(Context context) {
        this.context = context;
    }

    /** Empties the app's cache directory. */
    public void clearCache() {
        delete(context.getCacheDir());
    }

    private static void delete(File directory) {
        File[] children = directory.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, so recursion stops
        // there.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
            // Runs after the child's own contents are gone, since a non-empty directory cannot be
            // deleted.
            child.delete();
        }
    }
}
