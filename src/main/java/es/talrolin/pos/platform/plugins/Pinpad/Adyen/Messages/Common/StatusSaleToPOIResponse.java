/*
 * Reply to a status query: the POIMessage fields plus StatusResponseData read from the
 * TransactionStatusResponse key, which stays an empty instance when that key is absent.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class StatusSaleToPOIResponse extends POIMessage {
    @SerializedName("TransactionStatusResponse")
    private StatusResponseData transactionStatusResponse;

    public StatusSaleToPOIResponse() {
        transactionStatusResponse = new StatusResponseData();
    }

    public StatusResponseData getTransactionStatusResponse() {
        return transactionStatusResponse;
    }
}
