package es.dravaza.conanmobile.permissions.beans;

import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase PermissionsEntry.
 * <p>
 * POJO usado por PermissionsLoader que encapsula un permiso de los
 * requeridos por las aplicaciones instaladas junto con los nombres de esas
 * aplicaciones.
 * 
 *
 * @see PermissionInfo
 */
public class PermissionEntry {
	/**
	 * Holds one permission and every package that requests it. The constructor adds the first
	 * package, so the list is never empty.
	 */
	private final transient PermissionInfo permission;
	private final transient List<String> packageLabels;

	/**
	 * Constructor.
	 * 
	 * @param permission
	 *            Objeto que representa un permiso.
	 * @param pkg
	 *            Primer package que usa el permiso.
	 */
	public PermissionEntry(final PermissionInfo permission, final String pkg) {
		this.packageLabels = new ArrayList<String>();
		this.permission = permission;
		this.packageLabels.add(pkg);
	}

	/**
	 * Getter de las etiquetas de los packages que usan el permiso.
	 * 
	 * @return las etiquetas de los packages que usan el permiso.
	 */
	public String[] getPackageLabels() {
		// Returns a new array on each call, so editing it leaves the entry unchanged. Its length
		// is the app count the adapter displays.
		return packageLabels.toArray(new String[] {});
	}

	/**
	 * 
	 * Getter de la información del permiso.
	 * 
	 * @see PermissionInfo
	 * 
	 * @return La información del permiso.
	 */
	public PermissionInfo getPermission() {
		return permission;
	}

	/**
	 * Añade un package que usa el permiso.
	 * 
	 * @param aPack
	 *            Etiqueta del package.
	 */
	public void addPackageLabel(final String aPack) {
		// There is no duplicate check, so adding the same package twice counts it twice.
		packageLabels.add(aPack);
	}
}
