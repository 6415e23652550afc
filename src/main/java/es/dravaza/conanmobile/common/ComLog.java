package es.dravaza.conanmobile.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utilidad de log que solo escribe si está activado el modo debug en properties.
 * 
 */
public final class ComLog {

	/**
	 * Key read from the properties file; its value must be the string "true" to enable output.
	 */
	private static final String DEBUG_KEY  = "debug";

	/**
	 * Etiqueta de la actividad para hacer log.
	 */
	private static final String LOGTAG = "ComLog";
		
	/**
	 * Indica si se debe escribir información en el log.
	 */
	private static boolean debug;
	
	/**
	 * Indica si se ha inicializado el sistema de log.
	 */
	private static boolean initialized;
	
	private ComLog(){
		// Vacío
	}
	
	/**
	 * Crea una entrada de log en modo debug.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 */
	public static void d(String tag, String msg) {
		// Every wrapper checks mustLog first, so the first call of any of them triggers the
		// one-time properties load.
		if (mustLog()) {
			Log.d(tag, msg);
		}
	}
	
	/**
	 * Crea una entrada de log en modo debug.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 * @param tr Excepción desencadenante.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (mustLog()) {
			Log.d(tag, msg, tr);
		}
	}
	
	/**
	 * Crea una entrada de log en modo info.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 */
	public static void i(String tag, String msg) {
		if (mustLog()) {
			Log.i(tag, msg);
		}
	}
	
	/**
	 * Crea una entrada de log en modo info.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 * @param tr Excepción desencadenante.
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (mustLog()) {
			Log.i(tag, msg, tr);
		}
	}
	
	
	/**
	 * Crea una entrada de log en modo warning.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 */
	public static void w(String tag, String msg) {
		if (mustLog()) {
			Log.w(tag, msg);
		}
	}
	
	/**
	 * Crea una entrada de log en modo warning.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 * @param tr Excepción desencadenante.
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (mustLog()) {
			Log.w(tag, msg, tr);
		}
	}
	
	/**
	 * Crea una entrada de log en modo error.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 */
	public static void e(String tag, String msg) {
		if (mustLog()) {
			Log.e(tag, msg);
		}
	}
	
	/**
	 * Crea una entrada de log en modo error.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 * @param tr Excepción desencadenante.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (mustLog()) {
			Log.e(tag, msg, tr);
		}
	}
	
	/**
	 * Crea una entrada de log en modo fatal.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 */
	public static void wtf(String tag, String msg) {
		if (mustLog()) {
			Log.wtf(tag, msg);
		}
	}
	
	/**
	 * Crea una entrada de log en modo fatal.
	 * @param tag Etiqueta del log.
	 * @param tr Excepción desencadenante.
	 */
	public static void wtf(String tag, Throwable tr) {
		if (mustLog()) {
			Log.wtf(tag, tr);
		}
	}
	
	/**
	 * Crea una entrada de log en modo fatal.
	 * @param tag Etiqueta del log.
	 * @param msg Mensaje.
	 * @param tr Excepción desencadenante.
	 */
	public static void wtf(String tag, String msg, Throwable tr) {
		if (mustLog()) {
			Log.wtf(tag, msg, tr);
		}
	}
	
	/**
	 * Se comprueba si se debe escribir información en el log.
	 * @return boolean Si se debe escribir información en el log.
	 */
	private static boolean mustLog() {
		InputStream is = null;
		try {
			// Se carga el valor de "debug" del fichero properties si es la primera llamada a esta clase.
			if (!initialized) {
				// The flag is set before the load, so the file is read at most once; after a
				// failed read every later call returns the cached false.
				initialized = true;
				Properties prop = new Properties();
				is = ComLog.class.getResourceAsStream("/assets/properties");
				prop.load(is);
				// Only the exact value "true" enables logging; "TRUE", "yes" or a missing key
				// leave it off.
				debug = "true".equals(prop.get(DEBUG_KEY));
			}
		} catch (IOException ioe) {
			// Si existe un error al tratar de leer de properties se utiliza el
			// valor por
			// defecto a false.
			Log.e(LOGTAG, "Deshabilitando log debido a error en properties");
			debug = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioex) {
					Log.e(LOGTAG,
							"Error al tratar de cerrar el stream del archivo properties");
				}
			}
		}
		// debug keeps its default false unless the load succeeded, and then every wrapper in this
		// class writes nothing.
		return debug;
	}
}
