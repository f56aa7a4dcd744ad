/*
 * Gson-mapped body of a reversal request: the original POI transaction to reverse, the POIID and
 * the reversal reason, each under its JSON key. There are no setters, so values come only through
 * the three-argument constructor.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class ReversalRequest {
    @SerializedName("OriginalPOITransaction")
    private POIData originalPOITransaction;
    @SerializedName("POIID")
    private String poiID;
    @SerializedName("ReversalReason")
    private String reversalReason;

    /**
     * The defaults give an empty POIData and empty strings rather than nulls.
     */
    public ReversalRequest() {
        originalPOITransaction = new POIData();
        poiID = "";
        reversalReason = "";
    }

    public ReversalRequest(POIData originalPOITransaction, String poiID, String reversalReason) {
        this.originalPOITransaction = originalPOITransaction;
        this.poiID = poiID;
        this.reversalReason = reversalReason;
    }

}
