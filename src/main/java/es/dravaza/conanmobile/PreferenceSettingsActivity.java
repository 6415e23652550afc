/*
 * Shows the app's settings and ties three of them to actions. Switching the monitoring preference
 * starts or stops the monitoring service. Clicking the blacklist entry starts an update, or shows
 * the one already running. The licences entry opens a popup. Preference changes and blacklist
 * status broadcasts are listened to only between onResume and onPause, and each resume redraws the
 * blacklist summary. An intent carrying scroll_blacklist, whether at creation or later through
 * onNewIntent, scrolls the list to the blacklist entry.
 */
package es.dravaza.conanmobile;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.ListAdapter;

import es.dravaza.conanmobile.common.BlacklistStatusUpdateRecevier;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.controllers.BlacklistTask;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.service.ServiceFragment;
import es.dravaza.conanmobile.utils.Environment;
import es.dravaza.conanmobile.utils.FileScanner;

import java.util.Date;

/**
 * Pantalla de configuración: monitorización, lista negra, licencias y acerca de. Las preferencias
 * se guardan en el fichero "configuration" (Environment.getConfigurationPreferences).
 */
public class PreferenceSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String KEY_SERVICE = "prefMonitoringService";
	private static final String KEY_BLACKLIST = "prefBlacklist";
	private static final String LICENSES_FILE = "licenses.html";

	private transient BlacklistStatusUpdateRecevier statusReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the preferences are inflated, so they bind to the configuration file and not
		// to the default one.
		getPreferenceManager().setSharedPreferencesName("configuration");
		addPreferencesFromResource(R.xml.preferences);
		findPreference(KEY_BLACKLIST).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// A job already registered in Environment is reused: the click shows that job's
				// dialog instead of starting a second update.
				BlacklistTask job = Environment.getRunningBlacklistUpdate();
				if (job == null) {
					job = new BlacklistTask(PreferenceSettingsActivity.this, true, true);
					// Registered before it runs, so a click during the update, or onResume, finds
					// it.
					Environment.setBlacklistUpdateJob(job);
					TaskScheduler.execute(job, true, (Object[]) null);
				} else {
					job.showDialog(PreferenceSettingsActivity.this);
				}
				return true;
			}
		});
		findPreference("prefLicenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				NotificationsFactory.getLicensePopup(PreferenceSettingsActivity.this,
						FileScanner.readLicencesFile(LICENSES_FILE));
				return true;
			}
		});
		// A plain intent is enough here, so the about entry needs no click listener.
		findPreference("prefAbout").setIntent(new Intent(this, AboutActivity.class));
		scrollToBlacklist(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		scrollToBlacklist(intent);
	}

	private void scrollToBlacklist(final Intent intent) {
		if (intent.getBooleanExtra("scroll_blacklist", false)) {
			// After the list is bound to the preferences, which onCreate posts.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					final ListAdapter rows = getPreferenceScreen().getRootAdapter();
					// Walks the root adapter's rows to find the blacklist entry's position,
					// comparing by identity with the Preference object itself.
					for (int i = 0; i < rows.getCount(); i++) {
						if (rows.getItem(i) == findPreference(KEY_BLACKLIST)) {
							getListView().setSelection(i);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the listener and receiver active
		// only while the screen is visible; a new receiver is created on every resume.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		statusReceiver = new BlacklistStatusUpdateRecevier(this);
		registerReceiver(statusReceiver, new IntentFilter(BlacklistStatusUpdateRecevier.ACTION));
		// The summary is resynced on resume, because a job may have started or ended while the
		// screen was hidden.
		updateJob(Environment.getRunningBlacklistUpdate() != null);
	}

	@Override
	protected void onPause() {
		// Undoes onResume's registrations; unregisterReceiver needs the same receiver instance,
		// which is why the receiver is kept in a field.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// Only the monitoring switch triggers an action here; other keys are just stored.
		if (KEY_SERVICE.equals(key)) {
			final Intent service = new Intent(getApplicationContext(), ServiceController.class);
			// The default of true means a missing value counts as enabled, so the service is
			// started.
			if (prefs.getBoolean(KEY_SERVICE, true)) {
				startService(service);
			} else {
				stopService(service);
			}
		}
	}

	/**
	 * Muestra el estado de la lista negra: actualizándose, o su fecha y si está caducada.
	 *
	 * @param running Si hay una actualización en curso
	 */
	public void updateJob(final boolean running) {
		final Preference blacklist = findPreference(KEY_BLACKLIST);
		if (running) {
			blacklist.setSummary(R.string.pref_blacklist_updating);
			return;
		}
		// A stored time of 0, which is also the result when the key is missing, means no update
		// has finished yet.
		final long updatedOn = Environment.getBlacklistPreferences(this).getLong(ServiceController.KEY_PREF_BLACKLIST_INFO, 0);
		if (updatedOn == 0) {
			blacklist.setSummary(R.string.pref_blacklist_never);
		} else {
			// Date and time are formatted with the device's own locale settings and joined by a
			// single space.
			final String date = DateFormat.getDateFormat(this).format(new Date(updatedOn)) + " "
					+ DateFormat.getTimeFormat(this).format(new Date(updatedOn));
			// Both strings take the formatted date as their argument; isBlacklistOutOfDate only
			// chooses which wording is shown.
			blacklist.setSummary(getString(ServiceFragment.isBlacklistOutOfDate()
					? R.string.pref_blacklist_out_of_date : R.string.pref_blacklist_updated_on, date));
		}
	}
}
