/*
 * Gson-bound holder for a response's refusalReason key; the getter turns a JSON null into an empty
 * string.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class AdditionalResponse{
    @SerializedName("refusalReason")
    private String refusalReason = "";

    public AdditionalResponse() {
    }

    public String getRefusalReason() {
        return refusalReason == null ? "" : refusalReason;
    }
}
