/*
 * Holds the notification request found under the SaleToPOIRequest JSON key. The constructor
 * pre-creates an empty NotificationSaleToPOIRequest, so the getter returns a non-null object on a
 * fresh instance.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.NotificationSaleToPOIRequest;

public class DeviceNotificationResponse {
    @SerializedName("SaleToPOIRequest")
    private NotificationSaleToPOIRequest saleToPOIRequest;

    public DeviceNotificationResponse(){
        saleToPOIRequest = new NotificationSaleToPOIRequest();
    }

    public NotificationSaleToPOIRequest getSaleToPOIRequest(){
        return saleToPOIRequest;
    }
}
