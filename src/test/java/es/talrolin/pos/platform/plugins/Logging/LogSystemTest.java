/*
 * Checks the log plugin through the Gateway: log.write appends lines that log.getContent reads
 * back, and log.setLevel filters lower levels. A remote log posts each event and the full log to a
 * LogServer on a free local port. Levels are integers, with 1 shown as INFO and 2 as WARN. A level
 * of 5 makes execute throw IllegalArgumentException rather than answer a failed call. The remote
 * test stops its server in finally and then expects the upload to fail.
 */
package es.talrolin.pos.platform.plugins.Logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import es.talrolin.pos.platform.Gateway;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogSystemTest {

    @Test
    public void writeGoesToTheLogFileThatGetContentReads() throws Exception {
        Gateway gateway = new Gateway();

        assertTrue(gateway.execute("log.write", "[1, \"pedido 42 cobrado\"]").ok());
        String content = gateway.execute("log.getContent", "[]").message();
        // The expected line shows the layout: a separator, the padded level name, the message and
        // a [WebApp] tag ending the line.
        assertTrue(content, content.contains(" : INFO  : pedido 42 cobrado [WebApp]\n"));
        assertThrows(IllegalArgumentException.class, () -> gateway.execute("log.write", "[5, \"x\"]"));
    }

    @Test
    public void setLevelDropsTheLowerLevels() throws Exception {
        Gateway gateway = new Gateway();

        assertTrue(gateway.execute("log.setLevel", "[2]").ok());
        gateway.execute("log.write", "[1, \"info oculta\"]");
        gateway.execute("log.write", "[2, \"aviso visible\"]");
        String content = gateway.execute("log.getContent", "[]").message();
        assertTrue(content.contains(" : WARN  : aviso visible"));
        assertFalse(content.contains("info oculta"));
        assertThrows(IllegalArgumentException.class, () -> gateway.execute("log.setLevel", "[5]"));
    }

    @Test
    public void remoteLogPostsEachEventAndUploadFullLogPostsTheWholeLog() throws Exception {
        LogServer server = new LogServer(0);
        String url = "http://127.0.0.1:" + server.getPort() + "/logs";
        String start = new JSONArray().put(url).put("caja-1").put(1).toString();
        String upload = new JSONArray().put(url).put("caja-1").toString();
        Gateway gateway = new Gateway();
        try {
            assertTrue(gateway.execute("log.startRemoteLog", start).ok());
            gateway.execute("log.write", "[2, \"aviso remoto\"]");
            // Event posting does not finish inside execute, so the test polls the server until the
            // event shows up before reading the posts.
            Gateway.waitFor(() -> server.getPosts("caja-1").stream().anyMatch(post -> post.toString().contains("aviso remoto")));
            List<JSONObject> posts = server.getPosts("caja-1");
            // Each event post holds a Lines array, and its first entry carries the numeric Level
            // that was written.
            JSONObject line = posts.stream().filter(post -> post.toString().contains("aviso remoto")).findFirst().get().getJSONArray("Lines").getJSONObject(0);
            assertEquals(2, line.getInt("Level"));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            assertTrue(gateway.execute("log.uploadFullLog", upload).ok());
            // The full-log upload is told apart from event posts by its Content field.
            JSONObject full = posts.stream().filter(post -> post.has("Content")).findFirst().get();
            assertTrue(full.getString("Content").contains(" : WARN  : aviso remoto [WebApp]\n"));

            // A second start of the remote log is not applied at once; instead a dialog says the
            // change needs a restart.
            gateway.execute("log.startRemoteLog", start);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("requieren su reinicio"));
        } finally {
            server.stop();
        }
        assertFalse(gateway.execute("log.uploadFullLog", upload).ok());
    }
}
