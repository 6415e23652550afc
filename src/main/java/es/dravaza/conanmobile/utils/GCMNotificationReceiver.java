package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;

/**
 * Notificar un mensaje recibido por GCM.
 *
 */
public class GCMNotificationReceiver extends BroadcastReceiver {
    /** Acción de mostrar el mensaje. */
    public static final String DISPLAY_MESSAGE_ACTION =
            "es.dravaza.conanmobile.MOSTRAR_MENSAJE";

    /** Otros datos del intent. */
    public static final String EXTRA_MESSAGE = "conan_msg";

    /**
     * Procesar el intent de entrada.
     *
     * @param context El contexto para iniciar la actividad.
     * @param intent  El intent de entrada, que contiene la acción a realizar.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Extraer el mensaje
        String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);

        //Mostrar la notificación
        NotificationsFactory.getNotification(context,
                context.getString(R.string.gcm_title_message), R.drawable.envelope,
                NotificationGenerator.ID_GCM, NotificationGenerator.Type.GCM, newMessage);

    }

    /**
     * Construye el intent con la acción {@link #DISPLAY_MESSAGE_ACTION} y el
     * mensaje recibido como dato extra.
     *
     * @param newMessage El mensaje a mostrar.
     * @return Intent Acción para ejecutar.
     */
    public static Intent createIntent(final String newMessage) {
        // Builds the intent this receiver handles. The message travels under EXTRA_MESSAGE, which
        // onReceive reads back and shows as a GCM notification using the gcm_title_message title.
        // Senders must use DISPLAY_MESSAGE_ACTION so the receiver matches it.
        final Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, newMessage);
        return intent;
    }

}
