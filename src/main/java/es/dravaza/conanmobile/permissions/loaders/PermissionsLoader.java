package es.dravaza.conanmobile.permissions.loaders;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.permissions.beans.PermissionDescriptor;
import es.dravaza.conanmobile.permissions.beans.PermissionEntry;
import es.dravaza.conanmobile.permissions.parsers.PermissionParser;
import es.dravaza.conanmobile.permissions.refreshers.AppsObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Clase PermissionsLoader.
 * <p>
 * Loader que busca los permisos requeridos por todas las aplicaciones
 * instaladas.
 * <p>
 * Tiene como parámetro de salida un objeto Map<Integer,
 * List<PermissionEntry>> donde la clave es el nivel de riesgo de los permisos y
 * la List<PermissionEntry> es la lista de permisos de ese nivel junto con los
 * packages que los utilizan.
 * 
 *
 * @see android.support.v4.content.AsyncTaskLoader
 * 
 */
public class PermissionsLoader extends
		AsyncTaskLoader<Map<Integer, List<PermissionEntry>>> {
	// Tag de LOG
	private static final transient String LOGTAG = "Permissions; PermissionsLoader";

	// Lista de permisos
	private transient List<PermissionDescriptor> permissionDescriptors = new ArrayList<PermissionDescriptor>();

	// El PackageManager que usaremos para consultar las apps.
	private final transient PackageManager mPm;

	// El observer que refresca el Loader.
	private transient AppsObserver mPackageObserver;

	// Handling para devolver la lista de resultados, siempre será .deliverResults.
	private transient Map<Integer, List<PermissionEntry>> permissionEntries;

	// El contexto de la app.
	private final transient Context ctx;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Contexto de la aplicación.
	 */
	public PermissionsLoader(final Context context) {
		super(context);
		ctx = context;
		mPm = getContext().getPackageManager();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Internamente usa PermissionParser.
	 * 
	 * @see PermissionParser#parsePermissions(Context)
	 */
	@Override
	public Map<Integer, List<PermissionEntry>> loadInBackground() {
		// Cogemos los descriptores de los permisos.
		permissionDescriptors = PermissionParser.parsePermissions(ctx);

		// Buscamos las aplicaciones instaladas.
		final List<PackageInfo> packages = mPm
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		// Aqui voy a guardar los permisos seleccionados y aplicaciones que los
		// utilizan.
		final Map<Integer, List<PermissionEntry>> entries = new TreeMap<Integer, List<PermissionEntry>>();
		// Niveles de riesgo: alto, medio, bajo y otros.
		entries.put(0, new ArrayList<PermissionEntry>());
		// All four levels exist before filling, so entries.get for levels 0 to 3 never returns
		// null. These levels match the adapter's group tags.
		entries.put(1, new ArrayList<PermissionEntry>());
		entries.put(2, new ArrayList<PermissionEntry>());
		entries.put(3,
				new ArrayList<PermissionEntry>());

		// Rellenamos las entries.
		PermissionDescriptor aDescriptor = null;
		// Packages outside /data are skipped, and so are those that request no permissions.
		for (PackageInfo aPackageInfo : packages) {
			// Eliminamos preinstaladas.
			if (aPackageInfo.applicationInfo.sourceDir.startsWith("/data")
					&& aPackageInfo.requestedPermissions != null) {
				for (int jj = 0; jj < aPackageInfo.requestedPermissions.length; jj++) {
					aDescriptor = permissionDescriptor(aPackageInfo.requestedPermissions[jj]);
					// A permission is skipped if the parser does not list it, if its level is -1
					// or below, or if it has no description.
					if (aDescriptor == null || aDescriptor.getSecurityDravaza() <= -1
							|| !permissionHasResources(aDescriptor.getName())) {
						continue;
					}
					// getPermissionInfo throws for a permission the device does not define. That
					// permission is logged and skipped while the loop continues.
					try {
						addPermission(
								entries.get(aDescriptor.getSecurityDravaza()),
								mPm.getPermissionInfo(aPackageInfo.requestedPermissions[jj], 0),
								aPackageInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						ComLog.d(LOGTAG,
								"Error leyendo permiso: " + e.getMessage());
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Método que nos devuelve el descriptor del permiso sobre el que se pasa el
	 * nombre como parámetro.
	 * 
	 * @param permission
	 *            Nombre del permiso.
	 * @return Objeto permissionDescriptor.
	 */
	private PermissionDescriptor permissionDescriptor(final String permission) {
		// This is a linear search, and the first descriptor with a matching name wins.
		for (PermissionDescriptor aDescriptor : permissionDescriptors)
			if (aDescriptor.getName().equals(permission)) {
				return aDescriptor;
			}
		return null;
	}

	/**
	 * Método que nos indica si un permiso tiene recursos asociados o no. Esto
	 * nos permite descartar permisos que aunque estén registrados dentro de
	 * Android, nunca han sido usados y no existen.
	 * 
	 * @param permission
	 *            Nombre del permiso.
	 * @return boolean que indica si existen o no recursos asociados.
	 */
	private boolean permissionHasResources(final String permission) {
		try {
			final CharSequence desc = mPm.getPermissionInfo(permission, 0)
					.loadDescription(mPm);
			// A null or empty description counts as no resources. Any other failure also returns
			// false, so the permission is left out.
			return (desc != null && !"".equals(desc));
		} catch (PackageManager.NameNotFoundException e) {
			ComLog.e(LOGTAG, "No encontrado.", e);
			return false;
		} catch (Exception e) {
			ComLog.e(LOGTAG, "No controlado.", e);
			return false;
		}
	}

	/**
	 * Método que añade un permiso a la lista de permisos.
	 * 
	 * @param entries
	 *            Lista de entradas de permisos.
	 * @param permissionInfo
	 *            Objeto que representa un permiso.
	 * @param packageName
	 *            Nombre de la aplicación que lo requiere.
	 */
	private void addPermission(final List<PermissionEntry> entries,
			final PermissionInfo permissionInfo, final String packageName) {
		boolean adding = true;
		// Entries are merged by permission name. If apps A and B both request the same permission,
		// one entry results with labels A and B.
		for (PermissionEntry aEntry : entries) {
			if (aEntry.getPermission().name.equals(permissionInfo.name)) {
				aEntry.addPackageLabel(packageName);
				adding = false;
			}
		}
		if (adding) {
			entries.add(new PermissionEntry(permissionInfo, packageName));
		}
	}

	/**
	 * Libera los recursos asociados a unos datos. No hay nada que liberar.
	 * 
	 * @param entries
	 *            Datos que se quieren liberar.
	 */
	protected void onReleaseResources(final Map<Integer, List<PermissionEntry>> entries) {
	}

	/**
	 * Handling para resultados, será siempre .deliverResults equivalente a
	 * .setValue.
	 * 
	 * @param applicationEntries
	 *            Lista de permisos usados por las apps instaladas con sus
	 *            aplicaciones correspondientes.
	 */
	@Override
	public void deliverResult(final Map<Integer, List<PermissionEntry>> applicationEntries) {
		if (isReset()) {
			// An async query came in while the loader is stopped.
			if (applicationEntries != null) {
				onReleaseResources(applicationEntries);
			}
		}
		final Map<Integer, List<PermissionEntry>> oldEntries = applicationEntries;
		// The result is cached even while stopped, so onStartLoading can redeliver it.
		permissionEntries = applicationEntries;

		if (isStarted()) {
			// Listeners receive results only while the loader is started.
			super.deliverResult(applicationEntries);
		}
		if (oldEntries != null) {
			onReleaseResources(oldEntries);
		}
	}

	/**
	 * Runs on Main (UI) Thread.
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is shown at once, and a reload follows only if content changed or
		// nothing is cached.
		if (permissionEntries != null) {
			deliverResult(permissionEntries);
		}
		if (mPackageObserver == null) {
			mPackageObserver = new AppsObserver(this);
		}
		// takeContentChanged also clears the changed flag, so one change triggers a single reload.
		if (takeContentChanged() || permissionEntries == null) {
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
	public void onCanceled(final Map<Integer, List<PermissionEntry>> applications) {
		super.onCanceled(applications);
		// Results of a canceled load never reach deliverResult, so they go straight to the release
		// hook.
		onReleaseResources(applications);
	}

	/**
	 * Runs on Main (UI) Thread.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		// Stops loading before the cache is dropped, so a late result cannot repopulate it.
		onStopLoading();
		if (permissionEntries != null) {
			onReleaseResources(permissionEntries);
			permissionEntries = null;
		}
		if (mPackageObserver != null) {
			// The field is nulled after unregistering, so a second reset skips unregisterReceiver,
			// which throws for a receiver that is not registered.
			getContext().unregisterReceiver(mPackageObserver);
			mPackageObserver = null;
		}
	}
}
