/*
 * Describes a file access event. generateLogMessage picks a modify, delete or open template by
 * comparing the stored access string with FileObserver constants.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.Context;
import android.os.FileObserver;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;

import java.util.Map;

/**
 * 
 * Logaction for files
 */
public class FileLogAction extends LogAction {

	public static final String KEY_FILE = "file";
	public static final String KEY_ACCESS = "access";

	public FileLogAction(long time, Map<String, String> trigger) {
		super(time, FILES, trigger);
	}

	public String getFile() {
		return getTrigger().get(KEY_FILE);
	}

	public String getAccess() {
		return getTrigger().get(KEY_ACCESS);
	}

	@Override
	protected String generateLogMessage(Context context) {
		String message;
		// access is compared with the decimal string of each FileObserver flag. It must therefore
		// have been stored as a single flag's Integer.toString, and a combined mask matches none
		// of the three.
		if (Integer.toString(FileObserver.MODIFY).equals(getAccess())) {
			message = super.printDate(getTime()) + " - " + context.getString(R.string.log_file_modify, getFile());
		} else if (Integer.toString(FileObserver.DELETE).equals(getAccess())) {
			message = super.printDate(getTime()) + " - " + context.getString(R.string.log_file_delete, getFile());
		} else if (Integer.toString(FileObserver.OPEN).equals(getAccess())) {
			message = super.printDate(getTime()) + " - " + context.getString(R.string.log_file_open, getFile());
		} else {
			// With a null result, the base getLogMessage caches nothing and calls this method
			// again on each request.
			message = null;
			ComLog.wtf("FileLogAction", "No hay constante para el acceso: " + getAccess());
		}

		return message;
	}
}
