package es.talrolin.pos.platform.plugins.Notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns each incoming data message into a local notification built from its "Title", "Text" and
 * "ImageBase64" entries.
 */
public class LocalFirebaseMessagingService extends FirebaseMessagingService {

    private Logger logger= LoggerFactory.getLogger(LocalFirebaseMessagingService.class);
    private NotificationService notificationService = new NotificationService();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String title = message.getData().get("Title");
        String text = message.getData().get("Text");
        // The "ImageBase64" key carries a drawable resource name, not Base64 data.
        String imageName = message.getData().get("ImageBase64");//Es el nombre de la imagen, que debemos buscar en /res/drawable
        // getIdentifier returns 0 when the name does not match any drawable, and showNotification
        // then skips the large icon; a message without the key gets 0 too.
        int imageId = imageName == null ? 0 : getResources().getIdentifier(imageName, "drawable", getPackageName());
        sendLocalNotification(title, text, imageId);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        logger.info("New Firebase token: " + token + "\n");
    }

    private void sendLocalNotification(String title, String text, int image) {
        notificationService.showNotification(getApplicationContext(), title, text, image);
    }

    private Bitmap getBitmapFromBase64(String base64) {
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
