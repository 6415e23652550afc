/*
 * Holds the salt used to hash addresses. contentValues sets only the salt column, so SQLite
 * assigns _id, which is declared INTEGER PRIMARY KEY.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.ContentValues;

public class Salt {
    public static final String TABLE = "salt";
    public static final String SALT = "salt";
    public static final String INDEX = "_id";

// VARIABLES
    private final transient String saltValue;

    public Salt(final String saltValue) {
        this.saltValue = saltValue;
    }

    public String getSalt() {
        return saltValue;
    }

    public static ContentValues contentValues(final Salt data) {
        final ContentValues result = new ContentValues(1);

        result.put(Salt.SALT, data.getSalt());

        return result;
    }
}
