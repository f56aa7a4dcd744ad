/*
 * Names the two kinds of Adyen transaction: sale and refund.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

public enum AdyenTransactionType {
  Sale,
  Refund;
}
