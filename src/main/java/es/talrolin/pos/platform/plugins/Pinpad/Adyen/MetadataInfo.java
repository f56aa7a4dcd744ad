/*
 * Holds the caller-supplied references for a payment. MessageFactory reads posReference and
 * getAction when building the acquirer data.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

public class MetadataInfo {
    private String transactionType;
    private String posReference;
    private String userReference;
    private String relatedReference;
    
    
    public MetadataInfo(String transactionType, String posReference, String userReference, String relatedReference) {
        this.transactionType = transactionType;
        this.posReference = posReference;
        this.userReference = userReference;
        this.relatedReference = relatedReference;
    }

    public String getPosReference() {
        return posReference;
    }

    /**
     * Appends the related reference only when it is non-empty, so "Sale" and "ABC" give "Sale -
     * ABC". A null relatedReference throws.
     */
    public String getAction() {
        if (relatedReference.isEmpty()) {
            return transactionType;
        }
        return transactionType + " - " + relatedReference;
    }
}
