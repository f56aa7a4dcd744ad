/*
 * Inbound counterpart that adds a ReversalResponse under its JSON key to the fields inherited from
 * POIMessage; the default instance keeps getReversalResponse from returning null when that key is
 * absent.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

/**
 * Reversal response message with its header.
 */
public class ReversalSaleToPOIResponse extends POIMessage {
    @SerializedName("ReversalResponse")
    private ReversalResponse reversalResponse;


    public ReversalSaleToPOIResponse() {
        reversalResponse = new ReversalResponse();
    }
    public ReversalResponse getReversalResponse() { return reversalResponse; }
}
