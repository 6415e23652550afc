/*
 * Exercises the monitoring service through one created ServiceController. Joining an open Wi-Fi
 * logs one event and posts a notification that opens the main activity on page 1, while a repeat
 * join logs nothing more. Calling the /etc/hosts file observer logs a watched-file event. Reading
 * a /proc file through Stubs logs only remote connections of known uids, once each. After the
 * service is destroyed nothing more is logged. The second test sends the boot broadcast, looks for
 * the blacklist alarm, and answers the out-of-date reminder.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import es.dravaza.conanmobile.common.alarms.AnaOutOfDateNotice;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.utils.BootEventsReceiver;
import es.dravaza.conanmobile.utils.Environment;

/** The monitoring service: Wi-Fi, watched-file and connection events, logged and notified. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<es.dravaza.conanmobile.controllers.ServiceController> service;

    @Before
    public void startService() {
        Stubs.device();
        service = Robolectric.buildService(es.dravaza.conanmobile.controllers.ServiceController.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Connections of one app uid: the host's own connections may be logged too. */
    private int connections(int uid) {
        // Only rows with type 3 for this uid are counted. Try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(Uri.parse(ServiceProvider.CONTENT_URI + "connections"),
                null, "type = 3 AND origUid = ?", new String[] {Integer.toString(uid)}, null)) {
            return c.getCount();
        }
    }

    private void joinOpenWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration open = new WifiConfiguration();
        // The configured SSID is quoted, while the connection info below uses the bare name.
        open.SSID = "\"CafeLibre\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int id = wifi.addNetwork(open);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setSSID("CafeLibre");
        shadowOf(wifi).setConnectionInfo(info);
        // Unlike the CAB test, this join passes the NetworkInfo as a broadcast extra.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        Stubs.idle();
    }

    @Test
    public void serviceLogsAndNotifiesWifiFileAndConnectionEventsUntilStopped() throws Exception {
        // A created service must already run in the foreground with its notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        joinOpenWifi();
        assertEquals(1, Stubs.events(0));
        // The Wi-Fi event notification's intent opens the main activity on page 1.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class, tap).setup().get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        joinOpenWifi();
        // A second join to the same network must not add an event.
        assertEquals("a repeat is not logged again", 1, Stubs.events(0));

        // The async event controller keeps its FileObservers in a map keyed by path, read
        // reflectively.
        Map<String, FileObserver> watched = ReflectionHelpers.getField(
                Environment.getAsynchronousEventController(context), "fileObservers");
        FileObserver hosts = watched.get("/etc/hosts");
        // An OPEN followed by an ACCESS on /etc/hosts gives one event and notification 1.
        hosts.onEvent(FileObserver.OPEN, null);
        hosts.onEvent(FileObserver.ACCESS, null);
        assertEquals(1, Stubs.events(2));
        assertNotNull(shadowOf(notifications).getNotification(1));

        // Only uid 10050 gets a package; 10999 stays unknown.
        shadowOf(context.getPackageManager()).setPackagesForUid(10050, "com.example.browser");
        shadowOf(context.getPackageManager()).setNameForUid(10050, "com.example.browser");
        Stubs.readConnections(context, Stubs.procFile("93.184.216.34:80", "10050", "93.184.216.35:443", "10050",
                "0.0.0.0:0", "10050", "8.8.8.8:53", "10999"));
        assertEquals("listening sockets are skipped", 2, connections(10050));
        assertEquals("unknown uids are skipped", 0, connections(10999));
        // Reading a connection already logged must not add a row.
        Stubs.readConnections(context, Stubs.procFile("93.184.216.34:80", "10050"));
        assertEquals("a known connection is not logged again", 2, connections(10050));

        service.destroy();
        // Once destroyed, the service no longer hears Wi-Fi broadcasts, so the count stays at 1.
        joinOpenWifi();
        assertEquals(1, Stubs.events(0));
        service = Robolectric.buildService(es.dravaza.conanmobile.controllers.ServiceController.class);
    }

    @Test
    public void bootStartsTheServiceWhichArmsTheBlacklistAlarmAndTheReminderPopsUp() {
        // Earlier starts are cleared so the next started service must come from the boot receiver.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The receiver is called directly instead of through a broadcast.
        new BootEventsReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(es.dravaza.conanmobile.controllers.ServiceController.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean blacklistAlarm = false;
        // The loop scans every scheduled alarm for one whose saved intent has the UPDATE_BLACKLIST
        // action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            blacklistAlarm |= "es.dravaza.conanmobile.UPDATE_BLACKLIST".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(blacklistAlarm);

        ShadowSettings.setCanDrawOverlays(true);
        // The reminder receiver is given a running-service list that includes the monitoring
        // service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, es.dravaza.conanmobile.controllers.ServiceController.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        context.sendBroadcast(new Intent(AnaOutOfDateNotice.ACTION));
        Stubs.idle();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.analysis_out_of_date_title), shadowOf(reminder).getTitle().toString());
        // Pressing the positive button must start an activity with launch_analysis set.
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getBooleanExtra("launch_analysis", false));
    }
}
