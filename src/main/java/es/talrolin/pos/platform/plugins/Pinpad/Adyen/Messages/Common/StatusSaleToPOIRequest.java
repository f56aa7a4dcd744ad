/*
 * Outgoing status query: the TransactionStatusRequestData under the TransactionStatusRequest key,
 * plus the header passed on to POIMessage. The data argument comes before the header, the reverse
 * of the order in ReversalSaleToPOIRequest's constructor.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class StatusSaleToPOIRequest extends POIMessage {
    @SerializedName("TransactionStatusRequest")
    private TransactionStatusRequestData transactionRequestData;

    public StatusSaleToPOIRequest() {
        transactionRequestData = new TransactionStatusRequestData();
    }

    public StatusSaleToPOIRequest(TransactionStatusRequestData transactionRequestData,MessageHeader header) {
        super(header);
        this.transactionRequestData = transactionRequestData;
    }
}
