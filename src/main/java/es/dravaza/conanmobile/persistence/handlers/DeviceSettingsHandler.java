/*
 * Reads the current value of each profile setting from the Android Secure or System settings
 * tables and collects those that differ from the expected value into a map keyed by setting key.
 * getSystemActualSettings drives the check: it keeps settings valid for the running API level,
 * fills in their values through setSettingValueFromApi, and records mismatches with messages from
 * setMessagesToSetting. Dependent settings are checked one level deep, and only when the parent's
 * state matches what the dependent asks for. getSecureProfileSettings returns the mismatches, so
 * it is only meaningful after getSystemActualSettings has run. Root and screen-lock checks are
 * separate calls.
 */
package es.dravaza.conanmobile.persistence.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.InsecureWifiNetwork;
import es.dravaza.conanmobile.beans.SecureSetting;
import es.dravaza.conanmobile.beans.SettingToChange;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.securityprofile.loaders.settings.specialchecks.ScreenLock;
import es.dravaza.conanmobile.utils.ShellCommands;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Clase que se encarga de consultar los ajustes seguros del terminal y comparar con lo establecido en base de datos con el perfil asociado
 */
public class DeviceSettingsHandler {
    /**
     * Nombre de clase para registrar en el log
     */
    private static final String LOGTAG = "DeviceSettingsHandler";
    public static final String SETTINGS_RETURN_AS_LIST_KEY_SETSTOCHANGE = "SETTINGSTOCHANGE";
    public static final String SETTINGS_RETURN_AS_LIST_KEY_WIFIS = "WIFIS";
    public static final String SETTINGS_RETURN_AS_LIST_KEY_BLUETOOTHS = "BLUETOOTHS";
    /**
     * Settings whose key equals LOCK_KEY or ROOT_KEY are always read from Settings.System,
     * whatever their key contains, and always get the default messages.
     */
    public static final String LOCK_KEY = "ScreenLock";
    public static final String ROOT_KEY = "Rooteado";
    public static final String INFO = "_INFORMATIVE";
    /**
     * Needed both for the default message resource and for the ScreenLock check.
     */
    private final transient Context context;
    /**
     * Used as both the correction and the informative message when a mismatched setting has a
     * value read from the device.
     */
    private static final String INCORRECT_MESSAGE = "INCORRECTO";
    /**
     * Resolved once in the constructor, so the context must be usable at construction time.
     */
    private final transient String messageSettingDefault;
    /**
     * A setting whose key contains this text is read from Settings.Secure; any other key is read
     * from Settings.System.
     */
    private static final String SECURE_SETTING_RESOURCE = "Secure";

    public static final String WIFI_NETWORK = "message_Wifi.Network";
    public static final String WIFI_WEP = "message_Wifi.WEP_ENABLED";
    public static final String WIFI_HID = "message_Wifi.HIDDEN_SSID";
    public static final String WIFI_SEC = "message_Wifi.SECURITY_ENABLED";

    /**
     * Vector con el perfil seguro con los valores de lo ajustes obtenidos de la base de datos
     */
    private final transient Map<String, SecureSetting> secureProfileSettings;
    /**
     * ContentResolver para acceder a las api
     */
    private final transient ContentResolver contentResolver;
    /**
     * Ajustes del terminal que no coinciden con el perfil seguro
     */
    private final transient Map<String, SettingToChange> profileErrors = new TreeMap<String, SettingToChange>();
    private final transient Map<String, InsecureWifiNetwork> wifiErrors = new TreeMap<String, InsecureWifiNetwork>();

    /**
     * Constructor de la clase
     *
     * @param secureProfileSettings
     * @param contentResolver
     * @param context
     */
    public DeviceSettingsHandler(final Map<String, SecureSetting> secureProfileSettings, final ContentResolver contentResolver, final Context context) {
        super();
        this.secureProfileSettings = secureProfileSettings;
        this.contentResolver = contentResolver;
        this.context = context;
        messageSettingDefault = context.getString(R.string.message_SETTING_DEFAULT);
    }

    /**
     * Only SettingToChange instances are read, and getConstantValue is used as the provider name.
     * Each branch tries getString first and falls back to getInt only when that gives null,
     * storing the number as text, for example 1 becomes "1". If neither finds the setting, the
     * value stays null, because the null from getString has already been stored.
     */
    private void setSettingValueFromApi(final SecureSetting setting) {
        String value;
        if (setting instanceof SettingToChange) {
            String key = setting.getConstantValue();
            if (!setting.getKey().equals(ROOT_KEY) && !setting.getKey().equals(LOCK_KEY)) {
                if (setting.getKey().contains(SECURE_SETTING_RESOURCE)) {
                    value = Settings.Secure.getString(contentResolver, key);
                    setting.setValue(value);
                    if (setting.getValue() == null)
                        try {
                            value = String.valueOf(Settings.Secure.getInt(contentResolver, key));
                            setting.setValue(value);
                        } catch (Settings.SettingNotFoundException snfe) {
                            // A missing Secure setting is logged as an error with its exception,
                            // while a missing System setting is only logged as information.
                            ComLog.e(LOGTAG, "Setting no encontrado" , snfe);
                        }
                } else {
                    value = Settings.System.getString(contentResolver, key);
                    setting.setValue(value);
                    if (setting.getValue() == null) {
                        try {
                            value = String.valueOf(Settings.System.getInt(contentResolver, key));
                            setting.setValue(value);
                        } catch (Settings.SettingNotFoundException snfe) {
                            ComLog.i(LOGTAG, "No se ha encontrado: " + setting.getKey());
                        }
                    }
                }
            } else {
                // Root and lock keys take this branch, so they are never looked up in
                // Settings.Secure.
                value = Settings.System.getString(contentResolver, key);
                setting.setValue(value);
                if (setting.getValue() == null) {
                    try {
                        value = String.valueOf(Settings.System.getInt(contentResolver, key));
                        setting.setValue(value);
                    } catch (Settings.SettingNotFoundException snfe) {
                        ComLog.i(LOGTAG, "No se ha encontrado: " + setting.getKey());
                    }
                }
            }
        }
    }

    /**
     * A setting with no value, or one of the two special keys, gets the default message. Any other
     * setting that has a value is marked as incorrect.
     */
    private void setMessagesToSetting(final SecureSetting setting) {
        if (setting.getValue() == null || setting.getKey().equals(ROOT_KEY) || setting.getKey().equals(LOCK_KEY)) {
            setting.setCorrectionMessage(messageSettingDefault);
            setting.setInformativeMessage(messageSettingDefault);
        } else {
            setting.setCorrectionMessage(INCORRECT_MESSAGE);
            setting.setInformativeMessage(INCORRECT_MESSAGE);

        }

    }

    /**
     * Any non-null result from launching the command counts as rooted. A null result counts as not
     * rooted.
     */
    public boolean isRootedDevice() {
        boolean isRooted = false;
        String command = ShellCommands.launchCommand(COMAND_TO_CHECK_ROOT);
        if (command != null) {
            isRooted = true;
        }
        return isRooted;
    }

    /**
     * Defaults to secure. On API level 8 or lower the check is skipped, and any exception from
     * ScreenLock also yields true.
     */
    public boolean isSecure() {
        boolean isSecured = true;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel > 8) {
            try {
                isSecured = ScreenLock.isSecure(context);
            } catch (Exception e) {
                isSecured = true;
            }
        }
        return isSecured;
    }


    /**
     * Checks the nested setting in two cases: it asks to be shown when the parent is incorrect and
     * the parent's value differs from its correct value, or it does not ask and the parent
     * matches. Example: parent correct "1", value "0", nested flag true gives true. The same
     * parent with the flag false gives false. The parent's correct value must not be null.
     */
    private boolean mustCheckNested(SettingToChange nested, SettingToChange father) {
        return (nested.mustShowIfParentIncorrect() && !father.getCorrectValue().equals(father.getValue()) ) || (!nested.mustShowIfParentIncorrect() && father.getCorrectValue().equals(father.getValue()) );
    }

    /**
     * Only direct dependents are visited, so dependents of a dependent are never checked. Unlike
     * top-level settings, any non-null mismatched value is recorded here, not only boolean-like
     * ones. Nested errors go into the same map, so a key equal to another setting's key replaces
     * it.
     */
    private void checkNested(SettingToChange setting) {
        for (SecureSetting nestedSetting : setting.getDependentSettings().values()) {
            if (nestedSetting instanceof SettingToChange) {
                SettingToChange nested = (SettingToChange) nestedSetting;
                if (checkIsValid(nested) && mustCheckNested(nested, setting)) {
                    setSettingValueFromApi(nested);
                    if (nested.getValue() != null && !nested.matchingValues()) {
                        setMessagesToSetting(nested);
                        this.profileErrors.put(nested.getKey(), nested);
                    }
                }
            }
        }
    }

    /**
     * Realizar la consulta de los ajustes seguros y obtenidos mediante el gestor de seguridad del sistema
     */
    public void getSystemActualSettings() {
        // Clears results from earlier runs so repeated calls don't accumulate errors. The
        // SettingToChange objects still keep the values written into them.
        profileErrors.clear();
        if (this.secureProfileSettings != null && !this.secureProfileSettings.isEmpty()) {
            for (final SecureSetting secureSetting : this.secureProfileSettings.values()) {
                if (secureSetting instanceof SettingToChange) {
                    SettingToChange setting = (SettingToChange) secureSetting;
                    if (checkIsValid(setting)) {
                        setSettingValueFromApi(setting);
                        // Only "true", "false", "0" or "1" count as reportable. A mismatched value
                        // such as "2", or a null value, is not recorded for top-level settings.
                        if (isValidValue(setting.getValue()) && !setting.matchingValues()) {
                            setMessagesToSetting(setting);
                            this.profileErrors.put(setting.getKey(), setting);
                        }
                        // Dependents are visited whether or not the parent matched;
                        // mustCheckNested makes the decision.
                        if (setting.getDependentSettings() != null)
                            checkNested(setting);
                    }
                }
            }
        } else {
            ComLog.e(LOGTAG, "No se tiene ningún perfil seguro contra el que comparar, no habrá ningún error");

        }
    }

    /**
     * A max level of 0 or less means there is no upper bound. Example on SDK 19: min 9 and max 0
     * is valid, min 9 and max 17 is not, and min 21 is not.
     */
    private boolean checkIsValid(SettingToChange setting) {
        return setting.getMinApiLevel() <= Build.VERSION.SDK_INT && (setting.getMaxApiLevel() <= 0 || setting.getMaxApiLevel() >= Build.VERSION.SDK_INT);
    }

    /**
     * Returns the live TreeMap of mismatches, sorted by key, not the input profile, so later runs
     * change what callers hold.
     */
    public Map<String, SettingToChange> getSecureProfileSettings() {
        return profileErrors == null ? new HashMap<String, SettingToChange>() : profileErrors;
    }

    public Map<String, InsecureWifiNetwork> getWifiErrors() {
        return wifiErrors == null ? new HashMap<String, InsecureWifiNetwork>() : wifiErrors;
    }

    /**
     * Exact, case-sensitive match against the four boolean-like strings.
     */
    private boolean isValidValue(String value) {
        return "true".equals(value) || "false".equals(value) || "0".equals(value) || "1".equals(value);
    }


    /**
     * Constante que establece el comando para ejecutar para saber si el terminal está rooteado
     */
    private static final String COMAND_TO_CHECK_ROOT = "su -v";
}
