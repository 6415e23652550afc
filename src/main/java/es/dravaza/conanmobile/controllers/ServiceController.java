/*
 * Android service that keeps event monitoring running and schedules the blacklist and
 * analysis-reminder jobs. On Android O and later, onCreate first posts a foreground notification.
 * It then starts watching through the AsynchronousEventController from Environment and registers
 * receivers for the update-blacklist and analysis-notice broadcasts. It runs a blacklist update
 * when none is stored or the stored one has expired, and shows an alert when the last analysis is
 * older than the notice interval. onDestroy stops watching and unregisters both receivers. The
 * static helpers launch the update task, reset the alarms, and query service and Wi-Fi state.
 */
package es.dravaza.conanmobile.controllers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import es.dravaza.conanmobile.LoadingActivity;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.alarms.AlarmManagAnaNotice;
import es.dravaza.conanmobile.common.alarms.AlarmManagement;
import es.dravaza.conanmobile.common.alarms.AnaOutOfDateNotice;
import es.dravaza.conanmobile.common.alarms.BlacklistUpdater;
import es.dravaza.conanmobile.common.utils.PropertiesUtils;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.utils.DateUtils;
import es.dravaza.conanmobile.utils.Environment;

import java.util.Calendar;


public class ServiceController extends Service {

    private final static String LOGTAG = "ServiceController";

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds.
     */
    public final static long MILLIS_AN_HOUR = 60L * 60L * 1000L;

    public final static long HOURS_A_DAY = 24L;

    public final static String KEY_PREF_BLACKLIST_UPDATE_INTERVAL = "blacklist.refresh";

    /**
     * Key in the blacklist preferences for the time, in milliseconds, of the last successful check
     * or update. BlacklistTask writes it, and this class and IpReporterTask read it.
     */
    public final static String KEY_PREF_BLACKLIST_INFO = "updated_on";

    public final static String KEY_PREF_BLACKLIST_OUT_OF_DATE = "blacklist.out_of_date";

    /**
     * Hours between blacklist updates when the property gives none.
     */
    public final static int DEFAULT_UPDATE_INTERVAL = 24;

    public final static int DEFAULT_OUT_OF_DATE = 48;

    /**
     * Counted in days: setAnaNotice multiplies it by 24 hours and by MILLIS_AN_HOUR when
     * scheduling.
     */
    public final static int DEFAULT_ANA_NOTICE_INTERVAL = 30;

    public final static String KEY_PREF_LAST_ANALYSIS = "last_analysis";

    public final static String KEY_PREF_ANA_NOTICE_INTERVAL = "ana_notice_interval";

    public static final String NOTIFICATIONS_CONFIGURATION_KEY = "prefMonitoringEvents";


    public static final String ANALYZE_NEW_CONFIGURATION_KEY = "prefMonitoringUnitaryTest";


    private transient AsynchronousEventController asynchronousEventController;

    /**
     * Lets onDestroy stop watching only if this instance started it.
     */
    private transient boolean watched;

    private transient SharedPreferences appPreferences;


    /**
     * Static, so it outlives any one service instance. It is reset to null each time watching
     * starts.
     */
    private static NetworkInfo.DetailedState lastState;

    private BlacklistUpdater blacklistUpdater;

    private AnaOutOfDateNotice anaNotif;


    @Override
    public void onCreate() {
        // The foreground notification is built only on O and later. IllegalArgumentException and
        // other runtime errors are logged, and the rest of onCreate still runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                Intent laIntent = new Intent(this, LoadingActivity.class);
                laIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The same id "1" is used for the builder's channel and for the channel created
                // below.
                String notificationChannelId = "1";
                String channelDescription = getString(R.string.notificacion_boton_servicio_proactivo);
                final Notification notificacionService = new NotificationCompat.Builder(this, notificationChannelId)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.notificacion_titulo))
                        .setContentText(getString(R.string.notificacion_texto))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .addAction(
                                new NotificationCompat.Action(R.drawable.ic_action_remove, getString(R.string.notificacion_boton_analisis),
                                        PendingIntent.getActivity(this, 0, laIntent, PendingIntent.FLAG_CANCEL_CURRENT)))
                        .build();
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel;
                channel = new NotificationChannel(notificationChannelId, channelDescription, NotificationManager.IMPORTANCE_NONE);
                manager.createNotificationChannel(channel);
                // Notification id 1. The channel is created before this call, so the notification
                // has a channel to post to.
                startForeground(1, notificacionService);
            } catch (IllegalArgumentException iae) {
                ComLog.e(LOGTAG, "ServiceController onCreate IllegalArgumentException " + iae.getMessage());
            } catch (RuntimeException re) {
                ComLog.e(LOGTAG, "ServiceController onCreate RuntimeException: " + re.getMessage());
            }
        }
        ApplicationsController.setAlwaysUpdate(true);
        asynchronousEventController = Environment.getAsynchronousEventController(this);

        if (!watched) {
            watched = true;
            // Starts watching before the receivers and alarms are set up below.
            asynchronousEventController.startWatching();
            ServiceController.setLastState(null);
        }

        blacklistUpdater = new BlacklistUpdater(this);
        registerReceiver(blacklistUpdater, new IntentFilter("es.dravaza.conanmobile.UPDATE_BLACKLIST"));

        // -1 means no blacklist check time has ever been stored.
        long savedDate = Environment.getBlacklistPreferences(this).getLong(KEY_PREF_BLACKLIST_INFO, -1);

        // Read from the app properties, with 24 given as the default.
        int blacklistRefresh = PropertiesUtils.safeInt(Environment.getProperties(this), KEY_PREF_BLACKLIST_UPDATE_INTERVAL,
                DEFAULT_UPDATE_INTERVAL);
        if (savedDate == -1) {
            // updateBlacklist cancels the AlarmManagement alarms and registers the blacklist alarm
            // itself, so the registration below replaces it under the same request code.
            updateBlacklist(this);
        } else {
            // Computes the expiry from the saved time and the refresh interval. An update runs
            // only once the current time has passed it.
            Calendar updateToExpire = DateUtils.sum(savedDate, 0, blacklistRefresh);
            if (Calendar.getInstance().getTimeInMillis() > updateToExpire.getTimeInMillis()) {
                updateBlacklist(this);
            }
        }

        // The int is widened to long before multiplying: 24 * 3,600,000 = 86,400,000 ms.
        // updateBlacklist registers under the same request code with the same interval.
        AlarmManagement.registerAlarm(this, BlacklistUpdater.REQ_CODE, blacklistRefresh * MILLIS_AN_HOUR, new Intent(
                "es.dravaza.conanmobile.UPDATE_BLACKLIST"), true);

        anaNotif = new AnaOutOfDateNotice(this);
        registerReceiver(anaNotif, new IntentFilter("es.dravaza.conanmobile.UPDATE_ANA_NOTICE"));

        // -1 means no analysis time has been stored yet.
        long aux = Environment.getConfigurationPreferences(this).getLong(KEY_PREF_LAST_ANALYSIS, -1);
        int anaNotice = PropertiesUtils.safeInt(Environment.getProperties(this), KEY_PREF_ANA_NOTICE_INTERVAL, DEFAULT_ANA_NOTICE_INTERVAL);

        if (aux == -1) {
            // On first start this only records the current time and schedules the reminder, so no
            // alert is shown.
            setAnaNotice(this);
        } else {
            Calendar updateToExpire = DateUtils.sum(aux, anaNotice, 0);
            if (Calendar.getInstance().getTimeInMillis() > updateToExpire.getTimeInMillis()) {
                // After the alert, setAnaNotice stamps the current time, so the next alert waits a
                // full interval again.
                NotificationsFactory.getAlertPopup(this, getString(R.string.analysis_out_of_date_title),
                        getString(R.string.analysis_out_of_date_text), getResources().getDrawable(R.drawable.ic_launcher), new int[]{
                                -1, -2, 0});
                setAnaNotice(this);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs. Monitoring continues after the task is removed from recents.
        ComLog.d(LOGTAG, "La tarea se retira, seguimos observando (" + rootIntent.getComponent() + ")");
    }

    @Override
    public void onDestroy() {
        // Stops watching only if this instance started it, then clears the flag.
        if (watched) {

            asynchronousEventController.stopWatching();
            watched = false;

            if (!Environment.getConfigurationPreferences(this).getBoolean("prefMonitoringService", true)) {
                Environment.getConfigurationPreferences(this).edit().putBoolean("prefMonitoringService", false).commit();
            }

        }
        ApplicationsController.setAlwaysUpdate(true);
        // The null checks and resets ensure each receiver is unregistered once. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (blacklistUpdater != null) {
            unregisterReceiver(blacklistUpdater);
            blacklistUpdater = null;
        }
        if (anaNotif != null) {
            unregisterReceiver(anaNotif);
            anaNotif = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. In that case
        // the intent passed here may be null.
        return Service.START_STICKY;
    }

    public boolean isWatching() {
        return watched;
    }

    /**
     * Looks for this class's name among the running services. On Android O and later,
     * getRunningServices reports only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context) {
        if (null == context) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceController.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    public static NetworkInfo.DetailedState getLastState() {
        return lastState;
    }

    public static void setLastState(NetworkInfo.DetailedState lastState) {
        ServiceController.lastState = lastState;
    }

    public SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    public void setAppPreferences(SharedPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }

    /**
     * Starts a task only when Environment holds no running job. BlacklistTask clears that job in
     * onPostExecute, so at most one update started here runs at a time. The task shows no dialog
     * but does show the success toast.
     */
    public static void launchUpdateTask(Context context) {
        if (Environment.getRunningBlacklistUpdate() == null) {
            BlacklistTask blTask = new BlacklistTask(context, false, true);
            Environment.setBlacklistUpdateJob(blTask);
            TaskScheduler.execute(blTask, true, (Object[]) null);
        }
    }


    /**
     * Cancels the alarms managed by AlarmManagement, launches the update, then registers the
     * repeating blacklist alarm again.
     */
    public static void updateBlacklist(Context context) {
        AlarmManagement.cancelAll(context);
        ComLog.d(LOGTAG, "Inicialización servicio, lanzamiento efectivo actualización");
        launchUpdateTask(context);

        int blkList_refreshHours = PropertiesUtils.safeInt(Environment.getProperties(context), KEY_PREF_BLACKLIST_UPDATE_INTERVAL,
                ServiceController.DEFAULT_UPDATE_INTERVAL);
        AlarmManagement.registerAlarm(context, BlacklistUpdater.REQ_CODE, blkList_refreshHours * MILLIS_AN_HOUR, new Intent(
                "es.dravaza.conanmobile.UPDATE_BLACKLIST"), true);
    }


    public static void setAnaNotice(Context context) {
        AlarmManagAnaNotice.cancelAll(context);
        // Records the current time as the last analysis before scheduling, so onCreate measures
        // the next expiry from this moment.
        Environment.getConfigurationPreferences(context).edit().putLong(KEY_PREF_LAST_ANALYSIS, Calendar.getInstance().getTimeInMillis())
                .commit();

        int aux = PropertiesUtils.safeInt(Environment.getProperties(context), KEY_PREF_ANA_NOTICE_INTERVAL, DEFAULT_ANA_NOTICE_INTERVAL);
        // The int is widened to long: 30 * 24 * 3,600,000 = 2,592,000,000 ms, which would overflow
        // an int.
        AlarmManagAnaNotice.registerAlarm(context, AnaOutOfDateNotice.REQ_CODE, aux * HOURS_A_DAY * MILLIS_AN_HOUR,
                new Intent("es.dravaza.conanmobile.UPDATE_ANA_NOTICE"), true);
    }

    public static boolean isWifiConnection(Context con) {
        // A Wi-Fi network that is still connecting counts as connected.
        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED || wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTING;
    }
}
