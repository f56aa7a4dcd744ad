/*
 * One receipt in a payment response, qualified by its DocumentQualifier and holding its printable
 * OutputContent.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class PaymentReceiptItem {

    @SerializedName("DocumentQualifier")
    private String documentQualifier = "";

    @SerializedName("OutputContent")
    private OutputContent outputContent = new OutputContent();

    public PaymentReceiptItem() {
    }

    public String getDocumentQualifier() {
        return documentQualifier == null ? "" : documentQualifier;
    }

    /**
     * Returns a new empty OutputContent when null, which in turn yields an empty text array.
     */
    public OutputContent getOutputContent() {
        return outputContent == null ? new OutputContent() : outputContent;
    }
}
