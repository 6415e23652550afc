/*
 * Analyzes one package, given as an InstallLogAction in the first task parameter. The device OS
 * values and that single application are sent to the server in the same XML format as the full
 * scan, with an empty settings section. The background step returns null when the parameters are
 * missing, the package cannot be found, the connection is null or I/O fails. Otherwise it returns
 * an action: it is tagged "Analyzed safe app" when no threats come back and monitoring is on.
 * onPostExecute maps null to a no-connection notice. A safe tag gives a safe-install notice on
 * first install only, and any other result with a package raises an alert popup and is stored
 * through ServicePersist.
 */
package es.dravaza.conanmobile.analysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.utils.AppInfoUtils;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;
import es.dravaza.conanmobile.communication.handlers.ServerResponseXMLHandler;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.persistence.handlers.DeviceOperatingSystemHandler;
import es.dravaza.conanmobile.service.bean.actions.InstallLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;
import es.dravaza.conanmobile.utils.Environment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Analyzes a single installed application against the remote service.
 *
 */
public class UnitaryAnalysisAsyncTask extends AsyncTask<Object, Integer, InstallLogAction> {
  /**
   * Used both by the background work and by the notifications built on the UI thread.
   */
  private final transient Context context;
  private static final String KEY_SERVER_URL = "serverUrl";
  private static final String KEY_SYSTEM_APPS = "scanSystemApplications";
  private static final String SYSTEM_SCAN_ON = "1";
  /**
   * Creates the unitary analysis task.
   *
   * @param applicationContext application context.
   */
  public UnitaryAnalysisAsyncTask(final Context applicationContext) {
    this.context = applicationContext;
  }

  @Override
  protected InstallLogAction doInBackground(final Object... params) {
    // Null or empty parameters return null, which onPostExecute reports with the same
    // no-connection notification as a network failure.
    if (params != null && params.length != 0) {
      InstallLogAction out = (InstallLogAction) params[0];
      ComLog.e("UnitaryAnalysisAsyncTask", "INSTALLLOBGACTION");
      try {
        // Do identification:
        DeviceOperatingSystemHandler handler = new DeviceOperatingSystemHandler(context);
        Map<String, String> deviceMap = handler.getSOValues();


        // Read on every run rather than kept in a field; only the value "1" turns on system-app
        // scanning.
        boolean searchSystemApps =
            SYSTEM_SCAN_ON.equals(Environment.getProperties(context)
                .get(KEY_SYSTEM_APPS));

        // A one-entry map keyed by package name, passed to buildXml in place of the full
        // application map.
        Map<String, Application> apps = new TreeMap<String, Application>();
        AppInfoUtils appUtils =
            new AppInfoUtils(searchSystemApps, context.getPackageManager());

        Application newApp = appUtils.getApplication(out.getPackage(), context);
        // An unknown package also returns null and so also ends in the no-connection notification.
        if (newApp == null) {
          ComLog.w(UnitaryAnalysisAsyncTask.class.getCanonicalName(),
              "Se ignora el test unitario. "
              + "No se ha encontrado información de la aplicación solicitada: " + out.getPackage());
          return null;
        }
        apps.put(newApp.getPkg(), newApp);

        // Passing null as the settings map makes the builder write an empty settings element.
        String xml = AnalysisXMLBuilder.buildXml(deviceMap, null, apps);

        // connectionTimeout is parsed with Integer.parseInt, so a missing or non-numeric property
        // throws NumberFormatException here.
        SimpleRESTController request = new SimpleRESTController(
            Integer.parseInt(
                (String) Environment.getProperties(context).get("connectionTimeout")));
        HttpsURLConnection connection = request.sendAndGetResponse(
            xml,
            "PUT",
            Environment.getProperties(context).getProperty(KEY_SERVER_URL));

        // A null connection from sendAndGetResponse is reported as the no-connection notification.
        if (connection == null) {
          return null;
        }

        ServerResponseXMLHandler responseHandler = new ServerResponseXMLHandler();
        responseHandler.parse(connection);

        // No threats reported: only notify when event monitoring is enabled.
        if (responseHandler.getDangerousApps().isEmpty()
            && responseHandler.getRiskyApps().isEmpty()) {
          // Monitoring counts as enabled when the preference has never been set.
          boolean monitoringEnabled = 
              Environment.getConfigurationPreferences(context)
              .getBoolean("prefMonitoringEvents", true);
          if (!monitoringEnabled) {
            // A result without a package: nothing is notified or stored.
            return new InstallLogAction(System.currentTimeMillis(), new HashMap<>());
          } else {
            // This exact text is matched in onPostExecute to pick the safe-install branch;
            // changing one side without the other sends safe apps to the alert popup.
            out.setLogMessage("Analyzed safe app");
          }
        }
        // When any dangerous or risky app was reported, the action comes back without this tag,
        // which leads to the alert popup and persistence path.
        return out;
      } catch (IOException e) {
        ComLog.e(UnitaryAnalysisAsyncTask.class.getCanonicalName(),
            "No se ha podido completar test unitario de app:" + e.getLocalizedMessage());
        // On I/O failure the result is null, reported as the no-connection notification.
        return null;
      }
    }

    return null;
  }

/**
 * Checks if a given application is being installed for the first time (not an update).
 * @param context
 * @param packageName
 * @return true if first install, false otherwise (or error)
 */
  public static boolean isFirstInstall(Context context, String packageName) {
    // The two times are equal only while the package has never been updated, for example installed
    // at T and not updated since gives T == T. An unknown package is logged and counts as false.
    try {
        return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime ==
                context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    return false;
   }

  @Override
  protected void onPostExecute(final InstallLogAction result) {
    super.onPostExecute(result);
    // Launcher drawable, used only as the alert popup icon.
    int icon = R.drawable.ic_launcher;

    if (result == null) {
      NotificationsFactory.getNotification(context,
          context.getString(R.string.analyze_without_connection), R.drawable.ic_stat_gcm, NotificationGenerator.ID_MISS_INSTALL,
          NotificationGenerator.Type.LOST_EVENT, null);
    } else {

      // Results without a package, such as the monitoring-disabled case, stop here with no
      // notification and nothing stored.
      if (result.getPackage() == null) {
        return;
      }
      // The log message read with the context decides which branch below runs.
      String driveBy = result.getLogMessage(context);

      if ("Analyzed safe app".equals(driveBy)) {
          // Updates of a safe app produce no notification; only first installs do.
          if (isFirstInstall(context, result.getPackage())) {
            try {
                NotificationsFactory.getNotification(
                    context,
                    context.getString(R.string.analyze_installed_safe_text,
                        context.getPackageManager().getApplicationLabel(
                            context.getPackageManager()
                                .getApplicationInfo(result.getPackage(), PackageManager.GET_META_DATA))),
                            R.drawable.ic_launcher, 8,
                    NotificationGenerator.Type.INSTALL_EVENT,
                    context.getString(R.string.analyze_installed_safe_sub));
          } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found for the label lookup, the notification is still shown
            // with an empty label.
            NotificationsFactory.getNotification(
                context,
                context.getString(R.string.analyze_installed_safe_text, ""),
                    R.drawable.ic_launcher, 8,
                NotificationGenerator.Type.INSTALL_EVENT,
                context.getString(R.string.analyze_installed_safe_sub));
          }
        }
      } else {
        // Threat path: the popup is shown and the action is stored; this is the only branch that
        // writes to ServicePersist.
        NotificationsFactory.getAlertPopup(
            context,
            context.getString(R.string.analyze_installed_title),
            context.getString(R.string.analyze_installed_message),
            context.getResources().getDrawable(icon),
            new int[] { -1, -2, 0 });

      ServicePersist.insert(context, result);
      }

    }
  }
}
