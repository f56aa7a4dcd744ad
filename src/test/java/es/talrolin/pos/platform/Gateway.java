package es.talrolin.pos.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as a device starts it, with the web app's side of the gateway: actions go to the
 * PlatformGatewayPlugin that Cordova created from config.xml.
 */
public class Gateway {
    /**
     * setup() takes the activity to resumed and visible before the web view and plugin are read.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final CordovaWebView webView = ((SystemWebView) controller.get().findViewById(100)).getCordovaWebView();
    public final CordovaPlugin plugin = webView.getPluginManager().getPlugin("PlatformGatewayPlugin");

    public Gateway() {
        // The launch page loads, as on a device, so Cordova's page-load timeout does not fire.
        SystemWebView view = (SystemWebView) webView.getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, webView.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, webView.getUrl());
    }

    /** The results of one call, in the order they arrive. */
    public class Call extends CallbackContext {
        /**
         * Results can be sent from background threads while the test thread reads the list, hence
         * the copy-on-write list.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        /**
         * Holds what execute returned: whether the plugin took the action.
         */
        public boolean handled;

        Call() {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Every result is kept, including any after the first; result() looks only at the
            // first.
            results.add(result);
        }

        /** Waits, running the main looper, until the call has answered (background work included). */
        public PluginResult result(long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            // Each pass runs the main looper's pending tasks and sleeps 10 ms, so work that
            // background threads post back still gets run.
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                idle();
            }
            if (results.isEmpty()) {
                fail("No answer in " + timeoutMillis + " ms");
            }
            return results.get(0);
        }

        public PluginResult result() {
            // Ten seconds by default.
            return result(10000);
        }

        public boolean ok() {
            // PluginResult keeps its status as an int, so it is compared with the ordinal.
            return result().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The message as the web app reads it (JSON text for objects, plain text for strings). */
        public String message() throws Exception {
            // Wrapping in [ ] lets one parser take both a JSON object and a quoted string; a
            // message "\"abc\"" comes out as abc.
            return new JSONArray("[" + result().getMessage() + "]").get(0).toString();
        }
    }

    public Call execute(String action, String jsonArgs) throws Exception {
        Call call = new Call();
        // execute returns on the test thread; asynchronous answers arrive later through
        // sendPluginResult.
        call.handled = plugin.execute(action, new JSONArray(jsonArgs), call);
        return call;
    }

    /** Waits, running the main looper, until the condition holds (background threads included). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so one that already holds never fails.
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in 10000 ms");
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The sleep gives background threads time between looper runs; an interrupt is passed
            // on by restoring the flag.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
