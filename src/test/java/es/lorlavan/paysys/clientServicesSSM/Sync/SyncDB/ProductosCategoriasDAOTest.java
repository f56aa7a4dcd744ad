/*
 * Tests ProductosCategoriasDAO, which links product ids to category ids, by inserting rows and
 * reading them back through its lookups. It also checks that a read through a caller-supplied
 * helper and connection leaves them open for a later sync.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ProductosCategorias;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductosCategoriasDAOTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each row goes through insert on a DAO built from the context alone, and that DAO is returned
     * for the lookups.
     */
    private ProductosCategoriasDAO daoWith(ProductosCategorias... rows) {
        ProductosCategoriasDAO dao = new ProductosCategoriasDAO(context);
        for (ProductosCategorias row : rows) dao.insert(row);
        return dao;
    }

    @Test
    public void getAllGivesProductAndCategory() {
        ProductosCategoriasDAO dao = daoWith(new ProductosCategorias(7, 3));

        assertEquals("[ProductosCategorias{idProducto=7, idCategoria=3}]", dao.getAll().toString());
    }

    @Test
    public void getByIdGivesProductAndCategory() {
        ProductosCategoriasDAO dao = daoWith(new ProductosCategorias(7, 3));

        assertEquals("ProductosCategorias{idProducto=7, idCategoria=3}", dao.getById(7, 3).toString());
    }

    @Test
    public void getCategoriasByIdProdGivesTheCategories() {
        // The row for product 8 must not show up for product 7.
        ProductosCategoriasDAO dao = daoWith(new ProductosCategorias(7, 3), new ProductosCategorias(7, 5), new ProductosCategorias(8, 4));

        assertEquals(Arrays.asList(3, 5), dao.getCategoriasByIdProd(7));
    }

    /** A lookup that opens the helper leaves the shared connection open for the sync. */
    @Test
    public void theSharedConnectionStaysOpenForTheSync() {
        SyncDBHelper helper = new SyncDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ProductosCategoriasDAO dao = new ProductosCategoriasDAO(context, helper, db);

        // The read comes first, so the sync and lookup after it would fail if the read had closed
        // the shared connection.
        dao.getAll();
        dao.syncToDaoForIdproductoWithIdcategorias(7, Arrays.asList(3, 5), "999008881");

        assertEquals(Arrays.asList(3, 5), dao.getCategoriasForProducto(7, "999008881"));
        // The test opened the connection, so the test closes it.
        db.close();
    }
}
