/*
 * Wraps a ReversalSaleToPOIRequest under the SaleToPOIRequest JSON key. There is no getter, so the
 * request can only be supplied through a constructor and leaves the object only through
 * serialization.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalSaleToPOIRequest;

public class ReversalPaymentRequest{
    @SerializedName("SaleToPOIRequest")
    private ReversalSaleToPOIRequest saleToPOIRequest;

    public ReversalPaymentRequest(){
        saleToPOIRequest = new ReversalSaleToPOIRequest();
    }

    public ReversalPaymentRequest(ReversalSaleToPOIRequest saleToPOIRequest){
        this.saleToPOIRequest = saleToPOIRequest;
    }
}
