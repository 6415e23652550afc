/*
 * Holds operation id constants; SettingsLoader compares a SpecialOption id with SCREEN_LOCK to
 * choose lock-level messages.
 */
package es.dravaza.conanmobile.securityprofile.loaders.settings;

/**
 * Constantes con las operaciones soportadas.
 */
public final class OperationsList {

	public static final String SCREEN_LOCK = "screen_lock_check";

	public static final String ROOT = "root_check";

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private OperationsList() {
		super();
	}
}
