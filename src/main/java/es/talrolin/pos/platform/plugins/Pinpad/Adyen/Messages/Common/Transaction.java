/*
 * Transaction identifier and timestamp, both strings under TransactionID and TimeStamp. The
 * getters map null to an empty string, guarding against JSON nulls and against nulls passed to the
 * two-argument constructor.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class Transaction {
    @SerializedName("TransactionID")
    private String transactionID;
    @SerializedName("TimeStamp")
    private String timeStamp;

    public Transaction() {
        transactionID = "";
        timeStamp = "";
    }

    public String getTransactionID() {
        return (transactionID == null) ?"":transactionID;
    }
    public String getTimeStamp() {
        return (timeStamp == null) ?"":timeStamp;
    }
    public Transaction(String transactionID, String timeStamp) {
        this.transactionID = transactionID;
        this.timeStamp = timeStamp;
    }
}
