package es.dravaza.conanmobile.service.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.service.events.calls.CallEvent;

/**
 * Content provider over the monitoring database. Only insert and query do any work; delete and
 * update return 0.
 */
public class ServiceProvider extends ContentProvider {

	public static final String AUTHORITY = "es.dravaza.conanmobile.service.provider.ServiceProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
	
	private static final String LOGTAG = "ProviderEventos";
	// Used for the UriMatcher
	// Identificadores que usara el uri matcher para detectar la uri
	private static final int MATCHER_EVENTS = 0;
	/**
	 * Matches the bare authority with no path and is used only by insert to route rows by type.
	 */
	private static final int MATCHER_INSERTION = 512;
	/* Returns summary of connections when query distinct */
	@Deprecated
	private static final int MATCHER_CONNECTIONS_DIFF = 1;
	private static final int MATCHER_CONNECTIONS = 2;

	/* URI para obtener un resumen de las conexiones (listado de uid/app con todas las IP que contactaron) */
	@Deprecated
	public static final String DISTINCT = "/distinct";

	// Matcher de uri
	private static final UriMatcher SURIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Ruta de insercion generica
		SURIMATCHER.addURI(AUTHORITY, null, MATCHER_INSERTION);
		SURIMATCHER.addURI(AUTHORITY, ServiceSQLiteHelper.EVENT_TABLE, MATCHER_EVENTS);
		// Groups connection rows by origUid, giving one row per uid.
		SURIMATCHER.addURI(AUTHORITY, ServiceSQLiteHelper.CONNECTION_TABLE + DISTINCT, MATCHER_CONNECTIONS_DIFF);
		SURIMATCHER.addURI(AUTHORITY, ServiceSQLiteHelper.CONNECTION_TABLE, MATCHER_CONNECTIONS);
	}

	private transient ServiceSQLiteHelper helper;

	@Override
	public boolean onCreate() {
		synchronized (this) {
			helper = new ServiceSQLiteHelper(getContext());
		}
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ComLog.wtf(LOGTAG, "No implementado");
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long _id = 0;
		String insertionUri = CONTENT_URI.toString();
		// Ver tres cadenas de uri, una genérica del provider, otra de los eventos
		// y otra de las conexiones

		if (SURIMATCHER.match(uri) == MATCHER_INSERTION) {
			// Type 3 goes to connections and 0, 1, 2, 6 and 7 go to events. Any other type or URI
			// inserts nothing: _id stays 0 and the base URI is notified.
			int requestType = values.getAsInteger(ServiceSQLiteHelper.TYPE);
			switch (requestType) {
				case LogAction.WIFIS_ID:
				case LogAction.INSTALLS_ID:
				case LogAction.FILES_ID:
				case CallEvent.CALL_ID:
				case LogAction.DANG_IP_ID:
				case LogAction.CAB_ID:
					ComLog.d(LOGTAG, "Insertando evento");
					_id = insertSimple(ServiceSQLiteHelper.EVENT_TABLE, values);
					insertionUri += ServiceSQLiteHelper.EVENT_TABLE;
					break;
				case LogAction.NETWORKCONNECTIONS_ID:
					ComLog.d(LOGTAG, "Insertando conexión");
					_id = insertSimple(
							ServiceSQLiteHelper.CONNECTION_TABLE, values);
					insertionUri += ServiceSQLiteHelper.CONNECTION_TABLE;
					break;
			}
		}

		// A failed insert gives no URI and notifies nobody.
		if (_id == -1) {
			return null;
		}
		// Observers registered on a table URI, such as the loader's, are notified through this
		// table-specific URI.
		ComLog.d(LOGTAG, "Finalizando y notificando cambios: " + _id);
		// Tells the registered observers a content change has occured
		getContext().getContentResolver().notifyChange(Uri.parse(insertionUri), null);

		// Transformo el uri, para que diga typo y _id
		insertionUri += "/" + _id;
		final Uri parsedUri = Uri.parse(insertionUri);

		return parsedUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ComLog.d(LOGTAG, "Queriying " + uri);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final SQLiteDatabase db = helper.getReadableDatabase();
                Cursor cursor;
            
		// Check for improper uri given
		switch(SURIMATCHER.match(uri))
		{
		case MATCHER_EVENTS:
			queryBuilder.setTables(ServiceSQLiteHelper.EVENT_TABLE);
			cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case MATCHER_CONNECTIONS_DIFF:
			queryBuilder.setTables(ServiceSQLiteHelper.CONNECTION_TABLE);
			cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					ServiceSQLiteHelper.CONNECTION_UID, null, sortOrder);
			break;
		case MATCHER_CONNECTIONS:
			queryBuilder.setTables(ServiceSQLiteHelper.CONNECTION_TABLE);
			cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		ComLog.d(LOGTAG, "Cursor: " + cursor.toString());
		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		ComLog.d(LOGTAG, "Queriyed " + uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ComLog.e(LOGTAG, "No implementado");
		return 0;
	}

	/*
	 * Inserta los valores en la tabla indicada; devuelve -1 si falla.
	 */
	private long insertSimple(final String table, final ContentValues cv) {
		long _id;
		try {
			final SQLiteDatabase mDB = helper.getWritableDatabase();
			_id = mDB.insert(table, null, cv);
		} catch (Exception e) {
			ComLog.e(LOGTAG, "Se produce error en insertar global");
			_id = -1;
		}
		return _id;
	}
}
