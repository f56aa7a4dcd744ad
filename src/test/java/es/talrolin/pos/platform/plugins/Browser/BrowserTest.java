/*
 * Checks browser.openUrl through the Gateway under Robolectric in three cases. With no app
 * registered it starts a plain VIEW intent tagged with a browser application id. With several
 * matching apps it wraps them in a chooser and leaves out one package. When activity checking
 * finds no handler, it still answers ok but shows an error dialog.
 */
package es.talrolin.pos.platform.plugins.Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import es.talrolin.pos.platform.Gateway;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String URL = "https://example.com/ticket/42";

    @Test
    public void openUrlStartsTheViewIntent() throws Exception {
        Gateway gateway = new Gateway();

        assertTrue(gateway.execute("browser.openUrl", "[\"" + URL + "\"]").ok());
        Intent intent = shadowOf(gateway.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
        // The application id extra carries the same package that the chooser test expects openUrl
        // to leave out of the offered apps.
        assertEquals("es.talrolin.pos.wms", intent.getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void openUrlOffersTheOtherAppsButNotThisOne() throws Exception {
        Gateway gateway = new Gateway();
        Activity activity = gateway.controller.get();
        // Registers three resolvers for an intent equal to the one openUrl builds, with the middle
        // package being the one expected to be dropped.
        for (String packageName : new String[]{"org.example.uno", "es.talrolin.pos.wms", "org.example.dos"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), info);
        }

        assertTrue(gateway.execute("browser.openUrl", "[\"" + URL + "\"]").ok());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Of the two remaining apps, one becomes the chooser's target and the other its single
        // initial intent, so they are compared as a set and their order does not matter.
        assertEquals(1, others.length);
        assertEquals(Set.of("org.example.uno", "org.example.dos"), Set.of(target.getPackage(), ((Intent) others[0]).getPackage()));
        assertEquals(URL, target.getDataString());
    }

    @Test
    public void openUrlWithoutAnAppShowsTheError() throws Exception {
        Gateway gateway = new Gateway();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, and the test still expects an ok answer plus an alert dialog.
        shadowOf(gateway.controller.get().getApplication()).checkActivities(true);

        assertTrue(gateway.execute("browser.openUrl", "[\"" + URL + "\"]").ok());
        // Only the start of the message is checked, so any details appended after it do not
        // matter.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No se pudo abrir la url."));
    }
}
