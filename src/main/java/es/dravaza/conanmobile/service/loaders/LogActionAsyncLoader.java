package es.dravaza.conanmobile.service.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.view.View;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.service.Filter;
import es.dravaza.conanmobile.service.ServiceFragment;
import es.dravaza.conanmobile.service.bean.actions.CABLogAction;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.service.bean.actions.DangerousIpLogAction;
import es.dravaza.conanmobile.service.bean.actions.FileLogAction;
import es.dravaza.conanmobile.service.bean.actions.InstallLogAction;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.service.bean.actions.WifiLogAction;
import es.dravaza.conanmobile.service.events.calls.CallEvent;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.service.provider.ServiceSQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads log actions from ServiceProvider for the filter's time range. Type 1 reads the events
 * table and type 2 reads the connections table. While the range includes today, it also watches
 * that table and reloads on each insert.
 */
public class LogActionAsyncLoader extends AsyncTaskLoader<List<LogAction>> {

	private static final String AND = " AND ";
	private transient final Filter filter;
	private transient final int type;
	private transient final View progressView;
	private transient List<LogAction> actions;
	private transient ContentObserver refresher;

	public LogActionAsyncLoader(Context context, int type, View progressView, Filter filter) {
		super(context);
		this.filter = filter;
		this.type = type;
		this.progressView = progressView;
	}

	@Override
	public List<LogAction> loadInBackground() {
		Cursor cursor = queryFromFilter();
		try {
			// Create corresponding array of entries and load with data.
			List<LogAction> list = new ArrayList<LogAction>();
			// Rows that createAction cannot build, such as an unknown event type or malformed
			// trigger JSON, are skipped so the rest of the list still loads.
			while (cursor.moveToNext()) {
				LogAction action = createAction(cursor);
				if (action != null) {
					list.add(action);
				}
			}
			return list;
		} finally {
			// Close the cursor to prevent memory leaks
			cursor.close();
		}
	}

	/**
	 * Hides the progress view shown by onStartLoading or onForceLoad. It keeps the list in actions
	 * so a later onStartLoading can hand it back without querying again.
	 */
	@Override
	public void deliverResult(List<LogAction> data) {
		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (data != null) {
				onReleaseResources(data);
			}
		}
		actions = data;
		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}

		if (data != null) {
			onReleaseResources(data);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		if (actions != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(actions);
		}

		// Registers at most once per start/reset cycle, and only for ranges that include today.
		// Type 1 watches the events URI and every other type watches connections. These are the
		// URIs ServiceProvider.insert notifies.
		if (refresher == null && filter.containsToday()) {
			// Si no esta registrado, lo registro
			refresher = new ServiceProviderObserver(null);
			if (type == 1) {
				getContext().getContentResolver().registerContentObserver(Uri.parse(ServiceProvider.CONTENT_URI + "events"), true, refresher);
			} else {
				getContext().getContentResolver().registerContentObserver(Uri.parse(ServiceProvider.CONTENT_URI + "connections"), true, refresher);
			}
		}

	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'actions'
		// if needed.
		if (actions != null) {
			onReleaseResources(actions);
			actions = null;
		}

		// Paramos el observer
		if (refresher != null) {
			getContext().getContentResolver().unregisterContentObserver(refresher);
			refresher = null;
		}

	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<LogAction> apps) {
		super.onCanceled(apps);

		// At this point we can release the resources associated with 'apps'
		// if needed.
		onReleaseResources(apps);
	}

	/**
	 * The spinner appears before every forced load; deliverResult hides it again.
	 */
	@Override
	protected void onForceLoad() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}

		super.onForceLoad();
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 * 
	 * @param apps
	 */
	protected void onReleaseResources(List<LogAction> apps) {
		// For a simple List<> there is nothing to do.
	}

	/**
	 * Both bounds are exclusive. With start 1000 and end 2000, rows timed exactly 1000 or 2000 are
	 * left out. Connections are listed oldest first and events newest first. Any type other than 1
	 * or 2 logs an error and returns null.
	 */
	private Cursor queryFromFilter() {

		Uri uri;
		String selection;
		String[] selectionArgs;
		String orderBy;
		if (type == ServiceFragment.CONNECTION_LOADER) {
			uri = Uri.parse(ServiceProvider.CONTENT_URI + "connections");
			// Argument order must follow the placeholders: type, then start, then end.
			selectionArgs = new String[] { Integer.toString(LogAction.NETWORKCONNECTIONS_ID), Long.toString(filter.getStartDate()), Long.toString(filter.getEndDate()) };
			selection = ServiceSQLiteHelper.TYPE + " = ? " + AND;
			selection += ServiceSQLiteHelper.TIME + " > ? " + AND + ServiceSQLiteHelper.TIME + " < ? ";
			orderBy = ServiceSQLiteHelper.TIME + " asc";
		} else if (type == ServiceFragment.EVENT_LOADER) {
			uri = Uri.parse(ServiceProvider.CONTENT_URI + "events");
			selectionArgs = new String[] { Integer.toString(LogAction.NETWORKCONNECTIONS_ID), Long.toString(filter.getStartDate()), Long.toString(filter.getEndDate()) };
			selection = ServiceSQLiteHelper.TYPE + " != ? " + AND;
			selection += ServiceSQLiteHelper.TIME + " > ? " + AND + ServiceSQLiteHelper.TIME + " < ?";
			orderBy = ServiceSQLiteHelper.TIME + " desc";
		} else {
			ComLog.e("Service; Loader;", "No se reconoce el tipo de loader, no se realizará carga ninguna");
			return null;
		}

		return getContext().getContentResolver().query(uri, null, selection, selectionArgs, orderBy);
	}

	/**
	 * Columns are looked up by name, so both tables must have type and time columns. Rows of type
	 * 3 become connections and every other type becomes an event.
	 */
	private LogAction createAction(Cursor cursor) {
		// Creo la conexion o el evento
		if (cursor.getInt(cursor.getColumnIndex(ServiceSQLiteHelper.TYPE)) == LogAction.NETWORKCONNECTIONS_ID) {
			return createConnection(cursor.getLong(cursor.getColumnIndex(ServiceSQLiteHelper.TIME)), cursor.getString(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_HUMAN_HOST)), cursor.getInt(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_HUMAN_PORT)), cursor.getInt(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_HUMAN_LOCAL_PORT)), cursor.getString(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_HUMAN_PACKAGE)), cursor.getString(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_REMOTE_ADDR)), cursor.getString(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_REMOTE_PORT)), cursor.getInt(cursor
					.getColumnIndex(ServiceSQLiteHelper.CONNECTION_UID)), cursor.getString(cursor.getColumnIndex(ServiceSQLiteHelper.CONNECTION_STATUS)),
					cursor.getString(cursor.getColumnIndex(ServiceSQLiteHelper.CONNECTION_REASONS)),
					cursor.getString(cursor.getColumnIndex(ServiceSQLiteHelper.CONNECTION_REPUTATION_PORTS)));
		} else {
			return createEvent(cursor.getLong(cursor.getColumnIndex(ServiceSQLiteHelper.TIME)), cursor.getInt(cursor.getColumnIndex(ServiceSQLiteHelper.TYPE)),
					cursor.getString(cursor.getColumnIndex(ServiceSQLiteHelper.EVENT_TRIGGER)));
		}
	}

	/**
	 * Returns null when the trigger JSON does not parse or the type is not 0, 1, 2, 6 or 7. These
	 * are the codes ServiceProvider stores in the events table.
	 */
	private LogAction createEvent(long time, int type, String triggerMapStr) {

		/* Creo el HashMap del triggerMapStr JSON */
		Map<String, String> triggerMap;
		try {
			triggerMap = getTriggerMap(triggerMapStr);
		} catch (JSONException e) {
			ComLog.e("LogAction", "Error al obtener triggerMap");
			return null;
		}

		switch (type) {
			case LogAction.INSTALLS_ID:
				return new InstallLogAction(time, triggerMap);
			case LogAction.CAB_ID:
				return new CABLogAction(time, triggerMap);
			case LogAction.DANG_IP_ID:
				return new DangerousIpLogAction(time, triggerMap);
			case LogAction.FILES_ID:
				return new FileLogAction(time, triggerMap);
			case LogAction.WIFIS_ID:
				return new WifiLogAction(time, triggerMap);
			case CallEvent.CALL_ID:
				return new CallEvent(time, triggerMap);
		}
		return null;

	}

	/**
	 * Flattens the top-level JSON object into strings through getString. Malformed text throws
	 * JSONException, which createEvent turns into a skipped row.
	 */
	private Map<String, String> getTriggerMap(String triggerMapStr) throws JSONException {
		Map<String, String> triggerMap = new HashMap<String, String>();

		// Creo el json element
		JSONObject json = new JSONObject(triggerMapStr);

		// Obtengo las keys del JSONObject
		@SuppressWarnings("unchecked") // no se puede hacer un cast de Iterator<object> a Iterator<String>
		Iterator<String> keys = json.keys();

		// Creo el Map
		while (keys.hasNext()) {
			String key = keys.next();
			triggerMap.put(key, json.getString(key));
		}

		/* Retorno el Map */
		return triggerMap;

	}

	/**
	 * Keys are the column names, and the int values are stored as decimal text (a port of 443
	 * becomes "443"); the status is the stored text, such as "TCP_ESTABLISHED". ConnectionLogAction reads the fields back under these same names.
	 */
	private ConnectionLogAction createConnection(long time, String rHost, int rPort, int lPort, String pack, String origRHost, String origRPort, int uid,
			String conStatus, String reasons, String reputationPorts) {

		/* Creo la conexion */
		Map<String, String> mapData = new HashMap<String, String>();
		mapData.put(ServiceSQLiteHelper.CONNECTION_STATUS, conStatus);
		mapData.put(ServiceSQLiteHelper.CONNECTION_REMOTE_ADDR, origRHost);
		mapData.put(ServiceSQLiteHelper.CONNECTION_REMOTE_PORT, origRPort);
		mapData.put(ServiceSQLiteHelper.CONNECTION_UID, Integer.toString(uid));
		mapData.put(ServiceSQLiteHelper.CONNECTION_HUMAN_HOST, rHost);
		mapData.put(ServiceSQLiteHelper.CONNECTION_HUMAN_PORT, Integer.toString(rPort));
		mapData.put(ServiceSQLiteHelper.CONNECTION_HUMAN_LOCAL_PORT, Integer.toString(lPort));
		mapData.put(ServiceSQLiteHelper.CONNECTION_HUMAN_PACKAGE, pack);
		mapData.put(ServiceSQLiteHelper.CONNECTION_REASONS, reasons);
		mapData.put(ServiceSQLiteHelper.CONNECTION_REPUTATION_PORTS, reputationPorts);

		return new ConnectionLogAction(time, mapData);
	}

	private class ServiceProviderObserver extends ContentObserver {

		public ServiceProviderObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {

			// Once the filter no longer includes today, new rows are outside the range and no
			// reload is triggered.
			if (!isNoticeable()) {
				// No se producirá la notificación
				return;
			}

			super.onChange(selfChange, uri);
			// Notifico el cambio al loader en el hilo principal
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					onContentChanged();
				}
			};
			mainHandler.post(myRunnable);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (!isNoticeable()) {
				// No se producirá la notificación
				return;
			}

			ComLog.d("ConnectionAsyncLoader", "Se ha detectado un cambio notificable");

			super.onChange(selfChange);
			// Notifico el cambio al loader en el hilo principal
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					onContentChanged();
				}
			};
			mainHandler.post(myRunnable);

		}

		private boolean isNoticeable() {
			return filter.containsToday();
		}

	}

}
