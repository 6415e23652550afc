package es.dravaza.conanmobile;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.provider.DeviceStatusSQLite;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.controllers.BlacklistTask;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.iface.adapters.InitialFragmentAdapter;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;
import es.dravaza.conanmobile.utils.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen. It keeps its own pager only when the intent does not ask for an analysis and no
 * previous results are loaded. Otherwise it starts another activity and finishes.
 */
public class ConanMobileActivity extends FragmentActivity {
	private static final String LOGTAG = "ConanMobileActivity";
	private transient ViewPager mPager;
	private transient Dialog dHelp;
	/**
	 * Bundle key for the list of dialog names ("help", "config") to show again after recreation.
	 */
	private static final String DIALOG_SHOWING = "main_activity_dialog";

	private static final String CONFIG_DIALOG = "config";
	private static final String HELP_DIALOG = "help";
	private static final String NONE = "none";

	/**
	 * Both paddings are raw pixels passed to setPadding, not dp.
	 */
	private static final int HELP_PAD_VALUE = 15;
	private static final int BETA_PAD_VALUE = 10;
	/**
	 * Prefix of the per-version preference key, for example "ControlVersion42". Because the key
	 * changes with versionCode, the beta dialog appears again after every upgrade.
	 */
	private static final String CONTROL_VER = "ControlVersion";


	/**
	 * Metodo para mostrar la action bar con sus elementos
	 */
	private void initActionBar(){
		// Empty title and subtitle so the action bar shows only its icon and menu items.
		getActionBar().setSubtitle("");
		getActionBar().setTitle("");
		getActionBar().setDisplayShowTitleEnabled(false);
	}

	/**
	 * Metodo que procesa la intencion que se produce al arrancar la actividad
	 *
	 * @param intent
	 * 			Intent que hace llamar a la actividad
	 * @param onCreateCall
	 * 			Indicador de si se ha producido al llamar a onCreate
	 * @return
	 * 			Indica si la actividad sigue mostrando su propia vista
	 */
	private boolean processStart(final Intent intent, final boolean onCreateCall){
		// Returns true only when this activity keeps showing its own view. False means it has
		// already started LoadingActivity or ViewResultsActivity and called finish().
		boolean toReturn = false;
		//No iniciar la vista de servicios en caso de querer lanzar analsis

		if(intent.getBooleanExtra("launch_analysis", false)) {
			runTasks();
		} else if (resultsAreSet()) {
			// Forwards every extra, such as "main_page", to the results screen.
			final Intent i = new Intent(this, ViewResultsActivity.class);
			if(intent.getExtras()!= null){
				i.putExtras(intent.getExtras());
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			// mPager is created only in initView. The pager branches below therefore rely on
			// onCreate having built the view first.
			if(onCreateCall) {
				initView();
			}
			if(intent.getBooleanExtra("jump_to_service", false)) {
				mPager.setCurrentItem(1);
			} else if(intent.getBooleanExtra("main_page", false)) {
				mPager.setCurrentItem(0);
			} else if(intent.getBooleanExtra("launch_analysis", false)) {
				runTasks();
			}
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * Crea el pager de la vista inicial
	 */
	private void initView(){
		setContentView(R.layout.lo_initial_pager);
		final InitialFragmentAdapter adapterViewPager = new InitialFragmentAdapter(getSupportFragmentManager());
		 mPager = (ViewPager) findViewById(R.id.pager);
		 mPager.setAdapter(adapterViewPager);
		 // Always opens on page 0. Page 1 is the one "jump_to_service" selects.
		 mPager.setCurrentItem(0);
	}

	/**
	 * Listener para el evento onNewIntent
	 * @param intent Nuevo intent
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		// The return value is not needed here: on hand-off, finish() has already been called.
		processStart(intent, false);
	}

	/**
	 *	Listener para el evento de visitar página web. Lanza el navegador hacia la web correspondiente a la vista pulsada
	 * @param v View en el que se realiza el evento
	 */
	public void visit(final View v){
		final Intent visitUrl = new Intent(Intent.ACTION_VIEW);
		switch (v.getId()) {
		case R.id.website_osi:
			visitUrl.setData(Uri.parse(getString(R.string.web_osi)));
			break;
		case R.id.website_dravaza:
			visitUrl.setData(Uri.parse(getString(R.string.web_dravaza)));
			break;
		case R.id.website_cab:
			visitUrl.setData(Uri.parse(getString(R.string.web_cab)));
			break;
		default:
			ComLog.wtf(LOGTAG, "No se encuentra sitio social");
			break;
		}
		startActivity(visitUrl);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate and before any content is set, because requestWindowFeature
		// fails once content exists.
		initializeTitleBar();
		if (getResources().getBoolean(R.bool.landscape_capable)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		// The setup below runs only while this activity stays on screen, not when it is handing
		// off.
		if(processStart(getIntent(), true)) {
			checkAndStartService();
			setTitleBar();
			final DeviceStatusSQLite db = new DeviceStatusSQLite(this);
			// The device status store is emptied every time the main screen is created.
			db.cleanAll();
			// Shown until OK is pressed for the current versionCode. If the version lookup fails,
			// the key becomes "ControlVersion-1".
			if(!Environment.getConfigurationPreferences(this).getBoolean(obtainVersionControl(),false)) {
				showBeta();
			}
			restoreDialogs(savedInstanceState);
		}
	}

	/**
	 * Mirar si existe alguna instancia del servicio.
	 * En caso de que no exista, activar el servicio.
	 */
	private void checkAndStartService() {
		// Monitoring counts as enabled when the preference was never written. The service is
		// started only if no instance is already running.
		if(Environment.getConfigurationPreferences(this).getBoolean("prefMonitoringService", true)) {
			if(!ServiceController.isMyServiceRunning(this)) {
				final Intent serviceIntent = new Intent(getApplicationContext(), ServiceController.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Pone el título en la action bar del Activity
	 */
	private void initializeTitleBar() {
		// Before Honeycomb a custom title feature is requested here and filled in later by
		// setTitleBar, after the content is set. From Honeycomb on, the action bar is used
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			initActionBar();
		}
	}

	/**
	 * Pone el título en la action bar del Activity
	 */
	private void setTitleBar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_gray);
		}
	}

	/**
	 * Devuelve si el sistema ya tiene un último análisis lanzado
	 * para mostrarlo directamente en lugar de la Activity
	 *
	 * @return True si se cargo la información
	 */
	private boolean resultsAreSet() {
		// Reads a process-wide singleton, so results loaded earlier count as set for as long as
		// the process lives.
		return AppsLegitimityModelWarehouse.getInstance().isSet();
	}

	/**
	 * Restaura los diálogos después de girar la pantalla
	 *
	 * @param inState
	 *            Bundle con el estado anterior
	 */
	private void restoreDialogs( final Bundle inState) {
		// inState is null on a first launch. onSaveInstanceState always stores a list under
		// DIALOG_SHOWING, even an empty one, so bundles saved here give a non-null list.
		if (inState != null) {
			final List<String> stringValues = inState.getStringArrayList(DIALOG_SHOWING);
			for (String s : stringValues) {
				if (HELP_DIALOG.equals(s)) {
					lanzaAyuda(null);
				}
				if (CONFIG_DIALOG.equals(s)) {
					lanzaConfiguracion(null);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DIALOG_SHOWING, NONE);
		final List<String> stringValues = new ArrayList<String>();
		// Only the help dialog is recorded. It is dismissed so its window is not left attached to
		// the activity being destroyed, and restoreDialogs shows it again.
		if (dHelp != null && dHelp.isShowing()) {
			stringValues.add(HELP_DIALOG);
			dHelp.dismiss();
		}
		// Replaces the NONE string stored under the same key, so the bundle ends up holding the
		// list.
		outState.putStringArrayList(DIALOG_SHOWING, (ArrayList<String>) stringValues);
	}

	/**
	 * Muestra el diálogo de la versión beta
	 */
	public void showBeta() {
			// Back, cancel or the negative button leave the screen through onBackPressed. OK
			// stores the acceptance flag for this version, requests a blacklist update and sets
			// the analysis notice.
			final TextView body = new TextView(this);
			body.setTextAppearance(this, R.style.DialogTextBody);
			body.setText(Html.fromHtml(getString(R.string.betaText)));
			body.setMovementMethod(LinkMovementMethod.getInstance());
			body.setPadding(BETA_PAD_VALUE, BETA_PAD_VALUE, BETA_PAD_VALUE, 0);
			final ScrollView scroller = new ScrollView(this);
			scroller.addView(body);
			final Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setView(scroller)
			.setTitle(R.string.beta_title).setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface arg0) {
					onBackPressed();
				}
			})
			.setPositiveButton(android.R.string.ok,
					new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					// commit() writes synchronously, so the flag is stored before the calls that
					// follow.
					Environment.getConfigurationPreferences(getBaseContext()).edit().putBoolean(obtainVersionControl(), true).commit();

					final Intent serviceIntent = new Intent(ConanMobileActivity.this, ServiceController.class);
					ServiceController.updateBlacklist(ConanMobileActivity.this);
					ServiceController.setAnaNotice(getBaseContext());

				}
			})
			.setNegativeButton(R.string.cancel_and_exit,
					new OnClickListener() {
				@Override
				public void onClick(final DialogInterface arg0,
						final int arg1) {
					onBackPressed();
				}
			});
			final android.app.Dialog dialog = dialogBuilder
					.create();
			// Touching outside does not close it; only the buttons or the back key do.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

	}

	/**
	 * Pregunta si se quiere descargar la lista negra
	 */
	public void showListDownloadDialog() {
		// OK registers a new BlacklistTask in Environment before handing it to TaskScheduler.
		// Cancel falls back to ServiceController.updateBlacklist.
		final TextView body = new TextView(this);
		body.setTextAppearance(this, R.style.DialogTextBody);
		body.setText(Html.fromHtml(getString(R.string.dialog_blacklist_ask)));
		body.setMovementMethod(LinkMovementMethod.getInstance());
		body.setPadding(BETA_PAD_VALUE, BETA_PAD_VALUE, BETA_PAD_VALUE, 0);
		final ScrollView scroller = new ScrollView(this);
		scroller.addView(body);
		final Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(scroller)
				.setTitle(R.string.blacklist_ask).setCancelable(true)
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface arg0) {
						onBackPressed();
					}
				})
				.setPositiveButton(android.R.string.ok,
						new OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								final Intent serviceIntent = new Intent(ConanMobileActivity.this, ServiceController.class);
								final BlacklistTask listTask = new BlacklistTask(ConanMobileActivity.this, false, true);
								Environment.setBlacklistUpdateJob(listTask);
								TaskScheduler.execute(listTask, true, (Object[]) null);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int arg1) {
								dialog.dismiss();
								final Intent serviceIntent = new Intent(ConanMobileActivity.this, ServiceController.class);
								ServiceController.updateBlacklist(ConanMobileActivity.this);
							}
						});
		final android.app.Dialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Lanza el panel de ayuda.
	 *
	 * @param v
	 *            View que lanza el panel de ayuda.
	 */
	public void lanzaAyuda(final View v) {
		final ScrollView helpScroller = new ScrollView(this);
		// Padding of 15 raw pixels on every side.
		helpScroller.setPadding(HELP_PAD_VALUE, 	HELP_PAD_VALUE,
			HELP_PAD_VALUE, HELP_PAD_VALUE);
		final TextView helpBody = new TextView(this);
		helpBody.setTextAppearance(this, R.style.DialogTextBody);
		helpBody.setText(Html.fromHtml(getString(R.string.dialogs_default_help)));
		helpScroller.addView(helpBody);
		Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
			.setView(helpScroller)
			.setTitle(R.string.dialogs_title_help)
			.setNeutralButton(R.string.dialogs_close, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
		    }).setCancelable(true);
		// Every call builds a new dialog and overwrites dHelp, which onSaveInstanceState checks.
		dHelp = dialogBuilder.create();
		dHelp.setCanceledOnTouchOutside(true);
		dHelp.show();
	}

	/**
	 * Lanza el panel de configuración.
	 *
	 * @param v
	 *            View que lanza el panel de configuración.
	 */
	public void lanzaConfiguracion(final View v) {
		startActivity(new Intent(this, PreferenceSettingsActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lo_menu_action_bar, menu);
		return true;
	}

	/**
	 * "Corre" el click en el botón del actionbar que corre las tasks.
	 *
	 * @param v View para el evento
	 */
	public void runTasksCB(final View v) {
		// Disabled so a second tap cannot start the analysis again before this activity finishes.
		v.setEnabled(false);
		runTasks();
	}

	/**
	 * Ejecuta la tarea.
	 */
	private void runTasks() {
		final Intent localTasks = new Intent(this, LoadingActivity.class);
		// NO_HISTORY keeps LoadingActivity off the back stack once it is left. This activity
		// finishes as well.
		localTasks.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(localTasks);
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean toReturn;
		switch (item.getItemId()) {
		case R.id.menu_ayuda:
			lanzaAyuda(null);
			toReturn = true;
			break;
		case R.id.menu_conf:
			lanzaConfiguracion(null);
			toReturn = true;
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}

	/**
	 * Método para obtener un string con el versionCode añadido al final
	 * @return Cadena con el CONTROL_VER + versionCode
	 */
	private String obtainVersionControl() {
		PackageInfo pi;
		int versionCode;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e){
			ComLog.e(LOGTAG, "Error al tratar de obtener el código de versión", e);
			// Still yields a usable key, "ControlVersion-1", instead of failing.
			versionCode = -1;
		}
		return CONTROL_VER + versionCode;
	}
}
