/*
 * Reacts to outgoing call broadcasts only while the monitoring service runs. It asks
 * WhitelistStore for an alert motive for the dialed number under "calls". If the motive is
 * non-empty and the number is not whitelisted, it stores a CallEvent carrying the motive and
 * number through ServicePersist. If the premium_numbers preference is also on, it posts a
 * notification with id 32, which WhitelistReceiver clears.
 */
package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.monitoring.io.WhitelistStore;
import es.dravaza.conanmobile.service.events.calls.CallEvent;
import es.dravaza.conanmobile.service.persistence.ServicePersist;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

    
        // When extras are missing or the service is not running, the broadcast is ignored.
        if ((intent.getExtras() != null) && ServiceController.isMyServiceRunning(context)) {
            try {
                // This key is the platform's Intent.EXTRA_PHONE_NUMBER.
                final String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                final WhitelistStore whitelistStore = new WhitelistStore();
                //gives the motive to do alert
                final String motive = whitelistStore.getAlertMotive(context, number, "calls");

                if (motive.compareTo("") != 0) {

                    List<String> numberList = whitelistStore.getNumbers(context);
                    boolean whitelisted = false;

                    // Matching uses exact string equality, so the same number written in a
                    // different format counts as not whitelisted.
                    for (String s : numberList) {
                        if (s.equals(number)) {
                            whitelisted = true;
                            break;
                        }
                    }
                    if(!whitelisted) {
                        final Map<String, String> params = new TreeMap<String, String>();
                        params.put("motive", motive);
                        params.put("number", number);
                        // The event is stamped with the time the broadcast was received, in epoch
                        // milliseconds.
                        ServicePersist.insert(context, new CallEvent(System.currentTimeMillis(), params));

                        whitelistStore.load(context);
                        // The event is stored regardless; the notification appears only if the
                        // preference, which defaults to false, is enabled.
                        if (Environment.getConfigurationPreferences(context).getBoolean("premium_numbers", false)) {
                            NotificationsFactory.getNotification(context, context.getString(R.string.call_premium_notification), R.drawable.logs_calls, 32, NotificationGenerator.Type.WHITELIST, number);
                        }
                    }
                }
            } catch (final IOException e) {
                // An IOException stops the remaining steps; it is logged and not rethrown.
                ComLog.e("OutgoingCallReceiver", "Error while checking if the call was to a pay number", e);
            }
        }
    }
}
