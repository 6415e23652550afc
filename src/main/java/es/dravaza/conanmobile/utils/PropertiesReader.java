package es.dravaza.conanmobile.utils;

import android.content.Context;
import android.content.res.AssetManager;

import es.dravaza.conanmobile.common.ComLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Wrapper para los ficheros de properties.
 */
public final class PropertiesReader {

    /**
     * Nombre identificador para este tipo de ficheros.
     */
    private static final String LOGTAG = "PropertiesReader";

    /**
     * Nombre del fichero de propiedades.
     */
    private static final String PROPERTIES_FILE_NAME = "properties";

    /**
     * Instancia membro estática a ésta clase auxiliar.
     */
    private static Properties properties;

    /**
     * Empty constructor.
     */
    private PropertiesReader() {
        super();
    }

    /**
     * Lee el fichero de properties completo de la ruta de assets y lo cachea.
     * @param context Contexto sobre el que obtener un gestor.
     * @return todas las propiedades leídas
     */
    public static synchronized Properties getProperties(final Context context) {
        // Loaded once per process and cached; later calls ignore their context.
        if (properties == null) {
            AssetManager manager = context.getResources().getAssets();
            InputStream is = null;
            try {
                is = manager.open(PROPERTIES_FILE_NAME);
                // The object is assigned before loading. If load fails partway, whatever was read
                // is cached and never reloaded. If open fails, null is returned and the next call
                // tries again.
                properties = new Properties();
                properties.load(is);
                //TODO: Comprobar que existen.
            } catch (IOException e) {
                ComLog.e(LOGTAG, "Problema leyendo el fichero de propiedades: " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        ComLog.e(LOGTAG, "Error cerrando el recurso: " + e.getMessage());
                    }
                }
            }
        }
        return properties;
    }
}
