/*
 * Wraps the transaction identifier under POITransactionID; the no-argument constructor supplies an
 * empty Transaction, and the getter returns the field as stored, so a JSON null comes back as
 * null.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class POIData {

    @SerializedName("POITransactionID")
    private Transaction poiTransactionID;

    public POIData() {
        this.poiTransactionID = new Transaction();
    }

    public POIData(Transaction poiTransactionID) {
        this.poiTransactionID = poiTransactionID;
    }

    public Transaction getPoiTransactionID() {
        return poiTransactionID;
    }
}
