/*
 * Card details read from a payment result: country code, entry modes, masked card number, brand
 * and sensitive card data.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class CardData {

    @SerializedName("CardCountryCode")
    private String cardCountryCode = "";

    @SerializedName("EntryMode")
    private String[] entryMode = new String[0];

    @SerializedName("MaskedPan")
    private String maskedPan = "";

    @SerializedName("PaymentBrand")
    private String paymentBrand = "";

    @SerializedName("SensitiveCardData")
    private SensitiveCardData sensitiveCardData = new SensitiveCardData();

    public CardData() {
    }

    /**
     * Each getter swaps a null field for an empty value, so callers looping over entry modes or
     * chaining into the sensitive data never see null.
     */
    public String[] getEntryMode() {
        return entryMode == null ? new String[0] : entryMode;
    }

    public String getMaskedPan() {
        return maskedPan == null ? "" : maskedPan;
    }

    public String getPaymentBrand() {
        return paymentBrand == null ? "" : paymentBrand;
    }

    /**
     * When the field is null a fresh instance is built on each call, so changes made to the
     * returned object are not kept.
     */
    public SensitiveCardData getSensitiveCardData() {
        return sensitiveCardData == null ? new SensitiveCardData() : sensitiveCardData;
    }
}
