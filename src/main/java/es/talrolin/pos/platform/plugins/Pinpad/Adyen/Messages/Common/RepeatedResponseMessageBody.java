/*
 * Holds the PaymentResponseData read from the PaymentResponse JSON key; the constructor's empty
 * default stays when Gson finds no such key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class RepeatedResponseMessageBody {
    @SerializedName("PaymentResponse")
    private PaymentResponseData paymentResponseData;

    public RepeatedResponseMessageBody() {
        paymentResponseData = new PaymentResponseData();
    }
    public PaymentResponseData getPaymentResponseData() {return paymentResponseData;}
}
