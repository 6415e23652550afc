/*
 * Schedules and cancels the one-shot alarm that re-sends the refresh broadcast to WifiReceiver.
 * Both methods address the same PendingIntent through ALARM_ID and WifiReceiver.createIntent, so
 * each cancels what the other scheduled.
 */
package es.dravaza.conanmobile.cab;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.utils.Environment;

import java.util.Properties;

public class CABCheckerAlarm {

	private static final String LOGTAG = "CAB; CheckerAlarm";

	private static final int ALARM_ID = 30;
	private static final long MILLIS_A_MINUTE = 60 * 1000;
	private static final String KEY_CAB_REFRESH_RATE = "cab.refresh";
	private static final String DEFAULT_INTERVAL = "30";

	private CABCheckerAlarm() {
		// Clase de utilidades, no instanciable
	}

	public static final void resetRefresh(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE only looks up an existing PendingIntent; if one exists, its pending alarm
		// is cancelled and it is reused, otherwise a new one is made.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
				ALARM_ID, WifiReceiver.createIntent(),
				PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent == null) {
			alarmIntent = PendingIntent.getBroadcast(context, ALARM_ID,
					WifiReceiver.createIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			alarmManager.cancel(alarmIntent);
		}
		
		Properties properties = Environment.getProperties(context);
		// The value is in minutes: the default "30" schedules 30 × 60000 = 1,800,000 ms ahead,
		// with the product computed as a long. Zero or less sets no alarm, and since any earlier
		// one was cancelled above, none remains.
		int delay = Integer.parseInt(properties.getProperty(KEY_CAB_REFRESH_RATE, DEFAULT_INTERVAL));
		if (delay < 1) {
			ComLog.i(LOGTAG, "Alarmas deshabilitadas");
		} else {
			long time = System.currentTimeMillis() + delay * MILLIS_A_MINUTE;
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
		}
	}

	public static final void cancelAll(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
				ALARM_ID, WifiReceiver.createIntent(),
				PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null)
			alarmManager.cancel(alarmIntent);
	}
}
