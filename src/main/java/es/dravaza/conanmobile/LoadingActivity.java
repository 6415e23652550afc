/*
 * Shows a loading screen while an AnalysisAsyncTask runs through TaskScheduler. The public
 * taskEnded callback then opens ViewResultsActivity with main_page set. The Back key is disabled
 * for as long as this screen is shown.
 */
package es.dravaza.conanmobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import es.dravaza.conanmobile.analysis.AnalysisAsyncTask;
import es.dravaza.conanmobile.common.utils.TaskScheduler;

public class LoadingActivity extends Activity{

	private void initActionBar(){
		getActionBar().setSubtitle("");
		getActionBar().setTitle("");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		if (getResources().getBoolean(R.bool.landscape_capable)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
		setContentView(R.layout.main_loading);
		Log.d("msg","Creando analysisSincTask LOG");
		TaskScheduler.execute(new AnalysisAsyncTask(this, this), true, (Object[]) null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_disabled);
		} else {
			initActionBar();
		}
	}

	/**
	 * The empty body swallows the Back key, so this screen cannot be left by going back.
	 */
	@Override
	public void onBackPressed() {
	}

	public void taskEnded() {
		final Intent i;
			i = new Intent(this, ViewResultsActivity.class);

		// CLEAR_TOP removes any activities above an existing ViewResultsActivity in the task
		// instead of stacking another copy on top.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("main_page", true);
		startActivity(i);
	}

}
