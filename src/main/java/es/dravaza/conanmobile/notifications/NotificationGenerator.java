package es.dravaza.conanmobile.notifications;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Define the common functionality for all the android versions.
 * 
 */
public interface NotificationGenerator
{
    
    public static final String ID_KEY = "id"; 
    
    public static final String EXTRA_MESSAGE = "message"; 
    
    /**
     * Boolean extras set to true on intents to ConanMobileActivity. main_page is used for install
     * and lost events, jump_to_service for plain events, and launch_analysis for the alert popup's
     * positive button.
     */
    public static final String INTENT_MAIN_RESULT_PAGE = "main_page";
    
    public static final String INTENT_JUMP_TO_SERVICE = "jump_to_service";
    
    public static final String INTENT_LAUNCH_ANALYSIS = "launch_analysis";

    /**
     * Notification ids. Each is a distinct power of two (1, 2, 4, 8, 16, 128, 256), so notifying
     * under one id replaces only the earlier notification of that same kind.
     */
    public final static int ID_FILES = 1;

    public final static int ID_WIFI = 2;

    public final static int ID_MISS_INSTALL = 4;

    public final static int ID_GCM = 16;

    public final static int ID_DANG_IP = 128;

	public final static int ID_BLACKLIST = 256;

    /**
     * Deprecated but still holds 8. A new id given the value 8 would replace notifications posted
     * under this one.
     */
    @Deprecated
	public final static int ID_INSTALL = 8;

    /**
     * NotificationsFactory dispatches on these values. PREFERENCES is routed to notifyBlacklist.
     */
    public enum Type
    {
        LOST_EVENT, GCM, EVENT, PREFERENCES, INSTALL_EVENT, WHITELIST
    }

    /**
     * From Jelly Bean on, extra becomes the notification body. Before that it is only logged.
     */
    public void notifyInstallEvent(Context mContext, String title, int icon, int id, String extra);

    /**
     * A call to a premium number, with an action that adds the number to the whitelist.
     */
    public void notifyWhitelist(Context context, String title, int icon, int id, String number);

    /**
     * EN: Show notification of lost event.
     * 
     * ES: Muestra una notificación de evento perdido.
     * 
     * @param context Caller context
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     */
    public void notifyLostEvent(Context context, String title, int icon, int id);

    /**
     * EN: Show notification of GCM event.
     * 
     * ES: Muestra una notificación de un evento de GCM.
     * 
     * @param context Caller context
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     * @param extra Contains the content that will be showed as notification.
     */
    public void notifyGcm(Context context, String title, int icon, int id, String extra);

    /**
     * EN: Show notification of an event.
     * 
     * ES: Muestra una notificación de un evento.
     * 
     * @param context Caller context
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     */
    public void notifyEvent(Context context, String title, int icon, int id);
	
	/**
     * EN: Show notification of blacklist.
     * 
     * ES: Muestra una notificación de lista negra.
     * 
     * @param context Caller context
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     */
    public void notifyBlacklist(Context context, String title, int icon, int id);

    /**
     * 
     * @param context Caller context
     * @param licenseHtml The license to show, as HTML text.
     */
    public void showLicensePopup(Context context, String licenseHtml);

    /**
     * EN: Shows an alert popup.
     * 
     * ES: Muestra un popup.
     * 
     * @param context The context of the caller.
     * @param title The title of the dialog
     * @param message The body of the dialog
     * @param icon The icon of the dialog
     * @param buttons Buttons of the dialog
     * @param html Whether the body is HTML
     */
    public void showAlertPopup(Context context, String title, String message, Drawable icon, int[] buttons, boolean html);
}
