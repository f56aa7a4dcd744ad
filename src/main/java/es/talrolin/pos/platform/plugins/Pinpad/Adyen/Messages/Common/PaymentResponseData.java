/*
 * Body of a payment response as Gson reads it: POI data, the response status, sale data, the
 * payment result and the receipts.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentResponseData {

    /**
     * The field initializers supply the values that remain when a key is absent from the JSON.
     */
    @SerializedName("POIData")
    private POIData poiData = new POIData();

    @SerializedName("Response")
    private ResponseData response = new ResponseData();

    @SerializedName("SaleData")
    private SaleData saleData = new SaleData();

    @SerializedName("PaymentResult")
    private PaymentResult paymentResult = new PaymentResult();

    @SerializedName("PaymentReceipt")
    private PaymentReceiptItem[] paymentReceipt = new PaymentReceiptItem[0];

    public PaymentResponseData() {
    }

    /**
     * Returned as stored, unlike the result and receipt getters below, so a JSON null Response
     * reaches the caller as null.
     */
    public ResponseData getResponse() {
        return response;
    }

    public PaymentResult getPaymentResult() {
        return paymentResult == null ? new PaymentResult() : paymentResult;
    }

    public PaymentReceiptItem[] getPaymentReceipt() {
        return paymentReceipt == null ? new PaymentReceiptItem[0] : paymentReceipt;
    }
}
