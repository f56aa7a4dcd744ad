/*
 * Holds the terminal data and the original transaction for a refund, and turns them into the
 * signed XML request for the refund service. generateXML computes a hex SHA signature over a fixed
 * list of values ending with the merchant key. It then fills the placeholders of an XML template
 * with the same values, but the key itself is never placed in the XML.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Data necessary to do a refund process
 */
public class RedCLSRefundData extends RedCLSGenericOperativeData {
    /**
     * Refund transaction to perform
     */
    private RedCLSTransactionData transactionData = null;

    /**
     * Build the new refund data with the associated terminal and transaction data
     */
    public RedCLSRefundData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        super(terminalData, 2);
        setTransactionData(transactionData);
    }

    /**
     * String xml representation of the refund data
     */
    @Override
    protected String generateXML(Context context) {
        // The signature covers the operation name, FUC, terminal, order, original RTS id, amount
        // and timestamp, in that order, followed by the merchant key. The invoice is not included
        // in the signature.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{"DEVOLUCION", getTerminalData().getFuc(), getTerminalData().getTerminal(), getTransactionData().getOrder(), getTransactionData().getIdentifierRTS(), getTransactionData().getAmount(), getTimestamp(), getTerminalData().getMerchantKey()});
        // When the invoice is null or empty, the factura element gets the timestamp instead. For
        // example, an empty invoice with a timestamp value T produces the element factura
        // containing T. The #pedido placeholder fills the pedidoBase element.
        return "<Operaciones version='6.0'><comunicacionContable tipo='DEVOLUCION'><datosEntrada><comercio>#comercio</comercio><terminal>#terminal</terminal><pedidoBase>#pedido</pedidoBase><importe>#importe</importe><factura>#factura</factura><idRTSOriginal>#idRTSOriginal</idRTSOriginal><timestamp>#timestamp</timestamp><firma>#firma</firma></datosEntrada></comunicacionContable></Operaciones>".replaceAll("#comercio", getTerminalData().getFuc()).replaceAll("#terminal", getTerminalData().getTerminal()).replaceAll("#pedido", getTransactionData().getOrder()).replaceAll("#importe", getTransactionData().getAmount()).replaceAll("#factura", (getTransactionData().getInvoice() == null || getTransactionData().getInvoice().length() <= 0) ? getTimestamp() + "" : getTransactionData().getInvoice()).replaceAll("#idRTSOriginal", getTransactionData().getIdentifierRTS()).replaceAll("#timestamp", getTimestamp()).replaceAll("#firma", firma);
    }

    public RedCLSTransactionData getTransactionData() {
        return this.transactionData;
    }

    public void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    @Override // java.lang.Object
    public String toString() {
        return "RedCLSRefundData{transactionData=" + this.transactionData.toString() + '}';
    }
}
