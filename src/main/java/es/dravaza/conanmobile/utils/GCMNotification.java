/*
 * Turns an incoming push broadcast into a user notification. The text in the conan_msg extra is
 * passed to NotificationsFactory with a fixed title string, the envelope icon, the GCM id and the
 * GCM type. Nothing is stored.
 */
package es.dravaza.conanmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;

/**
 * WE USE GOOGLE CLOUD CLIENT MESSENGER
 * TO DO NEWS AND WARNINGS ABOUT CONAN
 * TEXT IS INCLUDED ON INTENT
 * AND INSIDE A STRING XML
 */

public class GCMNotification extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Bundle.getString returns null when conan_msg is absent, and that null is passed on as
        // the message.
        final String message = intent.getExtras().getString("conan_msg");
        NotificationsFactory.getNotification(context, context.getString(R.string.gcm_title_message), R.drawable.envelope, NotificationGenerator.ID_GCM, NotificationGenerator.Type.GCM, message);

    }
}
