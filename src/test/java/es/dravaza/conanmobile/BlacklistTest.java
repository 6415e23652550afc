/*
 * Tests the IP blacklist from end to end under Robolectric. The cases are an update from the stub
 * server, lookups of listed and unlisted addresses, and a connection to a listed address followed
 * through the service's provider, the notification, the connections screen and the server report.
 * They also cover the list file parser. Every test starts on a stubbed device with the server's
 * stored reports cleared, so report counts start from zero.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import es.dravaza.conanmobile.common.Progressable;
import es.dravaza.conanmobile.common.utils.IpUtils;
import es.dravaza.conanmobile.monitoring.io.BlacklistAccess;
import es.dravaza.conanmobile.monitoring.io.BlacklistAccessFactory;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.utils.Environment;

/** The IP blacklist: update from the server, dangerous connections flagged, notified and reported. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    /**
     * Application context shared by the lookups, the provider queries and the service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws Exception {
        Stubs.device();
        Stubs.server().reports.clear();
    }

    /**
     * Starts the update the same way the app does, then waits until Environment no longer holds a
     * running job.
     */
    private void update() throws Exception {
        es.dravaza.conanmobile.controllers.ServiceController.launchUpdateTask(context);
        Stubs.await(() -> Environment.getRunningBlacklistUpdate() == null);
    }

    @Test
    public void updateFillsTheListAndAnUnchangedListIsUpToDate() throws Exception {
        update();
        SharedPreferences status = Environment.getBlacklistPreferences(context);
        // The stored hash identifies the list that was built; the second update below relies on it
        // staying the same.
        String hash = status.getString("hash", null);
        assertNotNull(hash);
        assertEquals(context.getString(R.string.blacklist_updated_toast), ShadowToast.getTextOfLatestToast());
        BlacklistAccess list = BlacklistAccessFactory.getPreferredInstance(context);
        // checkIp returns the reason texts for a listed address and null otherwise; checkIpPorts
        // returns the listed ports joined by semicolons.
        assertArrayEquals(new String[] {"YES=Servidor de control de botnet"}, list.checkIp(context, "203.0.113.66"));
        assertEquals("80;443", list.checkIpPorts(context, "203.0.113.66"));
        assertArrayEquals(new String[] {"Envío de spam"}, list.checkIp(context, "198.51.100.23"));
        assertNull(list.checkIp(context, "8.8.8.8"));
        // An IPv6 address is not listed either, so it also gives null.
        assertNull(list.checkIp(context, "2001:db8::1"));

        // Reset so that the toast count below sees only the second update.
        ShadowToast.reset();
        long first = status.getLong("updated_on", 0);
        // The short sleep makes the second updated_on time strictly later than the first.
        Thread.sleep(5);
        update();
        assertEquals(hash, status.getString("hash", null));
        assertTrue(status.getLong("updated_on", 0) > first);
        assertEquals("not rebuilt, so no toast", 0, ShadowToast.shownToastCount());
    }

    @Test
    public void aConnectionToAListedIpIsShownRedNotifiedAndReported() throws Exception {
        update();
        // The monitoring service is created before the connections are read, so the check runs
        // while it is alive; it is destroyed at the end of the test.
        ServiceController<es.dravaza.conanmobile.controllers.ServiceController> service =
                Robolectric.buildService(es.dravaza.conanmobile.controllers.ServiceController.class).create();
        Stubs.install("com.example.game");
        int uid = context.getPackageManager().getApplicationInfo("com.example.game", 0).uid;
        // Maps the uid back to the package, so the connections can be attributed to the installed
        // game.
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, "com.example.game");
        // Two connections from the same uid: one to the listed address on port 443 and one to an
        // unlisted address.
        Stubs.readConnections(context, Stubs.procFile("203.0.113.66:443", Integer.toString(uid),
                "93.184.216.34:80", Integer.toString(uid)));
        // Only rows with reasons are counted, so the unlisted connection must have none.
        try (Cursor c = context.getContentResolver().query(Uri.parse(ServiceProvider.CONTENT_URI + "connections"),
                null, "reasons IS NOT NULL", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("203.0.113.66", c.getString(c.getColumnIndex("remoteHost")));
            // The ports are the list's ports for the address, not the connection's own port.
            assertEquals("80;443", c.getString(c.getColumnIndex("reputationPorts")));
        }
        try (Cursor c = context.getContentResolver().query(Uri.parse(ServiceProvider.CONTENT_URI + "events"),
                null, "type = ?", new String[] {"6"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(128));
        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        // Page 1 of the main pager, found by its FragmentPagerAdapter tag.
        View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        page.findViewById(R.id.show_connections_button).performClick();
        ExpandableListView list = page.findViewById(android.R.id.list);
        // The list fills in the background after the click, so the test waits for the row to
        // appear.
        Stubs.await(() -> row(list, "203.0.113.66") != null);
        TextView red = row(list, "203.0.113.66");
        assertTrue(red.getText().toString().contains("(dirección peligrosa)"));
        // The row must carry both the dangerous-address label and the IpDangerousColor text
        // colour.
        assertEquals(context.getColor(R.color.IpDangerousColor), red.getCurrentTextColor());
        // The report reaches the server asynchronously; it must name the listed address and leave
        // out the unlisted one.
        Stubs.await(() -> Stubs.serverReports() == 1);
        assertTrue(Stubs.serverReport(0).contains("203.0.113.66"));
        assertFalse(Stubs.serverReport(0).contains("93.184.216.34"));
        service.destroy();
    }

    /**
     * Searches every child row of every group for text containing the host and returns the first
     * match, or null so that the await condition keeps failing.
     */
    private static TextView row(ExpandableListView list, String host) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                TextView child = (TextView) adapter.getChildView(g, c, false, null, list);
                if (child.getText().toString().contains(host)) {
                    return child;
                }
            }
        }
        return null;
    }

    @Test
    public void theSaltedEncodingIsMd5OfTheDecimalIpAndSalt() throws Exception {
        // The octets 203, 0, 113 and 66, read as one 32-bit number, give 203·16777216 + 113·256 +
        // 66 = 3405803842. The salt is appended to these digits, then the MD5 is taken and encoded
        // as URL-safe Base64 without padding.
        String expected = Base64.encodeToString(MessageDigest.getInstance("MD5")
                .digest("3405803842pepper".getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING).trim();
        assertEquals(expected, IpUtils.encryptSaltIP("203.0.113.66", "pepper", "MD5"));
    }

    @Test
    public void aMalformedListFileIsRejectedAndLeavesNoList() throws Exception {
        // Progress callback that ignores every update, since these checks only look at the result.
        Progressable quiet = values -> { };
        // Each malformed file departs from the layout of the valid file below: a reason line
        // without #, an address line without its ## reasons, and a reason id that is not a number.
        for (String file : new String[] {"salt\n_\nnot-a-reason\n_\n", "salt\n_\n1#r\n_\nip-without-reasons\n_\n",
                "salt\n_\nx#r\n_\n"}) {
            File f = File.createTempFile("blacklist", null);
            Files.write(f.toPath(), file.getBytes(StandardCharsets.UTF_8));
            // A rejected file yields false and is also removed from disk.
            assertFalse(file, BlacklistAccessFactory.getPreferredInstance(context).createBlacklist(context, f.getPath(), quiet));
            assertFalse("the file is deleted", f.exists());
        }
        File ok = File.createTempFile("blacklist", null);
        Files.write(ok.toPath(), ("s\n_\n7#YES=x\n_\n" + IpUtils.encryptSaltIP("10.1.2.3", "s", "MD5") + "##7;8\n_\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(BlacklistAccessFactory.getPreferredInstance(context).createBlacklist(context, ok.getPath(), quiet));
        // Id 7 is replaced by its text, while 8 has no reason line and is returned as the id.
        assertArrayEquals("an unknown reason id stays as the id", new String[] {"YES=x", "8"},
                BlacklistAccessFactory.getPreferredInstance(context).checkIp(context, "10.1.2.3"));
    }
}
