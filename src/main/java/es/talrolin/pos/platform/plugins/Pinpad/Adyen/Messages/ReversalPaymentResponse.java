/*
 * Wraps the reversal reply found under the SaleToPOIResponse JSON key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalSaleToPOIResponse;

public class ReversalPaymentResponse {
    @SerializedName("SaleToPOIResponse")
    private ReversalSaleToPOIResponse saleToPOIResponse;

    public ReversalPaymentResponse(){
        saleToPOIResponse = new ReversalSaleToPOIResponse();
    }

    /**
     * Returns the field as is, without the empty-object fallback that the payment and status
     * response getters apply.
     */
    public ReversalSaleToPOIResponse getSaleToPOIResponse() {
        return saleToPOIResponse;
    }
}
