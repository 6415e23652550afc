/*
 * Holds one reason taken from an "id#name" import line. contentValues puts the id into _id, the
 * reason table's primary key, so the file's ids are the keys checkIp looks up;
 * SQLiteDatabase.insert returns -1 on a duplicate id rather than throwing.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.ContentValues;

public class Reason {
    public static final String TABLE = "reason";
    public static final String NAME = "name";
    public static final String INDEX = "_id";

// VARIABLES
    private final transient int id;
    private final transient String reasonName;

    public Reason(final int id, final String reason) {
        this.id = id;
        this.reasonName = reason;
    }

    public int getId() {
        return id;
    }

    public String getReason() {
        return reasonName;
    }

    public static ContentValues contentValues(final Reason reason) {
        final ContentValues result = new ContentValues(2);

        result.put(INDEX, reason.getId());
        result.put(NAME, reason.getReason());

        return result;
    }
}
