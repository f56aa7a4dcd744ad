/*
 * Opens the SQLite database used for sync. On first creation it builds four tables,
 * DataCategorias, DataProductos, ProductosCategorias and Ventas, with their indexes.
 * ProductosCategorias takes its definition from ProductosCategoriasDAO.CREATE_TABLE, which keeps
 * it in step with the column positions the DAO reads. Upgrades only write log entries.
 */
package es.lorlavan.paysys.clientServicesSSM.Sync.SyncDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Clase se encarga de Administrar la base de datos SQLite y Caracteristicas
 *
 *
 */
public class SyncDBHelper  extends SQLiteOpenHelper{

    /**
     * When this is higher than the stored version, SQLiteOpenHelper calls onUpgrade on an existing
     * database. A fresh database goes through onCreate and is stamped with this value.
     */
    public static final int    DATABASE_VERSION = 4;
    public static String TAG = SyncDBHelper.class.getCanonicalName();
    public static final String DATABASE_NAME = "bkproductosredsys";

    public SyncDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All statements share one try. The first one that fails skips the rest and is only
        // logged. Because onCreate then returns normally, the helper still records the database as
        // created at DATABASE_VERSION.
        try {

            db.execSQL("CREATE TABLE IF NOT EXISTS DataCategorias (INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, idCategoria INTEGER, nombre TEXT, descripcion TEXT, codIdioma INTEGER, ivaDef INTEGER, catPadre INTEGER, catDef INTEGER, flagLogica INTEGER, fuc TEXT)");
            db.execSQL("CREATE UNIQUE INDEX primarykeyCategorias ON DataCategorias(INDAUTO)");
            db.execSQL("CREATE INDEX extrakeyCategorias ON DataCategorias(idCategoria)");


            db.execSQL("CREATE TABLE IF NOT EXISTS DataProductos ( INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, idProducto INTEGER, fuc TEXT, nombre TEXT, descripcion TEXT, refProducto TEXT, idTipoMedida INTEGER, importe DOUBLE, codMoneda INTEGER, codIdioma INTEGER, impOferta DOUBLE, porcentDescuento DOUBLE, pais INTEGER, iva INTEGER, urlImagen TEXT, img64 TEXT, flagLogica INTEGER, idCategoria INTEGER, idCategoriaNew INTEGER); ");
            db.execSQL("CREATE UNIQUE INDEX primarykeyProductos ON DataProductos(INDAUTO)");
            db.execSQL("CREATE INDEX extrakeyProductos ON DataProductos(idProducto)");


            // Uses the DAO's table definition so the column order matches its positional cursor
            // reads.
            db.execSQL(ProductosCategoriasDAO.CREATE_TABLE);

            db.execSQL("CREATE TABLE IF NOT EXISTS Ventas (INDAUTO INTEGER PRIMARY KEY AUTOINCREMENT, fuc TEXT, idVenta INTEGER,part INTEGER, terminal INTEGER, orden TEXT, tipo INTEGER, fechaVenta TIMESTAMP, estado TEXT, sistema_procesa TEXT    , moneda INTEGER, importe_inicial DOUBLE, importe_sinIva DOUBLE, descuento DOUBLE, importe_propina DOUBLE, importe_final DOUBLE, ipOperacion TEXT, latitud DOUBLE, longitud DOUBLE, flagLogica INTEGER, serialProds TEXT);");
            db.execSQL("CREATE UNIQUE INDEX primarykeyVentas ON Ventas(INDAUTO)");
            db.execSQL("CREATE INDEX extrakeyVentas ON Ventas(idVenta)");
            db.execSQL("CREATE INDEX tstampkeyVentas ON Ventas(fechaVenta)");


            Log.wtf(TAG,"Creada correctamente BBDD: "+DATABASE_NAME);

        } catch (SQLiteException e) {
            Log.wtf(TAG,"Error al crear BBDD: "+DATABASE_NAME);

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both branches only log, and no statement changes any table. With version 4, an upgrade
        // from 1 matches neither branch, and an upgrade from 2 or 3 takes the second.
        if(oldVersion == 1  && newVersion == 2){
            try{
                Log.wtf(TAG,"BBDD actualizada correctamente a versi\u00f3n-2");
            }catch (SQLiteException e){
                Log.wtf(TAG,"Error BBDD al actualizar a versi\u00f3n-2 :"+e.getMessage());
            }
        } else if(oldVersion >= 2 && newVersion >= 3){
            try{
                Log.wtf(TAG,"BBDD actualizada correctamente a versi\u00f3n-3");
            }catch (SQLiteException e){
                Log.wtf(TAG,"Error BBDD al actualizar a versi\u00f3n-3 :"+e.getMessage());
            }
        }
    }


}
