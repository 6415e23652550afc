package es.dravaza.conanmobile.common.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import es.dravaza.conanmobile.common.ComLog;

/**
 * DeviceStatusSQLite proporciona un contenedor para la información del estado de los análisis.
 * 
 * 
 * 
 */
public class DeviceStatusSQLite extends SQLiteOpenHelper {

    /** Constantes. */
    private static final String DATABASE_NAME = "device_status";

    /** The Constant TABLE_GLOBAL. */
    public static final String TABLE_GLOBAL = "status";

    /** The Constant COLUMN_ID. */
    public static final String COLUMN_ID = "_id";

    /** The Constant COLUMN_STATUS. */
    public static final String COLUMN_STATUS = "status";

    /** The Constant COLUMN_ERRORS. */
    public static final String COLUMN_ERRORS = "errorNo";

    /** The Constant DATABASE_CREATE. */
    private static final String DATABASE_CREATE = "create table " + TABLE_GLOBAL + "( "
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_STATUS
            + " text not null, " + COLUMN_ERRORS + " integer);";

    /** The Constant DATABASE_VERSION. */
    private static final int DATABASE_VERSION = 1;

    /** The resolver. */
    private final transient ContentResolver resolver;

    /**
     * Inicializa la base de datos.
     * 
     * @param context Contexto de la aplicación.
     */
    public DeviceStatusSQLite(final Context context) {
        // Raising DATABASE_VERSION above 1 makes onUpgrade drop and recreate the table on existing
        // installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The resolver is kept so that inserts and updates go through DeviceStatusProvider and
        // notify its observers.
        resolver = context.getContentResolver();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // status is NOT NULL, so a descriptor whose status is null cannot be inserted.
        database.execSQL(DATABASE_CREATE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase
     * , int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        ComLog.w(DeviceStatusSQLite.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Every stored row is lost on upgrade; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GLOBAL);
        onCreate(db);
    }

    /**
     * Insert brief result.
     *
     * @param brief Descripción del análisis que vamos a insertar.
     */
    public void insertBriefResult(final BriefStatusDescriptor brief) {
        // Works as an upsert keyed by the analysis id: the row is updated first and created only
        // when the update count is 0.
        final int count = updateBriefResult(brief);
        if (count == 0) {
            createBriefResult(brief);
        }
    }

    /**
     * Creates the brief result.
     * 
     * @param brief the brief
     */
    private void createBriefResult(final BriefStatusDescriptor brief) {
        final ContentValues values = new ContentValues();
        // The analysis id is written as _id, so the row keeps that id instead of an autoincrement
        // one. Later updates find the row by that id.
        values.put(COLUMN_ID, brief.getId());
        values.put(COLUMN_STATUS, brief.getStatus());
        values.put(COLUMN_ERRORS, brief.getErrors());
        resolver.insert(DeviceStatusProvider.CONTENT_URI, values);
    }

    /**
     * Update brief result.
     * 
     * @param brief the brief
     * @return the int
     */
    private int updateBriefResult(final BriefStatusDescriptor brief) {
        final ContentValues values = new ContentValues();
        // _id is left out, so an update never changes the key.
        values.put(COLUMN_STATUS, brief.getStatus());
        values.put(COLUMN_ERRORS, brief.getErrors());
        // Writes through the provider first, which notifies observers. The count that decides
        // insertion comes from the direct update below, which applies the same values again.
        resolver.update(
                Uri.parse(DeviceStatusProvider.CONTENT_URI + "/" + brief.getId()),
                        values, null, null);
        final SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            return writableDatabase.update(DeviceStatusSQLite.TABLE_GLOBAL, values,
                    COLUMN_ID + "=?", new String[] {Integer.toString(brief.getId())});
        } finally {
            safeClose(writableDatabase);
        }
    }

    /**
     * Delete all.
     */
    public void cleanAll() {
        // Binding 1 to "where ?" makes the condition true for every row, so all rows are deleted.
        final SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            writableDatabase.execSQL("delete from " + DeviceStatusSQLite.TABLE_GLOBAL + " where ?",
                    new Object[] {Integer.valueOf(1)});
        } finally {
            safeClose(writableDatabase);
        }
    }

    /**
     * Cierra la instancia de la base de datos.
     * 
     * @param db the instancia única de la base de datos.
     */
    private static void safeClose(final SQLiteDatabase db) {
        // Failures on close are logged and swallowed, so the callers' finally blocks do not throw
        // from here.
        try {
            if (db != null) {
                db.close();
            }
        } catch (SQLiteException e) {
            ComLog.e("DeviceStatusSQLite", "Error cerrando la base de datos");
        }
    }

}
