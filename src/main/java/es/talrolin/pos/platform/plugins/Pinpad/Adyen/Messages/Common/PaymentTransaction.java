/*
 * Gson-mapped holder for the amounts of a payment, serialized under the key AmountsReq; the
 * no-argument constructor starts with an empty AmountsReq rather than null.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentTransaction {
    @SerializedName("AmountsReq")
    private AmountsReq amountsReq;

    public PaymentTransaction() {
        amountsReq = new AmountsReq();
    }

    public PaymentTransaction(AmountsReq amountsReq) {
        this.amountsReq = amountsReq;
    }


}
