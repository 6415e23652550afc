package es.dravaza.conanmobile.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.ConanMobileActivity;
import es.dravaza.conanmobile.R;

/**
 * Implementación del generador de notificaciones para el Jelly Bean,
 * la nueva vision de notificaciones.
 * 
 */
final class JellyNotificationGenerator extends PreJellyNotificationGenerator
{

    /**
     * EN: Show notification of install packages event.
     * 
     * ES: Muestra una notificación de instalación.
     * 
     * @param context Caller context
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     * @param extra The text shown as content of the notification
     */
    @Override
    public void notifyInstallEvent(Context context, String title, int icon, int id, String extra)
    {
        NotificationManager mNotificationManager;
        Intent notificationIntent;
        PendingIntent contentIntent;

        Notification notification;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens the main activity on its result page. Unlike the other event intents, this
        // one sets no SINGLE_TOP or CLEAR_TOP flags.
        notificationIntent = new Intent(context, ConanMobileActivity.class);
        notificationIntent.putExtra(INTENT_MAIN_RESULT_PAGE, true);
        // PendingIntent matching ignores extras and intent flags, so the notification id is the
        // request code: each notification keeps its own extras.
        contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // The platform builder is used directly because the factory creates this class only on API
        // 16 and later, where build() exists. extra is the body text.
        notification = getBaseNotification(context, extra, title, icon).setContentTitle(title).setContentIntent(contentIntent).build();
        mNotificationManager.notify(id, notification);
    }

    @Override
    public void notifyWhitelist(Context context, String title, int icon, int id, String number)
    {
        // The notification opens the service page; its action adds the number to the whitelist.
        Intent notificationIntent = new Intent(context, ConanMobileActivity.class);
        notificationIntent.putExtra(INTENT_JUMP_TO_SERVICE, true);
        Intent whiteList = new Intent("es.dravaza.conanmobile.WHITELIST").setPackage(context.getPackageName());
        whiteList.putExtra("NUMBER", number);
        whiteList.putExtra(ID_KEY, id);
        Notification notification = getBaseNotification(context, number, title, icon).setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(icon, context.getString(R.string.whitelist_action),
                        PendingIntent.getBroadcast(context, id, whiteList, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * EN: Generate the base of notifications.
     * 
     * ES: Genera la cabecera del Objeto Notification.
     * 
     * @param context Caller context
     * @param body The content text of the notification
     * @param title The ticker of the notification
     * @param icon The icon of the notification
     * @return The Builder generated.
     */
    private Notification.Builder getBaseNotification(Context context, String body, String title, int icon)
    {
        // Auto-cancel removes the notification once it is tapped. The title appears both as ticker
        // and as content title.
        return new Notification.Builder(context).setAutoCancel(true).setContentText(body).setSmallIcon(icon).setTicker(title);
    }
}
