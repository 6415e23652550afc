/*
 * Broadcast receiver that holds a partial wake lock while it shows an out-of-date analysis alert
 * popup and then calls ServiceController.setAnaNotice. It does both only when the service is
 * reported running and a controller was supplied at construction.
 */
package es.dravaza.conanmobile.common.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.notifications.NotificationsFactory;

@SuppressWarnings("deprecation")
public class AnaOutOfDateNotice extends BroadcastReceiver {

	public static final int REQ_CODE = 43;
	
	public static final String ACTION = "es.dravaza.conanmobile.UPDATE_ANA_NOTICE";
	
	private ServiceController parentService;
	
	public AnaOutOfDateNotice(ServiceController sc) {
		this.parentService = sc;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"conanMobile:AnaOutDate");
		wl.acquire();
		
		// The finally block releases the wake lock even if building the popup or calling
		// setAnaNotice throws.
		try {
			// A receiver built with a null controller only takes and releases the lock.
			if (ServiceController.isMyServiceRunning(context) && parentService != null) {
				NotificationsFactory.getAlertPopup(context, context.getString(R.string.analysis_out_of_date_title),
							context.getString(R.string.analysis_out_of_date_text),
							context.getResources().getDrawable(R.drawable.ic_launcher), 
							new int[]{-1, -2, 0});
				ServiceController.setAnaNotice(context);
			}
		} finally {
			wl.release();
		}
	}

}
