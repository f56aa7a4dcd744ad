/*
 * Maps a transaction status reply: the Response result, the MessageReference, and a
 * RepeatedMessageResponse that nests through RepeatedResponseMessageBody down to
 * PaymentResponseData.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class StatusResponseData {
    @SerializedName("Response")
    private ResponseData response;
    @SerializedName("MessageReference")
    private MessageReference messageReference;
    @SerializedName("RepeatedMessageResponse")
    private RepeatedMessageResponse repeatedMessageResponse;

    /**
     * Each part starts non-null, so chained calls such as
     * getRepeatedMessageResponse().getRepeatedResponseMessageBody().getPaymentResponseData() do
     * not fail when keys are missing.
     */
    public StatusResponseData() {
        response = new ResponseData();
        messageReference = new MessageReference();
        repeatedMessageResponse = new RepeatedMessageResponse();
    }

    public MessageReference getMessageReference() {
        return messageReference;
    }
    public ResponseData getResponse() {
        return response;
    }
    public RepeatedMessageResponse getRepeatedMessageResponse() {
        return repeatedMessageResponse;
    }
}
