/*
 * Body of a payment request: sale data, the payment transaction and optional payment data,
 * serialized by Gson.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentRequestData {

    @SerializedName("SaleData")
    private SaleData saleData;

    @SerializedName("PaymentTransaction")
    private PaymentTransaction paymentTransaction;

    @SerializedName("PaymentData")
    private PaymentData paymentData;

    /**
     * Leaves paymentData null; Gson omits null fields by default, so a request built this way has
     * no PaymentData key at all.
     */
    public PaymentRequestData() {
        this.saleData = new SaleData();
        this.paymentTransaction = new PaymentTransaction();
    }

    /**
     * All three arguments are stored as given, with no null checks.
     */
    public PaymentRequestData(SaleData saleData, PaymentTransaction paymentTransaction, PaymentData paymentData) {
        this.saleData = saleData;
        this.paymentTransaction = paymentTransaction;
        this.paymentData = paymentData;
    }

    public SaleData getSaleData() {
        return saleData;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }
}
