/*
 * One block of receipt output: its format and the OutputTextItem pieces that make it up, with null
 * replaced by empty values in both getters.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class OutputContent{

    @SerializedName("OutputFormat")
    private String outputFormat = "";

    @SerializedName("OutputText")
    private OutputTextItem[] outputText = new OutputTextItem[0];

    public OutputContent() {
    }

    public String getOutputFormat() {
        return outputFormat == null ? "" : outputFormat;
    }

    /**
     * Returns an empty array rather than null so callers can iterate directly.
     */
    public OutputTextItem[] getOutputText() {
        return outputText == null ? new OutputTextItem[0] : outputText;
    }
}
