/*
 * Decides, on each broadcast it receives, whether to run the IP check. The active network must be
 * an available Wi-Fi or WiMAX link, Wi-Fi must be enabled, and the current network must pass
 * isSecureWiFi. Only then does it start NetworkCheckerService and schedule the next refresh alarm;
 * any failed check returns with the alarm cancelled. enable and disable switch the receiver
 * component on and off, and enable also fires one refresh at once.
 */
package es.dravaza.conanmobile.cab;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import es.dravaza.conanmobile.common.ComLog;

import java.util.List;

public class WifiReceiver extends BroadcastReceiver {

	private static final String LOGTAG = "CAB; WifiReceiver";

	private static final String REFRESH_ACTION = "es.dravaza.conanmobile.cab.REFRESH";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cancelled first so that an early return leaves no pending refresh, while the success
		// path schedules a fresh one.
		CABCheckerAlarm.cancelAll(context);
		if (intent.getAction().equals(REFRESH_ACTION)) {
			ComLog.d(LOGTAG,"Refresco de conexión");
		}

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager == null) {
			ComLog.wtf(LOGTAG,"No hay acceso al manager de la red");
			return;
		}

		if (!isWifi(manager.getActiveNetworkInfo())) {
			ComLog.d(LOGTAG,"No hay wifi");
			return;
		}

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifi == null || !wifi.isWifiEnabled()) {
			ComLog.d(LOGTAG,"Wifi no habilitada");
			return;
		}

		if (! isSecureWiFi(wifi.getConnectionInfo(), wifi.getConfiguredNetworks())) {
			ComLog.d(LOGTAG, "La wifi es insegura");
			return;
		}

		// Lanzar la comprobación contra CAB
		context.startService(NetworkCheckerService.createIntent(context));
		CABCheckerAlarm.resetRefresh(context);
		return;
	}

	public static Intent createIntent() {
		return new Intent(REFRESH_ACTION);
	}

	/**
	 * Finds the configured entry whose networkId matches the connected network and returns true
	 * only when bit 0 of its allowedKeyManagement is clear. No match or missing data gives false.
	 */
	private boolean isSecureWiFi(WifiInfo wifiInfo, List<WifiConfiguration> configuredWifis) {
		if (wifiInfo == null || configuredWifis == null) {
			return false;
		}

		int netId = wifiInfo.getNetworkId();
		for (WifiConfiguration conf : configuredWifis) {
			if (conf.networkId == netId) {
                    return conf.allowedKeyManagement.get(0) == false;
			}
		}

		return false;
	}

	private boolean isWifi(NetworkInfo activeNetworkInfo) {

		if (activeNetworkInfo == null) {
			return false;
		}

		return activeNetworkInfo.isAvailable()
				&& (ConnectivityManager.TYPE_WIFI == activeNetworkInfo
						.getType() || ConnectivityManager.TYPE_WIMAX == activeNetworkInfo
						.getType());
	}

	/**
	 * The component is enabled before the broadcast is sent, since a disabled receiver would not
	 * get that refresh.
	 */
	public static final void enable(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, WifiReceiver.class);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		context.sendBroadcast(createIntent());
	}

	public static final void disable(Context context) {
		CABCheckerAlarm.cancelAll(context);
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, WifiReceiver.class);
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
