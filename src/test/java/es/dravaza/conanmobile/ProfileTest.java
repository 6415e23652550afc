/*
 * Drives the results screen's security profile page on a device made insecure in setup: ADB on, no
 * screen lock, an open saved Wi-Fi network and a bonded Bluetooth headset. The test opens page 1
 * and waits for the SecurityProfileAdapter to fill, then checks the failing entries by their
 * Spanish titles. It opens the dialogs of the Wi-Fi and Bluetooth entries, removes the bond and
 * expects that entry to vanish after a Bluetooth state broadcast. A second test lowers SDK_INT to
 * JELLY_BEAN to run the older checkers, and a finally block restores it so other tests keep the
 * real level.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import es.dravaza.conanmobile.common.provider.BriefStatusDescriptor;
import es.dravaza.conanmobile.common.provider.DeviceStatusProvider;
import es.dravaza.conanmobile.securityprofile.SettingsFragment;
import es.dravaza.conanmobile.securityprofile.adapters.SecurityProfileAdapter;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.loaders.AbstractBaseBluetoothLoader;
import es.dravaza.conanmobile.securityprofile.loaders.BluetoothLoaderFactory;
import es.dravaza.conanmobile.securityprofile.loaders.SettingsLoader;
import es.dravaza.conanmobile.securityprofile.refreshers.AbstractObserverFactory;

/** The results' security profile page on a device with ADB on, no lock, an open Wi-Fi and a bonded device. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void insecureDevice() {
        Stubs.device();
        // ADB_ENABLED is set to 1 after Stubs.device(), so the USB debugging entry fails.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // KeyMgmt.NONE makes the saved network open; the SSID carries the quotes Android keeps
        // around a plain SSID, and only the bare name is looked for in the dialog later.
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"CafeLibre\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(open);
        // The headset gets a name and an audio class so the bonded-devices dialog has something to
        // show, and the adapter is enabled before the bond set is given.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Cascos");
        shadowOf(headset).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
    }

    /**
     * Flattens the message of every child in every group, one per line, so the waits and asserts
     * can search the whole page with contains; it reads the adapter only, never the views.
     */
    private static String titles(SecurityProfileAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                out.append(((SecurityProfileEntry) adapter.getChild(g, c)).getMsg()).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void profilePageListsTheFailingSettingsAndOpensTheirDialogs() throws Exception {
        // setPage(1) selects the profile page, and the idle step lets the pager attach it before
        // the lookup by tag below.
        ViewResultsActivity results = Robolectric.buildActivity(ViewResultsActivity.class).setup().get();
        results.setPage(1);
        Stubs.idle();
        // The tag follows the support FragmentPagerAdapter's form: android:switcher, the pager id
        // and the page position.
        SettingsFragment page = (SettingsFragment) results.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ExpandableListView list = page.getView().findViewById(android.R.id.list);
        SecurityProfileAdapter adapter = (SecurityProfileAdapter) list.getExpandableListAdapter();
        // The entries fill in at different times, so the test waits for each part instead of
        // asserting once; the first wait accepts either the device name or the group title.
        Stubs.await(() -> titles(adapter).contains("Cascos") || titles(adapter).contains("Bluetooth emparejados"));
        Stubs.await(() -> titles(adapter).contains("Depuración USB") && titles(adapter).contains("Wi-Fi inseguras"));
        String titles = titles(adapter);
        assertTrue(titles, titles.contains("Sin bloqueo de pantalla"));
        assertTrue(titles, titles.contains("Dispositivos Bluetooth emparejados"));

        // Only the Wi-Fi and Bluetooth entries are clicked; each must consume the click and show a
        // dialog naming its network or its device.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                String title = ((SecurityProfileEntry) adapter.getChild(g, c)).getMsg();
                if (title.startsWith("Redes Wi-Fi") || title.startsWith("Dispositivos Bluetooth")) {
                    assertTrue(adapter.onChildClick(list, null, g, c, 0));
                    String dialog = Stubs.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
                    assertTrue(dialog, dialog.contains(title.startsWith("Redes") ? "CafeLibre" : "Cascos"));
                }
            }
        }
        // After the bonds are cleared, the test relies on the state-change broadcast to make the
        // page reload and drop the Bluetooth entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Stubs.await(() -> !titles(adapter).contains("Bluetooth emparejados"));

        // With these failing settings, the status row read from DeviceStatusProvider must say
        // danger.
        try (Cursor status = context.getContentResolver().query(DeviceStatusProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(status.moveToFirst());
            assertEquals("danger", new BriefStatusDescriptor(status).getStatus());
        }
    }

    @Test
    public void onAnOlderSdkTheCheckersFillTheirListBeforeReturningAndSkipOptionsWithoutASetting() throws Exception {
        // The real level is saved first so the finally block can put it back even when an
        // assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
        try {
            AbstractBaseBluetoothLoader bluetooth = BluetoothLoaderFactory.getDefaultLoader(context);
            // Runs the loader off the main thread and waits until the future is done; the size it
            // returns must already count the one bonded headset, so the list is filled before
            // loadInBackground returns.
            Future<Integer> found = Executors.newSingleThreadExecutor().submit(() -> bluetooth.loadInBackground().size());
            Stubs.await(found::isDone);
            assertEquals(1, (int) found.get());

            // An option naming a setting that Settings.Secure lacks; building its observer must
            // end without an exception, which is all this part checks.
            ObserverOption unknown = new ObserverOption();
            unknown.setWhere("Settings$Secure");
            unknown.setWhich("NO_SUCH_SETTING", false);
            AbstractObserverFactory.getObserver(null, new SettingsLoader(context), Collections.singletonList(unknown),
                    Settings.Secure.CONTENT_URI);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
