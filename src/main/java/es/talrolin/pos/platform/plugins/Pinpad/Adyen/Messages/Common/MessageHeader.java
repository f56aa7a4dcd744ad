/*
 * Header shared by sale-to-POI messages, carrying protocol version, message category, class and
 * type, and the POIID, ServiceID and SaleID identifiers. POIMessage builds one with the
 * no-argument constructor when no header is passed, so every field then starts as an empty string,
 * while the seven-argument constructor fills them all at once.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class MessageHeader {

    @SerializedName("ProtocolVersion")
    private String protocolVersion;

    @SerializedName("MessageCategory")
    private String messageCategory;

    @SerializedName("MessageClass")
    private String messageClass;

    @SerializedName("MessageType")
    private String messageType;

    @SerializedName("POIID")
    private String poiId;

    @SerializedName("ServiceID")
    private String serviceID;

    @SerializedName("SaleID")
    private String saleID;

    public MessageHeader() {
        this.protocolVersion = "";
        this.messageCategory = "";
        this.messageClass = "";
        this.messageType = "";
        this.poiId = "";
        this.serviceID = "";
        this.saleID = "";
    }

    /**
     * Parameter order differs from field order: messageClass comes second and messageCategory
     * third, and since both are strings, swapping them still compiles but writes each value under
     * the other key.
     */
    public MessageHeader(String protocolVersion, String messageClass, String messageCategory, String messageType, String poiId, String serviceID, String saleID) {
        this.protocolVersion = protocolVersion;
        this.messageClass = messageClass;
        this.messageCategory = messageCategory;
        this.messageType = messageType;
        this.poiId = poiId;
        this.serviceID = serviceID;
        this.saleID = saleID;
    }

    /**
     * Getters return fields as stored, with no null replacement.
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

    public String getServiceID() {
        return serviceID;
    }

    public String getSaleID() {
        return saleID;
    }
}
