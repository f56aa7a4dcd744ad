/*
 * Reads and writes the ProductosCategorias table, whose rows link a product id to a category id
 * under a fuc value. It works in one of two modes. With its own helper, most public methods open a
 * connection and release it in finally through cerrarConector. With a connection shared by the
 * caller, getCategoriasForProducto and syncToDaoForIdproductoWithIdcategorias use the db field
 * directly and never open or close it. Two private builders return a Bundle with "selection" and
 * "args" entries for those two methods. Errors are logged and reported as -1, null or an empty
 * list rather than thrown.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import es.lorlavan.paysys.clientServicesSSM.Sync.DataSync.ProductosCategorias;

import java.util.ArrayList;
import java.util.List;

public class ProductosCategoriasDAO {

    private Context context = null;

    private SyncDBHelper openHelper = null;

    /**
     * Connection for the current call. The self-opening methods overwrite it on each call.
     * getCategoriasForProducto and the sync method use whatever it holds at that moment.
     */
    private SQLiteDatabase db = null;

    // Conexión compartida recibida en el constructor; la cierra quien la abrió
    private SQLiteDatabase sharedDb = null;

    /**
     * Cursor reads go by column position, which follows CREATE_TABLE: 0 INDAUTO, 1 idProducto, 2
     * idCategoria, 3 fuc.
     */
    public static final String TABLE_NAME = "ProductosCategorias";

    private Boolean insertado = false;

    //Columnas
    public static final String IDPRODUCTO = "idProducto";
    public static final String IDCATEGORIA = "idCategoria";
    public static final String FUC = "fuc";
    //Tabla
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    " ( INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + IDPRODUCTO 	+" INTEGER,"
                    + IDCATEGORIA 		+ " INTEGER,"
                    + FUC + " TEXT); ";


    /**
     * Here db starts null, and cerrarConector closes it after each self-opening call. The two
     * methods that never open it therefore end in their catch blocks: getCategoriasForProducto
     * returns null and the sync method changes nothing.
     */
    public ProductosCategoriasDAO(Context context) {
        this.context = context;
        openHelper = new SyncDBHelper(this.context);
    }

    /**
     * The caller owns db. Keeping it in sharedDb stops cerrarConector from closing it, and it is
     * the connection the two non-opening methods work on.
     */
    public ProductosCategoriasDAO(Context context, SyncDBHelper openHelper, SQLiteDatabase db){
        this.context=context;
        this.openHelper = openHelper;
        this.db = db;
        this.sharedDb = db;
    }



    /**
     * Closes whatever db currently holds, unless it is the connection shared through the
     * constructor: the helper hands its self-opening methods that same connection, which stays
     * open for the sync methods and its owner.
     */
    private void cerrarConector() {
        // When db is null or already closed, nothing is closed and the else branch only logs.
        if (this.db != null && this.db.isOpen()) {
            if (this.db != this.sharedDb) this.db.close();
        }else
            Log.wtf("","El conector es = null. No es normal");
    }


    /**
     * Modulo dedicado a la inserción
     */

    /**
     * Se recibe todo lo necesario y se prepara un objeto ContentValues para a insertar. Esta internamente preparado para recibir valores con
     * posibilidad de ser null.es decir, el valor es aceptado y no descartado por el insert().
     *
     * @param idProducto, idCategoria, fuc
     * @return
     */
    private ContentValues makeContentInsertProductoCate(Integer idProducto, Integer idCategoria, String fuc) {
        ContentValues values = null;
        try {

            values = new ContentValues();
            values.put(IDPRODUCTO, idProducto);
            values.put(IDCATEGORIA, idCategoria);
            values.put(FUC, fuc);
        } catch (Exception es) {
            // A null result tells the sync loop to skip that row instead of inserting it.
            values = null;
        }
        return values;
    }


    /**
     *
     * Modulo que genera un bundle que contiene los parametros selection y args para que sea usado en el query
     */

    /**
     * Genera la seleccion para borrar las categorias de un producto de un comercio.
     * @param idProducto
     * @param fuc
     * @return
     */
    private Bundle makeQueryDeleteAllForIdproducto(Integer idProducto, String fuc){

        Bundle result = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();

        // Builds the selection "fuc=? and idProducto=?" with args in the same order. For example,
        // idProducto 7 gives args [fuc, "7"].
        whereClause.append(FUC).append("=?");
        args.add(fuc);


        whereClause.append(" and ");

        whereClause.append(IDPRODUCTO).append("=?");

        // intValue() throws NullPointerException for a null idProducto, and the calling method's
        // catch handles it.
        args.add(String.valueOf(idProducto.intValue()));

        if(whereClause.toString().isEmpty())
            result.putString("selection", null);
        else {
            result.putString("selection", whereClause.toString());
            Log.i("PaysysLib", whereClause.toString());
        }


        result.putStringArrayList("args", args);

        return result;
    }






    /**
     * Builds the same selection and args as the delete builder, used here for a read instead of a
     * delete.
     */
    private Bundle makeQuerySelectCategoriasForProducto(Integer idProducto, String fuc){

        Bundle result = new Bundle();
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();

        whereClause.append(FUC).append("=?");
        args.add(fuc);


        whereClause.append(" and ");

        whereClause.append(IDPRODUCTO).append("=?");

        args.add(String.valueOf(idProducto.intValue()));

        if(whereClause.toString().isEmpty())
            result.putString("selection", null);
        else {
            result.putString("selection", whereClause.toString());
            Log.i("PaysysLib", whereClause.toString());
        }


        result.putStringArrayList("args", args);

        return result;
    }




    /**
     * Borra todas las categorias
     *
     * @return
     * @Throw SQLiteException
     */
    public int deleteAll(){
        try {
            // Success returns 0, not a row count. SQLiteException or NullPointerException returns
            // -1 after logging. Other exceptions propagate. cerrarConector runs in every case.
            db = openHelper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            db.execSQL("DELETE FROM " + TABLE_NAME + ";");

            return 0;
        } catch (SQLiteException sqe) {
            Log.wtf("", "" + sqe.getMessage());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + npe.getMessage());
        } finally {
            this.cerrarConector();
        }

        return -1;
    }

    /**
     * Borra una categoria en especifico
     *
     * @param idProducto int
     * @return
     * @Throw SQLiteException y NullPointerException
     */
    public int deleteById(int idProducto,int idCategoria) {
        try {
            db = openHelper.getWritableDatabase();
            // The where clause is built straight from the two ints and matches any fuc. Returns
            // the number of rows deleted, 0 when none match, or -1 after a logged error.
            return db.delete(TABLE_NAME, "idProducto = " + idProducto + " and idCategoria="+idCategoria, null);
        } catch (SQLiteException sqe) {
            Log.wtf("", "" + sqe.getMessage());
        } catch (NullPointerException npe) {
            Log.wtf("", "" + npe.getMessage());
        } finally {
            this.cerrarConector();
        }

        return -1;
    }

    /**
     * Lista de ProductosCategorias
     *
     * @return
     * @Throw SQLiteException y NullPointerException
     */
    public List<ProductosCategorias> getAll() {
        List<ProductosCategorias> productosCategoriasList = new ArrayList<ProductosCategorias>();
        ProductosCategorias productosCategorias;

        try {
            // Any exception stops the loop, and the rows gathered so far are returned, possibly
            // none.
            db = openHelper.getReadableDatabase();

            Cursor cur = db.query(TABLE_NAME, null, null, null, null,null,null,null);
            if (cur.moveToFirst()) {
                do {
                    // Only columns 1 and 2 (idProducto, idCategoria) go into the object. INDAUTO
                    // and fuc are dropped.
                    productosCategorias = new ProductosCategorias(cur.getInt(1),
                            cur.getInt(2));

                    productosCategoriasList.add(productosCategorias);
                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("", "" + ex.getMessage());
        } finally {
            this.cerrarConector();
        }

        return productosCategoriasList;
    }

    /**
     * Retorna un objeto ProductosCategorias de acuerdo al idProducto e idCategoria proporcionados
     *
     * @param idProducto int
     * @return
     * @Throw SQLiteException y NullPointerException
     */
    public ProductosCategorias getById(int idProducto, int idCategoria) {
        ProductosCategorias productosCategorias = null;

        try {

            db = openHelper.getReadableDatabase();

            // The query does not filter by fuc, so rows of several fuc values can match. The loop
            // keeps the last row read, and null is returned when nothing matches or on error.
            String SQL = "SELECT * FROM " + TABLE_NAME+ " WHERE "+IDPRODUCTO+"=" + idProducto + " and "+IDCATEGORIA+"=" + idCategoria;
            Cursor cur = db.rawQuery(SQL, null);

            if (cur.moveToFirst()) {
                do {
                    productosCategorias = new ProductosCategorias(cur.getInt(1),
                            cur.getInt(2));

                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("", "" + ex.getMessage());
        } finally {
            this.cerrarConector();
        }

        return productosCategorias;
    }


    /**
     * Obtener lista categorias de producto
     *
     * @param idProducto
     * @return
     */
    public List<Integer> getCategoriasByIdProd(int idProducto) {

        List<Integer> productosCategoriaslList = new ArrayList<>();

        try {

            db = openHelper.getReadableDatabase();

            // Returns column 2 (idCategoria) for every row of the product across all fuc values,
            // keeping duplicates.
            String SQL = "SELECT * FROM " + TABLE_NAME + " WHERE "+IDPRODUCTO+"=" + idProducto;
            Cursor cur = db.rawQuery(SQL, null);

            if (cur.moveToFirst()) {
                do {
                    productosCategoriaslList.add(cur.getInt(2));

                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("", "" + ex.getMessage());
        } finally {
            this.cerrarConector();
        }

        return productosCategoriaslList;
    }



    /**
     * Reads through the db field as it stands, without opening or closing it, so it needs the
     * shared-connection constructor. With a null or closed db the exception is caught and null is
     * returned.
     */
    public List<Integer> getCategoriasForProducto(Integer idProducto, String fuc){
        List<Integer> results = null;

        try{
            Bundle query_select_categorias_for_producto = makeQuerySelectCategoriasForProducto(idProducto, fuc);

            String selection = query_select_categorias_for_producto.getString("selection");
            ArrayList<String> args = query_select_categorias_for_producto.getStringArrayList("args");

            Cursor cur = null;

            // Rows come ordered by idCategoria, ascending by SQLite's default.
            if(args.isEmpty()) {
                cur = db.query(TABLE_NAME, null, selection, null, null, null, IDCATEGORIA);
            }else
                cur = db.query(TABLE_NAME, null, selection, args.toArray(new String[args.size()]), null, null, IDCATEGORIA);

            // There are three outcomes. Null when the cursor is null or an exception is caught, an
            // empty list when no row matches, otherwise the idCategoria values in order.
            if(cur==null)
                return results;
            if(cur.getCount()==0)
                return new ArrayList<Integer>();

            results = new ArrayList<>();

            if (cur.moveToFirst()) {
                do {

                    results.add(cur.getInt(2));

                } while (cur.moveToNext());
            }

        }catch (SQLiteException e){
            Log.wtf("", "" + e.getMessage());
        }
        catch (NullPointerException e){
            Log.wtf("", "" + e.getMessage());
        }
        catch (Exception e){
            Log.wtf("", "" + e.getMessage());
        }

        return results;
    }


    /**
     * Inserta una categoria
     *
     * @param productosCategorias ProductosCategorias
     * @return
     */
    public int insert(ProductosCategorias productosCategorias) {
        db = null;
        ContentValues contentV = null;
        // Stays -1 when the insert fails, since SQLiteDatabase.insert returns -1 on error. It also
        // stays -1 when any exception is thrown, and that exception is swallowed without logging.
        int rowid = -1;
        try {
            db = openHelper.getWritableDatabase();
            if (db != null) {
                contentV = new ContentValues();

                // Only idProducto and idCategoria are stored. fuc is left NULL, so rows inserted
                // here are never matched by the fuc-based selections.
                contentV.put(IDPRODUCTO, productosCategorias.getIdProducto());
                contentV.put(IDCATEGORIA, productosCategorias.getIdCategoria());
                rowid = (int) db.insert(TABLE_NAME, null, contentV);

            }
        } catch (Exception ex) {
        } finally {
            this.cerrarConector();
        }
        return rowid;
    }


    /**
     * Replaces the category set of one product under one fuc. It deletes that product's rows, then
     * inserts one row per list entry, with no transaction around the two steps. For example, [3,
     * 5, 5] leaves three rows, two of them with category 5, because the pair has no unique
     * constraint.
     */
    public void syncToDaoForIdproductoWithIdcategorias(Integer idProducto, List<Integer> idCategorias, String fuc){
        ContentValues values;
        try{

            Bundle query_delete_all_product_categ_for_idproducto = makeQueryDeleteAllForIdproducto(idProducto, fuc);
            String selection = query_delete_all_product_categ_for_idproducto.getString("selection");
            ArrayList<String> args = query_delete_all_product_categ_for_idproducto.getStringArrayList("args");


            if(args.isEmpty())
                db.delete(TABLE_NAME, selection,null );
            else
                db.delete(TABLE_NAME, selection,args.toArray(new String[args.size()]) );


            // An empty list leaves the product with no rows. A null list throws right after the
            // delete, and the exception is caught.
            if(idCategorias.isEmpty())
                return;
            for(int i=0; i < idCategorias.size(); i++)
            {
                // An exception in the loop stops further inserts but keeps the delete and the rows
                // already inserted.
                values = makeContentInsertProductoCate(idProducto, idCategorias.get(i), fuc);
                if(values!=null)
                    db.insert(TABLE_NAME, null, values);

            }


        }catch (SQLiteException e){
            Log.wtf("", "" + e.getMessage());
        }
        catch (NullPointerException e){
            Log.wtf("", "" + e.getMessage());
        }
        catch (Exception e){
            Log.wtf("", "" + e.getMessage());
        }




    }


    /**
     * Actualiza una categoria en especifico
     *
     * @param productosCategorias ProductosCategorias
     * @return
     * @Throw SQLiteException y NullPointerException
     */
    public int update(ProductosCategorias productosCategorias) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(IDPRODUCTO, productosCategorias.getIdProducto());
            cv.put(IDCATEGORIA, productosCategorias.getIdCategoria());

            db = openHelper.getWritableDatabase();
            // The new values equal those in the where clause, so matched rows keep their content.
            // The result is the number of rows matched, or -1 after a logged error.
            return db.update(TABLE_NAME, cv,
                    "idProducto = " + productosCategorias.getIdProducto() + " and idCategoria="+productosCategorias.getIdCategoria(), null);
        } catch (NullPointerException npe) {
            Log.wtf("", "" + npe.getMessage());
        } catch (Exception ex) {
            Log.wtf("", "" + ex.getMessage());
        } finally {
            this.cerrarConector();
        }

        return -1;
    }

}
