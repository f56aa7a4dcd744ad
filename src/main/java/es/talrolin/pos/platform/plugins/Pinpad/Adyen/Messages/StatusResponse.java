/*
 * Wraps the status reply found under the SaleToPOIResponse JSON key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages;

import com.google.gson.annotations.SerializedName;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.StatusSaleToPOIResponse;

public class StatusResponse {
    @SerializedName("SaleToPOIResponse")
    private StatusSaleToPOIResponse saleToPOIResponse;

    public StatusResponse(){
        saleToPOIResponse = new StatusSaleToPOIResponse();
    }

    public StatusSaleToPOIResponse getSaleToPOIResponse() {
        // A null field gives a fresh empty response instead of null. The fallback is not kept, so
        // repeated calls return different objects.
        return saleToPOIResponse == null ? new StatusSaleToPOIResponse() : saleToPOIResponse;
    }
}
