/*
 * Builds status-bar notifications and alert and license popups; NotificationsFactory uses it below
 * Jelly Bean, and JellyNotificationGenerator extends it to replace the install and whitelist
 * notifications. Each notify method takes the NotificationManager and builds an Intent to an
 * activity with a flag extra. It wraps that Intent in a PendingIntent, finishes the notification
 * through generateBaseNotification, and posts it under id, so a later post with the same id
 * replaces it. Install and whitelist requests fall back to notifyEvent. The class holds no mutable
 * state, so its methods can be called in any order.
 */
package es.dravaza.conanmobile.notifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import es.dravaza.conanmobile.ConanMobileActivity;
import es.dravaza.conanmobile.LicenseActivity;
import es.dravaza.conanmobile.MessageDisplayerActivity;
import es.dravaza.conanmobile.PreferenceSettingsActivity;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;

/**
 * <p>
 * Compatible pre-jellyBean notification generator
 * </p>
 */
class PreJellyNotificationGenerator implements NotificationGenerator
{
    private static final String LOGTAG = "Notifications; NotificationGenerator";
    /**
     * API level of Android 5.1; showAlertPopup checks the overlay permission only above it,
     * because Settings.canDrawOverlays exists from API 23.
     */
    public static final int LOLLIPOP_5_1_API_LEVEL = 22;

    /**
     * The extra text is only logged here, and the call becomes a plain event, so tapping opens the
     * service page rather than the result page the Jelly Bean subclass targets.
     */
    @Override
    public void notifyInstallEvent(Context mContext, String title, int icon, int id, String extra)
    {
        ComLog.d(LOGTAG, "El campo extra (" + extra + ") es ignorado en esta versi\u00f3n del dispositivo");
        notifyEvent(mContext, title, icon, id);
    }

    /**
     * The number is dropped, so no whitelist action is offered; the Jelly Bean subclass overrides
     * this to add one.
     */
    @Override
    public void notifyWhitelist(Context context, String title, int icon, int id, String number)
    {
        // As with install events, these versions show a plain event.
        notifyEvent(context, title, icon, id);
    }

    /**
     * Tapping opens ConanMobileActivity with INTENT_MAIN_RESULT_PAGE set to true.
     */
    @Override
    public void notifyLostEvent(Context mContext, String title, int icon, int id)
    {
        NotificationManager mNotificationManager;
        Intent notificationIntent;
        PendingIntent contentIntent;

        Notification notification;
        NotificationCompat.Builder builder;

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationIntent = new Intent(mContext, ConanMobileActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running ConanMobileActivity and clears activities
        // above it, so the extra reaches that instance through onNewIntent instead of stacking a
        // new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(INTENT_MAIN_RESULT_PAGE, true);
        // The id doubles as the request code because PendingIntent matching ignores extras;
        // FLAG_UPDATE_CURRENT then writes this intent's extras into any matching PendingIntent.
        contentIntent = PendingIntent.getActivity(mContext, id, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder = generateBaseNotification(mContext, title, icon).setContentIntent(contentIntent);
        notification = builder.getNotification();
        mNotificationManager.notify(id, notification);
    }

    @Override
    public void notifyGcm(Context context, String title, int icon, int id, String message)
    {
        NotificationManager mNotificationManager;
        NotificationCompat.Builder builder;
        Intent notificationIntent;
        PendingIntent contentIntent;

        Notification notification;
        // Mostrar la notificación recibida por el servicio de GCM

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The message reaches the user through the intent MessageDisplayerActivity.createIntent
        // builds from it; the notification itself shows only the title.
        notificationIntent = MessageDisplayerActivity.createIntent(message, context);

        contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = generateBaseNotification(context, title, icon).setContentIntent(contentIntent);
        notification = builder.getNotification();
        mNotificationManager.notify(id, notification);
    }

    /**
     * Shared fallback for install and whitelist events; tapping opens ConanMobileActivity with
     * INTENT_JUMP_TO_SERVICE set.
     */
    @Override
    public void notifyEvent(Context context, String title, int icon, int id)
    {
        NotificationManager mNotificationManager;
        Intent notificationIntent;
        PendingIntent contentIntent;

        Notification notification;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationIntent = new Intent(context, ConanMobileActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(INTENT_JUMP_TO_SERVICE, true);
        contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        notification = generateBaseNotification(context, title, icon)
                        .setContentIntent(contentIntent).getNotification();
        mNotificationManager.notify(id, notification);
    }
    
    @Override
    public void notifyBlacklist(Context context, String title, int icon, int id)
    {
        NotificationManager mNotificationManager;
        Intent notificationIntent;
        PendingIntent contentIntent;

        Notification notification;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Unlike the other notifications, this one opens PreferenceSettingsActivity, with the
        // scroll_blacklist extra set to true.
        notificationIntent = new Intent(context, PreferenceSettingsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("scroll_blacklist", true);
        contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = generateBaseNotification(context, title, icon).setContentIntent(contentIntent).getNotification();
        mNotificationManager.notify(id, notification);
    }
    

    @Override
    public void showAlertPopup(final Context ctx, String title, String message, Drawable icon, int[] buttons, boolean htmlBody)
    {
        // The theme wrapper gives the dialog the DravazaWhite style regardless of ctx's own theme.
        // ctx need not be an Activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
        		new ContextThemeWrapper(ctx, R.style.DravazaWhite));
        // htmlBody chooses between rendering message through Html.fromHtml and setting it as plain
        // text; title and icon are the same either way.
        if (htmlBody)
        {
	        alertDialogBuilder
	        .setMessage(Html.fromHtml(message))
	        .setTitle(title)
	        .setIcon(icon);
        }
        else
        {
	        alertDialogBuilder
	        .setMessage(message)
	        .setTitle(title)
	        .setIcon(icon);
        }
        // Back key and outside touches do not close the dialog; only its buttons do.
        alertDialogBuilder.setCancelable(false);

        // Each entry is matched against the three DialogInterface button constants; other values
        // add nothing, and a repeated constant sets the same button again, the later listener
        // replacing the earlier.
        for (int j = 0; j < buttons.length; j++)
        {
            if (buttons[j] == DialogInterface.BUTTON_NEGATIVE)
                alertDialogBuilder.setNegativeButton(ctx.getString(R.string.dialogs_close),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                });
            if (buttons[j] == DialogInterface.BUTTON_POSITIVE)
                alertDialogBuilder.setPositiveButton(ctx.getString(R.string.analyze_installed_ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        // NEW_TASK is needed because ctx may not be an Activity;
                                        // INTENT_LAUNCH_ANALYSIS is set for ConanMobileActivity to
                                        // read.
                                        Intent resultPage = new Intent(ctx, ConanMobileActivity.class);
                                        resultPage.putExtra(INTENT_LAUNCH_ANALYSIS, true);
                                        resultPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ctx.startActivity(resultPage);
                                    }
                                });
            if (buttons[j] == DialogInterface.BUTTON_NEUTRAL)
                alertDialogBuilder.setNeutralButton(ctx.getString(android.R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        // Same as the positive button but without any extra.
                                        Intent resultPage = new Intent(ctx, ConanMobileActivity.class);
                                        resultPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ctx.startActivity(resultPage);
                                    }
                                });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        // A dialog shown from a non-Activity context needs a system window type; from Android 8.0
        // (O) apps must use TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        else
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // the alert dialog can only be shown if the app draw over other apps
        // popup is enabled
        if (Build.VERSION.SDK_INT > LOLLIPOP_5_1_API_LEVEL)
        {
            // Without the draw-over-apps permission the dialog is created but not shown, and
            // nothing reports it; on API 22 and below there is no runtime check, so it is always
            // shown.
            if (Settings.canDrawOverlays(ctx))
                alertDialog.show();
        }
        else
            alertDialog.show();
    }

    @Override
    public void showLicensePopup(Context context, String license)
    {
        Intent currentIntent = new Intent(context, LicenseActivity.class);
        // The extra "License" carries the license HTML that LicenseActivity shows.
        currentIntent.putExtra("License", license);

        // Starting an activity from a non-Activity context throws unless NEW_TASK is set.
        currentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(currentIntent);
    }

    /**
     * <p>
     * Creates a base notification with the given title, icon and context.
     * </p>
     * 
     * @param context the context of the creator activity
     * @param title the text to be set as title and ticker of the notification
     * @param icon the small icon of the notification
     * @return a builder to set the rest of notification's parameters.
     */
    private NotificationCompat.Builder generateBaseNotification(Context context, String title, int icon)
    {
        // setWhen stamps the current time and setAutoCancel removes the notification once tapped;
        // title serves as both content title and ticker, and no content text is set.
        return new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                        .setContentTitle(title).setSmallIcon(icon).setTicker(title);
    }
}
