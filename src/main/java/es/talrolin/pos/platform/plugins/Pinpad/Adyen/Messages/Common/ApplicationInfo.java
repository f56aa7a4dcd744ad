/*
 * Groups the merchant application, external platform and merchant device descriptions that Gson
 * writes under the merchantApplication, externalPlatform and merchantDevice keys.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

import com.google.gson.annotations.SerializedName;

public class ApplicationInfo {

    @SerializedName("merchantApplication")
    private MerchantApplication merchantApplication;

    @SerializedName("externalPlatform")
    private ExternalPlatform externalPlatform;

    @SerializedName("merchantDevice")
    private MerchantDevice merchantDevice;


    /**
     * Fills every part with an instance whose fields are all empty strings, so the serialized
     * object carries all three keys with blank values instead of omitting them.
     */
    public ApplicationInfo() {
        this.merchantApplication = new MerchantApplication();
        this.externalPlatform = new ExternalPlatform();
        this.merchantDevice = new MerchantDevice();
    }

    public ApplicationInfo(MerchantApplication merchantApplication,
                           ExternalPlatform externalPlatform,
                           MerchantDevice merchantDevice) {
        this.merchantApplication = merchantApplication;
        this.externalPlatform = externalPlatform;
        this.merchantDevice = merchantDevice;
    }
}
