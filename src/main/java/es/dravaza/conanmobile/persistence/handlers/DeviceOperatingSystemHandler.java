package es.dravaza.conanmobile.persistence.handlers;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import es.dravaza.conanmobile.utils.HashUtils;
import es.dravaza.conanmobile.utils.ShellCommands;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Managed the retrieval of device operating system information.
 */
public class DeviceOperatingSystemHandler {
    /**
     * Key for rom identifier.
     */
    public static final String RESULT_KEY_ROM_ID = "romIdentifier";
    /**
     * Key for incremental element.
     */
    public static final String RESULT_KEY_INCREMENTAL = "incremental";
    /**
     * Key for Sdk int.
     */
    public static final String RESULT_KEY_SDK_INT = "supportedApiLevel ";
    /**
     * Key for release key.
     */
    public static final String RESULT_KEY_RELEASE = "operatingSystemVersion";

    /**
     * Key for kernel.
     */
    public static final String RESULT_KEY_KERNEL = "kernel";
    /**
     * Key for MAC.
     */
    public static final String RESULT_KEY_WIFIMAC = "wifiMacHash";
    /**
     * Key for device serial number.
     */
    public static final String RESULT_KEY_SN = "serialNumberHash";

    /**
     * Key for brand attribute.
     */
    public static final String RESULT_KEY_BRAND = "brand";

    /**
     * Key for model attribute.
     */
    public static final String RESULT_KEY_MODEL = "model";

    /**
     * Key for rom fingerprint.
     */
    public static final String RESULT_KEY_ROM_FINGERPRINT = "romFingerPrint";
    /**
     * Serial number.
     */
    private transient String devSerial;
    /**
     * Operating system version.
     */
    private final transient String operatingSystemVersion;
    /**
     * Android OS identifier.
     */
    private final transient String romIdentifier;
    /**
     * Build incremental version.
     */
    private final transient String incremental;
    /**
     * Sdk identifier.
     */
    private final transient int supportedAPILevel;
    /**
     * Android rom brand.
     */
    private final transient String devBrand;
    /**
     * Android rom model.
     */
    private final transient String devModel;
    /**
     * Android rom fingerprint.
     */
    private final transient String romFingerPrint;
    /**
     * Kernel identifier.
     */
    private transient String kernel;
    /**
     * MAC address.
     */
    private transient String wifiMac;
    /**
     * Context reference to read information from the device.
     */
    private final transient Context context;

    /**
     * Basic constructor.
     *
     * @param mainActivity Context object
     */
    public DeviceOperatingSystemHandler(final Context mainActivity) {
        this.romIdentifier = Build.ID;
        this.incremental = Build.VERSION.INCREMENTAL;
        this.supportedAPILevel = Build.VERSION.SDK_INT;
        this.operatingSystemVersion = Build.VERSION.RELEASE;
        // getKernel does not use the context, so it can run before context is assigned. Since
        // kernel is still null here, the shell command runs once.
        this.kernel = getKernel();
        this.context = mainActivity;
        // getWifiMac reads this.context, so it must run after the assignment above.
        this.wifiMac = this.getWifiMac();
        if (this.wifiMac != null) {
            // Only a hash of the MAC is kept, never the raw address.
            this.wifiMac = HashUtils.stringtoSHA1(this.getWifiMac().getBytes());
        } else {
            //Sorry, no hay wifi: the empty value leaves the MAC hash out of getSOValues.
            this.wifiMac = "";
        }
        //Only level 9 of the SDK onwards.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            this.devSerial = HashUtils.stringtoSHA1(Build.SERIAL.getBytes());
        } else {
            this.devSerial = "";
        }
        //Set the phone info.
        this.devBrand = Build.BRAND;
        this.devModel = Build.MODEL;
        this.romFingerPrint = Build.FINGERPRINT;

    }

    /**
     * Obtains the MAC of the device.
     */
    private String getWifiMac() {
        // getConnectionInfo can report a null MAC, which the constructor handles.
        final WifiManager wifiData = (WifiManager) this.context
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo;
        wifiInfo = wifiData.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Query to get the operating system features.
     */
    public final String getKernel() {
        if (this.kernel == null) {
            // The command output is cached, so later calls return the first result.
            this.kernel = ShellCommands.launchCommand("cat /proc/version");
        }
        return this.kernel;
    }

    /**
     * Returns the romIdentifier.
     */
    public String getRomIdentifier() {
        return this.romIdentifier;
    }

    /**
     * Returns the incremental.
     */
    public String getIncremental() {
        return this.incremental;
    }

    /**
     * Returns the supportedAPILevel.
     */
    public int getSupportedAPILevel() {
        return this.supportedAPILevel;
    }

    /**
     * @return Operating system supported version.
     */
    public String getOperatingSystemVersion() {
        return this.operatingSystemVersion;
    }

    /**
     * Gets the operating system values in a map for an easier parsing.
     *
     * @return OS values
     */
    public Map<String, String> getSOValues() {
        // accessOrder is false, so entries keep insertion order and the map lists keys in the
        // order they are put below.
        final Map<String, String> result = new LinkedHashMap<String, String>(
                10, 0.75f, false);
        result.put(RESULT_KEY_MODEL, devModel);
        result.put(RESULT_KEY_SDK_INT, String.valueOf(supportedAPILevel));
        // The serial and MAC entries are left out when empty, so consumers must not expect every
        // key.
        if (this.devSerial != null && !this.devSerial.equals("")) {
            result.put(RESULT_KEY_SN, devSerial);
        }
        if (this.wifiMac != null && !this.wifiMac.equals("")) {
            result.put(RESULT_KEY_WIFIMAC, wifiMac);
        }
        result.put(RESULT_KEY_ROM_FINGERPRINT, romFingerPrint);
        result.put(RESULT_KEY_BRAND, devBrand);
        result.put(RESULT_KEY_INCREMENTAL, incremental);
        result.put(RESULT_KEY_KERNEL, kernel);
        result.put(RESULT_KEY_RELEASE, operatingSystemVersion);
        result.put(RESULT_KEY_ROM_ID, romIdentifier);
        return result;
    }
}
