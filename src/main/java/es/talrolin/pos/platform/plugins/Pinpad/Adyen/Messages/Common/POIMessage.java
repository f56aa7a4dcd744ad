/*
 * Base for messages that carry a MessageHeader under the MessageHeader key, with subclasses adding
 * their own body beside it. Without a header argument it starts with a MessageHeader whose fields
 * are all empty strings.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public abstract class POIMessage {

    @SerializedName("MessageHeader")
    private MessageHeader messageHeader;

    public POIMessage() {
        this.messageHeader = new MessageHeader();
    }

    public POIMessage(MessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    public MessageHeader getMessageHeader() {
        return messageHeader;
    }
}
