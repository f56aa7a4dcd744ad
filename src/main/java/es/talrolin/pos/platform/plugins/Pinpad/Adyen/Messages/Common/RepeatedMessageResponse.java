/*
 * Wraps a RepeatedResponseMessageBody under that JSON key, and its getter returns the stored
 * object itself rather than a copy.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class RepeatedMessageResponse {
    @SerializedName("RepeatedResponseMessageBody")
    private RepeatedResponseMessageBody repeatedResponseMessageBody;

    /**
     * When the JSON lacks the key, Gson leaves this default in place, so the getter does not
     * return null.
     */
    public RepeatedMessageResponse() {
        repeatedResponseMessageBody = new RepeatedResponseMessageBody();
    }

    public RepeatedResponseMessageBody getRepeatedResponseMessageBody() {
        return repeatedResponseMessageBody;
    }
}
