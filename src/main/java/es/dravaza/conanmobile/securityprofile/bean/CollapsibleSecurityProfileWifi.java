/*
 * Collects Wi-Fi configurations into one collapsible profile entry and tags each with a bit set of
 * problem flags. Callers add a configuration once per problem found, then read back the map from
 * each configuration to its combined flags.
 */
package es.dravaza.conanmobile.securityprofile.bean;

import android.net.wifi.WifiConfiguration;

import java.util.HashMap;
import java.util.Map;

public class CollapsibleSecurityProfileWifi extends SecurityProfileEntry {
    public static final int FLAG_REPEATED = 1;
    public static final int FLAG_WEP = 1 << 1;
    public static final int FLAG_NO_SEC = 1 << 2;
    public static final int FLAG_HIDDEN = 1 << 3;
    private final transient Map<WifiConfiguration, Integer> mInsecureWifis = new HashMap<WifiConfiguration, Integer>();

    public CollapsibleSecurityProfileWifi(String info, DangerLevel dangerLevel) {
        super(info, "", dangerLevel);

    }

    /**
     * Repeated calls for the same key OR the flags together: adding FLAG_REPEATED (1) and then
     * FLAG_NO_SEC (4) stores 5.
     */
    public void add(WifiConfiguration configuration, int flag) {
        if (mInsecureWifis.containsKey(configuration)) {
            mInsecureWifis.put(configuration, mInsecureWifis.get(configuration) | flag);
        } else {
            mInsecureWifis.put(configuration, flag);
        }
    }

    public int getCount() {
        return mInsecureWifis.size();
    }

    public Map<WifiConfiguration, Integer> getWifis() {
        return mInsecureWifis;
    }
}
