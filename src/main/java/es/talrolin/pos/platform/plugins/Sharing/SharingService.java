package es.talrolin.pos.platform.plugins.Sharing;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares text or a downloaded file through the system share chooser, and downloads files into the
 * public Downloads directory.
 */
public class SharingService {
    private final static Logger logger = LoggerFactory.getLogger(SharingService.class);

    private final CordovaInterface cordova;

    public SharingService(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /**
     * args[0] is shared as a file when it is the absolute path of an existing file in the public
     * Downloads directory (as downloadFile answers), and as plain text otherwise.
     */
    public void share(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any text that is not such a file, including a relative path or a path outside Downloads,
        // is shared as text.
        String content = args.getString(0);
        File file = new File(content);
        // The canonical-path check also rejects paths that leave Downloads through ".." or a link.
        // isFile is false both for a missing file and for a directory.
        if (!file.isAbsolute() || !isInDownloads(file) || !file.isFile()) {
            startChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content), callbackContext);
            return;
        }

        String mimeType = getMimeType(file);
        // A file:// URI may not leave the app, so the media store gives the file a content URI.
        MediaScannerConnection.scanFile(cordova.getContext(), new String[]{file.getAbsolutePath()}, new String[]{mimeType}, (path, uri) -> {
            // The scan answers on another thread; startChooser moves the work to the UI thread.
            if (uri == null) {
                callbackContext.error("No se pudo compartir el archivo: " + path);
                return;
            }
            startChooser(new Intent(Intent.ACTION_SEND)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), callbackContext);
        });
    }

    /**
     * Downloads the URL in args[0] into the public Downloads directory, under the name in
     * args[1] or, without one, the name the server or the URL suggests; an existing file is
     * overwritten. Answers with the saved file's absolute path.
     */
    public void downloadFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A caller-given name is checked the same way as a guessed one, so "../x" is rejected by
        // getDownloadsFile.
        final String url = args.getString(0);
        final String fileName = args.isNull(1) ? null : args.getString(1);

        // The download runs on the Cordova thread pool, so the caller is answered later through
        // the callback.
        cordova.getThreadPool().execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL source = new URL(url);
                logger.debug("Descargando archivo: " + url);
                connection = (HttpURLConnection) source.openConnection();
                // A status outside 2xx throws before any file is created, so no error page is
                // saved as the file.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300)
                    throw new IOException(String.format("El servidor respondió %d %s", status, connection.getResponseMessage()));

                String name = fileName != null ? fileName
                        : URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
                // The FileOutputStream truncates an existing file with the same name.
                File file = getDownloadsFile(name);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } catch (IOException e) {
                    // A partial file is not left behind.
                    file.delete();
                    // The rethrown error reaches the outer catch, which logs it and answers with
                    // the error message.
                    throw e;
                }

                callbackContext.success(file.getAbsolutePath());
            } catch (Exception e) {
                logger.error("Cannot download file", e);
                callbackContext.error("Error descargando archivo: " + e.getMessage());
            } finally {
                // The connection is released on success and on failure alike.
                if (connection != null)
                    connection.disconnect();
            }
        });
    }

    private void startChooser(Intent intent, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            try {
                cordova.getActivity().startActivity(Intent.createChooser(intent, "Compartir"));
                // Success means only that the chooser was shown, not that anything was shared.
                callbackContext.success();
            } catch (RuntimeException e) {
                logger.error(e.getMessage(), e);
                callbackContext.error("No se pudo compartir: " + e.getMessage());
            }
        });
    }

    private static File getDownloadsDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Resolves fileName inside the public Downloads directory and rejects any name that leaves it,
     * as FileSystemService does.
     */
    private static File getDownloadsFile(String fileName) {
        File file = new File(getDownloadsDirectory(), fileName);
        if (!isInDownloads(file))
            throw new IllegalArgumentException("Nombre de archivo no válido: " + fileName);
        return file;
    }

    /**
     * Compares canonical paths; the separator suffix keeps a sibling such as "Downloads2" out and
     * rejects the directory itself.
     */
    private static boolean isInDownloads(File file) {
        try {
            String basePath = getDownloadsDirectory().getCanonicalPath();
            // With base ".../Download", ".../Download/a.pdf" passes, while ".../Download" itself
            // and ".../Download2/a.pdf" fail. A path that cannot be resolved also fails.
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : "*/*";
    }
}
