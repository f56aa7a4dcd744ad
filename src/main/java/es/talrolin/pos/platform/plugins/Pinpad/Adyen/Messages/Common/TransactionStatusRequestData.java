/*
 * Parameters of a status query: the receipt reprint flag, the document qualifiers and the
 * MessageReference. There are no setters, so fields are set only through the constructors and read
 * by Gson when it serializes the object.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class TransactionStatusRequestData {
    @SerializedName("ReceiptReprintFlag")
    private boolean receiptReprintFlag;
    @SerializedName("DocumentQualifier")
    private String[] documentQualifier;
    @SerializedName("MessageReference")
    private MessageReference messageReference;

    public TransactionStatusRequestData() {
        receiptReprintFlag = false;
        // An empty array serializes as [] under DocumentQualifier, whereas Gson's default settings
        // would omit a null field entirely.
        documentQualifier = new String[0];
        messageReference = new MessageReference();
    }

    public TransactionStatusRequestData(boolean receiptReprintFlag, String[] documentQualifier,MessageReference messageReference) {
        this.receiptReprintFlag = receiptReprintFlag;
        this.documentQualifier = documentQualifier;
        this.messageReference = messageReference;
    }

}
