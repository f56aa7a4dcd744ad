/*
 * Names a prior message by category, SaleID and ServiceID; it has no getters, so it only travels
 * outward through Gson serialization.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class MessageReference {

    @SerializedName("MessageCategory")
    private String messageCategory;

    @SerializedName("SaleID")
    private String saleID;

    @SerializedName("ServiceID")
    private String serviceID;

    public MessageReference() {
        this.messageCategory = "";
        this.saleID = "";
        this.serviceID = "";
    }

    /**
     * Arguments are stored as given, in the order category, SaleID, ServiceID.
     */
    public MessageReference(String messageCategory, String saleID, String serviceID) {
        this.messageCategory = messageCategory;
        this.saleID = saleID;
        this.serviceID = serviceID;
    }
}
