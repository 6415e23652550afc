/*
 * Covers the info dialog that opens when a logged connection is tapped. The setup inserts two
 * connection rows for one browser uid, opens the main activity's connections page and waits until
 * both rows show. tap() clicks the row whose text starts with a host, then waits for the dialog's
 * lookups to end. The tests read the reverse DNS, location and whois texts, and the map held in
 * IpInfoAsyncTask's static googleMap field. They cover a known host, an unknown host and a stopped
 * server, and they also call processRdata directly to test how the domain is shortened.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;
import es.dravaza.conanmobile.utils.IpInfoAsyncTask;

/** Tapping a logged connection shows its host, location, ISP and map. */
@RunWith(RobolectricTestRunner.class)
public class IpInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ConanMobileActivity main;
    private ExpandableListView list;

    @Before
    public void connectionsTab() throws Exception {
        Stubs.device();
        Stubs.install("com.google.android.gms");
        // The uid is mapped to a package, so the rows can be attributed to the browser.
        shadowOf(context.getPackageManager()).setPackagesForUid(10050, "com.example.browser");
        for (String host : new String[] {"203.0.113.66", "8.8.8.8"}) {
            // Both rows share uid and package and differ only in remote host, so they fall into
            // one group with two children.
            Map<String, String> c = new HashMap<>();
            c.put("connStatus", "TCP_ESTABLISHED");
            c.put("origRemoteHost", "00000000");
            c.put("origRemotePort", "0050");
            c.put("origUid", "10050");
            c.put("remoteHost", host);
            c.put("remotePort", "80");
            c.put("localPort", "40000");
            c.put("package", "com.example.browser");
            ServicePersist.insert(context, new ConnectionLogAction(System.currentTimeMillis(), c));
        }
        main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        // The list is loaded only after this button is clicked, and it fills asynchronously, hence
        // the await below.
        page.findViewById(R.id.show_connections_button).performClick();
        list = page.findViewById(android.R.id.list);
        Stubs.await(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 2);
    }

    private Dialog tap(String host) throws Exception {
        // Only the two children of group 0 exist, so the loop checks both and clicks the one whose
        // text starts with the host.
        for (int c = 0; c < 2; c++) {
            TextView row = (TextView) list.getExpandableListAdapter().getChildView(0, c, false, null, list);
            if (row.getText().toString().startsWith(host)) {
                ((ExpandableListView.OnChildClickListener) list.getExpandableListAdapter()).onChildClick(list, row, 0, c, 0);
            }
        }
        // The dialog opened by the click is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The whois progress bar is hidden once the lookups end. The test polls for that and then
        // idles, so the results posted to the UI are applied before it reads them.
        Stubs.await(() -> dialog.findViewById(R.id.progressBar_whois).getVisibility() == View.GONE);
        Stubs.idle();
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aKnownIpShowsItsHostLocationIspAndMap() throws Exception {
        Stubs.server();
        Dialog dialog = tap("203.0.113.66");
        // The full DNS text is the failure message, so a mismatch shows what was resolved.
        assertTrue(text(dialog, R.id.async_task_dns), text(dialog, R.id.async_task_dns)
                .contains("Dominio asociado: \"example.co.uk\""));
        assertTrue(text(dialog, R.id.async_task_dns).contains("host66.example.co.uk"));
        assertTrue(text(dialog, R.id.async_task_location).contains("Ciudad: Londres"));
        assertEquals("Proveedor: Example Telecom", text(dialog, R.id.async_task_whois));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.async_task_result_map).getVisibility());
        // The map is kept in a static field of IpInfoAsyncTask and is read reflectively.
        GoogleMap map = ReflectionHelpers.getStaticField(IpInfoAsyncTask.class, "googleMap");
        // The marker and the camera are both placed at the coordinates returned for the known IP.
        assertEquals(51.5074, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(-0.1278, map.getCameraPosition().target.longitude, 1e-4);
        // Scroll and zoom gestures are turned off on the map.
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertFalse(map.getUiSettings().isZoomGesturesEnabled());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
    }

    @Test
    public void anUnknownIpShowsTheBadResponseTextsAndNoServerTheConnectionError() throws Exception {
        Stubs.server();
        // An IP with no answer gets the bad-response texts and a hidden map.
        Dialog unknown = tap("8.8.8.8");
        assertEquals(context.getString(R.string.monitoring_connections_ip_info_popup_bad_resolution_response),
                text(unknown, R.id.async_task_dns));
        assertEquals(context.getString(R.string.monitoring_connections_ip_info_popup_bad_whois_response),
                text(unknown, R.id.async_task_whois));
        assertEquals(View.GONE, unknown.findViewById(R.id.async_task_result_map).getVisibility());
        // The dialog is dismissed and the test idles before the next tap, so the latest dialog is
        // then the new one.
        unknown.dismiss();
        Stubs.idle();

        // With the server stopped, the location text shows the connection error.
        Stubs.stopServer();
        Dialog offline = tap("203.0.113.66");
        assertEquals(context.getString(R.string.monitoring_connections_ip_info_popup_connection_error),
                text(offline, R.id.async_task_location));
        // The server is started again so later tests find it running.
        Stubs.server();
    }

    @Test
    public void theAssociatedDomainKeepsAKnownSecondLevelLabelOnly() {
        // processRdata is private, so it is called reflectively and its output is read from the
        // resultDns field.
        IpInfoAsyncTask task = new IpInfoAsyncTask(main);
        // The trailing dot is dropped. A deep name is cut to its last two labels, but "co.uk"
        // keeps three, so example.co.uk survives whole.
        String[][] cases = {
            {"host66.example.co.uk.", "example.co.uk"},
            {"a.b.mail.example.com", "example.com"},
            {"example.org", "example.org"},
        };
        for (String[] c : cases) {
            ReflectionHelpers.callInstanceMethod(task, "processRdata", ReflectionHelpers.ClassParameter.from(String.class, c[0]));
            String dns = ReflectionHelpers.getField(task, "resultDns");
            assertTrue(dns, dns.startsWith("Dominio asociado: \"" + c[1] + "\"\n"));
        }
        // A name with no dot gets the "DNS inverso" form instead of an associated domain.
        ReflectionHelpers.callInstanceMethod(task, "processRdata", ReflectionHelpers.ClassParameter.from(String.class, "localhost"));
        assertEquals("DNS inverso: \"localhost\"", ReflectionHelpers.getField(task, "resultDns"));
    }
}
