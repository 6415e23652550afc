/*
 * Wraps one SQLite database, held in a static field shared by every helper instance. It contains a
 * salt table, a reason table and two address tables, ip4 and ip6, each with hashed-address, ports
 * and reasons columns. The constructor opens or reopens the shared connection and creates any
 * missing table, so the tables exist before any query even though onCreate is empty. Lookups
 * return the first matching row's column or an empty string, while updates and batch inserts lock
 * on the shared connection. After closeAll, the next call into any helper reopens the connection
 * through obtainDatabase.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.dravaza.conanmobile.monitoring.io.BlacklistAccess;

import java.util.List;

/**
 * Gestor de la base de datos SQLite que almacena la caché de lista de bloqueo
 */
public class BlacklistSQLiteHelper extends SQLiteOpenHelper {
    public static final String NAME = "blacklist";
    public static final String DATA_SEPARATOR = ";";

    /**
     * Static so that all helpers share one connection; volatile so that a connection reassigned in
     * obtainDatabase is visible to other threads.
     */
    private static volatile transient SQLiteDatabase database;

    public BlacklistSQLiteHelper(final Context context) {
        super(context, NAME, null, 1);

        // Only the first helper opens the connection here; later helpers find it already set,
        // possibly closed, and obtainDatabase reopens it.
        if (database == null ) {
            createDatabase(this);
        }

        synchronized (database) {
            obtainDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS " + Salt.TABLE + " (" + Salt.INDEX + " INTEGER PRIMARY KEY," + Salt.SALT + " TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS " + Ip.TABLE_4 + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Ip.ENCRYPTED_IP + " TEXT, " + Ip.PORTS + " TEXT," + Ip.REASONS + " TEXT" + ");");
            database.execSQL("CREATE TABLE IF NOT EXISTS " + Ip.TABLE_6 + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Ip.ENCRYPTED_IP + " TEXT, " + Ip.PORTS + " TEXT, " + Ip.REASONS + " TEXT" + ");");
            database.execSQL("CREATE TABLE IF NOT EXISTS " + Reason.TABLE + " (" + Reason.INDEX + " INTEGER PRIMARY KEY," + Reason.NAME + " TEXT);");
        }
    }

    /**
     * Reopens the connection after closeAll. It relies on database being non-null, which the
     * constructor ensures before any other method runs.
     */
    private void obtainDatabase() {
        if (!database.isOpen()) {
                database = getWritableDatabase();
        }
    }

    private static void createDatabase(final BlacklistSQLiteHelper helper) {
        database = helper.getWritableDatabase();
    }

    /**
     * Inserta un salt en la base de datos
     * @param salt salt a insertar
     */
    public void insertSalt(final Salt salt) {
        obtainDatabase();
        database.insert(Salt.TABLE, null, Salt.contentValues(salt));
    }

    /**
     * Inserta una nueva razón a la base de datos
     * @param reason razón a insertar
     */
    public void insertReason(final Reason reason) {
        obtainDatabase();
        database.insert(Reason.TABLE, null, Reason.contentValues(reason));
    }

    /**
     * Borra el salt en la base de datos
     */
    public void deleteSalt() {
        obtainDatabase();
        database.delete(Salt.TABLE, null, null);
    }

    /**
     * Closes the connection shared by every helper and then the helper itself; each helper reopens
     * the connection on its next call.
     */
    public void closeAll() {
        database.close();
        close();
    }

    /**
     * All rows go in one transaction: setTransactionSuccessful is reached only after every row, so
     * an exception rolls back the whole batch. _id is left to AUTOINCREMENT.
     */
    public void bulkInsert(final String table, final List<Ip> ips) {
        synchronized (database) {
            DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(getWritableDatabase(), table);
            obtainDatabase();
            try {
                database.beginTransaction();
                for (final Ip ip : ips) {
                    insertHelper.prepareForInsert();
                    insertHelper.bind(insertHelper.getColumnIndex(Ip.ENCRYPTED_IP), ip.getEncryptedIp());
                    insertHelper.bind(insertHelper.getColumnIndex(Ip.PORTS), ip.getPorts());
                    insertHelper.bind(insertHelper.getColumnIndex(Ip.REASONS), ip.getReasons());
                    insertHelper.execute();
                }
                insertHelper.close();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Appends the new ports or reasons when the new value is non-empty and differs from the whole
     * stored string: stored "80" plus new "443" gives "80;443", and equal values change nothing.
     * When no row matches, the old value is "" and the UPDATE affects no row.
     */
    public void updateExisting(final Ip newValue, final String table) {
        synchronized(database) {

            String old;
            final String ip = newValue.getEncryptedIp();
            old = obtainPorts(ip, table);
            String newPorts = newValue.getPorts();

            if ((newPorts.compareTo("") != 0) && (old.compareTo(newPorts) != 0)){
                newPorts = old + BlacklistAccess.MULTIPLE_VALUES_SEPARATOR + newPorts;
                addPort(ip, newPorts, table);
            }
            old = obtainReasons(ip, table);
            String newReason = newValue.getReasons();

            if ((newReason.compareTo("") != 0) && (old.compareTo(newReason) != 0)) {
                newReason = old + BlacklistAccess.MULTIPLE_VALUES_SEPARATOR + newReason;
                addReason(ip, newReason, table);
            }
        }
    }

    /**
     * Returns true if at least one row in the given table has this hash.
     */
    public boolean existIp(final String encryptedIp, final String table) {
        Cursor result = null;
        obtainDatabase();

        try {
            result = database.query(
                    table,
                    null,
                    Ip.ENCRYPTED_IP + " = ?",
                    new String[]{encryptedIp},
                    null,
                    null,
                    null
            );
            return result.getCount() > 0;
        } finally {
            safeClose(result);
        }
    }

    /**
     * The cursor is never advanced, so the loop rereads one row and the result is the first
     * matching row's ports; with no match the initial empty string is returned.
     */
    public String obtainPorts(final String encryptedIp, final String table) {
        String result = "";
        Cursor cur = null;
        obtainDatabase();

        try {
            cur = database.query(
                    table,
                    new String[]{
                            Ip.PORTS
                    },
                    Ip.ENCRYPTED_IP + " = ?",
                    new String[]{encryptedIp},
                    null,
                    null,
                    null
            );
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                result = cur.getString(0);
            }
        } finally {
            safeClose(cur);

        }

        return result;
    }

    /**
     * Overwrites rather than appends: the ports of every row with this hash become value, which is
     * passed as a bound parameter.
     */
    public void addPort(final String encryptedIp, final String value, final String table) {

        synchronized(database) {
            Cursor cur = null;
            obtainDatabase();

            try {
                database.execSQL("UPDATE " + table + " SET " + Ip.PORTS + "= ? WHERE " + Ip.ENCRYPTED_IP + "= ?",
                        new Object[]{value, encryptedIp});
            } finally {
                safeClose(cur);
            }
        }
    }

    /**
     * Works like obtainPorts but reads the reasons column, returning the first match or an empty
     * string.
     */
    public String obtainReasons(final String encryptedIp, final String table) {
        String result = "";
        Cursor cur = null;
        obtainDatabase();

        try {
            cur = database.query(
                    table,
                    new String[]{
                            Ip.REASONS
                    },
                    Ip.ENCRYPTED_IP + " = ?",
                    new String[]{encryptedIp},
                    null,
                    null,
                    null
            );
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                result = cur.getString(0);
            }
        } finally {
            safeClose(cur);
        }

        return result;
    }

    /**
     * Overwrites the reasons of every row with this hash.
     */
    public void addReason(final String encryptedIp, final String value, final String table) {

        synchronized(database) {
            Cursor cur = null;
            obtainDatabase();

            try {
                database.execSQL("UPDATE " + table + " SET " + Ip.REASONS + "= ? WHERE " + Ip.ENCRYPTED_IP + "= ?",
                        new Object[]{value, encryptedIp});
            } finally {
                safeClose(cur);
            }
        }
    }

    /**
     * Returns null when the id has no row, and checkIp then keeps the id itself.
     */
    public String queryReasonName(final String reasonId) {
        Cursor result = null;
        obtainDatabase();

        try {
            result = database.query(
                    Reason.TABLE,
                    new String[]{
                            Reason.NAME
                    },
                    Reason.INDEX + " = ?",
                    new String[]{reasonId},
                    null,
                    null,
                    null
            );
            if (result.moveToFirst()) {
                return result.getString(0);
            } else {
                return null;
            }
        } finally {
            safeClose(result);
        }
    }

    private void safeClose(final Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * Returns the first row read, or null when the table is empty. The importer deletes the salt
     * before each insert, so after an import the table holds one row.
     */
    public String getSalt() {
        Cursor result = null;

        obtainDatabase();
        try {
            result = database.query(
                    Salt.TABLE,
                    new String[]{
                            Salt.SALT
                    },
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (result.moveToFirst()) {
                return result.getString(result.getColumnIndex(Salt.SALT));
            } else {
                return null;
            }
        } finally {
            safeClose(result);
        }
    }

    /**
     * Kept empty because the constructor creates every table with CREATE TABLE IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
