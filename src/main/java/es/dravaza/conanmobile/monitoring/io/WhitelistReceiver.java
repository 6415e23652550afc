/*
 * Handles a broadcast that adds a phone number to the whitelist. It first cancels the notification
 * whose id matches the id extra. If a non-null NUMBER extra is present, it loads a fresh
 * WhitelistStore, adds an Allowed entry and shows a confirmation toast. Otherwise it shows an
 * error toast.
 */
package es.dravaza.conanmobile.monitoring.io;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.monitoring.io.sqlite.Allowed;

/**
 * Receptor de eventos de listas blancas.
 * 
 */
public class WhitelistReceiver extends BroadcastReceiver {

    private transient Allowed entry;

    /**
     * Any exception while getting the service or cancelling is logged and swallowed, so onReceive
     * still goes on to whitelist the number.
     */
    private static void cancelNotification(final Context context, final int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch (final Exception e) {
            ComLog.e("WhitelistReceiver", "ERROR AL CANCELAR NOTIFICACION");
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	
        ComLog.d("WhitelistReceiver", "Hemos recibido un evento para la lista blanca: " + intent + " - extras: " + intent.getExtras());
        final WhitelistStore whitelistStore = new WhitelistStore();
        //CLEAR NOTIFICATIONS
        if (intent.hasExtra("id") && intent.getExtras().getInt("id") == 32) {
            // Only ids 32 and 64 are cancelled; any other id, or no id, leaves notifications
            // alone. OutgoingCallReceiver posts its alert with id 32.
            WhitelistReceiver.cancelNotification(context, 32);
        } else if (intent.hasExtra("id") && intent.getExtras().getInt("id") == 64) {
            WhitelistReceiver.cancelNotification(context, 64);
        }

        // A missing NUMBER extra skips loading the store entirely and only shows the error toast.
        if (intent.hasExtra("NUMBER")) {
            whitelistStore.load(context);
            String tmp = intent.getExtras().getString("NUMBER");
            if(tmp != null){
                // The entry kept in the field is used only within this call.
                entry = new Allowed(intent.getExtras().getString("NUMBER"));
                whitelistStore.add(context, entry);
                Toast.makeText(context, R.string.whitelist_toast, Toast.LENGTH_LONG).show();
            }
            else {
                // A NUMBER key whose value is null gets the same error toast as a missing key.
                Toast.makeText(context, R.string.whitelist_toast_error, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(context, R.string.whitelist_toast_error, Toast.LENGTH_LONG).show();
        }
    }

}
