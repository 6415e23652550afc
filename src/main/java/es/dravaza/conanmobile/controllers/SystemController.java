package es.dravaza.conanmobile.controllers;

import android.content.ContentResolver;
import android.content.Context;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.SecureSetting;
import es.dravaza.conanmobile.beans.SettingToChange;
import es.dravaza.conanmobile.persistence.handlers.DeviceOperatingSystemHandler;
import es.dravaza.conanmobile.persistence.handlers.DeviceSettingsHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * De cara a la vista, este controlador facilita la gestion de las llamadas
 */
public class SystemController {

    /**
     * The Constant RESULT_KEY_SETTINGS.
     */
    public static final String RESULT_KEY_SETTINGS = "settings";

    /**
     * The Constant RESULT_KEY_OS_VALUES.
     */
    public static final String RESULT_KEY_OS_VALUES = "osValues";

    /**
     * The Constant RESULT_KEY_WIFIS.
     */
    public static final String RESULT_KEY_WIFIS = "WifiNets";

    /**
     * The Constant RESULT_KEY_BLUETOOTHS.
     */
    public static final String RESULT_KEY_BLUETOOTHS = "BluetoothDevs";

    /**
     * Contexto de la aplicacion.
     */
    private final transient Context context;

    /**
     * The result.
     */
    private transient Map<String, Collection<?>> result;

    /**
     * The device settings handler.
     */
    private final transient DeviceSettingsHandler deviceSettingsHandler;

    /**
     * The device operating system handler.
     */
    private final transient DeviceOperatingSystemHandler deviceOperatingSystemHandler;

    /**
     * Instantiates a new system controller.
     *
     * @param currentSecureSettings the current secure settings
     * @param contentResolver       the content resolver
     * @param context               the context
     */
    public SystemController(final Map<String, SecureSetting> currentSecureSettings,
                            final ContentResolver contentResolver, final Context context) {
        // Both handlers are built once here and kept for the controller's lifetime, so each report
        // call reuses the same settings map.
        this.context = context;
        this.deviceSettingsHandler = new DeviceSettingsHandler(currentSecureSettings,
                contentResolver, context);
        this.deviceOperatingSystemHandler =
                new DeviceOperatingSystemHandler(context);

    }

    /**
     * Checks if is update needed.
     *
     * @return Indica si las proximas peticiones necesitan "refresco" de datos
     * tras la obtencion del resultado
     */
    public boolean isUpdateNeeded() {
        // True unless the last result holds non-null entries under the settings, Bluetooth and
        // Wi-Fi keys. A fresh controller, or one whose result map is empty, always needs an
        // update.
        return (this.result == null) || (this.result.isEmpty())
                || (this.result.get(RESULT_KEY_SETTINGS) == null)
                || (this.result.get(RESULT_KEY_BLUETOOTHS) == null)
                || (this.result.get(RESULT_KEY_WIFIS) == null);
    }


    /**
     * Genera el mapa con los datos necesarios para enviar al servidor.
     *
     * @param onlyDeltas the only deltas
     * @return the map
     */
    public Map<String, Map<String, ?>> generateInfoForServer(final boolean onlyDeltas) {
        Map<String, Map<String, ?>> resultMap = new HashMap<>();

        // Runs first because it fills the handler's secure profile settings that the next line
        // reads. It also replaces this.result with a new map.
        this.generateMixedReport(onlyDeltas);

        // This map holds the same setting objects the view report lists, including the root and
        // screen lock entries added during the report.
        resultMap.put(RESULT_KEY_SETTINGS, this.deviceSettingsHandler.getSecureProfileSettings());

        resultMap.put(RESULT_KEY_OS_VALUES, this.deviceOperatingSystemHandler.getSOValues());

        return resultMap;
    }

    /**
     * Genera el mapa con los campos que se mostraran en la vista. Y guarda los
     * valores para uso posterior.
     *
     * @param onlyDeltas the only deltas
     * @return the map
     */
    public Map<String, Collection<?>> generateMixedReport(final boolean onlyDeltas) {
        // A new map on every call, so a result returned earlier is not changed by this call.
        this.result = new HashMap<>();

        final boolean rooted = this.deviceSettingsHandler.isRootedDevice();
        final boolean screenLockEnabled = this.deviceSettingsHandler.isSecure();

        // Device settings are read again only when nothing is cached yet or only deltas are
        // wanted. Otherwise the settings from the previous read are reported as they are.
        if ((this.deviceSettingsHandler.getSecureProfileSettings() == null
                || this.deviceSettingsHandler.getSecureProfileSettings().isEmpty()) || onlyDeltas) {
            this.deviceSettingsHandler.getSystemActualSettings();
            // This entry is added after the system settings are read, so it is never lost to that
            // refresh. It records a current value of "true" against an expected value of "false".
            if (rooted) {
                SettingToChange stc =
                        new SettingToChange("Rooteado", String.valueOf(rooted), String.valueOf(false),
                                context.getString(R.string.root_check_brief), 0, 0, false, null,
                                SecureSetting.Severity.DANGER, false);
                stc.setInformativeMessage(context.getString(R.string.root_check_extended));
                // A fixed key, so running the report again replaces the entry rather than adding a
                // second one.
                this.deviceSettingsHandler.getSecureProfileSettings().put("Rooteado", stc);
            }

            // The entry shows a current value of "false" against an expected value of "true".
            if (!screenLockEnabled) {
                SettingToChange stc =
                        new SettingToChange("ScreenLock", String.valueOf(screenLockEnabled),
                                String.valueOf(true),
                                context.getString(R.string.screen_lock_check_total_brief), 0, 0, false,
                                null, SecureSetting.Severity.DANGER, false);
                stc.setInformativeMessage(context.getString(R.string.screen_lock_check_total_extended));
                this.deviceSettingsHandler.getSecureProfileSettings().put("ScreenLock", stc);
            }

            this.result.remove("Rooteado");
            this.result.remove("ScreenLock");
        }

        // The settings entry is the map's values() view, not a copy, so later changes to the
        // handler's map show through it.
        this.result.put(RESULT_KEY_SETTINGS, this.deviceSettingsHandler.getSecureProfileSettings()
                .values());

        return this.result;
    }


}
