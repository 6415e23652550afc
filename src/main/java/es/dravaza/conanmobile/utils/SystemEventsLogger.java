package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.analysis.UnitaryAnalysisAsyncTask;
import es.dravaza.conanmobile.beans.BroadcastClassifiedAction;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.bean.TimedIntent;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.service.bean.actions.InstallLogAction;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.service.bean.actions.WifiLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;

import java.util.Map;
import java.util.TreeMap;

/**
 * Logger dedicado a detectar ciertos cambios en el sistema, como una conexión a una red WIFI o la instalación de una nueva
 * aplicación.
 * Este sistema se apoya sobre los broadcast de Android, aprovechando los cambios de estado de conexión.
 */
public class SystemEventsLogger extends BroadcastReceiver {

    /**
     * Etiqueta "package" usada en la remisión de clave-valor establecida
     * en el intent de tipo de instalación.
     */
    public static final String INSTALL_ACTION_PACKAGE_KEY = "package";
    /**
     * Etiqueta estándard del sistema para la clase.
     */
    private static final String LOG_TAG = "SystemEventsLogger";

    /**
     * Colección de pares intent-action de acciones a tomar.
     */
    private final transient Map<String, BroadcastClassifiedAction> broadcastClassifiedActions;

    /**
     * Broadcast WIFI leído con anterioridad.
     */
    private transient TimedIntent lastWifiBroadcast;
    /**
     * Flag que indica si es el primer evento lanzado.
     */
    private transient boolean firstEvent = true;

    /**
     * Constructor.
     * @param actions acción a tomar
     * @param context contexto sobre el que realizar las acciones
     */
    public SystemEventsLogger(final Map<String, BroadcastClassifiedAction> actions, final Context context) {
        super();
        this.broadcastClassifiedActions = actions;
        // Seeded with the current time and no intent, so there is always a previous broadcast to
        // compare the first one against.
        lastWifiBroadcast = new TimedIntent(System.currentTimeMillis(), null);
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {

        ComLog.d("SystemEventsLogger; Detección", "Detectada acción broadcast: " + intent);
        LogAction la = null;
        // Connectivity is checked first with the constant on the left.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            la = createWifiEvent(context, intent);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)) {
            ComLog.d("SystemEventsLogger; Instalacion", "Detectada instalación");
            la = createInstallEvent(intent);
        }

        if (la != null) {
            ComLog.d("SystemEventsLogger; ProcessAction", "Detectada instalación: " + la);
            processAction(context, la);
        }

    }

    /**
     * Obtiene el networkId de la red actual.
     *
     * @param context Contexto de la aplicación
     * @return El networkId de la red actual
     */
    private int getNetworkId(final Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // -1 is also what Android reports when no network is associated. No configured network
        // matches it, so the danger check then returns "".
        return wifiManager.getConnectionInfo() == null ? -1 : wifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Analiza la configuración del dispositivo y devuelve los datos de configuración WiFi que sean peligrosos.
     *
     * @param context Contexto de la aplicación
     * @param networkId Identificador de red de la que se quiere obtener los datos de configuración
     * @return Cadena de texto describiendo la peligrosidad
     */
    private String obtainDangerousNetwork(final Context context, final int networkId) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String result = "";
        // getConfiguredNetworks can return null, for example while Wi-Fi is off or changing state.
        if (wifiManager != null && wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (config.networkId == networkId) {
                    // Bit 0 is WifiConfiguration.KeyMgmt.NONE, meaning the network allows
                    // connection without a key.
                    if (config.allowedKeyManagement.get(0)) {
                        // Every finding is appended with a leading space. An empty result means
                        // nothing dangerous was found, and createWifiEvent depends on that.
                        result += " " + context.getString(R.string.wifi_dang_no_security_wifi);
                    }
                    if (config.hiddenSSID) {
                        result += " " + context.getString(R.string.wifi_dang_hidden_SSID);
                    }

                }
            }
        } else {
            ComLog.w("SystemEventsLogger", "No se posee acceso al manager wifi (ha habido cambios rápidos en conectividad?)");
        }
        return result;

    }

    /**
     * Información Wifi asociada con el broadcast.
     * @param ni información de la red
     * @return true si es una red WIFI
     */
    private boolean isWifiConnection(final NetworkInfo ni) {

        // Only a fully connected Wi-Fi network counts; connecting states and mobile data are
        // rejected.
        return ni != null && NetworkInfo.State.CONNECTED.equals(ni.getState()) && ConnectivityManager.TYPE_WIFI == ni.getType();
    }

    /**
     * Obtiene el SSID del WIFI conectado (si es que lo hay).
     * @param context Contexto sobre el que intentar obtener el SSID
     * @return el SSID del WIFI o null, si no es posible definirlo
     */
    private String resolveSSID(final Context context) {

        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo().getSSID();
    }

    /**
     * Genera una acción de log por conexión a una red WIFI con configuración peligrosa.
     * @param context Contexto sobre el que realizar este filtrado
     * @param intent intent con información de una acción de broadcast
     * @return una acción sobrecargada adecuadamente o null si ni se genera.
     */
    private LogAction createWifiEvent(final Context context, final Intent intent) {

        WifiLogAction wifiLogAction = null;
        if (intent.getExtras() != null) {
            // Danger is evaluated on every connectivity broadcast that has extras, before checking
            // whether it is Wi-Fi at all.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Comprobamos si la red actual tiene una configuración peligrosa
            final int networkId = getNetworkId(context);
            final String conf = obtainDangerousNetwork(context, networkId);

            // An event needs network info, a connected Wi-Fi network, at least one danger finding,
            // and a broadcast different from the last recorded one, so repeats are suppressed.
            if (ni != null && isWifiConnection(ni) && !conf.equals("") && !this.lastWifiBroadcast.isSameWifiBroadcast(intent)) {

                // The reference broadcast only advances when an event is actually produced.
                this.lastWifiBroadcast = new TimedIntent(System.currentTimeMillis(), intent);

                Map<String, String> intentData = new TreeMap<String, String>();
                // Stores the SSID followed by the findings, e.g. SSID "home" and conf " A B" give
                // "home  A B". A null SSID becomes the text "null".
                intentData.put("ssid", resolveSSID(context) + " " + conf);
                wifiLogAction = new WifiLogAction(System.currentTimeMillis(), intentData);

            }
        }

        return wifiLogAction;
    }

    /**
     * Genera una acción de log por una nueva instalación de una aplicación.
     * @param intent intent con información de una acción de broadcast
     * @return una acción sobrecargada adecuadamente o null si ni se genera.
     */
    private LogAction createInstallEvent(final Intent intent) {

        LogAction result = null;
        // Only package: URIs yield an event. Any other scheme returns null and nothing is
        // processed.
        if ("package".equals(intent.getScheme())) {
            Map<String, String> attributes = new TreeMap<String, String>();
            attributes.put(INSTALL_ACTION_PACKAGE_KEY, getPackage(intent.getData()));

            result = new InstallLogAction(System.currentTimeMillis(), attributes);

        }
        return result;
    }

    /**
     * Obtiene el nombre del paquete de la aplicación recién instalada.
     * @param uriPack Uri del paquete relacionado con el paquete
     * @return el nombre del paquete
     */
    private String getPackage(final Uri uriPack) {

        ComLog.d("SystemEventsLogger; Instalación; Paquete", "SpecificPart es: " + uriPack.getEncodedSchemeSpecificPart());

        // Returns "" rather than null, so the attribute map always gets a value.
        return uriPack.getEncodedSchemeSpecificPart() == null ? "" : uriPack.getEncodedSchemeSpecificPart();

    }

    /**
     * Inserta la acción concreta de log pasada a la base de datos de logs y lanza una notificación de tipo estándar.
     * @param context Contexto sobre el que generar la notificación
     * @param la Acción sobre la que actuar
     */
    private void processAction(final Context context, final LogAction la) {

        ComLog.d("SystemEventsLogger", "Procesando acción " + la);

        // Las instalaciones no se registran aquí
        if (!"PKGINSTALL".equals(la.getCategory())) {
            // Only non-install actions reach here, so the notification text and icon are the Wi-Fi
            // ones.
            ServicePersist.insert(context, la);
            // Notificación
            if (Environment.getConfigurationPreferences(context).getBoolean("prefMonitoringEvents", true)) {
                NotificationsFactory.getNotification(context, context.getString(R.string.notification_wifi), R.drawable.logs_wifi, NotificationGenerator.ID_WIFI,
                        NotificationGenerator.Type.EVENT, null);
            }
        }

        // Si está activado el chequeo "unitario" de las instalaciones
        if (Environment.getConfigurationPreferences(context).getBoolean("prefMonitoringUnitaryTest", true)
                && "PKGINSTALL".equals(la.getCategory())) {
            // The cast requires that any action with category PKGINSTALL is an InstallLogAction.
            TaskScheduler.execute(new UnitaryAnalysisAsyncTask(context), true, (InstallLogAction) la);
        }
    }

    public boolean isFirstEvent() {
        return firstEvent;
    }

    public void setFirstEvent(boolean firstEvent) {
        this.firstEvent = firstEvent;
    }

}
