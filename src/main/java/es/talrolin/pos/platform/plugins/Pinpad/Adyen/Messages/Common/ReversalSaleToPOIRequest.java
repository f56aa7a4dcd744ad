/*
 * Outgoing reversal message: a POIMessage that gets its MessageHeader through super, plus the
 * ReversalRequest serialized under the ReversalRequest key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class ReversalSaleToPOIRequest extends POIMessage {
    @SerializedName("ReversalRequest")
    private ReversalRequest reversalRequest;

    public ReversalSaleToPOIRequest() {
        reversalRequest = new ReversalRequest();
    }

    public ReversalSaleToPOIRequest(MessageHeader messageHeader, ReversalRequest reversalRequest) {
        super(messageHeader);
        this.reversalRequest = reversalRequest;
    }
}
