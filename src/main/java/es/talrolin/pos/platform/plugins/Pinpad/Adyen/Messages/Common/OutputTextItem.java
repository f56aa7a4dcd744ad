/*
 * A piece of receipt text with its character style and an end-of-line flag.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class OutputTextItem {
    @SerializedName("CharacterStyle")
    private String characterStyle = "";

    /**
     * Primitive boolean, so an absent EndOfLineFlag key reads as false, the same as an explicit
     * false.
     */
    @SerializedName("EndOfLineFlag")
    private boolean endOfLineFlag = false;

    @SerializedName("Text")
    private String text = "";

    public OutputTextItem() {
    }

    public String getCharacterStyle() {
        return characterStyle == null ? "" : characterStyle;
    }

    public boolean isEndOfLineFlag() {
        return endOfLineFlag;
    }

    public String getText() {
        return text == null ? "" : text;
    }
}
