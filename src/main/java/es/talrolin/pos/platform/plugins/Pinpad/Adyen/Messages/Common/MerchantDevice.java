/*
 * Operating system, its version and a device reference for the merchant device block; the
 * no-argument constructor blanks all three, while the three-argument one stores its values as
 * given, so a null drops out of the JSON.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class MerchantDevice {

    @SerializedName("os")
    private String os;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("reference")
    private String reference;

    public MerchantDevice() {
        this.os = "";
        this.osVersion = "";
        this.reference = "";
    }

    public MerchantDevice(String os, String osVersion, String reference) {
        this.os = os;
        this.osVersion = osVersion;
        this.reference = reference;
    }
}
