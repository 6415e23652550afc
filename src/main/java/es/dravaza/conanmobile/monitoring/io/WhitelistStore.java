/*
 * Keeps two tables in a database of its own. The first holds whitelisted numbers, which add writes
 * and getNumbers reads back sorted. The second holds number patterns with a reason for each
 * category, copied from a bundled resource. Every method opens the database through one lazily
 * built helper. getAlertMotive loads the patterns on first use when their table is empty, and load
 * reloads them on demand; either way the whole table is replaced in one transaction.
 */
package es.dravaza.conanmobile.monitoring.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.monitoring.io.sqlite.Allowed;
import es.dravaza.conanmobile.monitoring.io.sqlite.Pattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista blanca de números y patrones de números de tarificación especial, en su propia base de
 * datos (la actualización de la lista negra borra la suya). Los patrones, por categoría, vienen
 * con la aplicación en res/raw/premium_numbers ("categoría;expresión regular;motivo").
 */
public class WhitelistStore {

    private static final String LOGTAG = "WhitelistStore";
    private static final String DATABASE = "whitelist";
    /**
     * Column added to each pattern row next to Pattern's own values; lookups filter on it by
     * category.
     */
    private static final String CATEGORY = "category";
    private static final String PATTERNS = "patterns";

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1 with no upgrade steps: the tables are created once, when the database file
            // does not exist yet.
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Allowed.TABLE + " (" + Allowed.INDEX + " TEXT PRIMARY KEY, "
                    + Allowed.NUMBER + " TEXT)");
            // The patterns table has no key, so identical lines in the resource produce identical
            // rows.
            db.execSQL("CREATE TABLE " + PATTERNS + " (" + Pattern.INDEX + " TEXT, " + CATEGORY + " TEXT, "
                    + Pattern.REASONS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Created on first use from the application context, so the helper does not keep an activity
     * passed in as the context.
     */
    private transient Helper helper;

    private SQLiteDatabase database(Context context) {
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        // getWritableDatabase is called each time; after the first call, SQLiteOpenHelper returns
        // the database it already opened.
        return helper.getWritableDatabase();
    }

    /** Números de la lista blanca, en orden. */
    public List<String> getNumbers(Context context) {
        final List<String> numbers = new ArrayList<String>();
        // Sorted by number as text, so "10" comes before "9".
        final Cursor cursor = database(context).query(Allowed.TABLE,
                new String[] {Allowed.NUMBER}, null, null, null, null, Allowed.NUMBER);
        try {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    /** Carga de nuevo los patrones que trae la aplicación. */
    public void load(Context context) {
        try {
            loadPatterns(context, database(context));
        } catch (IOException e) {
            // A read error is only logged; because the transaction is never marked successful, the
            // delete is rolled back and the table keeps its previous rows.
            ComLog.e(LOGTAG, "No se pueden leer los patrones", e);
        }
    }

    public void add(Context context, Allowed number) {
        // CONFLICT_REPLACE overwrites an existing row with the same primary key instead of
        // failing.
        database(context).insertWithOnConflict(Allowed.TABLE, null,
                Allowed.contentValues(number), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Motivo de aviso del primer patrón de la categoría que casa con el número, o "" si ninguno.
     */
    public String getAlertMotive(Context context, String number, String category) throws IOException {
        final SQLiteDatabase db = database(context);
        // Loads lazily: the first lookup on an empty table fills it from the resource; if the
        // resource yields no valid lines, the load runs again on every call.
        if (countPatterns(db) == 0) {
            loadPatterns(context, db);
        }
        // The category is passed as a bound argument, so it is matched exactly.
        final Cursor cursor = db.query(PATTERNS, new String[] {Pattern.INDEX, Pattern.REASONS}, CATEGORY + " = ?",
                new String[] {category}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // String.matches anchors both ends, so the whole number must match: "80[36].*"
                // matches "806123456" but not "+34806123456". The first matching row in cursor
                // order wins, and a null number never matches and ends with "".
                if (number != null && number.matches(cursor.getString(0))) {
                    return cursor.getString(1);
                }
            }
        } finally {
            cursor.close();
        }
        // The empty string also covers a category that has no patterns.
        return "";
    }

    private static long countPatterns(SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + PATTERNS, null);
        try {
            // COUNT(*) always returns exactly one row, so moveToFirst succeeds.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static void loadPatterns(Context context, SQLiteDatabase db) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.premium_numbers), StandardCharsets.UTF_8));
        try {
            db.beginTransaction();
            // Existing patterns are dropped first so that a reload replaces rows instead of
            // appending them; on failure the rollback brings the old rows back.
            db.delete(PATTERNS, null, null);
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further semicolons inside the reason: "A;^80.*;x;y"
                // gives category A, pattern ^80.* and reason "x;y".
                final String[] fields = line.split(";", 3);
                // Lines with fewer than two semicolons, and comment lines starting with #, are
                // skipped.
                if (fields.length == 3 && !line.startsWith("#")) {
                    final ContentValues values = Pattern.contentValues(new Pattern(fields[1], fields[2]));
                    values.put(CATEGORY, fields[0]);
                    db.insert(PATTERNS, null, values);
                }
            }
            // Without this mark, endTransaction rolls back both the delete and the inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The reader is closed even when reading fails.
            reader.close();
        }
    }
}
