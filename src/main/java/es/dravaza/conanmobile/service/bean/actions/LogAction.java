package es.dravaza.conanmobile.service.bean.actions;

import android.content.ContentValues;
import android.content.Context;

import es.dravaza.conanmobile.common.ComLog;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains the information of some event detected by the background
 * module and/or occurred in the foreground.<br>
 * This class is intended to be extended to meet the requirements. It should be
 * used mainly as a data-transfer element.
 * 
 * Create une nueva variable categoryId para asignar los ID de las distintas
 * categorías, de esta manera, en vez de tener que comparar strings se podrá
 * utilizar categoryId()
 * 
 */
public class LogAction {

	/**
	 * Log categories both used in the system and log
	 */
	public static final String WIFIS = "WIFICONNECTION";
	/**
	 * categoryId maps each of these category strings to the matching ID below. That ID goes into
	 * the "type" column, and any other string gives -1.
	 */
	public static final String INSTALLS = "PKGINSTALL";
	public static final String FILES = "FILES";
	public static final String NETWORKCONNECTIONS = "NETCONNECTION";
	public static final String DANG_IP = "DANG_IP";
	public static final String CAB = "CAB";

	/**
	 * Log categories IDs
	 */
	public static final int WIFIS_ID = 0;
	public static final int INSTALLS_ID = 1;
	public static final int FILES_ID = 2;
	public static final int NETWORKCONNECTIONS_ID = 3;
	public static final int DANG_IP_ID = 6;
	public static final int CAB_ID = 7;

	/**
	 * The time of the action.
	 */
	private final transient long time;
	/**
	 * A string representing the category of the action: Install, Connection,
	 * Modification...
	 */
	private final transient String category;
	/**
	 * data!
	 */
	private final transient Map<String, String> trigger;
	/**
	 * The message used to represent the LogAction in the foreground.<br>
	 * It is generated lazily or set from outside.
	 */
	private transient String logMessage;

	/**
	 * Internal utility for extending classes
	 * 
	 * @param time
	 *            The time of the action
	 * @param category
	 *            A string representing the category
	 * @param extraInfo
	 *            Any extra info needed
	 */
	public LogAction(long time, String category, Map<String, String> extraInfo) {
		this.time = time;
		this.category = category;
		this.trigger = extraInfo;
	}

	/**
	 * @return the millis when the action was done
	 */
	public final long getTime() {
		return time;
	}

	/**
	 * @return the category
	 */
	public final String getCategory() {
		return category;
	}

	/**
	 * @return The log message for user presentation, generated on first use
	 * @param context
	 *            used for getting the string
	 */
	public final String getLogMessage(Context context) {
		// Only a non-null result is cached, so a null message is regenerated on the next call. The
		// first successful call's context fixes the text, including its language, and
		// setLogMessage overrides it.
		if (logMessage == null) {
			logMessage = generateLogMessage(context);
		}
		return logMessage;
	}

	@Override
	public String toString() {
		// Because the base generateLogMessage returns toString, the first generated message shows
		// logMessage=null.
		return "LogAction [time=" + time + ", category=" + category + ", trigger=" + trigger + ", logMessage="
				+ logMessage + "]";
	}

	/**
	 * @return this class information on a ContentValues object.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("time", getTime());
		values.put("type", categoryId());
		// The whole trigger map is kept as one JSON object so that subclasses without their own
		// columns keep every entry.
		values.put("event_trigger", getJson().toString());
		return values;
	}

	/**
	 * General json representation for preserving data intact
	 * 
	 * @return Json representation of the trigger
	 */
	private JSONObject getJson() {
		JSONObject obj = new JSONObject();
		for (Map.Entry<String, String> e : trigger.entrySet()) {
			try {
				// An entry that fails is logged and skipped, and the remaining entries are still
				// written.
				obj.put(e.getKey(), e.getValue());
			} catch (JSONException e1) {
				ComLog.e("LogAction", "Error al obtener JSON");
			}
		}
		return obj;
	}

	/**
	 * @return the trigger
	 */
	protected Map<String, String> getTrigger() {
		return trigger;
	}

	/**
	 * @param logMessage
	 *            the logMessage to set
	 */
	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

	/**
	 * Internal method in case subclasses wants to generate the Log Message
	 * using access to resources
	 * 
	 * @param context
	 *            the context
	 * @return the String representing the Log Action
	 */
	protected String generateLogMessage(Context context) {
		return toString();
	}

	/**
	 * @return the log category for clients
	 */
	protected int categoryId() {
		// Unknown or null categories give -1.
		return WIFIS.equals(getCategory()) ? WIFIS_ID : INSTALLS.equals(getCategory()) ? INSTALLS_ID : FILES
				.equals(getCategory()) ? FILES_ID : NETWORKCONNECTIONS.equals(getCategory()) ? NETWORKCONNECTIONS_ID
				: DANG_IP.equals(getCategory()) ? DANG_IP_ID : CAB.equals(getCategory()) ? CAB_ID : -1;
	}

	/**
	 * Generate the time
	 */
	protected String printDate(long time1) {
		// Formats only the time of day, in the default time zone, padding each field to two
		// digits. For example, 9:05:03 gives "09:05:03", and the date is dropped.
		StringBuffer senderMessage = new StringBuffer();
		Calendar c = Calendar.getInstance();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(2);

		c.setTimeInMillis(time1);

		senderMessage.append(nf.format(c.get(Calendar.HOUR_OF_DAY)) + ":");
		senderMessage.append(nf.format(c.get(Calendar.MINUTE)) + ":");
		senderMessage.append(nf.format(c.get(Calendar.SECOND)));

		return senderMessage.toString();
	}
}
