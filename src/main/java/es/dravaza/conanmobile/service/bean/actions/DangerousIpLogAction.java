/*
 * Builds the user-facing line for a connection to a blacklisted IP, prefixed with the HH:mm:ss
 * time. The package field may hold several names joined by "&&". One ordinary package is shown by
 * its installed label. A single "*root*" keeps the system template. Several packages are described
 * by the uid of the first one.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;

import java.util.Map;

/**
 * LogAction for dangerous ips.
 * 
 */
public class DangerousIpLogAction extends LogAction {

	public static final String KEY_IP = "ip";
	public static final String KEY_REASON = "reason";
	public static final String KEY_HUMAN_PACKAGE = "package";
	public static final String KEY_UID = "uid";

	public DangerousIpLogAction(long time, Map<String, String> data) {
		super(time, DANG_IP, data);
	}

	@Override
	public String generateLogMessage(Context context) {
		return super.printDate(getTime()) + " - " + chooseMessage(context);
	}

	private String chooseMessage(Context context) {
		String appName = getTrigger().get(KEY_HUMAN_PACKAGE);
		// The trigger must carry KEY_HUMAN_PACKAGE, because split is called on its value directly.
		String[] appNames = appName.split("&&");
		String message;
		// This default system wording survives only when the single name is "*root*".
		message = context.getString(R.string.blacklist_detection_system, appName, getTrigger().get(KEY_IP));
		if (appNames.length == 1) {
			if (!"*root*".equals(appNames[0])) {
				message = context.getString(R.string.blacklist_detection_app, formatSimplePackage(context, appNames[0]),
						getTrigger().get(KEY_IP));
			}
		} else {
			message = formatSharedUser(context, appNames);
		}
		return message;
	}

	private String formatSimplePackage(Context context, String name) {
		String parsedName = name;
		// An installed package is shown by its label, and an uninstalled one keeps its raw package
		// name.
		if (StaticResolver.appIsInstalled(context, name)) {
			parsedName = StaticResolver.packageLabel(context, name, false);
		}

		return parsedName;
	}

	private String formatSharedUser(Context context, String[] appNames) {
		// Returned unchanged when the first package cannot be found and getApplicationInfo throws
		// NameNotFoundException.
		String shared = "Aplicación desconocida";
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(appNames[0], 0);
			int uid = app.uid;
			String user = StaticResolver.uidToString(uid, context);
			// A resolved user name goes into the system template. Otherwise the numeric uid is
			// shown, so uid 10123 appears as "10123".
			if (user != null) {
				shared = context.getString(R.string.blacklist_detection_system, user, getTrigger().get(KEY_IP));
			} else {
				shared = context.getString(R.string.blacklist_detection_suid, Integer.toString(uid),
						getTrigger().get(KEY_IP));
			}
		} catch (PackageManager.NameNotFoundException e) {
			ComLog.e("DangerousIpLogAction", "Nombre no encontrado", e);
		}
		return shared;
	}
}
