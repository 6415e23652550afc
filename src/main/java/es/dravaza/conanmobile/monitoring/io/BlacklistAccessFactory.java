package es.dravaza.conanmobile.monitoring.io;

import android.content.Context;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.utils.PropertiesReader;

/**
 * Factoría para conseguir la manera de acceder a la blacklist.<br>
 * <p/>
 * Esta clase se puede configurar con su propiedad <code>blacklist.access_mode</code> y debe tener
 * como valor <code>none|sqlite</code>
 * <ol>
 * <li><code>none</code>: No habrá forma de trabajar
 * <li><code>sqlite</code>: Utiliza una base de datos SQLite.
 * </ol>
 * <p/>
 * <p/>
 *
 */
public final class BlacklistAccessFactory {
    public static final String SQLITE = "sqlite";
    public static final String NONE = "none";

    /**
     * Set only once an SQLite adapter is built. In NONE or an unknown mode it stays null, so every
     * later call reads the properties again.
     */
    private static BlacklistAccess currentAdapter;

    private static String workingMode = NONE;

    private static final String TAG = "BlacklistAccessFactory";
    public static final String KEY_PREFERRED_ACCESS = "blacklist.access_mode";

    private BlacklistAccessFactory() {

    }

    /**
     * Devuelve la forma actualmente utilizada.
     *
     * @see #NONE
     */
    public static String getWorkingMode() {
        // Stays NONE until an SQLite adapter has been created.
        return workingMode;
    }

    /**
     * Obtiene el adaptador de BD configurado en las propiedades.
     * Sin comprobación de tamaño disponible en almacenamiento
     *
     * @param ctx Contexto necesario para acceder a las propiedades del sistema
     * @return Una instancia del interfaz de acceso con la implementación configurada.<br>
     * <code>null</code> si no hay ninguna disponible
     */
    public static BlacklistAccess getPreferredInstance(final Context ctx) {
        if (currentAdapter == null) {
            BlacklistAccess result = null;

            final String mode = getModeProperty(ctx);
            ComLog.d(TAG, "Instanciando nuevo adaptador de tipo: " + mode);

            // NONE yields a null adapter, and callers must handle that.
            if (NONE.equals(mode)) {
                ComLog.d(TAG, "NONE ha sido dado, debes comprobar las properties");
                workingMode = NONE;
                currentAdapter = null;
            } else if (SQLITE.equals(mode)) {
                result = new SQLiteBlacklistAccess();
                workingMode = SQLITE;
                currentAdapter = result;

                ComLog.d(TAG, "Se ha instanciado con éxito");
            } else {
                ComLog.e(TAG, "Esta factoría no sabe cómo crear el adaptador " + mode);
            }

            return result;
        } else {
            return currentAdapter;
        }
    }

    private static String getModeProperty(final Context ctx) {
        final String result = (String) PropertiesReader.getProperties(ctx).get(KEY_PREFERRED_ACCESS);
        // A missing or empty property falls back to NONE instead of failing.
        if (result == null || result.equals("")) {
            return NONE;
        } else {
            return result;
        }
    }
}
