/*
 * Wraps the payment reply found under the SaleToPOIResponse JSON key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentSaleToPOIResponse;

public class PaymentResponse {
    @SerializedName("SaleToPOIResponse")
    private PaymentSaleToPOIResponse saleToPOIResponse;

    public PaymentResponse(){
        saleToPOIResponse = new PaymentSaleToPOIResponse();
    }

    public PaymentSaleToPOIResponse getSaleToPOIResponse() {
        // A null field yields a new empty object, so callers need no null check. That fallback is
        // not stored, so changes made to it are lost.
        return saleToPOIResponse == null ? new PaymentSaleToPOIResponse() : saleToPOIResponse;
    }
}
