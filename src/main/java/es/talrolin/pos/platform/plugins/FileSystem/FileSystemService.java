/*
 * Writes text to a named file in the shared Downloads directory and reports the outcome through a
 * Cordova callback. writeTextToFile resolves the name with getExternalStorageFile, which rejects
 * any name whose canonical path leaves that directory. It then replaces the file's content and
 * calls success, or logs the exception and calls error. getRequiredPermissions lists the storage
 * permissions this access relies on.
 */
package es.talrolin.pos.platform.plugins.FileSystem;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemService {
    private Logger logger = LoggerFactory.getLogger(FileSystemService.class);
    private Context context;

    public FileSystemService(Context context) {
        this.context = context;
    }

    private File getExternalStorageFile(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File f = new File(dir, fileName);
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // Canonical paths resolve "..", so a name like "../x.txt" lands outside dir and is
            // rejected; requiring the trailing separator also rejects names that resolve to dir
            // itself, such as ".".
            if (!filePath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Nombre de archivo no válido: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Nombre de archivo no válido: " + fileName, e);
        }
        return f;
    }

    public String[] getRequiredPermissions() {
        return new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    public void writeTextToFile(CallbackContext callbackContext, String fileName, String text) {
        try {
            File f = getExternalStorageFile(fileName);
            if (!f.exists()) f.createNewFile();
            // FileWriter without the append flag truncates, so earlier content is replaced rather
            // than extended.
            try (FileWriter writer = new FileWriter(f)) {
                writer.write(text);
            }
            callbackContext.success();
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Cannot write file", e);
            // The callback gets only getMessage; the full stack trace goes to stderr and to the
            // logger.
            callbackContext.error("Error escribiendo archivo: " + e.getMessage());
        }
    }
}
