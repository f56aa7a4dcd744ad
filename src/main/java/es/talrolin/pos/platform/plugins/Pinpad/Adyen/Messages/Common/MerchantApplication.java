/*
 * Name and version of the merchant application, serialized by Gson under lowercase name and
 * version keys; the no-argument constructor sets both to empty strings.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class MerchantApplication {

    @SerializedName("name")
    private String name;

    @SerializedName("version")
    private String version;

    public MerchantApplication() {
        this.name = "";
        this.version = "";
    }

    public MerchantApplication(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
