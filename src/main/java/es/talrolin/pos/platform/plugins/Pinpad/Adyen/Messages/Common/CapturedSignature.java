/*
 * Pairs the signature area size with its list of points, as read by Gson.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class CapturedSignature {
    @SerializedName("AreaSize")
    private AreaSize areaSize =new AreaSize();

    @SerializedName("SignaturePoint")
    private SignaturePoint[] signaturePoint = new SignaturePoint[0];

    public CapturedSignature() {
    }

    public AreaSize getAreaSize() {
        return areaSize == null ? new AreaSize() : areaSize;
    }

    /**
     * Never null: a missing key keeps the empty initial array and a JSON null yields a fresh empty
     * one, so callers can loop without checks.
     */
    public SignaturePoint[] getSignaturePoint() {
        return signaturePoint == null ? new SignaturePoint[0] : signaturePoint;
    }
}
