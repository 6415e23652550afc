/*
 * Stores one LogAction by sending its content values to the provider's generic insertion URI, and
 * turns any thrown exception into a logged false result.
 */
package es.dravaza.conanmobile.service.persistence;

import android.content.Context;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.service.provider.ServiceProvider;

public final class ServicePersist {

	private ServicePersist() {};

	public static boolean insert(final Context context, final LogAction logAction) {
		try {
			// The provider returns a null URI when the row insert fails, and that null becomes
			// false here.
			return context.getContentResolver().insert(ServiceProvider.CONTENT_URI, logAction.toContentValues()) != null;
		} catch (Exception e) {
			ComLog.e("ServicePersist", "No se pudo insertar", e);
			return false;
		}
	}

}
