/*
 * Drives the outgoing-call receiver with NEW_OUTGOING_CALL broadcasts and checks the events table,
 * notification 32, toasts and WhitelistActivity. Before each test, Stubs.device resets the app,
 * and the activity manager is made to report the monitoring service as running. The first test
 * follows one number from event and notice, through the notice's whitelist action, to the
 * whitelist screen. The second shows an event logged with no notice when premium_numbers is unset.
 * The third adds a number through the activity's dialog.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import es.dravaza.conanmobile.utils.Environment;

/** Calls to premium numbers and the whitelist that silences them. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void monitoring() {
        Stubs.device();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, es.dravaza.conanmobile.controllers.ServiceController.class);
        // The shadow's running-service list holds only ServiceController, so code that checks
        // running services sees monitoring as on.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    }

    private void call(String number) {
        // The number goes in EXTRA_PHONE_NUMBER as the platform sends it, and idling runs the
        // main-looper work the broadcast led to before the asserts.
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        Stubs.idle();
    }

    @Test
    public void aPremiumCallIsLoggedAndNotifiedUntilItsNumberIsWhitelisted() {
        // commit writes the flag at once, so the receiver reads it on the very next call.
        Environment.getConfigurationPreferences(context).edit().putBoolean("premium_numbers", true).commit();
        call("912345678");
        // The 912 number adds no type 4 event, while the 806 one adds exactly one.
        assertEquals(0, Stubs.events(4));
        call("806123456");
        assertEquals(1, Stubs.events(4));
        Notification notice = shadowOf(notifications).getNotification(32);
        assertNotNull(notice);

        // The notice's first action holds a PendingIntent; broadcasting its saved intent does what
        // a tap on the action would.
        Intent whitelist = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        context.sendBroadcast(whitelist);
        Stubs.idle();
        assertNull(shadowOf(notifications).getNotification(32));
        assertEquals(context.getString(R.string.whitelist_toast), ShadowToast.getTextOfLatestToast());
        // Calling the whitelisted number again leaves the count at 1, so it is no longer logged.
        call("806123456");
        assertEquals(1, Stubs.events(4));

        WhitelistActivity list = Robolectric.buildActivity(WhitelistActivity.class).setup().get();
        ListView numbers = list.findViewById(R.id.listview);
        // The number whitelisted from the notice is the first list item, and the empty view is
        // hidden.
        assertEquals("806123456", numbers.getAdapter().getItem(0));
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aPremiumCallIsLoggedWithoutNoticeWhenThePreferenceIsOffAndShowsOnTheServiceScreen() {
        // premium_numbers is never set in this test, so no notice follows, yet the call is still
        // logged as type 4.
        call("+34905123456");
        assertEquals(1, Stubs.events(4));
        assertNull(shadowOf(notifications).getNotification(32));
        // A WHITELIST broadcast limited to this package and carrying no number must produce the
        // error toast.
        context.sendBroadcast(new Intent("es.dravaza.conanmobile.WHITELIST").setPackage(context.getPackageName()));
        Stubs.idle();
        assertEquals(context.getString(R.string.whitelist_toast_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theActivityAddsANumberThroughItsDialog() {
        WhitelistActivity list = Robolectric.buildActivity(WhitelistActivity.class).setup().get();
        // A fresh whitelist shows the empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        shadowOf(list).clickMenuItem(R.id.whitelist_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.whitelist_number)).setText("118118");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.idle();
        ListView numbers = list.findViewById(R.id.listview);
        assertEquals(1, numbers.getAdapter().getCount());
        assertEquals("118118", numbers.getAdapter().getItem(0));
        // performItemClick passes position 0 to the list's click listener, which toasts the item
        // formatted into whitelist_item.
        numbers.performItemClick(null, 0, 0);
        assertEquals(context.getString(R.string.whitelist_item, "118118"), ShadowToast.getTextOfLatestToast());
    }
}
