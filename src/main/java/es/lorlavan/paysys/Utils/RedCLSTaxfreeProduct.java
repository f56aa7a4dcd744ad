/*
 * Holds one tax-free line item as four strings that are set once in the constructor, with getters
 * and a toString that lists them.
 */
package es.lorlavan.paysys.Utils;

public class RedCLSTaxfreeProduct {

    String descripcion;
    String cantidad;
    String importe;
    String tipoIva;

    /**
     * The parameter order is descripcion, cantidad, tipoIva, importe, which differs from the field
     * order; callers must pass tipoIva before importe.
     */
    public RedCLSTaxfreeProduct(String descripcion, String cantidad, String tipoIva, String importe) {
        this.descripcion=descripcion;
        this.cantidad=cantidad;
        this.tipoIva=tipoIva;
        this.importe=importe;

    }

    public String getCantidad() {
        return cantidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getImporte() {
        return importe;
    }

    public String getTipoIva() {
        return tipoIva;
    }

    @Override
    public String toString() {
        return "RedCLSTaxfreeProduct{" +
                "descripcion='" + descripcion + '\'' +
                ", cantidad='" + cantidad + '\'' +
                ", tipoIva='" + tipoIva + '\'' +
                ", importe='" + importe + '\'' +
                '}';
    }
}
