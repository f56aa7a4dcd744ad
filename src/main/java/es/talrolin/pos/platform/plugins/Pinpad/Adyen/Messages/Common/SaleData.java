/*
 * Sale-side data: a Transaction under SaleTransactionID, and SaleToAcquirerData held as a plain
 * string rather than as the SaleToAcquirerData type, so structured data must be turned into text
 * before it is passed in.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class SaleData {
    @SerializedName("SaleTransactionID")
    private Transaction saleTransactionID;
    @SerializedName("SaleToAcquirerData")
    private String saleToAcquirerData;

    public SaleData() {
        saleTransactionID = new Transaction();
        saleToAcquirerData = "";
    }

    public SaleData(Transaction saleTransactionID, String saleToAcquirerData) {
        this.saleTransactionID = saleTransactionID;
        this.saleToAcquirerData = saleToAcquirerData;
    }
}
