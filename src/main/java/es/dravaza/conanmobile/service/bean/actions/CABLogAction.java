/*
 * Represents a CAB detection event. The constructor parses the JSON stored under KEY_CAB_RESPONSE
 * in the trigger map into a ResponseBean once. getIp and the log message both read that bean. The
 * message is the HH:mm:ss time from printDate, then the IP and the evidence names.
 */
package es.dravaza.conanmobile.service.bean.actions;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.ResponseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Logaction for CAB detection
 *
 */
public class CABLogAction extends LogAction {

	public static final String KEY_CAB_RESPONSE = "cab_response";
	
	private final ResponseBean cabInfo;
	
	public CABLogAction(long time, Map<String, String> trigger) {
		super(time, CAB, trigger);
		cabInfo = new Gson().fromJson(trigger.get(KEY_CAB_RESPONSE), ResponseBean.class);
	}
	
	public String getIp() {
		return cabInfo.getIp();
	}

	@Override
	protected String generateLogMessage(Context context) {
		return super.printDate(getTime()) 
				+ " - "
				+ context.getString(R.string.cab_event, cabInfo.getIp(), threatJoin()); 
	}
	
	private String threatJoin() {
		List<String> threats = new ArrayList<String>();
		// Collects each evidence name in the order getEvidences returns them.
		for (ResponseBean.Evidence e : cabInfo.getEvidences()) {
			threats.add(e.getName());
		}
		// Evidences named A and B give "A, B", and an empty evidence list gives an empty string.
		return TextUtils.join(", ", threats);
	}
}
