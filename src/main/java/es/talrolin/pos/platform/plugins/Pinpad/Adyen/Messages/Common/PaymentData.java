/*
 * Payment type for a request, written by Gson under PaymentType; the only constructor requires it.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentData {
    @SerializedName("PaymentType")
    private String paymentType;

    public PaymentData(String paymentType) {
        this.paymentType = paymentType;
    }
}
