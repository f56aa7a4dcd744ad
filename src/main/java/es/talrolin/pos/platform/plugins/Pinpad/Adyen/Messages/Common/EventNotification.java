/*
 * Body of a device event notification: the rejected message, the event to notify, a timestamp and
 * event details, all kept as raw strings.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class EventNotification {

    @SerializedName("RejectedMessage")
    private String rejectedMessage = "";

    @SerializedName("EventToNotify")
    private String eventToNotify = "";

    @SerializedName("TimeStamp")
    private String timeStamp = "";

    @SerializedName("EventDetails")
    private String eventDetails = "";

    public EventNotification() {
    }

    public String getRejectedMessage() {
        return rejectedMessage;
    }

    public String getEventToNotify() {
        return eventToNotify;
    }

    /**
     * The timestamp stays an unparsed string; this and the other getters return null when the JSON
     * sent null.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    public String getEventDetails() {
        return eventDetails;
    }
}
