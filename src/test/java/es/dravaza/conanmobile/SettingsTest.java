/*
 * Tests for the settings screen reached from the main menu. Each test starts from openSettings,
 * which resets app state with Stubs.device, opens the main activity, follows the settings menu
 * item and builds PreferenceSettingsActivity from the intent that click produced. The tests then
 * drive preferences through click and check, which idle the main looper after each action so its
 * effects are in place before the asserts. Monitoring switches are checked against started and
 * stopped services and notifications. The blacklist preference is checked against a running update
 * on the stub server, and the licence and About entries against the activities they start.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import es.dravaza.conanmobile.utils.Environment;

/** The settings screen, the licences and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PreferenceSettingsActivity settings;

    @Before
    public void openSettings() {
        Stubs.device();
        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_conf);
        Intent open = shadowOf(main).getNextStartedActivity();
        // Asserting the target class first makes wrong menu wiring fail here rather than as a
        // confusing error when the activity is built.
        assertEquals(PreferenceSettingsActivity.class.getName(), open.getComponent().getClassName());
        settings = Robolectric.buildActivity(PreferenceSettingsActivity.class, open).setup().get();
    }

    private void click(String key) {
        Preference pref = settings.findPreference(key);
        // Preference.performClick(PreferenceScreen) is not public, so it is called by reflection
        // with the activity's own screen, as the list would do on a tap.
        ReflectionHelpers.callInstanceMethod(pref, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        Stubs.idle();
    }

    private void check(String key, boolean on) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
        // Idling after setChecked runs whatever the change posted to the main looper, so callers
        // can assert on its effects at once.
        Stubs.idle();
    }

    @Test
    public void monitoringSwitchesStartStopAndShapeTheService() throws Exception {
        // The stub server is held statically and outlives a single test in one JVM, so it is
        // stopped to run this test with no server up.
        Stubs.stopServer();
        check("prefMonitoringService", false);
        assertEquals(es.dravaza.conanmobile.controllers.ServiceController.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The switch's value must also land in the "configuration" shared preferences, not only in
        // the checkbox.
        assertTrue(context.getSharedPreferences("configuration", Context.MODE_PRIVATE).contains("prefMonitoringService"));
        // Clearing the started-service record makes the next assertion see only the start caused
        // by switching monitoring back on.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        check("prefMonitoringService", true);
        assertEquals(es.dravaza.conanmobile.controllers.ServiceController.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // With events and unitary tests switched off, the service built below should record what
        // it sees without notices or install-time analysis.
        check("prefMonitoringEvents", false);
        check("prefMonitoringUnitaryTest", false);
        ServiceController<es.dravaza.conanmobile.controllers.ServiceController> service =
                Robolectric.buildService(es.dravaza.conanmobile.controllers.ServiceController.class).create();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // An open network: KeyMgmt.NONE and an SSID in quotes, the form WifiConfiguration stores
        // it in.
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"CafeLibre\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info takes the id that addNetwork assigned, so the connectivity broadcast
        // refers to this open network.
        shadowOf(info).setNetworkId(wifi.addNetwork(open));
        shadowOf(wifi).setConnectionInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        Stubs.install("com.example.flashlight");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.flashlight")));
        Stubs.idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull("events are logged but not notified", shadowOf(notifications).getNotification(2));
        // Sleeping 1.5 s lets work the install scheduled with a delay come due, and the idle after
        // it runs that work before the id 4 check.
        Thread.sleep(1500);
        Stubs.idle();
        assertNull("no install-time analysis, so no lost-connection notice", shadowOf(notifications).getNotification(4));
        // Ending the service's lifecycle keeps it from carrying into the next test.
        service.destroy();
    }

    @Test
    public void blacklistShowsItsStateAndFollowsARunningUpdate() throws Exception {
        // The update the click starts needs the stub server running.
        Stubs.server();
        assertEquals(context.getString(R.string.pref_blacklist_never), settings.findPreference("prefBlacklist").getSummary());
        click("prefBlacklist");
        // The summary changes to "updating" at once, before the background job ends.
        assertEquals(context.getString(R.string.pref_blacklist_updating), settings.findPreference("prefBlacklist").getSummary());
        // There are two waits: one for the job tracked by Environment to finish, then one for the
        // screen to show the completion summary. The summary may only be applied later on the main
        // looper, which await idles between polls.
        Stubs.await(() -> Environment.getRunningBlacklistUpdate() == null);
        Stubs.await(() -> settings.findPreference("prefBlacklist").getSummary().toString().startsWith("Actualizada el"));

        // The scroll_blacklist extra is what a notification's intent carries, and the new activity
        // must select the blacklist preference in its list.
        Intent fromNotification = new Intent(context, PreferenceSettingsActivity.class).putExtra("scroll_blacklist", true);
        PreferenceSettingsActivity scrolled = Robolectric.buildActivity(PreferenceSettingsActivity.class, fromNotification)
                .setup().get();
        Stubs.idle();
        // The selected list position is mapped back to its Preference and compared by key with the
        // one on the first screen.
        assertEquals(settings.findPreference("prefBlacklist").getKey(), ((Preference) scrolled.getListView()
                .getItemAtPosition(scrolled.getListView().getSelectedItemPosition())).getKey());
    }

    @Test
    public void licencesAndAboutShowTheirContent() {
        // The click starts LicenseActivity, and its intent is taken from the application shadow to
        // build it.
        click("prefLicenses");
        Intent license = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class, license).setup().get();
        assertEquals(context.getString(R.string.title_preferences_license), licenses.getTitle().toString());
        // Reading the view's text checks that the licence content is loaded, not just the layout.
        assertTrue(((TextView) licenses.findViewById(R.id.license_text)).getText().toString().contains("Gson"));

        click("prefAbout");
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // Expects version name 1.0 and version code 1 in this format.
        assertEquals("Versión 1.0 (1)", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        about.findViewById(R.id.visit_twitter).performClick();
        // Clicking the link button must start an activity whose intent data is exactly the link
        // string resource.
        assertEquals(context.getString(R.string.social_twitter), shadowOf(about).getNextStartedActivity().getDataString());
        // The other text view must carry a URL span, that is, a link the user can tap.
        assertNotNull(((TextView) about.findViewById(R.id.visit_osi)).getUrls()[0].getURL());
    }
}
