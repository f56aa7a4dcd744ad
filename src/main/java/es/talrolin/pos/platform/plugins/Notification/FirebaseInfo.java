/*
 * Fetches the Firebase messaging token asynchronously and always answers the Cordova callback
 * through success, with the token or an empty string. On failure it first checks Google Play
 * Services: if they are available the failure is logged as an error with its exception, otherwise
 * it only logs that the device lacks them.
 */
package es.talrolin.pos.platform.plugins.Notification;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseInfo {

    private static final Logger logger = LoggerFactory.getLogger(FirebaseInfo.class);
    /**
     * Shared by every instance and used only to decide how a failed token request is logged.
     */
    private static final GoogleApiAvailability availability = new GoogleApiAvailability();

    public void getFirebaseToken(final CallbackContext callbackContext, final Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {

                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            // The result reaches JavaScript only when the listener fires, after
                            // getFirebaseToken has already returned.
                            callbackContext.success(task.getResult());

                        } else {
                            if(availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                                logger.error("No se ha podido obtener el token de Firebase. Error: " + task.getException().getMessage(), task.getException());
                            }
                            else {
                                logger.info("El terminal no soporta Google Play Services");
                            }
                            // Failures are reported as success with an empty string, so the caller
                            // must treat "" as "no token" rather than wait for an error callback.
                            callbackContext.success("");
                        }
                    }
                });
    }
}
