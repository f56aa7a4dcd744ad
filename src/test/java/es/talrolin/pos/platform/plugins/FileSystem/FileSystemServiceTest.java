/*
 * Checks fileSystem.writeFile through the Gateway. A plain name is written into the public
 * Downloads folder with the given text. A name with a parent step is refused with a prefixed
 * error, and nothing is written one level up.
 */
package es.talrolin.pos.platform.plugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import es.talrolin.pos.platform.Gateway;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemServiceTest {

    @Test
    public void writeFileWritesInDownloadsAndRefusesANameOutsideIt() throws Exception {
        Gateway gateway = new Gateway();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        assertTrue(gateway.execute("fileSystem.writeFile", "[\"cierre.txt\", \"total 12,50\"]").ok());
        assertEquals("total 12,50", Files.readString(new File(downloads, "cierre.txt").toPath()));

        Gateway.Call outside = gateway.execute("fileSystem.writeFile", "[\"../cierre.txt\", \"x\"]");
        assertEquals("Error escribiendo archivo: Nombre de archivo no válido: ../cierre.txt", outside.message());
        assertFalse(outside.ok());
        // Looks in the parent of Downloads, where ../cierre.txt would have landed, to show the
        // refusal came before any write.
        assertFalse(new File(downloads.getParentFile(), "cierre.txt").exists());
    }
}
