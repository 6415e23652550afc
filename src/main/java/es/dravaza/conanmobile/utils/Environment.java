package es.dravaza.conanmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import es.dravaza.conanmobile.controllers.AsynchronousEventController;
import es.dravaza.conanmobile.controllers.BlacklistTask;
import es.dravaza.conanmobile.persistence.handlers.DeviceOperatingSystemHandler;
import es.dravaza.conanmobile.persistence.handlers.XmlHandler;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Entorno de la aplicaci&oacute;n <br/>
 * *
 * <p>
 * Proporciona datos necesarios para el entorno de ejecuci&oacute;n. Se debe
 * tener especial cuidado con las caracter&iacute;sticas de seguridad definidas
 * y su configuraci&oacute;n.
 *
 */
public final class Environment {

    /** Fichero de preferencias del estado de la lista negra del dispositivo. */
    private static final String BLACKLIST_PREFERENCES = "blacklist_status";

    /** Tag del fichero de configuración del sistema. */
    private static final String CONFIGURATION_PREFERENCES = "configuration";

    /** Hash de control por defecto, en hexadecimal. */
    private static final String CONTROL_HASH = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

    /** ID del dispositivo en el servidor. */
    private static Map<String, String> deviceIdentification;

    /** El controlador de eventos asíncronos. **/
    private static AsynchronousEventController asynchronousEventController;

    /** Preferencia general de la aplicación. */
    private static volatile SharedPreferences configurationPreferences = null;

    /** El hilo de descarga de la blacklist. **/
    private static BlacklistTask blacklistUpdateJob;

    /**
     * Constructor privado para la clase de utilidades.
     */
    private Environment() {
        // Do nothing.
    }

    /**
     * Devuelve el valor de las propiedades obtenidas del las properties.
     *
     * @param e Contexto de la aplicación.
     * @return Properties Las propiedades de la aplicación.
     */
    public static synchronized Properties getProperties(final Context e) {
        // Synchronized on the class, so concurrent callers wait for each other.
        return PropertiesReader.getProperties(e);
    }

    /**
     * Devuelve el controlador para los eventos asíncronos.
     *
     * @param context e Contexto de la aplicación.
     * @return AsynchronousEventController controlador de los eventos asíncronos.
     */
    public static synchronized AsynchronousEventController getAsynchronousEventController(final Context context) {
        // Created only once. The first caller's context is kept for the whole process, and later
        // contexts are ignored.
        if (null == asynchronousEventController) {
            XmlHandler handler = new XmlHandler();
            asynchronousEventController = new AsynchronousEventController(
                    handler.readBroadcastClassifiedActions(context),
                    handler.readOverFileClassifiedActions(context),
                    handler.readNetworkConnectionFiles(context),
                    context);
        }
        return asynchronousEventController;
    }

    /**
     * Devuelve la referencia a las preferencias de configuración general de la
     * aplicación.
     *
     * @param context Contexto de la aplicación.
     * @return Fichero de preferencias general de la aplicación.
     */
    public static SharedPreferences getConfigurationPreferences(final Context context) {

        // Fetched from the private "configuration" file on every call.
        configurationPreferences = context.getSharedPreferences(
                CONFIGURATION_PREFERENCES, Context.MODE_PRIVATE);

        if (configurationPreferences == null) {
            configurationPreferences = context.getSharedPreferences(
                    CONFIGURATION_PREFERENCES, Context.MODE_PRIVATE);
        }
        return configurationPreferences;
    }

    /**
     * Obtiene un hash basado en la información del dispositivo.
     *
     * @param context Contexto de la aplicación
     * @return Identificador del dispositivo.
     */
    public static Map<String, String> obtainDeviceIdentifier(final Context context) {
        // A hash entry is kept only when it is non-null, non-empty and not the text "null".
        // "model" and "brand" are always put, even with null values.
        Map<String, String> deviceId = new TreeMap<String, String>();
        DeviceOperatingSystemHandler handler = new DeviceOperatingSystemHandler(context);
        Map<String, String> idtHW = handler.getSOValues();

        deviceId.put("model", idtHW.get("model"));
        deviceId.put("brand", idtHW.get("brand"));
        if (idtHW.get("wifiMacHash") != null && !"".equals(idtHW.get("wifiMacHash")) && !idtHW.get("wifiMacHash").equals("null")) {
            deviceId.put("wifiMacHash", idtHW.get("wifiMacHash"));
        }
        if (idtHW.get("serialNumberHash") != null && !"".equals(idtHW.get("serialNumberHash")) && !idtHW.get("serialNumberHash").equals("null")) {
            deviceId.put("serialNumberHash", idtHW.get("serialNumberHash"));
        }

        return deviceId;
    }

    /**
     * Obtiene un hash basado en la información del dispositivo.
     *
     * @param context Contexto de la aplicación
     * @return Identificador del dispositivo.
     */
    public static synchronized Map<String, String> obtainDeviceId(final Context context,
                                                                  final String cn, String gcmId) {
        // Cached after the first call. Later calls return the same map even with a different cn or
        // gcmId, and callers' changes to it persist.
        if (null != deviceIdentification) {
            return deviceIdentification;
        } else {
            deviceIdentification = new TreeMap<String, String>();
            DeviceOperatingSystemHandler handler = new DeviceOperatingSystemHandler(context);
            Map<String, String> idtHW = handler.getSOValues();

            String serialNumberHash = idtHW.get("serialNumberHash");
            String wifiMacHash = idtHW.get("wifiMacHash");
            boolean isSerialHashEmpty = false;
            boolean isWiFiHashEmpty = false;

            // if they are null or empty use the control
            if (null == serialNumberHash || "".equals(serialNumberHash)) {
                serialNumberHash = CONTROL_HASH;
                isSerialHashEmpty = true;
            }
            // if they are null or empty use the control
            if (null == wifiMacHash || "".equals(wifiMacHash)) {
                wifiMacHash = CONTROL_HASH;
                isWiFiHashEmpty = true;
            }

            // Input order is serial hash, then wifi hash, then cn. Changing the order changes
            // "control". getBytes uses the platform default charset.
            String control = serialNumberHash + wifiMacHash + cn;
            String controlDigest = HashUtils.stringtoSHA1(control.getBytes());

            deviceIdentification.put("model", idtHW.get("model"));
            deviceIdentification.put("brand", idtHW.get("brand"));
            // "wifiHash" is always present, falling back to CONTROL_HASH. "serialHash" is omitted
            // when missing. These key names differ from obtainDeviceIdentifier's.
            if (!isWiFiHashEmpty) {
                deviceIdentification.put("wifiHash", idtHW.get("wifiMacHash"));
            } else {
                deviceIdentification.put("wifiHash", CONTROL_HASH);
            }
            if (!isSerialHashEmpty) {
                deviceIdentification.put("serialHash", idtHW.get("serialNumberHash"));
            }
            deviceIdentification.put("gcmId", gcmId);
            deviceIdentification.put("control", controlDigest);
            return deviceIdentification;
        }

    }

    /**
     * Hash entries are filtered as in obtainDeviceIdentifier. All other keys are put even when
     * null.
     */
    public static Map<String, String> obtainFullDeviceIdentifier(final Context context) {
        Map<String, String> deviceId = new TreeMap<String, String>();
        DeviceOperatingSystemHandler handler = new DeviceOperatingSystemHandler(context);
        Map<String, String> idtHW = handler.getSOValues();

        deviceId.put("model", idtHW.get("model"));
        deviceId.put("supportedApiLevel", idtHW.get("supportedApiLevel "));
        if (idtHW.get("serialNumberHash") != null && !"".equals(idtHW.get("serialNumberHash")) && !idtHW.get("serialNumberHash").equals("null")) {
            deviceId.put("serialNumberHash", idtHW.get("serialNumberHash"));
        }
        if (idtHW.get("wifiMacHash") != null && !"".equals(idtHW.get("wifiMacHash")) && !idtHW.get("wifiMacHash").equals("null")) {
            deviceId.put("wifiMacHash", idtHW.get("wifiMacHash"));
        }
        deviceId.put("romFingerPrint", idtHW.get("romFingerPrint"));
        deviceId.put("brand", idtHW.get("brand"));
        deviceId.put("incremental", idtHW.get("incremental"));
        deviceId.put("kernel", idtHW.get("kernel"));
        deviceId.put("operatingSystemVersion", idtHW.get("operatingSystemVersion"));
        deviceId.put("romIdentifier", idtHW.get("romIdentifier"));

        return deviceId;
    }

    /**
     * Devuelve las preferencias de la blacklist.
     *
     * @param context Contexto.
     * @return Preferencias de la blacklist.
     */
    public static SharedPreferences getBlacklistPreferences(
            final Context context) {
        return context.getSharedPreferences(BLACKLIST_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Obtiene las preferencias deseadas.
     * @param context El contexto.
     * @param tagName El nombre de las preferencias a obtener.
     * @return Las preferencias.
     */
    public static SharedPreferences getPreference(final Context context, final String tagName) {
        return context.getSharedPreferences(tagName, Context.MODE_PRIVATE);
    }

    /**
     * A plain static holder with no synchronization: the last set wins, and the getter may return
     * null.
     */
    public static void setBlacklistUpdateJob(BlacklistTask job) {
        blacklistUpdateJob = job;
    }

    public static BlacklistTask getRunningBlacklistUpdate() {
        return blacklistUpdateJob;
    }

}
