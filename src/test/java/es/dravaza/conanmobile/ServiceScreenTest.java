/*
 * Exercises the monitoring service's screen inside the main activity, with a day of logged events
 * stored before the activity starts. Setup inserts a Wi-Fi event and two connections for today and
 * one connection for yesterday, and maps two uids to packages, one of them shared by two packages.
 * The first test checks the events tab, its layout and dialogs, then the connections tab grouped
 * per app, the group-members dialog and the connection info dialog. The second test picks
 * yesterday in the date picker and then returns to today. The list's adapter is looked up again on
 * every read.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.dravaza.conanmobile.service.adapters.ServiceEventsAdapter;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.service.bean.actions.FileLogAction;
import es.dravaza.conanmobile.service.bean.actions.WifiLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;

/** The service screen: events and connections of a day, the day picker, the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both are set in loggedDay before each test.
     */
    private ConanMobileActivity main;
    private View page;

    /**
     * Builds the map a ConnectionLogAction is made from; only host, port, uid and package vary,
     * and the other fields hold the same fixed values for every connection.
     */
    private static Map<String, String> connection(String host, int port, int uid, String pkg) {
        Map<String, String> c = new HashMap<>();
        c.put("connStatus", "TCP_ESTABLISHED");
        c.put("origRemoteHost", "22D8B85D");
        c.put("origRemotePort", "0050");
        c.put("origUid", Integer.toString(uid));
        c.put("remoteHost", host);
        c.put("remotePort", Integer.toString(port));
        c.put("localPort", "40000");
        c.put("package", pkg);
        return c;
    }

    @Before
    public void loggedDay() {
        Stubs.device();
        shadowOf(context.getPackageManager()).setPackagesForUid(10050, "com.example.browser");
        // Uid 10060 has two packages, matching the a&&b package value logged for its connection
        // below.
        shadowOf(context.getPackageManager()).setPackagesForUid(10060, "com.example.a", "com.example.b");
        Map<String, String> wifi = new HashMap<>();
        wifi.put("ssid", "CafeLibre (sin seguridad)");
        ServicePersist.insert(context, new WifiLogAction(System.currentTimeMillis(), wifi));
        ServicePersist.insert(context, new ConnectionLogAction(System.currentTimeMillis(),
                connection("93.184.216.34", 80, 10050, "com.example.browser")));
        ServicePersist.insert(context, new ConnectionLogAction(System.currentTimeMillis(),
                connection("93.184.216.40", 4321, 10060, "com.example.a&&com.example.b")));
        // One connection is logged a day earlier, and it must appear only after yesterday is
        // picked.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ServicePersist.insert(context, new ConnectionLogAction(yesterday.getTimeInMillis(),
                connection("198.51.100.7", 443, 10050, "com.example.browser")));
        // The data is inserted before the activity is built, so the first load already finds it.
        main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        // Page 1 of the main pager holds the service screen.
        Fragment service = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        page = service.getView();
    }

    /**
     * Read anew on each call, so later calls see whichever adapter the list holds at that moment.
     */
    private ExpandableListAdapter list() {
        return ((ExpandableListView) page.findViewById(android.R.id.list)).getExpandableListAdapter();
    }

    /**
     * Renders each child through the adapter without a reused view and collects its text, one per
     * line.
     */
    private String children() {
        StringBuilder out = new StringBuilder();
        ExpandableListView view = page.findViewById(android.R.id.list);
        for (int g = 0; g < list().getGroupCount(); g++) {
            for (int c = 0; c < list().getChildrenCount(g); c++) {
                out.append(((TextView) list().getChildView(g, c, false, null, view)).getText()).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void tabsListTodaysEventsAndConnectionsPerAppWithTheirDialogs() throws Exception {
        assertEquals(View.VISIBLE, page.findViewById(R.id.service_stopped_header).getVisibility());
        // The events tab starts with one group, today's Wi-Fi event.
        Stubs.await(() -> list() != null && list().getGroupCount() == 1);
        ExpandableListView shown = page.findViewById(android.R.id.list);
        Stubs.idle();
        assertTrue(shown.getHeight() > 0);
        // The list must start exactly at the bottom edge of the tab selector, with no gap or
        // overlap.
        int[] tabs = new int[2], top = new int[2];
        page.findViewById(R.id.fondo_selector).getLocationInWindow(tabs);
        shown.getLocationInWindow(top);
        assertEquals(tabs[1] + page.findViewById(R.id.fondo_selector).getHeight(), top[1]);
        assertTrue(Stubs.texts(shown), Stubs.texts(shown).contains("CafeLibre"));
        View wifiRow = list().getGroupView(0, false, null, shown);
        assertTrue(((TextView) wifiRow).getText().toString().contains("CafeLibre"));
        // Clicking the Wi-Fi row opens a dialog whose title is the Wi-Fi info string with its HTML
        // stripped.
        wifiRow.performClick();
        assertEquals(Html(context.getString(R.string.wifi_dang_full_info_title)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The Wi-Fi row reused for a file event opens no Wi-Fi dialog.
        ShadowAlertDialog.reset();
        ((ServiceEventsAdapter) list()).update(List.of(new FileLogAction(System.currentTimeMillis(), new HashMap<>())));
        // After the reset and an update to a single file event, the old Wi-Fi row is passed back
        // as the view to reuse; a null latest dialog then shows the click opened nothing.
        list().getGroupView(0, false, wifiRow, shown).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The connections tab shows two groups, one per uid; port 80 is labelled HTTP while 4321
        // is shown as a plain port.
        page.findViewById(R.id.show_connections_button).performClick();
        Stubs.await(() -> list().getGroupCount() == 2);
        String rows = children();
        assertTrue(rows, rows.contains("93.184.216.34 (HTTP)"));
        assertTrue(rows, rows.contains("93.184.216.40 (puerto 4321)"));
        View group = list().getGroupView(1, false, null, page.findViewById(android.R.id.list));
        // Group 1 holds the shared uid, and its members button opens the members dialog.
        group.findViewById(R.id.show_group_members).performClick();
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.service_group_members), shadowOf(members).getTitle().toString());
        members.dismiss();

        // The server stub is set up before the connection dialog opens, and that dialog's
        // progressBar_whois must reach GONE.
        Stubs.server();
        shown.expandGroup(0);
        Stubs.idle();
        // The flat position minus the first visible position gives the index among the views on
        // screen, so the click lands on the row actually shown.
        int position = shown.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        View row = shown.getChildAt(position - shown.getFirstVisiblePosition());
        assertTrue(((TextView) row).getText().toString().contains("93.184.216.34"));
        shown.performItemClick(row, position, shown.getItemIdAtPosition(position));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        Stubs.await(() -> info.findViewById(R.id.progressBar_whois).getVisibility() == View.GONE);
    }

    /**
     * Strips HTML from a string resource so it can be compared with the dialog title.
     */
    private static String Html(String s) {
        return android.text.Html.fromHtml(s).toString();
    }

    @Test
    public void theDatePickerShowsAnotherDayAndTodayComesBack() throws Exception {
        // The connections tab is opened before a day is picked.
        page.findViewById(R.id.show_connections_button).performClick();
        Stubs.await(() -> list().getGroupCount() == 2);
        page.findViewById(R.id.serviceDates).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Picking yesterday reloads the list with its single connection and makes the button for
        // today visible.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Stubs.await(() -> children().contains("198.51.100.7"));
        assertEquals(1, list().getGroupCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.serviceTodaysEvents).getVisibility());

        // Going back to today brings back today's connections and sets that button to INVISIBLE
        // again.
        page.findViewById(R.id.serviceTodaysEvents).performClick();
        Stubs.await(() -> children().contains("93.184.216.34"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.serviceTodaysEvents).getVisibility());
    }
}
