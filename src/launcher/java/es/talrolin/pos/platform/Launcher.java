/*
 * Drives the app from the command line through a JUnit test run under Robolectric. main starts the
 * test with JUnitCore. run builds the activity and starts a clock thread that moves the device
 * clock on in real time. It then reads commands until quit or end of input. Plugin calls go
 * through execute, whose callback prints each result and then calls host. host, posted to the main
 * looper, compares what the screen shows with shownDialog and shownUrl, so that each change is
 * printed once. All UI work passes through onMain, so it runs on the main thread whichever thread
 * asks.
 */
package es.talrolin.pos.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import es.talrolin.pos.platform.plugins.Notification.LocalFirebaseMessagingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts MainActivity under Robolectric, as a device would, and plays the web app's part: every
 * line read from standard input, "ACTION JSON-ARRAY", goes to the PlatformGatewayPlugin that
 * Cordova created, and every callback result is printed as it arrives, with what the host then
 * shows (a new dialog, started activities, a new page). A few words drive the host: page-finished,
 * pause, resume, back, push JSON, barcode TEXT, quit.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = {stubs.MediaScanner.class, stubs.BarcodeCamera.class})
public class Launcher {
    // Assigned inside onMain, on the main thread, and read afterwards from both the reading thread
    // and posted runnables.
    private ActivityController<MainActivity> controller;
    private CordovaWebView webView;
    // Each execute call takes the next value, starting at 1. It serves both as the Cordova
    // callback id and as the "[n]" prefix, so a result that arrives later can be matched to its
    // request.
    private final AtomicInteger callbackIds = new AtomicInteger();
    // Last dialog that host reported; it is compared by reference and only touched inside the
    // runnable that host posts.
    private AlertDialog shownDialog;
    // Last URL printed; it is set by run at startup and on page-finished, and by host when it sees
    // a new load.
    private String shownUrl;

    // Runs this class as a single JUnit test, prints the trace of each failure and exits with
    // status 0 if every test passed, else 1.
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Cordova calls the plugin on its JavaBridge thread, which has a Looper.
        Looper.prepare();
        stubs.StandIns.start();
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible before returning.
        onMain(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
        Activity activity = controller.get();
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        // Seeding shownUrl with the start page keeps host from reporting that page as a new load.
        shownUrl = loadedUrl();
        System.out.println("started: " + shownUrl);

        // The device's clock moves on in real time, so delayed messages (a dialog's delay, a
        // timeout) run as on a device.
        Thread clock = new Thread(() -> {
            // Each tick adds the real time elapsed since the previous tick, not a fixed 50 ms. If
            // a sleep takes 53 ms, the clock moves 53 ms, so the shadow clock keeps pace with wall
            // time.
            for (long last = System.currentTimeMillis(), now; ; last = now) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                now = System.currentTimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            }
        });
        // As a daemon thread, the clock does not keep the JVM alive once the command loop ends.
        clock.setDaemon(true);
        clock.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input ends the loop just as quit does, and the activity is still torn down
        // afterwards.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first run of whitespace into at most two parts. For example, "echo [1,
            // \"a b\"]" gives word "echo" and rest "[1, \"a b\"]". With no argument, rest becomes
            // "[]", so a bare "push" fails in the JSONObject parse and is reported by the catch
            // below.
            String[] parts = line.split("\\s+", 2);
            String word = parts[0];
            String rest = parts.length > 1 ? parts[1] : "[]";
            // Any failure in one command, such as bad JSON or a plugin exception, is printed as
            // "word: exception" and the loop goes on with the next line.
            try {
                if (word.equals("quit")) {
                    break;
                } else if (word.equals("page-finished")) {
                    SystemWebView view = (SystemWebView) webView.getView();
                    onMain(() -> {
                        // As the WebView reports a page load to its client.
                        Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, webView.getUrl(), null);
                        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, webView.getUrl());
                    });
                    // Only the first 120 characters are printed, followed by the length. A
                    // 300-character URL prints 120 characters then "… (300 chars)"; a 40-character
                    // one prints in full, still with the ellipsis.
                    String url = shownUrl = loadedUrl();
                    System.out.println("page-finished: loaded " + url.substring(0, Math.min(120, url.length())) + "… (" + url.length() + " chars)");
                } else if (word.equals("pause")) {
                    onMain(() -> controller.pause());
                    System.out.println("paused");
                } else if (word.equals("resume")) {
                    onMain(() -> controller.resume());
                    System.out.println("resumed");
                    // shownDialog is not updated here, so host may still print this dialog as new
                    // on its next look.
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    if (dialog != null && dialog.isShowing())
                        System.out.println("dialog: " + Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
                } else if (word.equals("back")) {
                    onMain(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                    System.out.println("back: task moved to background = " + Shadows.shadowOf(activity).isTaskMovedToBack());
                } else if (word.equals("push")) {
                    push(activity, new JSONObject(rest));
                } else if (word.equals("click")) {
                    onMain(() -> System.out.println(click(rest)));
                } else if (word.equals("barcode")) {
                    // Held up to the camera for a second, at ten frames a second.
                    for (int i = 0; i < 10; i++) {
                        // Each frame goes to the main thread on its own and the sleep runs on the
                        // reading thread, so the main looper is free between frames.
                        onMain(() -> stubs.BarcodeCamera.show(activity, rest));
                        Thread.sleep(100);
                    }
                    System.out.println("barcode: shown " + rest);
                } else {
                    // Any other word is taken as a plugin action with rest as its JSON arguments.
                    // host then reports what the call changed synchronously; later results report
                    // themselves through the callback.
                    execute(word, new JSONArray(rest));
                    host();
                }
            } catch (Exception e) {
                System.out.println(word + ": " + e);
            }
        }
        // On quit or end of input, the activity is paused, stopped and destroyed in lifecycle
        // order.
        onMain(() -> controller.pause().stop().destroy());
        System.out.println("quit");
    }

    private void execute(String action, JSONArray args) throws Exception {
        int id = callbackIds.incrementAndGet();
        // The plugin is looked up by name from Cordova's plugin manager on each call, so it is the
        // instance the activity created.
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("PlatformGatewayPlugin");
        // The callback prints status and message, passes the result on to Cordova, and then asks
        // host for the visible effects. It may run on any thread, which is why host posts instead
        // of running directly.
        CallbackContext callback = new CallbackContext(String.valueOf(id), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // StatusMessages is indexed by the status code, which turns it into its readable
                // name.
                System.out.println("[" + id + "] " + action + " -> " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                super.sendPluginResult(result);
                host();
            }
        };
        System.out.println("[" + id + "] " + action + " " + args);
        // A false return means the plugin did not handle the action. It is answered as
        // INVALID_ACTION through the same callback, so it is printed like any other result.
        if (!plugin.execute(action, args, callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
    }

    // Every key of data becomes a string extra on a messaging-event intent, which is delivered to
    // the messaging service on the main thread. Afterwards every notification the manager holds is
    // listed, including ones posted by earlier pushes that are still present.
    private void push(Activity activity, JSONObject data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        // The service is created, then given onStartCommand with flags 0 and start id 1, as the
        // system would deliver a message.
        onMain(() -> Robolectric.buildService(LocalFirebaseMessagingService.class, intent).create().startCommand(0, 1));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                    + " smallIcon=" + (n.getSmallIcon() != null) + " largeIcon=" + (n.getLargeIcon() != null));
        }
    }

    /**
     * What the host shows since the last look: a new alert dialog, started activities, a new page.
     * Posted, as answers arrive on other threads too and runOnMainSync takes one caller at a time.
     */
    private void host() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = controller.get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Because the check is by reference, only a newly created dialog is printed; the same
            // dialog shown again is not.
            if (dialog != null && dialog != shownDialog) {
                shownDialog = dialog;
                System.out.println("  dialog: " + Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage());
            }
            // getNextStartedActivity consumes the queue, so each started intent is printed once. A
            // wrapped EXTRA_INTENT, as a chooser carries, is printed with its extras.
            for (Intent intent; (intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  started: " + intent.toUri(0) + (target == null ? "" : " for " + target.toUri(0) + " " + target.getExtras()));
            }
            String url = Shadows.shadowOf((SystemWebView) webView.getView()).getLastLoadedUrl();
            // Loads of javascript: URLs, from script evaluated in the page, are neither printed
            // nor stored in shownUrl.
            if (!url.equals(shownUrl) && !url.startsWith("javascript:")) {
                System.out.println("  loaded: " + (shownUrl = url));
            }
        });
    }

    /**
     * Taps the shown text or button TEXT of the newest dialog that has it, as a user would; else
     * says what the dialogs show.
     */
    private static String click(String text) {
        List<String> shown = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from the end of the list, so the latest one that holds the text
        // wins. Dialogs that are no longer showing are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                // shown collects the visible texts from each dialog searched, for the message
                // given when nothing matches.
                TextView view = findText(dialogs.get(i).getWindow().getDecorView(), text, shown);
                if (view != null) {
                    view.performClick();
                    return "clicked: " + text;
                }
            }
        }
        return "click: no " + text + " on screen; the dialogs show " + shown;
    }

    // Searches depth-first, checking each view before its children, and returns the first visible
    // TextView whose whole text equals text exactly, including case. Buttons match too, since
    // Button extends TextView. Every visible non-empty text passed on the way is added to shown.
    private static TextView findText(View view, String text, List<String> shown) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
            if (((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The one-element array lets the lambda hand back a value. String.valueOf turns a null URL
    // into "null", so callers always get a non-null string.
    private String loadedUrl() throws Exception {
        String[] url = new String[1];
        onMain(() -> url[0] = Shadows.shadowOf((SystemWebView) webView.getView()).getLastLoadedUrl());
        return String.valueOf(url[0]);
    }

    // Runs action at once when already on the main thread; otherwise runOnMainSync blocks the
    // caller until the main thread has run it.
    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(action);
        }
    }
}
