package es.dravaza.conanmobile.permissions.loaders;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.permissions.parsers.PermissionBasicParser;
import es.dravaza.conanmobile.permissions.refreshers.AppsBasicObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Clase PermissionsBasicLoader.
 * <p>
 * Loader que busca los permisos requeridos por todas las aplicaciones
 * instaladas.
 * <p>
 * Tiene como parámetro de salida un objeto Map<String,
 * List<String>> donde la clave es cada uno de los posibles grupos de permisos y
 * la List<String> es la lista de packages que lo utilizan.
 * 
 *
 * @see android.support.v4.content.AsyncTaskLoader
 * 
 */
public class PermissionsBasicLoader extends
		AsyncTaskLoader<Map<String, List<String>>> {
	// Tag de LOG
	private static final transient String LOGTAG = "Permissions; PermissionsBasicLoader";

	// Lista de permisos
	private transient Map<String, List<String>> permissionDescriptors = new TreeMap<String, List<String>>();

	// El PackageManager que usaremos para consultar las apps.
	private final transient PackageManager mPm;

	// El observer que refresca el Loader.
	private transient AppsBasicObserver mPackageObserver;

	// Handling para devolver la lista de resultados, siempre será .deliverResults.
	private transient Map<String, List<String>> groupEntries;

	// El contexto de la app.
	private final transient Context ctx;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Contexto de la aplicación.
	 */
	public PermissionsBasicLoader(final Context context) {
		super(context);
		ctx = context;
		mPm = getContext().getPackageManager();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Internamente usa PermissionBasicParser.
	 * 
	 * @see PermissionBasicParser#parsePermissions(Context)
	 */
	@Override
	public Map<String, List<String>> loadInBackground() {
		// Cogemos los descriptores de los permisos.
		permissionDescriptors = PermissionBasicParser.parsePermissions(ctx);

		// Buscamos las aplicaciones instaladas.
		final List<PackageInfo> packages = mPm
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		// Aqui voy a guardar group y aplicaciones.
		final Map<String, List<String>> entries = new TreeMap<String, List<String>>();

		// Rellenamos los grupos.
		final Iterator<String> itGrupos = permissionDescriptors.keySet()
				.iterator();
		// Every group from the parser gets a key, even when no app matches and its list stays
		// empty.
		while (itGrupos.hasNext()) {
			final String entry = itGrupos.next();
			entries.put(entry, new ArrayList<String>());
			for (PackageInfo aPackageInfo : packages) {
				// A sourceDir under /data keeps only user-installed apps. requestedPermissions is
				// null for apps that request nothing.
				if (aPackageInfo.applicationInfo.sourceDir.startsWith("/data")
						&& aPackageInfo.requestedPermissions != null
						&& appInGroup(entry, aPackageInfo.requestedPermissions)) {
					entries.get(entry).add(aPackageInfo.packageName);
				}
			}
		}
		return entries;
	}

	/**
	 * Método que determina si una aplicación está dentro de un cierto grupo de
	 * permisos.
	 * 
	 * @param alias
	 *            El grupo de permisos.
	 * @param requestedPermissions
	 *            Los permisos que solicita.
	 * @return boolean que indica si la app está o no dentro de ese grupo.
	 */
	private boolean appInGroup(final String alias, final String[] requestedPermissions) {
		for (int jj = 0; jj < requestedPermissions.length; jj++) {
			// Permission names must match exactly, and the first match ends the search.
			if (permissionDescriptors.get(alias).contains(requestedPermissions[jj]))
				return true;
		}
		return false;
	}

	/**
	 * Handling para resultados, será siempre .deliverResults equivalente a
	 * .setValue.
	 * 
	 * @param groupEntries
	 *            Lista de grupos de permisos.
	 */
	@Override
	public void deliverResult(final Map<String, List<String>> groupEntries) {
		// The result is cached even while stopped, so onStartLoading can redeliver it without
		// reloading.
		this.groupEntries = groupEntries;
		if (isStarted()) {
			super.deliverResult(groupEntries);
		}
	}

	/**
	 * Runs on Main (UI) Thread.
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is shown at once, and a reload follows only if content changed or
		// nothing is cached.
		if (groupEntries != null) {
			deliverResult(groupEntries);
		}
		if (mPackageObserver == null) {
			mPackageObserver = new AppsBasicObserver(this);
		}
		if (takeContentChanged() || groupEntries == null) {
			forceLoad();
		}
	}

	/**
	 * Runs on Main (UI) Thread.
	 */
	@Override
	protected void onStopLoading() {
		// Cancels any load in flight while keeping the cached result.
		cancelLoad();
	}

	/**
	 * Runs on Main (UI) Thread.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		// Stops loading first, so no pending result arrives after the cache is cleared.
		onStopLoading();
		if (groupEntries != null) {
			groupEntries = null;
		}
		if (mPackageObserver != null) {
			// The field is nulled after unregistering, so a second reset skips unregisterReceiver,
			// which throws for a receiver that is not registered.
			getContext().unregisterReceiver(mPackageObserver);
			mPackageObserver = null;
		}
	}
}
