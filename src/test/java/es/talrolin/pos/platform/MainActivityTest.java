/*
 * Starts MainActivity under Robolectric and checks its start-up log entry, its launch page, the
 * scripts it injects once the page finishes loading, and that Back sends the task to the
 * background. The Cordova web view is found by the view id 100.
 */
package es.talrolin.pos.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLogsAndLoadsTheLaunchPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The start-up entry is read from a log file in the app's files directory.
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "es.talrolin.pos.wms.log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("**** APLICACIÓN ARRANCADA ****"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedInjectsCordovaScripts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);

        // The page load is played through the web view client by hand, because Robolectric does
        // not load pages.
        shadow.getWebViewClient().onPageStarted(view, "file:///android_asset/www/index.html", null);
        shadow.getWebViewClient().onPageFinished(view, "file:///android_asset/www/index.html");

        String url = shadow.getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:"));
        // The script sits Base64-encoded in the javascript: URL, between "base64," (seven
        // characters, hence + 7) and the closing quote and semicolon.
        String base64 = url.substring(url.indexOf("base64,") + 7, url.indexOf("\";"));
        String js = new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(js.contains("PLATFORM_VERSION_BUILD_LABEL"));
        // The build-label script must come before the plugin list is loaded.
        assertTrue(js.indexOf("cordova/plugin_list") > js.indexOf("PLATFORM_VERSION_BUILD_LABEL"));
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A true result means the key was consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private static SystemWebView webView(MainActivity activity) {
        return (SystemWebView) activity.findViewById(100);
    }
}
