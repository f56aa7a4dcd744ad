/*
 * Header of a device notification as Gson reads it, giving protocol version, message category,
 * class and type, and the POIID, SaleID and DeviceID identifiers.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class DeviceNotificationHeader {
    @SerializedName("ProtocolVersion")
    private String protocolVersion = "";

    @SerializedName("MessageCategory")
    private String messageCategory = "";

    @SerializedName("MessageClass")
    private String messageClass = "";


    @SerializedName("MessageType")
    private String messageType = "";

    @SerializedName("POIID")
    private String poiId = "";

    @SerializedName("SaleID")
    private String saleID = "";

    @SerializedName("DeviceID")
    private String deviceID = "";

    public DeviceNotificationHeader() {
    }

    /**
     * These getters return fields as stored, so a key sent as JSON null comes back as null while
     * an absent key stays the empty string from the initializer.
     */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getSaleID() {
        return saleID;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
