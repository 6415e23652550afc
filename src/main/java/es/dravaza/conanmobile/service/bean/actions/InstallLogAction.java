/*
 * Logs a package installation. The message is the printDate time followed by the install template
 * filled with the package name from the trigger map.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.Context;

import es.dravaza.conanmobile.R;

import java.util.Map;

/**
 * Logaction for installations
 * 
 */
public class InstallLogAction extends LogAction {

	public static final String KEY_PACKAGE = "package";

	public InstallLogAction(long time, Map<String, String> trigger) {
		super(time, INSTALLS, trigger);
	}

	public String getPackage() {
		return getTrigger().get(KEY_PACKAGE);
	}

	@Override
	protected String generateLogMessage(Context context) {
		return super.printDate(getTime()) + " - " + context.getString(R.string.log_install_message, getPackage());
	}
}
