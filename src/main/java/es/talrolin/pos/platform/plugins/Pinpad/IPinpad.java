/*
 * Sets out the operations a card-terminal plugin must provide. Each payment action takes the raw
 * Cordova arguments and answers through the given callback context, and getRequiredPermissions
 * lists the Android permissions it needs.
 */
package es.talrolin.pos.platform.plugins.Pinpad;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public interface IPinpad {

    String[] getRequiredPermissions();

    void configure(JSONArray args, CallbackContext callbackContext);
    void pay(JSONArray args, CallbackContext callbackContext);
    void refund(JSONArray args, CallbackContext callbackContext);
    void unreferencedRefund(JSONArray args, CallbackContext callbackContext);
    void registerUndoFailure(JSONArray args, CallbackContext callbackContext);
}
