/*
 * Represents a logged call event under the CALL type and category id 4, and builds its message
 * from the trigger map's number and motive.
 */
package es.dravaza.conanmobile.service.events.calls;

import android.content.Context;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.service.bean.actions.LogAction;

import java.util.Map;

/**
 * Llamada saliente a un número de tarificación especial: "number" y "motive" en el disparador.
 */
public class CallEvent extends LogAction {

	public static final String CALL = "CALL";
	public static final int CALL_ID = 4;

	public CallEvent(long time, Map<String, String> trigger) {
		super(time, CALL, trigger);
	}

	@Override
	protected int categoryId() {
		return CALL_ID;
	}

	@Override
	protected String generateLogMessage(Context context) {
		// printDate formats the event time; a missing "number" or "motive" key yields null, which
		// getString formats as the text "null".
		return super.printDate(getTime()) + " - "
				+ context.getString(R.string.log_call_message, getTrigger().get("number"), getTrigger().get("motive"));
	}
}
