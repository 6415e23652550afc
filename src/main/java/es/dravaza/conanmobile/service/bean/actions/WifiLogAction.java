/*
 * Logs a Wi-Fi connection. The message is the printDate time followed by the wifi template filled
 * with the SSID read from the trigger map.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.Context;

import es.dravaza.conanmobile.R;

import java.util.Map;

/**
 * Log action for wifi connections
 * 
 */
public class WifiLogAction extends LogAction {

	public static final String KEY_SSID = "ssid";

	public WifiLogAction(long time, Map<String, String> trigger) {
		super(time, WIFIS, trigger);
	}

	public String getSSID() {
		return getTrigger().get(KEY_SSID);
	}

	@Override
	protected String generateLogMessage(Context context) {
		return super.printDate(getTime()) + " - " + context.getString(R.string.log_wifi_message, getSSID());
	}
}
