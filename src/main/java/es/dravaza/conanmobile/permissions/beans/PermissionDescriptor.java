package es.dravaza.conanmobile.permissions.beans;

/**
 * Clase auxiliar para guardar información sobre un permiso que nos ha sido
 * proporcionada por un XML.
 * 
 *
 */
public class PermissionDescriptor {
	/**
	 * Atributo con el nombre del permiso.
	 */
	private final transient String name;
	/**
	 * Atributo con la nueva gradación de seguridad Dravaza del permiso.
	 */
	private final transient int securityDravaza;
	/**
	 * Atributo con la gradación de seguridad API del permiso.
	 */
	private final transient int securityApi;

	/**
	 * Constructor de la clase PermissionsDescriptor.
	 * 
	 * @param name
	 *            Nombre del permiso
	 * @param securityDravaza
	 *            Nueva gradación de seguridad Dravaza del permiso
	 * @param securityApi
	 *            Gradación de seguridad del permiso
	 */
	public PermissionDescriptor(final String name, final int securityDravaza,
			final int securityApi) {
		this.name = name;
		// PermissionsLoader uses securityDravaza as the risk-group key: 0 to 3 select a group, and
		// -1 or below drops the permission. securityApi is stored here, but the loaders shown
		// never read it.
		this.securityDravaza = securityDravaza;
		this.securityApi = securityApi;
	}

	/**
	 * Getter de la propiedad name.
	 * 
	 * @return El nombre del permiso
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter de la propiedad securityDravaza.
	 * 
	 * @return Nueva gradación de seguridad Dravaza del permiso
	 */
	public int getSecurityDravaza() {
		return securityDravaza;
	}

	/**
	 * Getter de la propiedad securityApi.
	 * 
	 * @return Gradación de seguridad del permiso
	 */
	public int getSecurityApi() {
		return securityApi;
	}

}
