/*
 * Wraps a StatusSaleToPOIRequest under the SaleToPOIRequest JSON key. There is no getter, so the
 * wrapped request is set only through a constructor.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.StatusSaleToPOIRequest;

public class StatusRequest {
    @SerializedName("SaleToPOIRequest")
    private StatusSaleToPOIRequest saleToPOIRequest;

    public StatusRequest(){
        saleToPOIRequest = new StatusSaleToPOIRequest();
    }

    public StatusRequest(StatusSaleToPOIRequest saleToPOIRequest){
        this.saleToPOIRequest = saleToPOIRequest;
    }
}
