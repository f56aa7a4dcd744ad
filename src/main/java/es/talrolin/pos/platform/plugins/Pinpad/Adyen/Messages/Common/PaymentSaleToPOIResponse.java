/*
 * Payment response as Gson reads it: the inherited MessageHeader beside a PaymentResponseData
 * under PaymentResponse.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentSaleToPOIResponse extends POIMessage {
    @SerializedName("PaymentResponse")
    private PaymentResponseData paymentResponse = new PaymentResponseData();

    public PaymentSaleToPOIResponse() {
    }

    /**
     * Returned as stored, with no null replacement.
     */
    public PaymentResponseData getPaymentResponse() {
        return paymentResponse;
    }
}
