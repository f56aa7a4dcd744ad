/*
 * Builds and posts a high-importance notification that opens MainActivity when tapped, and briefly
 * wakes the screen if it is off. Each call takes the next value of a static counter as both the
 * notification id and the PendingIntent request code, so successive notifications stack instead of
 * replacing each other. On Android O and later the channel named by the string resource is created
 * before posting.
 */
package es.talrolin.pos.platform.plugins.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import es.talrolin.pos.platform.MainActivity;
import es.talrolin.pos.platform.R;

public class NotificationService {
    /**
     * Shared by all instances and starts at 0; it is read for the request code and then used and
     * incremented in notify, so both take the same value within one call.
     */
    private static int notificationId;

    public void showNotification(Context context, String title, String message, int image) {
        Intent intent = new Intent(context, MainActivity.class); //Indicamos la actividad que debe aparecer cuando el usuario seleccione la notification
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own request code, its id, so tapping one does not cancel the
        // one-shot PendingIntent of the others.
        int requestCode = notificationId; //To have identifier for intent
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops other apps from
        // changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_status_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0L, 500L})
                .setContentIntent(pendingIntent);

        // 0 means no drawable was found by the caller, so the large icon is left out.
        if(image != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), image));


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); //Indica cual es el gestor de notificaciones
        // Desde Oreo necesitaremos crear un canal de notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder above, or the notification
            // would not be shown on Android O and later.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{0L, 500L});
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notificationId++ , builder.build());

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive replaced isScreenOn from API 20, so the older call is used only below that
        // level.
        boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
        if(!isScreenOn){
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            // The 3000 ms timeout releases the wake lock by itself, so no release call is needed.
            wl.acquire(3000);
        }
    }


}
