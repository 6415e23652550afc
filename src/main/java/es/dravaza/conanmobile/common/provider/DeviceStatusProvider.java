/*
 * Exposes the status table of DeviceStatusSQLite as a content provider. A static UriMatcher maps
 * the bare table path to BRIEF_STATUS and the table path plus a numeric id to BRIEF_STATUS_ID.
 * query, insert and update switch on that code and throw IllegalArgumentException for anything
 * unmatched. All three reach the database through the helper built in onCreate, which the platform
 * calls first. insert and update notify the resolver on the request URI, and query registers its
 * cursor on that same URI, so observers of a URI see writes made through it. delete always reports
 * zero rows and getType returns null.
 */
package es.dravaza.conanmobile.common.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Proveedor con el estado de los análisis del dispositivo.
 * 
 * 
 * 
 */
public class DeviceStatusProvider extends ContentProvider {

    /** Constantes. */
    private static final String AUTHORITY =
            "es.dravaza.conanmobile.common.provider.DeviceStatusProvider";

    /** The Constant BRIEF_STATUS. */
    public static final int BRIEF_STATUS = 1;

    /** The Constant BRIEF_STATUS_ID. */
    public static final int BRIEF_STATUS_ID = 2;

    /** The Constant SURIMATCHER. */
    private static final UriMatcher SURIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /** The content uri. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + DeviceStatusSQLite.TABLE_GLOBAL);

    /** The helper. */
    private transient DeviceStatusSQLite helper;

    /**
     * Adds the uri.
     */
    static {
        SURIMATCHER.addURI(AUTHORITY, DeviceStatusSQLite.TABLE_GLOBAL, BRIEF_STATUS);
        SURIMATCHER.addURI(AUTHORITY, DeviceStatusSQLite.TABLE_GLOBAL + "/#", BRIEF_STATUS_ID);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Nothing is deleted here, whatever the URI or selection.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // Only the table URI is accepted for inserts; an id URI falls to default and throws.
        final int uriType = SURIMATCHER.match(uri);
        final SQLiteDatabase sqlDB = helper.getWritableDatabase();
        long id;
        switch (uriType) {
            case BRIEF_STATUS:
                id = sqlDB.insert(DeviceStatusSQLite.TABLE_GLOBAL, null, initialValues);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded; the database is only opened
        // lazily by the get*Database calls.
        helper = new DeviceStatusSQLite(getContext());
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(DeviceStatusSQLite.TABLE_GLOBAL);
        final int uriType = SURIMATCHER.match(uri);
        switch (uriType) {
            // The case deliberately has no break: after restricting to the id it falls into
            // BRIEF_STATUS. The escaped segment becomes e.g. _id='7', and the builder ANDs it with
            // any caller selection.
            case BRIEF_STATUS_ID:
                queryBuilder.appendWhere(DeviceStatusSQLite.COLUMN_ID + "=");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
            case BRIEF_STATUS:
                // nothing to do.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        // Make the query
        final SQLiteDatabase db = helper.getReadableDatabase();
        // No grouping or having clause is applied; projection, selection and sort order pass
        // through unchanged.
        final Cursor cursor =
                queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] selectionArgs) {

        final int uriType = SURIMATCHER.match(uri);
        final SQLiteDatabase sqlDB = helper.getWritableDatabase();
        int rowsAffected = 0;
        switch (uriType) {
            case BRIEF_STATUS:
                rowsAffected = sqlDB.update(DeviceStatusSQLite.TABLE_GLOBAL, values, where,
                        selectionArgs);
                break;
            case BRIEF_STATUS_ID:
                // The id goes first in the arguments because the generated clause puts "_id=?"
                // before the caller's where.
                final String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    rowsAffected =
                            sqlDB.update(DeviceStatusSQLite.TABLE_GLOBAL, values,
                                    DeviceStatusSQLite.COLUMN_ID + "=?", new String[] {id});
                } else {
                    // Example: where "status=?" with args {"clean"} on .../status/7 becomes "_id=?
                    // AND status=?" with {"7", "clean"}.
                    final String[] newSelectionArgs = new String[selectionArgs.length + 1];
                    newSelectionArgs[0] = id;
                    for (int ii = 0; ii < selectionArgs.length; ++ii) {
                        newSelectionArgs[ii + 1] = selectionArgs[ii];
                    }
                    rowsAffected =
                            sqlDB.update(DeviceStatusSQLite.TABLE_GLOBAL, values,
                                    DeviceStatusSQLite.COLUMN_ID + "=? AND " + where,
                                    newSelectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsAffected;
    }
}
