/*
 * Immutable holder for a Tax Free purchase. The constructor sets every field, and there are only
 * getters, with no setters.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

import java.util.List;

/**
 * Datos de una compra Tax Free: productos, país del titular y la operación original (RTS,
 * comercio, terminal, importe y moneda).
 */
public class RedCLSTaxfreeData {

    /**
     * The list is stored and returned as the same reference that was passed in, so changes made to
     * it by the caller are visible through getProducts.
     */
    private List<RedCLSTaxfreeProduct> products;
    private String paisTitular;
    private String identificadorRTS;
    private String comercio;
    private String terminal;
    /**
     * The amount and the currency are kept as strings exactly as given, with no check of their
     * format.
     */
    private String importe;
    private String moneda;

    /**
     * No argument is checked, so any field may be null.
     */
    public RedCLSTaxfreeData(List<RedCLSTaxfreeProduct> products, String paisTitular, String identificadorRTS,
                             String comercio, String terminal, String importe, String moneda) {
        this.products = products;
        this.paisTitular = paisTitular;
        this.identificadorRTS = identificadorRTS;
        this.comercio = comercio;
        this.terminal = terminal;
        this.importe = importe;
        this.moneda = moneda;
    }

    public List<RedCLSTaxfreeProduct> getProducts() {
        return products;
    }

    public String getPaisTitular() {
        return paisTitular;
    }

    public String getIdentificadorRTS() {
        return identificadorRTS;
    }

    public String getComercio() {
        return comercio;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getImporte() {
        return importe;
    }

    public String getMoneda() {
        return moneda;
    }

    @Override
    public String toString() {
        // Every field is included. The list prints through its own toString, and string fields are
        // quoted, so a null shows as 'null'.
        return "RedCLSTaxfreeData{" +
                "products=" + products +
                ", paisTitular='" + paisTitular + '\'' +
                ", identificadorRTS='" + identificadorRTS + '\'' +
                ", comercio='" + comercio + '\'' +
                ", terminal='" + terminal + '\'' +
                ", importe='" + importe + '\'' +
                ", moneda='" + moneda + '\'' +
                '}';
    }
}
