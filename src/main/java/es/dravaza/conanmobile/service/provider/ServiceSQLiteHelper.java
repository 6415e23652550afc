/*
 * Defines the SQLite database behind the service provider: an events table and a connections
 * table, each with an autoincrement _id plus integer type and time columns. The provider's inserts
 * and queries and the loader's cursor reads all use the public column-name constants, so renaming
 * one changes both the schema and every lookup. Version 2 adds the reasons and reputationPorts
 * columns to existing connections tables.
 */
package es.dravaza.conanmobile.service.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServiceSQLiteHelper extends SQLiteOpenHelper {

	// Nombre de las tabla que se usaran en las queries
	public static final String EVENT_TABLE = "events";
	public static final String CONNECTION_TABLE = "connections";

	// Statements de la base de datos
	private static final String CREATE_TABLE = "CREATE TABLE";
	/**
	 * Carries its own leading space and trailing comma, so "_id" + PRIMARY_KEY + "type" yields
	 * "_id INTEGER PRIMARY KEY AUTOINCREMENT,type" with no extra separator.
	 */
	private static final String PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT,";

	// Campos de los eventos
	public static final String TYPE = "type";
	/**
	 * Stored as INTEGER in both tables; the loader filters on it with strict greater-than and
	 * less-than bounds taken from the filter dates.
	 */
	public static final String TIME = "time";
	// Clave, valor
	public static final String EVENT_TRIGGER = "event_trigger";

	// Campos de las conexiones en la tabla de las mismas
	public static final String CONNECTION_ID = "_id";
	public static final String CONNECTION_HUMAN_HOST = "remoteHost";
	public static final String CONNECTION_HUMAN_PORT = "remotePort";
	public static final String CONNECTION_HUMAN_LOCAL_PORT = "localPort";
	public static final String CONNECTION_HUMAN_PACKAGE = "package";
	public static final String CONNECTION_REMOTE_ADDR = "origRemoteHost";
	public static final String CONNECTION_REMOTE_PORT = "origRemotePort";
	public static final String CONNECTION_STATUS = "connStatus";
	public static final String CONNECTION_UID = "origUid";
	public static final String CONNECTION_REASONS = "reasons";
	public static final String CONNECTION_REPUTATION_PORTS = "reputationPorts";

	// Variables miscelaneas de sql
	private static final String INTEGER = "INTEGER";
	private static final String TEXT = "TEXT";

	private static final String DATABASE_NAME = "monitoring";
	/**
	 * Opening a database created at version 1 with this value makes SQLiteOpenHelper call
	 * onUpgrade, while a fresh install calls onCreate only.
	 */
	private static final int DATABASE_VERSION = 2;

	public ServiceSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Events keep their details as one JSON text in event_trigger, which the loader parses
		// into a string map.
		database.execSQL(CREATE_TABLE + " " + EVENT_TABLE + " ( " + ServiceSQLiteHelper.CONNECTION_ID + PRIMARY_KEY + ServiceSQLiteHelper.TYPE + " "
				+ INTEGER + ", " + ServiceSQLiteHelper.TIME + " " + INTEGER + ", " + ServiceSQLiteHelper.EVENT_TRIGGER + " " + TEXT + ");");
		database.execSQL(CREATE_TABLE + " " + CONNECTION_TABLE + " ( " + ServiceSQLiteHelper.CONNECTION_ID + PRIMARY_KEY + ServiceSQLiteHelper.TYPE + " "
				+ INTEGER + ", " + ServiceSQLiteHelper.TIME + " " + INTEGER + ", " + ServiceSQLiteHelper.CONNECTION_HUMAN_HOST + " " + TEXT + ","
				+ ServiceSQLiteHelper.CONNECTION_HUMAN_PORT + " " + INTEGER + "," + ServiceSQLiteHelper.CONNECTION_HUMAN_LOCAL_PORT + " " + INTEGER + ","
				+ ServiceSQLiteHelper.CONNECTION_HUMAN_PACKAGE + " " + TEXT + ", " + ServiceSQLiteHelper.CONNECTION_REMOTE_ADDR + " " + TEXT + ", "
				+ ServiceSQLiteHelper.CONNECTION_REMOTE_PORT + " " + TEXT + ", " + ServiceSQLiteHelper.CONNECTION_STATUS + " " + TEXT + ","
				+ ServiceSQLiteHelper.CONNECTION_UID + " " + INTEGER + "," + ServiceSQLiteHelper.CONNECTION_REASONS + " " + TEXT + ","
				+ ServiceSQLiteHelper.CONNECTION_REPUTATION_PORTS + " " + TEXT + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Rows already present before the upgrade read null in both added columns; these
		// statements run without checking oldVersion or newVersion.
		database.execSQL("ALTER TABLE " + CONNECTION_TABLE + " ADD COLUMN " + CONNECTION_REASONS + " " + TEXT + ";");
		database.execSQL("ALTER TABLE " + CONNECTION_TABLE + " ADD COLUMN " + CONNECTION_REPUTATION_PORTS + " " + TEXT + ";");
	}

}
