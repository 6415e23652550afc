package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.AppLog;
import es.dravaza.conanmobile.notifications.NotificationHelper;
import es.dravaza.conanmobile.notifications.NotificationType;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.monitoring.io.WhitelistStore;
import es.dravaza.conanmobile.service.events.calls.CallEvent;
import es.dravaza.conanmobile.service.dispatch.EventDispatcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

    
        if ((intent.getExtras() != null) && ServiceController.isEnabled(context)) {
            try {
                final String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                final WhitelistStore whitelistStore = new WhitelistStore();
                //gives the motive to do alert
                final String motive = whitelistStore.getAlertMotive(context, number, "calls");

                if (motive.compareTo("") != 0) {

                    List<String> numberList = whitelistStore.getNumbers(context);
                    boolean whitelisted = false;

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
                        EventDispatcher.dispatch(context, new CallEvent(System.currentTimeMillis(), params));

                        whitelistStore.load(context);
                        if (PreferenceUtils.getPreferences(context).getBoolean("premium_numbers", false)) {
                            NotificationHelper.showNotification(context, context.getString(R.string.call_premium_notification), R.drawable.logs_calls, 32, NotificationType.WHITELIST, number);
                        }
                    }
                }
            } catch (final IOException e) {
                AppLog.errorWithCause("OutgoingCallReceiver", "Error while checking if the call was to a pay number", e);
            }
        }
    }
}
