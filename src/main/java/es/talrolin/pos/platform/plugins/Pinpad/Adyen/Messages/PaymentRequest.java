/*
 * Wraps a PaymentSaleToPOIRequest under the SaleToPOIRequest JSON key for Gson. The no-argument
 * constructor starts from an empty request, while the other stores the given request as is,
 * including null.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentSaleToPOIRequest;

public class PaymentRequest{
    @SerializedName("SaleToPOIRequest")
    private PaymentSaleToPOIRequest saleToPOIRequest;

    public PaymentRequest(){
        saleToPOIRequest = new PaymentSaleToPOIRequest();
    }

    public PaymentRequest(PaymentSaleToPOIRequest saleToPOIRequest){
        this.saleToPOIRequest = saleToPOIRequest;
    }

    public PaymentSaleToPOIRequest getSaleToPOIRequest(){
        return saleToPOIRequest;
    }
}
