/*
 * Maps a reversal reply: POIData, a ResponseData carrying the result and error details, and the
 * PaymentReceipt array. The getters return the stored objects themselves, and the constructor
 * defaults remain wherever Gson finds no matching key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class ReversalResponse {
    @SerializedName("POIData")
    private POIData poiData;
    @SerializedName("Response")
    private ResponseData response;
    @SerializedName("PaymentReceipt")
    private PaymentReceiptItem[] paymentReceipt;

    public ReversalResponse() {
        poiData = new POIData();
        response = new ResponseData();
        // A zero-length array lets callers loop over receipts without a null check when the key is
        // absent.
        paymentReceipt = new PaymentReceiptItem[0];
    }

    public POIData getPOIData() {
        return poiData;
    }
    public ResponseData getResponse() {
        return response;
    }
    public PaymentReceiptItem[] getPaymentReceipt() {
        return paymentReceipt;
    }
}
