/*
 * Runs the public-IP botnet check end to end under Robolectric. join() registers a saved Wi-Fi
 * network with a chosen key management, marks Wi-Fi as the active connection, broadcasts the
 * change and returns the service the app's receiver started. check() then runs that service's
 * onHandleIntent on the test thread. The first test follows a listed address through the logged
 * event, the alert screen, the main activity's events tab and the repeating alarm. It then joins
 * again to show that a second event is logged but no second alert opens. The second test empties
 * cab.txt under Stubs.DATA and restores it in finally, and also shows that an open network starts
 * no check.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import es.dravaza.conanmobile.cab.CABAlertActivity;
import es.dravaza.conanmobile.cab.NetworkCheckerService;

/** The botnet check of the public IP when the device joins a secured Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class CabTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests see what the receiver and the service launched through this shadow's queues of
     * started services and activities; each get call removes the entry it returns.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void device() throws Exception {
        // This runs before every test, so each test starts from the same Stubs device and server
        // setup.
        Stubs.device();
        Stubs.server();
    }

    /** Joins a saved network and lets the receivers hear of it; returns the check it started, if any. */
    private Intent join(int keyMgmt) {
        // Earlier starts are cleared so that the intent returned at the end can only come from
        // this join's broadcast; otherwise a service started before it could be returned instead.
        app.clearStartedServices();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"Casa\"";
        // The key management decides the outcome: WPA_PSK leads to a check, and NONE starts
        // nothing, as the second test asserts.
        network.allowedKeyManagement.set(keyMgmt);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info gets the id that addNetwork returned, so a lookup by network id
        // finds this configuration and its key management.
        shadowOf(info).setNetworkId(wifi.addNetwork(network));
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The broadcast below carries no extras, so the connected Wi-Fi state is available only
        // through the connectivity manager's active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the queued broadcast reach its receivers before the started services are
        // read.
        Stubs.idle();
        // This is null when the receiver started nothing, which is how the open-network case is
        // detected.
        return app.getNextStartedService();
    }

    /** Runs the check the receiver started, as the IntentService's worker thread would. */
    private void check(Intent started) {
        // A join that started nothing returns null and fails here on getComponent, before any
        // service is built.
        assertEquals(NetworkCheckerService.class.getName(), started.getComponent().getClassName());
        NetworkCheckerService service = Robolectric.buildService(NetworkCheckerService.class, started).create().get();
        // onHandleIntent is protected, so it is called reflectively. It runs synchronously, so the
        // asserts after check() see its results without waiting.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
    }

    @Test
    public void aListedAddressOnASecuredWifiAlertsOnceADayAndLogsItsThreats() throws Exception {
        check(join(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(1, Stubs.events(7));
        Intent alert = app.getNextStartedActivity();
        assertEquals(CABAlertActivity.class.getName(), alert.getComponent().getClassName());
        CABAlertActivity screen = Robolectric.buildActivity(CABAlertActivity.class, alert).setup().get();
        assertEquals("IP pública: 127.0.0.1", ((TextView) screen.findViewById(R.id.ip_addr)).getText().toString());
        String content = ((TextView) screen.findViewById(R.id.content)).getText().toString();
        // The full content is the failure message, so a wrong order prints the whole text.
        assertTrue(content, content.indexOf("Zeus") < content.indexOf("Sigue los enlaces"));
        assertTrue(content.contains("www.osi.es"));

        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        // The tag has the form "android:switcher:<pager id>:<position>", which the pager gives the
        // fragment at position 1.
        ExpandableListView events = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(android.R.id.list);
        // The events list is filled asynchronously, so the test polls until its single group
        // appears.
        Stubs.await(() -> events.getExpandableListAdapter().getGroupCount() == 1);
        assertTrue(Stubs.texts(events.getExpandableListAdapter().getGroupView(0, false, null, events))
                .contains("La IP pública 127.0.0.1 aparece infectada: Zeus"));
        // Among the scheduled alarms, one whose saved intent has the REFRESH action shows that the
        // check is scheduled again.
        assertTrue("the check repeats", shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(a -> "es.dravaza.conanmobile.cab.REFRESH"
                        .equals(shadowOf(a.operation).getSavedIntent().getAction())));

        // A second check on the same network in the same day logs another event but opens no new
        // alert.
        check(join(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(2, Stubs.events(7));
        assertNull("alerted once a day", app.getNextStartedActivity());
    }

    @Test
    public void anUnlistedAddressLogsNothingAndAnOpenWifiIsNotChecked() throws Exception {
        Path cab = Stubs.DATA.resolve("cab.txt");
        byte[] listed = Files.readAllBytes(cab);
        // The list keeps only a comment line, so the public IP matches no entry.
        Files.write(cab, "# nobody listed\n".getBytes(StandardCharsets.UTF_8));
        try {
            check(join(WifiConfiguration.KeyMgmt.WPA_PSK));
            assertEquals(0, Stubs.events(7));
            assertNull(app.getNextStartedActivity());
        } finally {
            // The original bytes are written back even when an assertion fails, so other tests
            // still see the listed address.
            Files.write(cab, listed);
        }
        // This runs outside the try because an open network must start no check whatever the list
        // holds.
        assertNull(join(WifiConfiguration.KeyMgmt.NONE));
    }
}
