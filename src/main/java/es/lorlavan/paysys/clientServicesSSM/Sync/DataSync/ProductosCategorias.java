/*
 * Immutable pair of integer ids, one product and one category, set once by the constructor with no
 * setters; toString prints both ids.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.DataSync;

/**
 * Fila de la tabla ProductosCategorias: relación entre un producto y una categoría.
 */
public class ProductosCategorias {

    private int idProducto;
    private int idCategoria;

    public ProductosCategorias(int idProducto, int idCategoria) {
        this.idProducto = idProducto;
        this.idCategoria = idCategoria;
    }

    public int getIdProducto() {
        return idProducto;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    @Override
    public String toString() {
        // Example: new ProductosCategorias(3, 7) prints ProductosCategorias{idProducto=3,
        // idCategoria=7}.
        return "ProductosCategorias{" +
                "idProducto=" + idProducto +
                ", idCategoria=" + idCategoria +
                '}';
    }
}
