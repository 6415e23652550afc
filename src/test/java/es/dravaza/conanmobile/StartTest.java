/*
 * Checks the first launch through the manifest. The real Application class is used, and the main
 * pager opens on its first page with the welcome text, the batch button and the menu entries. A
 * beta dialog is also shown. Accepting it stores ControlVersion1 in the configuration preferences,
 * and a second launch of the activity then shows no alert.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import es.dravaza.conanmobile.utils.Environment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsMainPageAndBetaDialogOnlyUntilAccepted() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ConanMobileApplication);
        ActivityController<ConanMobileActivity> controller = Robolectric.buildActivity(ConanMobileActivity.class).setup();
        ConanMobileActivity activity = controller.get();
        // Idling runs start-up work the activity posted, so the dialog and texts are in place
        // before the checks.
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        TextView welcome = activity.findViewById(R.id.mainTituloTexto);
        assertTrue(welcome.getText().toString().startsWith("Bienvenido"));
        assertNotNull(activity.findViewById(R.id.btBatchTestStart));
        // RoboMenu gives onCreateOptionsMenu a menu to fill, so its items can be looked up by id.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_ayuda));
        assertNotNull(menu.findItem(R.id.menu_conf));

        AlertDialog beta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(beta.isShowing());
        beta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Environment.getConfigurationPreferences(activity).getBoolean("ControlVersion1", false));

        // Resetting the record of the latest dialog makes the null check below see only dialogs
        // from the second launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ConanMobileActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
