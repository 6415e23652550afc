/*
 * Turns the supplied action maps into one IntentFilter per data scheme for a single
 * SystemEventsLogger receiver and one FileScanner per file action. It also subscribes a
 * ConnectionObserver to the NetworkRefresherTimer. startWatching seeds that observer with today's
 * stored connections and registers the receiver under every filter. It then starts a watcher for
 * each file action and finally starts the timer. stopWatching unregisters the receiver, stops the
 * stored watchers and stops the timer.
 */
package es.dravaza.conanmobile.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;

import es.dravaza.conanmobile.beans.BroadcastClassifiedAction;
import es.dravaza.conanmobile.beans.NetConn;
import es.dravaza.conanmobile.beans.OverFileClassifiedAction;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.utils.ConnectionObserver;
import es.dravaza.conanmobile.utils.DateUtils;
import es.dravaza.conanmobile.utils.FileScanner;
import es.dravaza.conanmobile.utils.NetworkRefresherTimer;
import es.dravaza.conanmobile.utils.SystemEventsLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wires broadcast actions, file watchers and the shared network timer to one context.
 * startWatching and stopWatching are meant to be called as a pair.
 */
public class AsynchronousEventController {

    /**
     * Scheme value meaning an action has no data scheme, so its filter holds only action names.
     */
    private static final String NO_SCHEME_ATTRIBUTE = "none";

    private final transient Map<String, FileObserver> fileObservers;

    /**
     * Keyed by scheme, so all actions that share a scheme end up in one filter. For example, two
     * actions with scheme "file" and one with "none" produce two filters.
     */
    private final transient Map<String, IntentFilter> intentFilters = new HashMap<>();

    private final transient Map<String, OverFileClassifiedAction> classifiedOverFilesActions;

    private final transient SystemEventsLogger broadcastReceiver;

    /**
     * Obtained through getInstance rather than created here, so it is the timer object that
     * getInstance hands out.
     */
    private final transient NetworkRefresherTimer refresherTimer;

    private final transient Context context;

    private final transient ConnectionObserver connectionObserver;

    public AsynchronousEventController(Map<String, BroadcastClassifiedAction> classifiedBroadcastActions,
                                       Map<String, OverFileClassifiedAction> classifiedOverFilesActions, List<String> applicationsPackage, Context context) {
        this.classifiedOverFilesActions = classifiedOverFilesActions;
        this.fileObservers = new HashMap<>();

        this.context = context;
        broadcastReceiver = new SystemEventsLogger(classifiedBroadcastActions, context);

        for (BroadcastClassifiedAction bca : classifiedBroadcastActions.values()) {
            // The first action for a scheme creates the filter, and later actions only add their
            // name, so each scheme is added to its filter once.
            if (intentFilters.containsKey(bca.getScheme())) {
                intentFilters.get(bca.getScheme()).addAction(bca.getName());
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(bca.getName());
                // A filter with no data scheme matches only intents that carry no data URI.
                if (!bca.getScheme().equals(NO_SCHEME_ATTRIBUTE)) {
                    intentFilter.addDataScheme(bca.getScheme());
                }
                intentFilters.put(bca.getScheme(), intentFilter);
            }
        }

        connectionObserver = new ConnectionObserver(applicationsPackage, context);
        this.refresherTimer = NetworkRefresherTimer.getInstance();
        this.refresherTimer.addObserver(connectionObserver);

    }

    /**
     * Queries the provider's "connections" resource for rows with type 3 whose time lies strictly
     * between the start and end of the current day. Each row is added to the observer as a
     * comparing connection built from its remote host, remote port and uid.
     */
    private void preloadConnectionsBuffer() {
        Calendar now = Calendar.getInstance();
        Uri connectionsResourceUri = Uri.parse(ServiceProvider.CONTENT_URI + "connections");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(connectionsResourceUri, null, "type = ? AND time > ? AND time < ?",
                new String[]{Integer.toString(3), Long.toString(DateUtils.getStartOfDay(now)),
                        Long.toString(DateUtils.getEndOfDay(now))}, null);
        try {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int host = cursor.getColumnIndex("origRemoteHost");
            int port = cursor.getColumnIndex("origRemotePort");
            int uid = cursor.getColumnIndex("origUid");
            while (cursor.moveToNext()) {
                connectionObserver.addConnection(NetConn.createComparingConnection(cursor.getString(host), cursor.getString(port),
                        cursor.getInt(uid)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void startWatching() {
        // Runs before the receiver and timer start, so the observer already holds today's
        // connections when the first refresh arrives.
        preloadConnectionsBuffer();
        for (IntentFilter intentFilter : intentFilters.values()) {
            // The same receiver object is registered once per filter.
            context.registerReceiver(broadcastReceiver, intentFilter);
        }

        for (OverFileClassifiedAction ofca : classifiedOverFilesActions.values()) {
            FileScanner fileObserver = new FileScanner(ofca, context);
            fileObserver.startWatching();
            // Watchers are keyed by path, so a later action with the same path replaces the
            // earlier entry in the map.
            fileObservers.put(ofca.getPath(), fileObserver);
        }
        broadcastReceiver.setFirstEvent(true);
        refresherTimer.start();
    }

    public void stopWatching() {
        // A single unregister removes this receiver from every filter it was registered with.
        // Calling it when startWatching has not run makes Android throw IllegalArgumentException.
        context.unregisterReceiver(broadcastReceiver);

        for (FileObserver fileObserver : fileObservers.values()) {
            fileObserver.stopWatching();
        }
        refresherTimer.stop();
    }

}
