/*
 * Request-side amount pair that Gson writes out as Currency and RequestedAmount; it has no
 * getters, so its values only leave through serialization.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class AmountsReq {

    @SerializedName("Currency")
    private String currency = "";

    @SerializedName("RequestedAmount")
    private double requestedAmount = 0f;

    public AmountsReq() {
    }

    public AmountsReq(String currency, double requestedAmount) {
        this.currency = currency;
        this.requestedAmount = requestedAmount;
    }
}
