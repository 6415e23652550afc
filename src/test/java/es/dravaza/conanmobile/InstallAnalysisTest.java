/*
 * Checks what the monitoring service does when a package is added while it runs. installed()
 * registers the package through Stubs and broadcasts ACTION_PACKAGE_ADDED. The service's analysis
 * then either opens the install alert and logs an event, or posts a notification. Each test
 * creates the service in @Before and destroys it in @After. Overlay drawing is granted before
 * creation. The second test stops the Stubs server part way through, and @After calls Stubs.server
 * again afterwards.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;


/** A package installed while the monitoring service runs is analysed on its own. */
@RunWith(RobolectricTestRunner.class)
public class InstallAnalysisTest {

    /**
     * Robolectric's controller and the app's own ServiceController share a simple name, so the app
     * class is written fully qualified.
     */
    private ServiceController<es.dravaza.conanmobile.controllers.ServiceController> service;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startService() throws Exception {
        Stubs.device();
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(es.dravaza.conanmobile.controllers.ServiceController.class).create();
    }

    @After
    public void stopService() throws Exception {
        service.destroy();
        Stubs.server();
    }

    private void installed(String pkg) {
        // The package is installed before the broadcast, so it is already known when the service
        // handles the added event.
        Stubs.install(pkg);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    @Test
    public void aThreatShowsTheAlertAndAnEventRow() throws Exception {
        Stubs.server();
        installed("com.example.flashlight");
        // The analysis finishes asynchronously, so the test polls until the alert exists.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.analyze_installed_title), shadowOf(alert).getTitle().toString());
        assertEquals(1, Stubs.events(1));
        // Pressing the positive button must start an activity with launch_analysis set, which asks
        // for a full analysis.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.idle();
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("launch_analysis", false));
    }

    @Test
    public void aSafeAppIsNotifiedAndNoAnswerGivesTheNoConnectionNotice() throws Exception {
        Stubs.server();
        installed("com.example.notes");
        // A safe result only posts notification 8; the next two asserts show it opens no alert and
        // logs no event.
        Stubs.await(() -> shadowOf(notifications).getNotification(8) != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, Stubs.events(1));

        // With the server stopped, the next analysis gets no answer and posts notification 4
        // instead.
        Stubs.stopServer();
        installed("com.example.other");
        Stubs.await(() -> shadowOf(notifications).getNotification(4) != null);
        // A later event notification opens the service page; the no-connection one still opens the results.
        NotificationsFactory.getNotification(context, "wifi", R.drawable.logs_wifi, 2, NotificationGenerator.Type.EVENT, null);
        // This reads notification 4 after the event notification above was built. Its saved intent
        // still asks for the results page and not the service page.
        Intent lost = shadowOf(shadowOf(notifications).getNotification(4).contentIntent).getSavedIntent();
        assertTrue(lost.getBooleanExtra(NotificationGenerator.INTENT_MAIN_RESULT_PAGE, false));
        assertFalse(lost.getBooleanExtra(NotificationGenerator.INTENT_JUMP_TO_SERVICE, false));
    }
}
