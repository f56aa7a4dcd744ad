/*
 * Card sequence number and expiry date, serialized as CardSeqNumb and ExpiryDate; both start empty
 * through the setters, and with no getters the values are only written, never read back.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class SensitiveCardData {
    @SerializedName("CardSeqNumb")
    private String cardSeqNumb;
    @SerializedName("ExpiryDate")
    private String expiryDate;

    public SensitiveCardData() {
        setCardSeqNumb("");
        setExpiryDate("");
    }

    public void setCardSeqNumb(String cardSeqNumb) {
        this.cardSeqNumb = cardSeqNumb;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
