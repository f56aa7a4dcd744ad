/*
 * Reads the authorized amount and currency of a response through Gson.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class AmountsResp {
    @SerializedName("AuthorizedAmount")
    private double authorizedAmount = 0f;

    @SerializedName("Currency")
    private String currency = "";

    public AmountsResp() {
    }

    /**
     * A missing AuthorizedAmount key leaves the field at 0, which callers cannot tell apart from
     * an authorized amount of zero.
     */
    public double getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getCurrency() {
        return currency == null ? "" : currency;
    }
}
