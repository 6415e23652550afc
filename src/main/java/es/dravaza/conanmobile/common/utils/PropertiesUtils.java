/*
 * Reads integer values from a Properties object, returning a caller-chosen default instead of
 * failing.
 */
package es.dravaza.conanmobile.common.utils;

import java.util.Properties;

/**
 * Utilidades de propiedades de la clase Properties.
 *
 */
public final class PropertiesUtils {
	
	/**
	 * Constructor vacio.
	 */
	private PropertiesUtils() {
		
	}

    public static int safeInt(final Properties properties, final String key, final int _default) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(_default)));
        } catch(final Exception e) {
            // Reached for non-numeric text such as "abc", or when properties is null.
            return _default;
        }
    }
}
