package es.talrolin.pos.platform.plugins.Pinpad;

/**
 * Processor kinds; Unknown signals that lookup failed.
 */
public enum TransactionType {
    ClearOne,
    Lorlavan,
    UniversalPay,
    AdyenEcommerce,
    Adyen,
    Unknown

}
