/*
 * Gson target for the X and Y size of the signature area, kept as strings; each getter maps a JSON
 * null to an empty string.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class AreaSize{
    @SerializedName("X")
    private String x = "";

    @SerializedName("Y")
    private String y = "";

    public AreaSize() {
    }

    public String getX() {
        return x == null ? "" : x;
    }

    public String getY() {
        return y == null ? "" : y;
    }
}
