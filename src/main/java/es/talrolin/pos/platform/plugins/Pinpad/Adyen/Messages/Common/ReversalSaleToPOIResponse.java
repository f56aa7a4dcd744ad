package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

/**
 * The field name is capitalised like its type, so inside this class the name refers to the field
 * only where it is used as a value.
 */
public class ReversalSaleToPOIResponse extends POIMessage {
    @SerializedName("ReversalResponse")
    private ReversalResponse ReversalResponse;


    public ReversalSaleToPOIResponse() {
        ReversalResponse = new ReversalResponse();
    }
    public ReversalResponse getReversalResponse() { return ReversalResponse; }
}
