/*
 * Outcome of a payment: authorized amounts, whether it went online, acquirer and instrument data,
 * authentication methods and any captured signature. Each object getter swaps null for a new empty
 * instance, so callers can chain down to leaf values such as the masked card number without null
 * checks.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentResult {
    @SerializedName("AmountsResp")
    private AmountsResp amountsResp = new AmountsResp();

    /**
     * Primitive, so an absent OnlineFlag key reads as false.
     */
    @SerializedName("OnlineFlag")
    private boolean onlineFlag = false;

    @SerializedName("PaymentAcquirerData")
    private PaymentAcquirerData paymentAcquirerData = new PaymentAcquirerData();

    @SerializedName("PaymentInstrumentData")
    private PaymentInstrumentData paymentInstrumentData = new PaymentInstrumentData();

    @SerializedName("AuthenticationMethod")
    private String[] authenticationMethod= new String[0];

    @SerializedName("CapturedSignature")
    private CapturedSignature capturedSignature = new CapturedSignature();

    public PaymentResult() {
    }

    /**
     * With no AmountsResp key the initializer instance remains and
     * getAmountsResp().getAuthorizedAmount() gives 0.0; with AmountsResp sent as null a fresh
     * AmountsResp is built and it also gives 0.0.
     */
    public AmountsResp getAmountsResp() {
        return amountsResp == null ? new AmountsResp() : amountsResp;
    }

    public boolean isOnlineFlag() {
        return onlineFlag;
    }

    public PaymentAcquirerData getPaymentAcquirerData() {
        return paymentAcquirerData == null ? new PaymentAcquirerData() : paymentAcquirerData;
    }

    public PaymentInstrumentData getPaymentInstrumentData() {
        return paymentInstrumentData == null ? new PaymentInstrumentData() : paymentInstrumentData;
    }

    public String[] getAuthenticationMethod() {
        return authenticationMethod == null ? new String[0] : authenticationMethod;
    }

    public CapturedSignature getCapturedSignature() {
        return capturedSignature == null ? new CapturedSignature() : capturedSignature;
    }
}
