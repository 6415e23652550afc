package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import es.dravaza.conanmobile.controllers.ServiceController;

/**
 * Receiver para eventos originados por el reinicio del dispositivo
 * <br/>
 * <p> Este es el receiver para eventos broadcast originados por el evento de
 * reinicio a trav&eacute;s de la acci&oacute;n
 * android.intent.action.BOOT_COMPLETED
 */
public class BootEventsReceiver extends BroadcastReceiver {

    /**
     * Procesar el intent de entrada.
     *
     * @param context El contexto para iniciar la actividad.
     * @param intent  El par&aacute;metro de entrada, que contendr&aacute; la
     *                acci&oacute;n para ejecutar.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Reads the user's monitoring switch. If the preference was never written, it defaults to
        // true, so monitoring starts after boot unless the user turned it off.
        SharedPreferences pref = Environment
                .getConfigurationPreferences(context);

        boolean monitoringService = pref.getBoolean(
                "prefMonitoringService",
                true);

        if (monitoringService) {
            // From API 26 (O) a receiver may not start a background service, so
            // startForegroundService is used there. That method does not exist below API 26, so
            // older versions keep startService.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, ServiceController.class));
            } else {
                context.startForegroundService(new Intent(context, ServiceController.class));
            }

        }

    }
}
