/*
 * Drives the whole analysis under Robolectric: the main screen's start button leads to the loading
 * screen, which in turn starts the results screen that the tests inspect. Each test begins on a
 * stubbed device with two installed apps, one of which asks for SEND_SMS. After each test the stub
 * server is set up again, so a test that stops it does not affect the next one. The cases cover a
 * reachable server that flags an app, a stopped server that ends in a connection error, and the
 * results menu.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import es.dravaza.conanmobile.iface.adapters.ApplicationsListAdapter;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    @Before
    public void setUp() throws Exception {
        Stubs.device();
        Stubs.install("com.example.flashlight", "android.permission.SEND_SMS");
        Stubs.install("com.example.notes");
    }

    @After
    public void restartServer() throws Exception {
        Stubs.server();
    }

    /**
     * Follows the real activity chain instead of starting the results screen directly, checking
     * each started intent's target along the way.
     */
    private ViewResultsActivity analyse() throws Exception {
        ConanMobileActivity main = Robolectric.buildActivity(ConanMobileActivity.class).setup().get();
        main.findViewById(R.id.btBatchTestStart).performClick();
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        LoadingActivity loadingActivity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        // The loading screen works in the background, so the test waits until it has queued the
        // next activity before reading it.
        Stubs.await(() -> shadowOf(loadingActivity).peekNextStartedActivity() != null);
        Intent results = shadowOf(loadingActivity).getNextStartedActivity();
        assertEquals(ViewResultsActivity.class.getName(), results.getComponent().getClassName());
        return Robolectric.buildActivity(ViewResultsActivity.class, results).setup().get();
    }

    @Test
    public void analysisFlagsTheServersAppAndShowsItOnTheResults() throws Exception {
        Stubs.server();
        ViewResultsActivity results = analyse();
        Stubs.idle();
        assertTrue(AppsLegitimityModelWarehouse.getInstance().isSet());
        assertFalse(AppsLegitimityModelWarehouse.getInstance().isConnectionError());
        ListView rows = results.findViewById(android.R.id.list);
        assertEquals(5, rows.getAdapter().getCount());

        ApplicationsListAdapter apps = new ApplicationsListAdapter(results);
        // Group 0 is expected to hold exactly one app, the one installed with SEND_SMS.
        assertEquals(1, apps.getChildrenCount(0));
        View row = apps.getChildView(0, 0, false, null, null);
        assertEquals("com.example.flashlight", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        // The details dialog must be shown before findViewById can reach its views.
        AlertDialog details = (AlertDialog) apps.launchMoreHelpDialog(0, 0);
        details.show();
        LinearLayout permissions = details.findViewById(R.id.permission_detail_all_permissions);
        assertEquals(View.VISIBLE, permissions.getVisibility());
        assertEquals(5, permissions.getChildCount());
        assertTrue(((TextView) details.findViewById(R.id.version_name_detail)).getText().toString().contains("2.1"));
        // The positive button opens the app's analysis page on an external site; the test checks
        // the data of the intent that is started.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.idle();
        assertEquals("https://www.virustotal.com/file/0a1b2c/analysis/",
                shadowOf(results).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStoppedServerEndsOnTheConnectionErrorResults() throws Exception {
        // With the server stopped, the analysis must still reach the results screen, flagged as a
        // connection error with no violations counted.
        Stubs.stopServer();
        ViewResultsActivity results = analyse();
        Stubs.idle();
        assertTrue(AppsLegitimityModelWarehouse.getInstance().isConnectionError());
        assertEquals(0, AppsLegitimityModelWarehouse.getInstance().getTotalViolations());
        assertTrue(results.findViewById(R.id.resultHeader).isShown());
    }

    @Test
    public void resultsMenuShowsThePagesHelpOpensSettingsAndRelaunches() {
        // Built without extras, so the pager stays on its first page and the help dialog comes
        // from that page.
        ViewResultsActivity results = Robolectric.buildActivity(ViewResultsActivity.class).setup().get();
        shadowOf(results).clickMenuItem(R.id.menu_ayuda);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Stubs.texts(help.getWindow().getDecorView()).contains("Resumen del último análisis"));
        shadowOf(results).clickMenuItem(R.id.menu_conf);
        assertEquals(PreferenceSettingsActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // relaunchAnalysis does not use its view argument, so null is enough here.
        results.relaunchAnalysis(null);
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // Relaunching must also finish the results activity.
        assertTrue(results.isFinishing());
    }
}
