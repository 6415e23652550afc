/*
 * Wraps a network connection event whose fields all live as strings in the trigger map. Each
 * getter reads one key, and the port and uid getters parse it to an int. generateLogMessage names
 * the remote port's service through ConnectionObserver and wraps the text in a blacklist template
 * when the reasons mark the connection as dangerous. toContentValues writes every field to its own
 * column instead of the base class's JSON column.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.ContentValues;
import android.content.Context;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.utils.ConnectionObserver;

import java.util.Arrays;
import java.util.Map;

/**
 * Log action for connection
 * 
 */
public class ConnectionLogAction extends LogAction {

	/**
	 * Passed to String.split as a regex, which is harmless because "&&" holds no regex
	 * metacharacters.
	 */
	public static final String PACKAGE_SEPARATOR = "&&";

	public static final String IP_REASON_SEPARATOR = "&&";

	public static final String SEMICOLON = ";";

	/**
	 * ip/port that will be logged
	 */
	public static final String KEY_HUMAN_HOST = "remoteHost";

	public static final String KEY_HUMAN_PORT = "remotePort";
	
	public static final String KEY_HUMAN_LOCAL_PORT = "localPort";

	public static final String KEY_HUMAN_PACKAGE = "package";

	/**
	 * values used in the comparing
	 */
	public static final String KEY_COMPARING_REMOTE_ADDR = "origRemoteHost";

	public static final String KEY_COMPARING_REMOTE_PORT = "origRemotePort";

	public static final String KEY_COMPARING_UID = "origUid";

	/**
	 * Result of de comparison
	 */
	public static final String KEY_CONN_STATUS = "connStatus";

	/**
	 * Reasons and reputation ports of the connection
	 */
	public static final String KEY_REASONS = "reasons";
	public static final String KEY_RAW_REPUTATION_PORTS = "reputationPorts";

	public ConnectionLogAction(long time, Map<String, String> trigger) {
		super(time, NETWORKCONNECTIONS, trigger);
	}

	public String getHumanHost() {
		return getTrigger().get(KEY_HUMAN_HOST);
	}

	public int getHumanPort() {
		// The stored value must be a decimal integer string, because Integer.parseInt throws
		// NumberFormatException on anything else, including a null from a missing key.
		return Integer.parseInt(getTrigger().get(KEY_HUMAN_PORT));
	}
	
	public int getHumanLocalPort() {
		return Integer.parseInt(getTrigger().get(KEY_HUMAN_LOCAL_PORT));
	}

	public String[] getHumanPackage() {
		// A value such as "a.b&&c.d" yields {"a.b", "c.d"}, and an absent key yields an empty
		// array rather than null.
		return getTrigger().get(KEY_HUMAN_PACKAGE) == null ? new String[0] : getTrigger().get(KEY_HUMAN_PACKAGE)
				.split(PACKAGE_SEPARATOR);
	}

	public String getRawHumanPackage() {
		return getTrigger().get(KEY_HUMAN_PACKAGE);
	}

	public String getComparingHost() {
		return getTrigger().get(KEY_COMPARING_REMOTE_ADDR);
	}

	public String getComparingPort() {
		return getTrigger().get(KEY_COMPARING_REMOTE_PORT);
	}

	public int getComparingUid() {
		return Integer.parseInt(getTrigger().get(KEY_COMPARING_UID));
	}

	public String getStatus() {
		return getTrigger().get(KEY_CONN_STATUS);
	}

	public String getReason() {
		return getTrigger().get(KEY_REASONS);
	}

	public String getReputationPorts() {
		return getTrigger().get(KEY_RAW_REPUTATION_PORTS);
	}

	public boolean isDangerous() {
		// Only reasons text that begins with the exact prefix "YES=" counts as dangerous. A
		// missing key or any other prefix gives false.
		return getTrigger().get(KEY_REASONS) != null && getTrigger().get(KEY_REASONS).startsWith("YES=");
	}

	@Override
	protected String generateLogMessage(Context context) {
		// Looks up a service name for the remote port, so KEY_HUMAN_PORT must hold an integer here
		// as well.
		String service = ConnectionObserver.getServiceName(context, Integer.parseInt(getTrigger().get(KEY_HUMAN_PORT)));
		String message;
		// A null or empty service name falls back to the template that shows the raw port number.
		if (service != null && !"".equals(service)) {
			message = context.getString(R.string.connection_log_message_known_service, getTrigger().get(KEY_HUMAN_HOST) , service);
		} else {
			message = context.getString(R.string.connection_log_message_unknown_service, getTrigger().get(KEY_HUMAN_HOST) ,
					getTrigger().get(KEY_HUMAN_PORT));
		}
		// Applied after the host/service text is built, so the dangerous template receives the
		// whole previous message as its argument.
		if (isDangerous()) {
			message = context.getString(R.string.blacklist_short_reasons, message);
		}
		return message;
	}

	/**
	 * Each field gets its own column here, instead of the base class's JSON event_trigger column.
	 */
	@Override
	public ContentValues toContentValues() {
		// Column names match the key constants' values, and time and type are filled the same way
		// as in the base class.
		ContentValues values = new ContentValues();
		values.put("time", getTime());
		values.put("type", categoryId());
		values.put("remoteHost", getHumanHost());
		// The port and uid getters parse their values, so building these values needs integer
		// strings under those three keys.
		values.put("remotePort", getHumanPort());
		values.put("localPort", getHumanLocalPort());
		values.put("package", getRawHumanPackage());
		values.put("origRemoteHost", getComparingHost());
		values.put("origRemotePort", getComparingPort());
		values.put("origUid", getComparingUid());
		values.put("connStatus", getStatus());
		values.put("reasons", getReason());
		values.put("reputationPorts", getReputationPorts());
		return values;
	}

	@Override
	public String toString() {
		// Calls the int getters too, so printing also needs the port and uid keys to hold
		// integers.
		return "ConnectionLogAction [getHumanHost()=" + getHumanHost() + ", getHumanPort()=" + getHumanPort() + ", getHumanLocalPort()="
				+ getHumanLocalPort() + ", getHumanPackage()=" + Arrays.toString(getHumanPackage())
				+ ", getRawHumanPackage()=" + getRawHumanPackage() + ", getComparingHost()=" + getComparingHost()
				+ ", getComparingPort()=" + getComparingPort() + ", getComparingUid()=" + getComparingUid()
				+ ", getStatus()=" + getStatus() + ", getReason()=" + getReason() + "]";
	}
}
