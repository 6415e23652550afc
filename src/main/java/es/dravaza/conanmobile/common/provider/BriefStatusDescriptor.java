package es.dravaza.conanmobile.common.provider;

import android.database.Cursor;

/**
 * Objeto utilizado para representar el estado del análisis.
 * 
 * 
 * 
 */
public class BriefStatusDescriptor {

    /** The Constant PENDING. */
    public static final String PENDING = "pending";

    /** The Constant ATTENTION. */
    public static final String ATTENTION = "attention";

    /** The Constant DANGER. */
    public static final String DANGER = "danger";

    /** The Constant CLEAR. */
    public static final String CLEAR = "clean";

    /** The status. */
    private final transient String status;

    /** The id. */
    private final transient int id;

    /** The errors. */
    private final transient int errors;

    /**
     * Instantiates a new brief status descriptor.
     * 
     * @param cur el cursor de la base de datos con la información.
     */
    public BriefStatusDescriptor(final Cursor cur) {
        // The cursor must already be positioned on a row that holds the _id, status and errorNo
        // columns. Only that current row is read, and the cursor is neither moved nor closed.
        id = cur.getInt(cur.getColumnIndex("_id"));
        status = cur.getString(cur.getColumnIndex("status"));
        errors = cur.getInt(cur.getColumnIndex("errorNo"));
    }

    /**
     * Instantiates a new brief status descriptor.
     * 
     * @param uid the id del análisis
     * @param state the estado del análisis
     * @param number the número de errores asociado a ese análisis
     */

    public BriefStatusDescriptor(final int uid, final String state, final int number) {
        // Values are stored as given, with no check against the status constants. Note that
        // CLEAR's stored value is "clean".
        id = uid;
        status = state;
        errors = number;
    }

    /**
     * Obetiene el identificador del análisis.
     * 
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Obtiene el estado del análisis.
     * 
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Obtiene el número de errores encontrados por este análisis.
     * 
     * @return the errors
     */
    public int getErrors() {
        return errors;
    }
}
