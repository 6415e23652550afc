/*
 * Hosts the analysis results in a ViewPager fed by ResultsFragmentAdapter. Intent extras pick the
 * page both when the activity is created and when a running instance receives a new intent. The
 * action bar menu opens either a help dialog built from the page on screen or the settings screen.
 * relaunchAnalysis replaces this activity with a fresh LoadingActivity.
 */
package es.dravaza.conanmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.iface.adapters.ResultsFragmentAdapter;

/**
 * Pantalla de resultados del análisis: un pager con el resumen, el perfil de seguridad, las
 * aplicaciones, los permisos, el servicio y las recomendaciones.
 */
public class ViewResultsActivity extends FragmentActivity {

	/** Página del servicio en ResultsFragmentAdapter. */
	private static final int PAGE_SERVICE = 4;

	/**
	 * Padding in pixels, applied to all four sides of the help content.
	 */
	private static final int HELP_PAD_VALUE = 15;

	private transient ViewPager mPager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("");
		getActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.lo_initial_pager);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ResultsFragmentAdapter(getSupportFragmentManager()));
		processExtras(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		processExtras(intent);
	}

	private void processExtras(final Intent intent) {
		// jump_to_service wins when both extras are set; with neither extra, the pager keeps its
		// current page.
		if (intent.getBooleanExtra("jump_to_service", false)) {
			setPage(PAGE_SERVICE);
		} else if (intent.getBooleanExtra("main_page", false)) {
			setPage(0);
		}
	}

	/**
	 * Muestra la página indicada del pager.
	 *
	 * @param page Posición de la página
	 */
	public void setPage(final int page) {
		mPager.setCurrentItem(page);
	}

	/**
	 * Vuelve a lanzar el análisis completo.
	 *
	 * @param v Vista pulsada
	 */
	public void relaunchAnalysis(final View v) {
		final Intent localTasks = new Intent(this, LoadingActivity.class);
		// NO_HISTORY keeps the loading screen off the back stack once it leaves.
		localTasks.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(localTasks);
		// Finishing here means the old results are not left behind the new analysis.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.lo_menu_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_ayuda) {
			showHelp();
			return true;
		} else if (item.getItemId() == R.id.menu_conf) {
			startActivity(new Intent(this, PreferenceSettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Muestra la ayuda de la página actual, o la ayuda general si la página no tiene.
	 */
	private void showHelp() {
		// The tag follows the android:switcher:<pager id>:<position> pattern that
		// FragmentPagerAdapter gives the fragments it adds, so the lookup finds the page now on
		// screen, if it has been created.
		final Fragment current = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
		View content = null;
		if (current instanceof HelpableContent) {
			content = ((HelpableContent) current).createHelpDialogContent(this);
		}
		// Covers both a page that is not HelpableContent and one whose help content is null.
		if (content == null) {
			final TextView helpBody = new TextView(this);
			helpBody.setTextAppearance(this, R.style.DialogTextBody);
			helpBody.setText(Html.fromHtml(getString(R.string.dialogs_default_help)));
			content = helpBody;
		}
		// Wrapping the content in a ScrollView lets long help text scroll inside the dialog.
		final ScrollView helpScroller = new ScrollView(this);
		helpScroller.setPadding(HELP_PAD_VALUE, HELP_PAD_VALUE, HELP_PAD_VALUE, HELP_PAD_VALUE);
		helpScroller.addView(content);
		new AlertDialog.Builder(this).setView(helpScroller).setTitle(R.string.dialogs_title_help)
				.setNeutralButton(R.string.dialogs_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				}).setCancelable(true).show();
	}
}
