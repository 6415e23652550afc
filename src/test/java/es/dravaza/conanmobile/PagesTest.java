/*
 * Checks the permissions and recommendations pages. The first test opens page 3 of the results
 * activity, installs two apps with permissions through Stubs and runs both permission loaders on
 * the test thread. It then feeds their maps into the basic and advanced adapters and follows a
 * child click into the apps dialog, the adapters' clear notifications and the reuse of an app row.
 * The second test opens page 2 of the main activity, clicks one of its three items to start a
 * link, and shows that a failed load empties the list.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PermissionInfo;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import es.dravaza.conanmobile.common.adapters.AppsAdapterSimple;
import es.dravaza.conanmobile.osi_recommendations.OSIRecommendationsFragment;
import es.dravaza.conanmobile.permissions.adapters.PermissionsBasicMapAdapter;
import es.dravaza.conanmobile.permissions.adapters.PermissionsMapAdapter;
import es.dravaza.conanmobile.permissions.beans.PermissionEntry;
import es.dravaza.conanmobile.permissions.loaders.PermissionsBasicLoader;
import es.dravaza.conanmobile.permissions.loaders.PermissionsLoader;

/** The permissions and recommendations pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        Stubs.device();
    }

    @Test
    public void permissionsPageShowsItsTextAndItsLoadersGroupAppsByPermission() throws Exception {
        ViewResultsActivity results = Robolectric.buildActivity(ViewResultsActivity.class).setup().get();
        // The page fragment is attached only after idling, and it is then found by the pager's
        // switcher tag.
        results.setPage(3);
        Stubs.idle();
        Fragment page = results.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        assertEquals(context.getString(R.string.perms_desc_android_11_12),
                ((TextView) page.getView().findViewById(R.id.subtitle)).getText().toString());

        // One app requests SMS and internet, the other fine location, so three of the basic groups
        // get a package.
        Stubs.install("com.example.sms", "android.permission.READ_SMS", "android.permission.INTERNET");
        Stubs.install("com.example.map", "android.permission.ACCESS_FINE_LOCATION");
        for (String name : new String[] {"android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION"}) {
            // Each permission is registered with a label and description, so the loaders and the
            // apps dialog can show them.
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            info.nonLocalizedDescription = "Permite " + info.nonLocalizedLabel;
            shadowOf(context.getPackageManager()).addPermissionInfo(info);
        }

        // loadInBackground is called directly on the test thread and returns all nine groups,
        // including those with no app.
        Map<String, List<String>> groups = new PermissionsBasicLoader(context).loadInBackground();
        assertEquals(9, groups.size());
        assertEquals(List.of("com.example.sms"), groups.get("sms"));
        assertEquals(List.of("com.example.map"), groups.get("gps"));
        assertEquals(List.of("com.example.sms"), groups.get("internet"));
        PermissionsBasicMapAdapter basic = new PermissionsBasicMapAdapter(results);
        basic.addAll(groups);
        assertEquals(9, basic.getGroupCount());

        // The map is keyed by group index: READ_SMS sits in group 0, fine location in group 1, and
        // group 2 is empty.
        Map<Integer, List<PermissionEntry>> byRisk = new PermissionsLoader(context).loadInBackground();
        assertEquals("android.permission.READ_SMS", byRisk.get(0).get(0).getPermission().name);
        assertEquals("android.permission.ACCESS_FINE_LOCATION", byRisk.get(1).get(0).getPermission().name);
        assertTrue(byRisk.get(2).isEmpty());
        PermissionsMapAdapter advanced = new PermissionsMapAdapter(results);
        advanced.addAll(byRisk);
        // Clicking the first child is handled and opens a dialog listing that permission.
        assertTrue(advanced.onChildClick(new ExpandableListView(results), null, 0, 0, 0));
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        // The first row shows the permission's description; the list reaches two rows only after
        // its loading finishes, hence the await.
        assertEquals("Permite READ_SMS", ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
        Stubs.await(() -> apps.getAdapter().getCount() == 2);

        // Group rows show their titles in bold; cleared adapters tell their lists and count nothing.
        ExpandableListView shown = new ExpandableListView(results);
        assertEquals(Typeface.BOLD, ((TextView) advanced.getGroupView(0, false, null, shown).findViewById(R.id.title)).getTypeface().getStyle());
        // A one-element array lets the anonymous observer change the count.
        int[] changes = {0};
        DataSetObserver counter = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        basic.registerDataSetObserver(counter);
        advanced.registerDataSetObserver(counter);
        basic.clear();
        advanced.clear();
        // Each clear notifies its observers once.
        assertEquals(2, changes[0]);
        assertEquals(0, basic.getGroupCount());
        // After clear the advanced adapter still shows its fixed first group title, while the
        // basic adapter has no groups.
        assertEquals(context.getString(R.string.perms_tab_high),
                ((TextView) advanced.getGroupView(0, false, null, shown).findViewById(R.id.title)).getText().toString());

        // A row reused for an app that is gone no longer opens the earlier app's details.
        AppsAdapterSimple rows = new AppsAdapterSimple(results, new String[] {"com.example.sms", "com.example.gone"}, false);
        // Clicking a row for an installed app opens its details, with a package: URI.
        View row = rows.getView(0, null, apps);
        row.performClick();
        assertEquals("package:com.example.sms", shadowOf(results).getNextStartedActivity().getDataString());
        // The same view reused for the missing package must start nothing when clicked.
        rows.getView(1, row, apps).performClick();
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    @Test
    public void recommendationsPageListsTheShippedItemsAndOpensTheirLinks() throws Exception {
        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        // Page 2 may not be attached after setup; selecting it makes the pager add the fragment
        // under the same tag.
        if (page == null) {
            ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
            Stubs.idle();
            page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        }
        ListView list = page.getView().findViewById(android.R.id.list);
        // The list is filled asynchronously, so the test waits for its three items.
        Stubs.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The item at position 1 opens its link in an activity.
        list.performItemClick(null, 1, 1);
        assertEquals("https://www.osi.es/es/wifi-publicas",
                shadowOf(main).getNextStartedActivity().getDataString());

        // A load that failed leaves the page empty.
        ((OSIRecommendationsFragment) page).onLoadFinished(null, null);
        // A null result from the loader leaves the adapter with no items.
        assertEquals(0, list.getAdapter().getCount());
    }
}
