/*
 * Forces a reload of a Wi-Fi loader whenever connectivity, Wi-Fi network IDs or Wi-Fi state
 * change. The constructor registers the receiver on the loader's context itself, so creating an
 * instance is enough to start getting broadcasts.
 */
package es.dravaza.conanmobile.securityprofile.refreshers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import es.dravaza.conanmobile.securityprofile.loaders.CollapsibleWifiLoader;

/**
 * 
 * BroadcastReceiver that refresh the loader on connectivity change.
 *
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private final transient CollapsibleWifiLoader mLoader;

    public ConnectivityReceiver(CollapsibleWifiLoader loader) {
        mLoader = loader;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // mLoader is assigned before registration, so an early broadcast never finds it null.
        mLoader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every matching broadcast triggers a reload, whatever the intent's extras say.
        mLoader.onContentChanged();
    }
}
