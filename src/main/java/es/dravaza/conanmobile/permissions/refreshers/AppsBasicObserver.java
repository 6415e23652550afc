/*
 * Restricts AppsObserver to a PermissionsBasicLoader; the package broadcast registration and the
 * reload both come from the parent constructor.
 */
package es.dravaza.conanmobile.permissions.refreshers;

import es.dravaza.conanmobile.permissions.loaders.PermissionsBasicLoader;

/**
 * Recarga el listado de grupos de permisos básicos cuando se instala, borra o cambia una aplicación.
 */
public class AppsBasicObserver extends AppsObserver {

    public AppsBasicObserver(PermissionsBasicLoader loader) {
        super(loader);
    }
}
