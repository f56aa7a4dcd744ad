/*
 * Describes the instrument used in a payment, its card data and instrument type, with each getter
 * turning a JSON null into an empty CardData or empty string.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentInstrumentData {
    @SerializedName("CardData")
    private CardData cardData = new CardData();

    @SerializedName("PaymentInstrumentType")
    private String paymentInstrumentType = "";

    public PaymentInstrumentData() {
    }

    public CardData getCardData() {
        return cardData == null ? new CardData() : cardData;
    }

    public String getPaymentInstrumentType() {
        return paymentInstrumentType == null ? "" : paymentInstrumentType;
    }
}
