package es.dravaza.conanmobile.securityprofile.loaders.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SpecialOption;
import es.dravaza.conanmobile.securityprofile.loaders.settings.specialchecks.ScreenLock;
import es.dravaza.conanmobile.utils.ShellCommands;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the current device settings for a list of profile options and reports them as strings
 * keyed by server key. A null result means nothing is reported for that option.
 */
public class ProfileProber {

    private static final String LOGTAG = "ProfileProber";

    private static final int BETA_PAD_VALUE = 10;

    /* VALOR PARA PETICIÓN DE PERMISOS */
    private static final int MY_PERMISSIONS_REQUEST = 0;

    /**
     * This listener, and the BluetoothPan fields below, are static. Every prober and every
     * listener instance reads and replaces the same values.
     */
    private static BTPanServiceListener listener;

    public enum LOCK_OPTS {NONE, PARTIAL, FULL}

    private final transient Context context;

    //Valores de especiales
    public static final String SCREEN_LOCK = "screen_lock_check";
    public static final String ROOT = "root_check";
    public static final String GPS_ENABLED = "gps_enabled";
    public static final String NFC_ENABLED = "nfc_enabled";
    public static final String DEVICE_ADMIN_DETECTION = "device_admin_detection";
    public static final String BLUETOOTH_ANCHORAGE = "bluetooth_anchorage";
    public static final String GOOGLE_DEVICE_ADMIN = "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver";
    public static final String WIFI_ZONE = "wifi_zone";
    public static final String BLOQUED_ON_START = "bloqued_on_start";

    //Versiones de API para controlar características especiales
    public static final int LOLLIPOP_5_0_API_LEVEL = 21;
    public static final int LOLLIPOP_5_1_API_LEVEL = 22;
    public static final int MARSHMALLOW_6_0_API_LEVEL = 23;

    //Versión de API a partir de la cual se usa el API moderno para BT
    public static final int MODERN_BT_ADAPTER = 18;

    //Servicios hidden necesarios para la detección de uso de Bluetooth como ancla
    private static final String BLUETOOTHPAN = "android.bluetooth.BluetoothPan";
    private static Object btPanInstance;
    private static Method isTetheringOn;


    public ProfileProber(Context context) {
        this.context = context;
    }


    /**
     * Get values for the ConfigurationOptions stored as observers. When a configuration option cannot be retrieved, it will be omitted from the response.
     *
     * @param profile        the profile for which values must be probed.
     * @param localizedNames should the screen lock level be reported by its enum name instead of just false?
     * @param activity       the activity where the probe is instantiated.
     * @return a map with the configurationOption id mapped to the option's value.
     */
    public Map<String, String> probeProfile(List<ConfigurationOption> profile,
                                            boolean localizedNames, Activity activity) {
        // The TreeMap keeps the results ordered by server key. If two options share a server key,
        // the later one overwrites the earlier.
        Map<String, String> response = new TreeMap<String, String>();
        for (ConfigurationOption option : profile) {
            String value;
            // Options that are neither observer nor special options are ignored.
            if (option instanceof ObserverOption) {
                value = probeSetting((ObserverOption) option);
                if (value != null) {
                    response.put(option.getServerKey(), value);
                }
            } else if (option instanceof SpecialOption) {
                value = probeOperation((SpecialOption) option, localizedNames, activity);
                if (value != null) {
                    response.put(option.getServerKey(), value);
                }
            }
        }
        return response;
    }

    /**
     * Run a realTime query for a specific value. These values do not use observers since they are often used before the observers are set, or may need a lengthy process in order to be updated.
     *
     * @param option        the option whose state must be checked.
     * @param localizedName should the response be the lock level name (NONE, PARTIAL) or just false?
     * @return a string with the response or null when there is nothing to report for the option.
     */
    @SuppressWarnings("squid:S3776")
    private String probeOperation(SpecialOption option, boolean localizedName, Activity activity) {
        String response = null;

        if (option.getId() != null) {
            if (SCREEN_LOCK.equals(option.getId())) {
                final LOCK_OPTS lockLevel = checkLock();
                if (lockLevel != null) {
                    // With localizedName false, both NONE and PARTIAL become "false". A null
                    // level, meaning secure or failed to read, adds no entry at all.
                    response = (localizedName) ? lockLevel.name() : String.valueOf(false);
                }
            } else if (ROOT.equals(option.getId())) {
                // Any non-null output from "su -v" is taken as root present. The check never
                // reports "false"; otherwise the option is left out.
                final String resp = ShellCommands.launchCommand("su -v");
                if (resp != null) {
                    response = String.valueOf(true);
                }
            } else if (GPS_ENABLED.equals(option.getId())) {

                // The request is only made when access is denied and a rationale should be shown.
                // Because the request is asynchronous, the GPS check below runs with whatever
                // permission is granted now.
                if ( (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) &&
                        (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) ) {//didn't have permission
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                }
                response = checkGpsEnabled();
            } else if (NFC_ENABLED.equals(option.getId())) {
                response = checkNfcEnabled();
            } else if (DEVICE_ADMIN_DETECTION.equals(option.getId())) {
                response = checkDeviceAdminDetection();
            } else if (BLUETOOTH_ANCHORAGE.equals(option.getId())) {
                response = checkBluetoothAnchorage();
            } else if (WIFI_ZONE.equals(option.getId())) {
                response = checkWifiZone();
            } else if (BLOQUED_ON_START.equals(option.getId())) {
                response = checkBloquedOnStart();
            }
        }
        return response;
    }

    /**
     * Explicación del porqué se necesitan los permisos de ubicación para poder recuperar el listado de SSID cercanas
     * @param activity la actividad desde la que se solicitan los permisos
     */
    public void permissionsExplanation(final Activity activity) {
        TextView tv = new TextView(context);
        // noinspection deprecation
        tv.setTextAppearance(context, R.style.DialogTextBody); //del dialogo textbody nos quedamos con el color, fondo blanco siempre
        tv.setText(Html.fromHtml(context.getString(R.string.permNeededExplText)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Nos cargamos los márgenes del builder por defecto
        tv.setPadding(10, 10, 10, 0);
        //Meter el text view en un scroll y el scroll en el dialogo
        ScrollView scroll = new ScrollView(context);
        scroll.addView(tv);
        // Construir el dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(scroll)
                .setTitle("Permisos necesarios")
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Uses the same request code as the GPS check in probeOperation.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                    }
                })
                .setNegativeButton(R.string.cancel_and_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();
        // Touching outside the dialog does not close it, but Back still cancels it because it is
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Checks whether the GPS is turned on or not.
     *
     * @return The String representing GPS_ENABLED or null if it is not enabled or cannot be retrieved.
     */
    private String checkGpsEnabled() {
        String gpsEnabled = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // getProviders(true) returns only enabled providers. Location from other providers
            // alone still gives null; only the GPS provider counts.
            List<String> providers = locationManager.getProviders(true);
            if (providers != null && !providers.isEmpty() && providers.contains(LocationManager.GPS_PROVIDER)) {
                gpsEnabled = String.valueOf(true);
            }
        }
        return gpsEnabled;
    }

    /**
     * Check if this dispositive has a NFC adapter and if it is activated.
     *
     * @return String with the NFC enabled status as retrieved. null if it is not enabled or there were some problem while reading the current status.
     */
    private String checkNfcEnabled() {
        String response = null;
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            NfcAdapter adapter = manager.getDefaultAdapter();
            // A device without an NFC adapter reports null, the same as one with NFC turned off.
            if ((adapter != null) && (adapter.isEnabled()))
                response = String.valueOf(true);
        }
        return response;
    }

    /**
     * Obtiene un boolean que verifica la existencia de Google Device Admin
     *
     * @return String a indicar si Google Device Admin está en ejecución.
     */
    private String checkDeviceAdminDetection() {

        String response = null;

        // Reports "false" when the Google admin receiver is not among the active admins, including
        // when there are no active admins. It reports null when the receiver is found, and a fixed
        // text when the manager is missing.
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (manager == null) {
            return "DevicePolicyManager nulo";
        } else {
            List<ComponentName> activeAdmins = manager.getActiveAdmins();
            if (activeAdmins == null) {
                response = String.valueOf(false);
            } else {
                boolean result = false;
                for (ComponentName componentName : activeAdmins) {
                    // Only the class name is compared, not the package of the component.
                    if (componentName.getClassName().equals(GOOGLE_DEVICE_ADMIN))
                        result = true;
                }
                if (!result)
                    response = String.valueOf(false);
            }
        }
        return response;
    }

    /**
     * Comprueba si anclaje Bluetooth está activo
     *
     * @return "true" si la característica está activa, null en caso contrario
     */
    @SuppressWarnings("squid:S3776")
    private String checkBluetoothAnchorage() {
        String response = null;

        BluetoothAdapter btAdapter = getBTAdapter(context);
        if (btAdapter == null) {
            return null;
        }
        // Por debajo de Lollipop, si el Bluetooth se está apagando se recrea el listener
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    listener = new BTPanServiceListener(context);
                    listener.onServiceDisconnected(0);
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Excepción al tratar de recrear el listener tras apagado de Bluetooth", e);
            }
        }

        // On API 21 and 22 the listener is replaced on every call, because it is passed to
        // getProfileProxy each time.
        if ((listener == null) || ((android.os.Build.VERSION.SDK_INT == LOLLIPOP_5_0_API_LEVEL) || (Build.VERSION.SDK_INT == LOLLIPOP_5_1_API_LEVEL))) {
            listener = new BTPanServiceListener(context);
        }

        try {
            // The hidden BluetoothPan instance and its isTetheringOn method are looked up once and
            // kept in static fields shared by every prober; a lookup that failed halfway is redone.
            if (btPanInstance == null || isTetheringOn == null) {
                final Class<?> btPanClass = Class.forName(BLUETOOTHPAN);
                final Constructor<?> btPanCtor = btPanClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                // The BluetoothPan constructor is not public, so it must be made accessible before
                // newInstance.
                btPanCtor.setAccessible(true);
                btPanInstance = btPanCtor.newInstance(context, new BTPanServiceListener(context));
                if (btPanInstance == null) {
                    return null;
                }
                isTetheringOn = btPanClass.getDeclaredMethod("isTetheringOn");
            }
            try {
                // En API 21 y 22 se solicita además el proxy del perfil PAN
                if ((android.os.Build.VERSION.SDK_INT == LOLLIPOP_5_0_API_LEVEL) || (Build.VERSION.SDK_INT == LOLLIPOP_5_1_API_LEVEL)) {
                    // The PAN profile constant is read by reflection, not referenced directly.
                    final Class<?> btProfile = Class.forName("android.bluetooth.BluetoothProfile");
                    final Field panField = btProfile.getDeclaredField("PAN");
                    final int PAN_PROFILE = panField.getInt(null);
                    // getProfileProxy is asynchronous, and its callback only logs. The returned
                    // value comes from the isTetheringOn call below, not from this proxy.
                    btAdapter.getProfileProxy(context, listener, PAN_PROFILE);
                }
                Boolean isActive = null;
                // A null or false result leaves the response null; only an active tether is
                // reported, as "true".
                isActive = (Boolean) isTetheringOn.invoke(btPanInstance);

                if (isActive != null) {
                    if (isActive) {
                        response = String.valueOf(true);//anclaje ON
                    }
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Excepción al tratar de detectar si el anclaje bluetooth está activo: ", e);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Excepcion al prepararse para comprobar si el anclaje bluetooth está activo: ", e);
        }
        return response;
    }

    /*
    * Obtiene un objeto Bluetooth Adapter que se va a utilizar para comprobar si hay dispositivos en proximidad que
    * utilizan el anclaje bluetooth del propio dispositivo del usuario
    *
    * @param context El Contexto de la aplicación necesario para solicitar un bltAdapter para BluetoothManager
    * @return Retorna el BluetoothAdapter si es API 18 con BluetoothManager o BluetoothAdapter si es API inferior
    * */
    private static BluetoothAdapter getBTAdapter(Context context) {  //Método para obtener un Bluetooth Adapter necesario para manejar los servicios BT en proximidad
        BluetoothAdapter bltAdapter = null;
        // BluetoothManager only exists from API 18; earlier versions use the static default
        // adapter.
        if (Build.VERSION.SDK_INT >= MODERN_BT_ADAPTER) { //API Level 18: android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
            final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null) {
                bltAdapter = btManager.getAdapter();
            }
        } else {
            bltAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bltAdapter;
    }

    /**
     * Comprueba si está activado Wi-Fi para punto de zona.
     *
     * @return "true" si la característica está activa, null en caso contrario
     */

    @SuppressWarnings("squid:S3776")
    private String checkWifiZone() {
        String response = null;
        try {

            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {

                Boolean wifiZoneActive = null;

                // The method is looked up on the runtime class of the manager. Any reflection
                // failure is logged and leaves the response null.
                final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");

                wifiZoneActive = (Boolean) method.invoke(manager);

                if (wifiZoneActive != null) {
                    if (wifiZoneActive) {//El Wi-Fi zone ES ACTIVO
                        response = String.valueOf(true);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Excepción al comprobar si está activado el Wi-Fi" + e);
        }
        return response;
    }

    /**
     * Comprueba si está el bloqueo instantáneo al bloquear el dispositivo.
     * <p>
     * La preferencia de seguridad 'Bloqueo al apagar' se lee mediante el método hidden de LockPatternUtils;
     * a partir de Marshmallow este recibe además el id del usuario.
     *
     * @return "true" si el bloqueo instantáneo está desactivado, null en otro caso
     */

    @SuppressWarnings("squid:S3776")
    private String checkBloquedOnStart() {
        String response = null;
        Boolean isActive;
        try {

            isActive = false;

            Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");

            Object instance = lockPatternUtilsClass.getConstructor(Context.class).newInstance(context);


            // Below Marshmallow the hidden getter takes no arguments. From Marshmallow it takes a
            // user id, read through the hidden UserHandle.getCallingUserId.
            if (android.os.Build.VERSION.SDK_INT < MARSHMALLOW_6_0_API_LEVEL) {

                Method getPowerButtonInstantlyLocks = lockPatternUtilsClass.getDeclaredMethod("getPowerButtonInstantlyLocks");

                isActive = (Boolean) getPowerButtonInstantlyLocks.invoke(instance);

            } else {

                Class<?> userHandleClass = Class.forName("android.os.UserHandle");
                Method methodGetCallingUserId = userHandleClass.getDeclaredMethod("getCallingUserId");
                int userId = (int) methodGetCallingUserId.invoke(null);

                Method getPowerButtonInstantlyLocksForUser = lockPatternUtilsClass.getDeclaredMethod("getPowerButtonInstantlyLocks", int.class);

                isActive = (Boolean) getPowerButtonInstantlyLocksForUser.invoke(instance, userId);

            }


            // Unboxing a null result from the hidden method throws here, and the catch below turns
            // that into a null response. Only an instant lock that is off yields "true".
            if (!isActive) {
                response = String.valueOf(true);
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Excepción al comprobar si está activado el bloqueo al activar el dispositivo" + e);
        }
        return response;
    }

    /**
     * Check the security level applied to the phone's screen lock behaviour when screen is blackened.
     *
     * @return PARTIAL or NONE when the lock is not secure, null otherwise.
     */
    private LOCK_OPTS checkLock() {
        LOCK_OPTS screenLockValue = null;
        try {
            boolean isSecure = ScreenLock.isSecure(context);
            boolean lockEnabled = false;
            // From Marshmallow onward lockEnabled stays false, so an insecure lock is always
            // reported as NONE and never as PARTIAL.
            if (Build.VERSION.SDK_INT < MARSHMALLOW_6_0_API_LEVEL)
                lockEnabled = !ScreenLock.isScreenLockDisabled(context);

            if (!isSecure && lockEnabled)
                screenLockValue = LOCK_OPTS.PARTIAL;
            else if (!isSecure)
                screenLockValue = LOCK_OPTS.NONE;

        } catch (Exception e) {
            ComLog.e(LOGTAG, "Error comprobando bloqueo de pantalla.", e);
        }
        return screenLockValue;
    }

    /**
     * Get the current value for a specific option provided that they will be hosting an observer on it.
     *
     * @param option the option whose value will be retrieved.
     * @return the value wrapped as  a string or null if it couldn't be retrieved.
     */
    private String probeSetting(ObserverOption option) {
        String response = null;
        if ((option.getConstant() != null) && (!option.isHidden())) {
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                // Looks up a single setting by name and reads its value column as an int from the
                // first row only.
                cursor = resolver.query(option.getContentUri(), new String[]{Settings.System.VALUE}, "name=?", new String[]{option.getConstant()}, null);
                if (cursor.moveToFirst()) {
                    // Only values that fail the option's check are reported; a setting that passes
                    // its check is left out of the map, so the result lists deviations rather than
                    // every reading.
                    if (!option.getCheck().isOk(cursor.getInt(0))) {
                        // The lock timeout is reported only when a secure lock is set; if checking
                        // that throws, the entry is left out, the same as when the lock is not
                        // secure.
                        if (option.getConstant().compareToIgnoreCase("lock_screen_lock_after_timeout") == 0) { //timeout
                            try {
                                if (ScreenLock.isSecure(context))
                                    response = String.valueOf(cursor.getInt(0)); //only report a timeout when there IS some security capa enabled.
                            } catch (Exception ignore) {/*se hace el response=null effectivo, no hace falta nada*/}
                        } else {
                            response = String.valueOf(cursor.getInt(0));
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else
            ComLog.i(LOGTAG, "Skipping setting " + option.getName());
        return response;
    }

    /**
     * Takes an input profile and returns it filtered to be adapted to the target Api Level. Some options may not be available or wil not be configured as they were in previous Api versions.
     *
     * @param inputProfile the list of options to filter.
     * @return the list of options allowed for this api.
     */
    public static List<ConfigurationOption> purgeProfile(List<ConfigurationOption> inputProfile) {
        // Builds a new list, so the input is not modified and the kept options stay in their
        // original order.
        List<ConfigurationOption> purgedProfile = new ArrayList<ConfigurationOption>();
        for (ConfigurationOption o : inputProfile) {
            if (o.deviceInApi(Build.VERSION.SDK_INT))
                purgedProfile.add(o);
        }
        return purgedProfile;
    }

    /**
     * Callback for the BluetoothPan instance and the PAN proxy; onServiceConnected only logs the
     * tethering state.
     */
    private static class BTPanServiceListener implements BluetoothProfile.ServiceListener {

        private final transient Context context;

        public BTPanServiceListener(Context context) {
            this.context = context;
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            try {
                Log.i(LOGTAG, "¿Está activo el anclaje Bluetooth?: " + isTetheringOn.invoke(btPanInstance));
            } catch (Exception ex) {
                Log.e(LOGTAG, "Excepción onServiceConnected" + ex.getLocalizedMessage());
            }
        }

        // Por debajo de Marshmallow se vuelve a crear la instancia de BluetoothPan
        public void onServiceDisconnected(int profile) {
            try {
                if (Build.VERSION.SDK_INT < MARSHMALLOW_6_0_API_LEVEL) {
                    final Class<?> btPanClass = Class.forName(BLUETOOTHPAN);
                    final Constructor<?> btPanCtor = btPanClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
                    btPanCtor.setAccessible(true);
                    btPanInstance = btPanCtor.newInstance(context, new BTPanServiceListener(context));
                }
            } catch (Exception ex) {
                Log.e(LOGTAG, "Excepción onServiceDisconnected" + ex.getLocalizedMessage());
            }
        }
    }
}
