/*
 * Checks the notification plugin under Robolectric. notification.getToken answers the Firebase
 * messaging token. Data messages run through LocalFirebaseMessagingService are posted as
 * notifications on the default channel. The push helper builds the messaging intent with Title,
 * Text and ImageBase64 extras and runs the service's create and startCommand, so each call posts
 * one notification. An image name that does not resolve, or no image at all, still posts the
 * notification, only without a large icon.
 */
package es.talrolin.pos.platform.plugins.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import es.talrolin.pos.platform.Gateway;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void getTokenAnswersTheFirebaseToken() throws Exception {
        String token = new Gateway().execute("notification.getToken", "[]").message();

        assertFalse(token.isEmpty());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
    }

    @Test
    public void aPushPostsANotificationWithTheNamedImage() throws Exception {
        // The Gateway's activity is only used as the context for reaching the NotificationManager.
        Context context = new Gateway().controller.get();
        push("Pedido listo", "Mesa 4", "ic_status_notification");
        push("Aviso", "Sin imagen", "no_existe");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("default"));
        Map<String, Notification> byText = new HashMap<>();
        // Keys notifications by their text so the test does not rely on the order
        // getAllNotifications returns, and so the size check catches a lost or replaced
        // notification.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            byText.put(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), notification);
        }
        assertEquals(2, byText.size());
        Notification withImage = byText.get("Mesa 4");
        assertEquals("Pedido listo", withImage.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("default", withImage.getChannelId());
        assertNotNull(withImage.getSmallIcon());
        assertNotNull(withImage.getLargeIcon());
        // The unknown image name no_existe still yields a posted notification, just with no large
        // icon.
        assertNull(byText.get("Sin imagen").getLargeIcon());
    }

    @Test
    public void aPushWithoutImageIsPosted() throws Exception {
        Context context = new Gateway().controller.get();
        push("Aviso", "Sin clave de imagen", null);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void tappingOneNotificationLeavesTheOthersOpenable() throws Exception {
        Context context = new Gateway().controller.get();
        push("Uno", "Primero", "ic_status_notification");
        push("Dos", "Segundo", "ic_status_notification");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Sending each content intent in turn must not throw; the test passes only if the
            // second still works after the first was sent.
            notification.contentIntent.send();
        }
    }

    /** A Firebase data message, as the Firebase stand-in delivers it. */
    private static void push(String title, String text, String image) {
        // The action is the messaging event action, so the service treats the intent as a
        // delivered message; startCommand(0, 1) passes no flags and start id 1.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("Title", title).putExtra("Text", text).putExtra("ImageBase64", image);
        Robolectric.buildService(LocalFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
