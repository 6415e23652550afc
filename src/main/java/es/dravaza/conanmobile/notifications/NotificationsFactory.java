package es.dravaza.conanmobile.notifications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import es.dravaza.conanmobile.common.ComLog;

/**
 * 
 * Factory of content (popup and notifications) for several scenarios.
 * 
 */
public final class NotificationsFactory
{
    private static final String LOGTAG = "Notification; NotificationsFactory";
    /**
     * Created once on first use and then reused. The SDK level cannot change while the process
     * runs, so the choice made at that point stays valid.
     */
    private static NotificationGenerator generator = null;

    private NotificationsFactory()
    {
    }

    private static void initGenerator()
    {
        if (generator == null)
        {
            // Below API 16 the compat builder is used. From 16 the subclass overrides only
            // notifyInstallEvent, so every other notification and both popups still come from the
            // pre-Jelly Bean code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                generator = new PreJellyNotificationGenerator();
            else
                generator = new JellyNotificationGenerator();
        }
    }

    /**
     * EN: Factory Method that shows the correct Notification for the scenario with
     * the title and the message.
     * 
     * ES: Método factoría que muestra la notificación correcta para el escenario
     * con el título específico y el mensaje.
     * 
     * @param popContext Caller context on the builder methods.
     * @param title The title of the notification
     * @param icon The icon of the notification
     * @param id The id of the notification
     * @param type The type of the notification that needs to be shown.
     * @param extra Extra content of the notification
     */
    public static void getNotification(Context popContext, String title, int icon, int id, NotificationGenerator.Type type, String extra)
    {
        // Build the notification.
        initGenerator();

        ComLog.d(LOGTAG, "Mostrando notificaci\u00f3n!!!!");

        // Switching on a null type throws NullPointerException. extra reaches only the GCM and
        // INSTALL_EVENT handlers.
        switch (type)
        {
            case EVENT:
                generator.notifyEvent(popContext, title, icon, id);
                break;
            case GCM:
                generator.notifyGcm(popContext, title, icon, id, extra);
                break;
            case LOST_EVENT:
                generator.notifyLostEvent(popContext, title, icon, id);
                break;
            case PREFERENCES:
            	generator.notifyBlacklist(popContext, title, icon, id);
            	break;
            case INSTALL_EVENT:
                generator.notifyInstallEvent(popContext, title, icon, id, extra);
                break;
            case WHITELIST:
                generator.notifyWhitelist(popContext, title, icon, id, extra);
                break;
            // Reached only if a Type constant is added without a case here. In that case the error
            // is logged and no notification is shown.
            default:
                ComLog.e(LOGTAG, "No se ha encontrado el tipo de notificaci\u00f3n, se devolver\u00e1 null");
                break;
        }
    }

    /**
     * EN: Factory Method that shows the correct dialog/alert for the scenario with
     * the title,the message and the buttons of the dialog.
     * 
     * ES: Método factoría que muestra el Popup correcto para el escenario con el
     * título,el mensaje y los botones para el dialogo.
     * 
     * @param popContext The caller context.
     * @param title The title of the dialog
     * @param message The body of the dialog
     * @param icon The icon of the dialog
     * @param buttons Buttons of the dialog
     */
    public static void getAlertPopup(Context popContext, String title, String message, Drawable icon, int[] buttons)
    {
        initGenerator();
        // false means the message is shown as plain text, tags and all.
        generator.showAlertPopup(popContext, title, message, icon, buttons, false);
    }

    /**
     * EN: Factory method that shows the popup with the license of the desired
     * library.
     * 
     * ES: Método factoría que muestra el Popup con el contenido de la licencia
     * deseada.
     * 
     * @param popContext The caller context.
     * @param licenseHtml The license to show, as HTML text (FileScanner.readLicencesFile).
     */
    public static void getLicensePopup(Context popContext, String licenseHtml)
    {
        initGenerator();
        generator.showLicensePopup(popContext, licenseHtml);
    }
}
