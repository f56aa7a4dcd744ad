package stubs;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media scanner (MediaScannerConnection.scanFile), which Robolectric
 * records but never completes: each existing file gets a content URI in the media store's files
 * table, one row per path in scan order, and the listener hears of it; a missing file gets null.
 * Runs and tests install it with @Config(shadows = MediaScanner.class).
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
    private static final Map<String, Uri> files = new HashMap<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = null;
            if (new File(path).isFile()) {
                synchronized (files) {
                    uri = files.computeIfAbsent(path, p -> ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() + 1));
                }
            }
            // Calls back at once, on this thread; Android calls back later, from its background
            // scan.
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
