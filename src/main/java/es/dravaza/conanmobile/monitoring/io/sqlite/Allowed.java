/*
 * Holds an allowed number and builds its row values. The constructor also copies the number into
 * id, and contentValues writes the number into both _id and number, so the number itself is the
 * row key.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.ContentValues;

public class Allowed {
    public static final String TABLE = "allowed";
    public static final String NUMBER = "number";
    public static final String INDEX = "_id";

// VARIABLES
    private transient String id = "";
    private transient String number;

    public Allowed(final String number) {
        this.id = number;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public static ContentValues contentValues(final Allowed number) {
        final ContentValues result = new ContentValues(2);

        result.put(INDEX, number.getNumber());
        result.put(NUMBER, number.getNumber());

        return result;
    }
}
