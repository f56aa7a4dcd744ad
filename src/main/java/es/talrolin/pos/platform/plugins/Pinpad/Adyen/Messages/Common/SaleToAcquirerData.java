/*
 * Pairs ApplicationInfo with Metadata; with no SerializedName annotations, Gson uses the Java
 * field names applicationInfo and metadata as the keys.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common;

public class SaleToAcquirerData {
    private ApplicationInfo applicationInfo;
    private Metadata metadata;

    public SaleToAcquirerData(ApplicationInfo applicationInfo, Metadata metadata) {
        this.applicationInfo = applicationInfo;
        this.metadata = metadata;
    }
}
