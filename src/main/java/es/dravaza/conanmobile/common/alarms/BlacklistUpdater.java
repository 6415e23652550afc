/*
 * Broadcast receiver that holds a partial wake lock while it calls
 * ServiceController.updateBlacklist. The call is made only when the service is reported running
 * and the controller supplied at construction is not null.
 */
package es.dravaza.conanmobile.common.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import es.dravaza.conanmobile.controllers.ServiceController;

@SuppressWarnings("deprecation")
public class BlacklistUpdater extends BroadcastReceiver {

	public static final int REQ_CODE = 42;
	
	public static final String ACTION = "es.dravaza.conanmobile.UPDATE_BLACKLIST";
	
	private ServiceController parentService;
	
	public BlacklistUpdater(ServiceController sc) {
		this.parentService = sc;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"conanMobile:BlacklUpdater");
		wl.acquire();
		
		try {
			if (ServiceController.isMyServiceRunning(context) && parentService != null) {
				ServiceController.updateBlacklist(context);
			}
		} finally {
			// Released in finally so an exception from the update cannot leave the device kept
			// awake.
			wl.release();
		}
	}

}
