/*
 * Checks the sharing actions through a Gateway. sharing.share passes text, or the path of an
 * existing file, to an Android chooser, and the chooser's wrapped intent is inspected.
 * sharing.downloadFile fetches a URL from a local JDK HttpServer into the public Downloads folder.
 * The MediaScanner class from stubs is installed as a Robolectric shadow through Config.
 */
package es.talrolin.pos.platform.plugins.Sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import es.talrolin.pos.platform.Gateway;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.MediaScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScanner.class)
public class SharingServiceTest {

    @Test
    public void shareHandsTheTextOrTheFileToTheChooser() throws Exception {
        Gateway gateway = new Gateway();
        Activity activity = gateway.controller.get();

        // A plain string argument is shared as EXTRA_TEXT.
        assertTrue(gateway.execute("sharing.share", "[\"Ticket 42: 12,50 EUR\"]").ok());
        Intent text = chooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("Ticket 42: 12,50 EUR", text.getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ticket-42.txt");
        Files.writeString(file.toPath(), "12,50 EUR");
        // A path to an existing file is shared as a stream instead of as text.
        assertTrue(gateway.execute("sharing.share", new JSONArray().put(file.getAbsolutePath()).toString()).ok());
        Intent stream = chooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, stream.getAction());
        // The file goes out as a content URI, with a read grant in the flags below.
        assertEquals("content", stream.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        assertTrue((stream.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With checkActivities(true), starting an intent that no activity resolves fails, so share
        // answers with the "No se pudo compartir: " prefix.
        shadowOf(activity.getApplication()).checkActivities(true);
        Gateway.Call nobody = gateway.execute("sharing.share", "[\"Ticket 42\"]");
        assertFalse(nobody.ok());
        assertTrue(nobody.message().startsWith("No se pudo compartir: "));
    }

    @Test
    public void downloadFileSavesTheUrlInDownloads() throws Exception {
        // Port 0 makes the server pick a free loopback port, which is read back into the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/informes/ventas.txt", exchange -> {
            byte[] body = "Ventas: 3".getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, and the body is exactly that many bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Gateway gateway = new Gateway();
        try {
            Gateway.Call download = gateway.execute("sharing.downloadFile", "[\"http://127.0.0.1:" + server.getAddress().getPort() + "/informes/ventas.txt\"]");
            // The file is named after the URL's last path segment, ventas.txt, and the call
            // answers its absolute path.
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ventas.txt");
            assertEquals(saved.getAbsolutePath(), download.message());
            assertEquals("Ventas: 3", Files.readString(saved.toPath()));
        } finally {
            // stop(0) in finally shuts the server down at once, even when an assertion fails.
            server.stop(0);
        }
    }

    private static Intent chooserTarget(Activity activity) {
        // Waits until an activity has been started. peek does not consume it, while
        // getNextStartedActivity does, so the next call sees the next intent.
        Gateway.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
