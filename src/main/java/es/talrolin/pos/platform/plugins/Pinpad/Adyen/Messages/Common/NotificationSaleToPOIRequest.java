/*
 * Incoming device notification pairing an EventNotification body with a DeviceNotificationHeader,
 * read by Gson.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class NotificationSaleToPOIRequest {

    @SerializedName("EventNotification")
    private EventNotification eventNotification;

    /**
     * Uses DeviceNotificationHeader rather than MessageHeader, so it carries DeviceID and no
     * ServiceID; the class does not extend POIMessage.
     */
    @SerializedName("MessageHeader")
    private DeviceNotificationHeader messageHeader;

    public NotificationSaleToPOIRequest() {
        this.eventNotification = new EventNotification();
        this.messageHeader = new DeviceNotificationHeader();
    }

    public EventNotification getEventNotification() {
        return eventNotification;
    }

    public DeviceNotificationHeader getMessageHeader() {
        return messageHeader;
    }
}
