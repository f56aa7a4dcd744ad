/*
 * One signature coordinate pair held as the strings X and Y; the getters turn a JSON null into an
 * empty string and do not parse the values as numbers.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class SignaturePoint {
    @SerializedName("X")
    private String x;
    @SerializedName("Y")
    private String y;

    public SignaturePoint() {
        x = "";
        y = "";
    }

    public String getX() {
        return (x == null) ?"":x;
    }
    public String getY() {
        return (y == null) ?"":y;
    }
}
