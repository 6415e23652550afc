package es.dravaza.conanmobile.securityprofile.loaders;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.securityprofile.IWorkReportingLoader;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileSetting;
import es.dravaza.conanmobile.securityprofile.bean.SpecialOption;
import es.dravaza.conanmobile.securityprofile.loaders.settings.OperationsList;
import es.dravaza.conanmobile.securityprofile.loaders.settings.ProfileProber;
import es.dravaza.conanmobile.securityprofile.parsers.SecurityProfileParser;
import es.dravaza.conanmobile.securityprofile.refreshers.AbstractObserverFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cargador genérico y reutilizable para pruebas que requieran ejecución por lotes.
 */
public class SettingsLoader extends AsyncTaskLoader<List<SecurityProfileEntry>> implements IWorkReportingLoader {

	/**
	 * Parsed lazily on first use. Read it through getSecurityProfile() so the main thread and the
	 * background load share one copy.
	 */
	private transient List<ConfigurationOption> securityProfile;

	/**
	 * Resultado del método loadInBackground().
	 */
	private transient List<SecurityProfileEntry> mSettings;

	/**
	 * Observadores de este loader.
	 */
	private transient List<ContentObserver> mSettingsObservers;

	/**
	 * Flag para informar de si el hilo está trabajando.
	 */
	private transient boolean itIsWorking = false;

	/**
	 * Etiqueta de log.
	 */
	private static final String LOGTAG = "Settings;BaseSettingsLoader";

	private static final String BRIEF_SUFFIX = "_brief";

	private static final String EXTENDED_SUFFIX = "_extended";

	private static final String STRING = "string";

	/**
	 * Literal.
	 */
	private static final String PARTIAL = "_partial";

	/**
	 * Literal.
	 */
	private static final String TOTAL = "_total";

	/**
	 * Actividad padre, si el contexto lo es.
	 */
	private Activity parentActivity;

	/**
	 * Constructor básico.
	 *
	 * @param context Contexto.
	 */
	public SettingsLoader(final Context context) {
		super(context);
		if (context instanceof Activity) {
			parentActivity = (Activity)context;
		}
	}

	/**
	 * Inicia la carga de resultados y se registra a los observadores.
	 */
	protected void onStartLoading() {
		super.onStartLoading();
		if (mSettings != null) {
			deliverResult(mSettings);
		}
		// Observers are registered once per start cycle. onReset() nulls this list so the next
		// start registers them again instead of twice.
		if (mSettingsObservers == null) {
			mSettingsObservers = new ArrayList<ContentObserver>();
			final List<Uri> uris = getDifferentUris();
			for (final Uri uri : uris) {
				// One observer per distinct URI, all sharing this loader and profile. Passing true
				// also reports changes on descendant URIs.
				final ContentObserver observer = AbstractObserverFactory.getObserver(null, this, getSecurityProfile(), uri);
				mSettingsObservers.add(observer);
				getContext().getContentResolver().registerContentObserver(uri, true, observer);
			}
		}
	}

	/**
	 * Collects the content URIs of OBSERVER options, without duplicates and in first-seen order.
	 */
	private List<Uri> getDifferentUris() {
		final List<Uri> uris = new ArrayList<Uri>();
		for (final ConfigurationOption option : getSecurityProfile()) {
			if (option.getCategory().equals(ConfigurationOption.Category.OBSERVER)) {
				final ObserverOption observer = (ObserverOption)option;
				if (!uris.contains(observer.getContentUri())) {
					uris.add(observer.getContentUri());
				}
			}
		}
		return uris;
	}

	/**
	 * Se resetean los observadores y los resultados del hilo.
	 */
	protected void onReset() {
		// Cancels any running load before dropping the cached result and the observers.
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
		// At this point we can release the resources associated with 'mSettings'
		// if needed.
		if (mSettings != null) {
			mSettings = null;
		}
		// The Loader is being reset, so we should stop monitoring for changes.
		if (mSettingsObservers != null) {
			// Unregister the observers.
			for (final ContentObserver observer : mSettingsObservers) {
				// Every observer registered in onStartLoading() is unregistered here, so none
				// outlives the reset.
				getContext().getContentResolver().unregisterContentObserver(observer);
			}
			mSettingsObservers = null;
		}
	}

	@Override
	public void onCanceled(final List<SecurityProfileEntry> entries) {
		super.onCanceled(entries);
	}

	/**
	 * Resuelve un literal a partir del patrón breve.
	 *
	 * @return Literal
	 */
	private String resolveBriefMessage(final String operationName) {
		// Falls back to the raw operation name when no resource exists, because getIdentifier()
		// gives 0 and getString(0) throws NotFoundException. For "root_check" the key looked up is
		// "root_check_brief".
		String result = operationName;
		try {
			result = getContext().getString(
					getContext().getResources().getIdentifier(operationName + BRIEF_SUFFIX, STRING, getContext().getPackageName()));
		} catch (Resources.NotFoundException nfe) {
			ComLog.e(LOGTAG, "No se encuentra literal para " + operationName, nfe);
		}
		return result;
	}

	/**
	 * Resuelve un literal a partir del patrón extendido.
	 *
	 * @return Literal extendido
	 */
	private String resolveExtendedMessage(final String operationName) {
		// Uses the same fallback as the brief message, with the "_extended" suffix, e.g.
		// "root_check_extended".
		String result = operationName;
		try {
			result = getContext().getString(
					getContext().getResources().getIdentifier(operationName + EXTENDED_SUFFIX, STRING, getContext().getPackageName()));
		} catch (Resources.NotFoundException nfe) {
			ComLog.e(LOGTAG, "No se encuentra literal extendido para " + operationName, nfe);
		}
		return result;
	}

	/**
	 * Método que hace la comprobación.
	 */
	@Override
	public List<SecurityProfileEntry> loadInBackground() {
		itIsWorking = true;
		final ProfileProber prober = new ProfileProber(getContext());
		// Results are keyed by server key, and findOption() maps each key back to its option
		// ignoring case.
		final Map<String, String> data = prober.probeProfile(getSecurityProfile(), true, parentActivity);
		final List<SecurityProfileEntry> result = new ArrayList<SecurityProfileEntry>();
		final Iterator<Map.Entry<String, String>> entries = data.entrySet().iterator();
		while (entries.hasNext()) {
			final Map.Entry<String, String> entry = entries.next();
			final ConfigurationOption option = findOption(entry.getKey());
			// Screen lock entries, found by id as the prober does, get messages chosen by lock
			// level. Every other option uses its own name.
			if (option instanceof SpecialOption && OperationsList.SCREEN_LOCK.equals(((SpecialOption) option).getId())) {
				result.add(createSpecialScreenLockEntry(option, entry.getValue()));
			} else {
				result.add(new SecurityProfileSetting(resolveBriefMessage(option.getName()), resolveExtendedMessage(option.getName()),
						option.getDangerLevel(), option));
			}
		}
		itIsWorking = false;
		return result;
	}

	/**
	 * NONE uses the "_total" messages and PARTIAL the "_partial" ones, e.g.
	 * "screen_lock_check_total_brief". Any other profile value leaves the entry null.
	 */
	private SecurityProfileEntry createSpecialScreenLockEntry(final ConfigurationOption option, final String profile) {
		SecurityProfileEntry entry = null;
		if (ProfileProber.LOCK_OPTS.NONE.name().equalsIgnoreCase(profile)) {
			entry = new SecurityProfileSetting(resolveBriefMessage(option.getName() + TOTAL),
					resolveExtendedMessage(option.getName() + TOTAL), option.getDangerLevel(), option);
		}
		if (ProfileProber.LOCK_OPTS.PARTIAL.name().equalsIgnoreCase(profile)) {
			entry = new SecurityProfileSetting(resolveBriefMessage(option.getName() + PARTIAL),
					resolveExtendedMessage(option.getName() + PARTIAL), option.getDangerLevel(), option);
		}
		return entry;
	}

	private ConfigurationOption findOption(final String serverKey) {
		for (final ConfigurationOption configurationOption : getSecurityProfile()) {
			if (serverKey.equalsIgnoreCase(configurationOption.getServerKey())) {
				return configurationOption;
			}
		}
		return null;
	}

	/**
	 * Recoge el resultado.
	 */
	@Override
	public void deliverResult(final List<SecurityProfileEntry> secSettings) {
		if (secSettings != null) {
			// An empty result becomes a single informative "no errors" entry, added to the
			// caller's list.
			if (secSettings.isEmpty()) {
				secSettings.add(new SecurityProfileEntry(getContext().getString(R.string.no_errors), null,
						SecurityProfileEntry.DangerLevel.INFORMATIVE));
			}
		}
		// Cached so onStartLoading() can redeliver it without loading again. It is passed on now
		// only while the loader is started.
		mSettings = secSettings;
		if (isStarted()) {
			super.deliverResult(secSettings);
		}
	}

	/**
	 * Detiene la carga en curso.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public boolean isWorking() {
		return itIsWorking;
	}

	/**
	 * Obtiene el perfil de seguridad embebido.
	 *
	 * @return Perfil de seguridad
	 */
	private synchronized List<ConfigurationOption> getSecurityProfile() {
		// Synchronized because both the main thread and the background load may trigger the first
		// parse.
		if (securityProfile == null) {
			securityProfile = ProfileProber.purgeProfile(SecurityProfileParser.parseSecurityProfileFile(getContext()));
		}
		return securityProfile;
	}

}
