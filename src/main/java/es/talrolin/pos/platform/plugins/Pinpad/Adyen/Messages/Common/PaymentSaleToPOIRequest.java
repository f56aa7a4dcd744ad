/*
 * Outgoing payment request: a MessageHeader from POIMessage beside a PaymentRequestData under the
 * PaymentRequest key.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentSaleToPOIRequest extends POIMessage {
    @SerializedName("PaymentRequest")
    private PaymentRequestData paymentRequestData;

    /**
     * Implicitly calls the POIMessage no-argument constructor, so the header starts with all
     * fields empty and the body gets empty sale data and an empty transaction.
     */
    public PaymentSaleToPOIRequest() {
        this.paymentRequestData = new PaymentRequestData();
    }

    public PaymentSaleToPOIRequest(PaymentRequestData paymentRequestData, MessageHeader header) {
        super(header);
        this.paymentRequestData = paymentRequestData;
    }

    public PaymentRequestData getPaymentRequestData() {
        return paymentRequestData;
    }
}
