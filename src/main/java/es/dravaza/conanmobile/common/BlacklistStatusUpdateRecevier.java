/*
 * Broadcast receiver that reads a boolean status extra from each received intent and passes it to
 * the updateJob method of the settings activity supplied at construction.
 */
package es.dravaza.conanmobile.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.dravaza.conanmobile.PreferenceSettingsActivity;

public class BlacklistStatusUpdateRecevier extends BroadcastReceiver {

	public static final String ACTION = "es.dravaza.conanmobile.BLACKLIST_STATUS";
	public static final String KEY_STATUS = "status";
	
	private PreferenceSettingsActivity parent;
	
	public BlacklistStatusUpdateRecevier(PreferenceSettingsActivity parent) {
		this.parent = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status extra is read as false.
		boolean status = intent.getBooleanExtra(KEY_STATUS, false);
		parent.updateJob(status);
	}

}
