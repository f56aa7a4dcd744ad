/*
 * Acquirer details from a payment result: the acquirer POI id, acquirer transaction, approval code
 * and merchant id.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentAcquirerData {
    @SerializedName("AcquirerPOIID")
    private String acquirerPOIID = "";

    @SerializedName("AcquirerTransactionID")
    private Transaction acquirerTransactionID = new Transaction();

    @SerializedName("ApprovalCode")
    private String approvalCode = "";

    @SerializedName("MerchantID")
    private String merchantID = "";

    public PaymentAcquirerData() {
    }

    /**
     * Every getter in this class replaces null with an empty string or a fresh Transaction, so a
     * missing or null key never reaches the caller as null.
     */
    public String getAcquirerPOIID() {
        return acquirerPOIID == null ? "" : acquirerPOIID;
    }

    /**
     * The fresh Transaction is not stored back, so each read of a null field builds a new one.
     */
    public Transaction getAcquirerTransactionID() {
        return acquirerTransactionID == null ? new Transaction() : acquirerTransactionID;
    }

    public String getApprovalCode() {
        return approvalCode == null ? "" : approvalCode;
    }

    public String getMerchantID() {
        return merchantID == null ? "" : merchantID;
    }
}
