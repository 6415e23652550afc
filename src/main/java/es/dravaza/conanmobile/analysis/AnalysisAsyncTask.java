/*
 * Collects the device OS values, the probed security-profile settings and the installed
 * applications on a background thread, serializes them with AnalysisXMLBuilder and sends the XML
 * by PUT to the server URL from the environment properties. The parsed server response then
 * reaches onPostExecute on the UI thread. There the dangerous and risky apps the server reported
 * get labels and icons, and system apps that AppInfoUtils flagged locally are added. Both lists
 * are then published in the shared AppsLegitimityModelWarehouse singleton, while a null response
 * clears and disables it instead. Both branches of onPostExecute end by calling taskEnded on the
 * activity.
 */
package es.dravaza.conanmobile.analysis;

import android.content.Context;
import android.os.AsyncTask;

import es.dravaza.conanmobile.LoadingActivity;
import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;
import es.dravaza.conanmobile.common.utils.AppInfoUtils;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;
import es.dravaza.conanmobile.communication.handlers.ServerResponseXMLHandler;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;
import es.dravaza.conanmobile.persistence.handlers.DeviceOperatingSystemHandler;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.loaders.settings.ProfileProber;
import es.dravaza.conanmobile.securityprofile.parsers.SecurityProfileParser;
import es.dravaza.conanmobile.utils.Environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the full device analysis against the remote service.
 */
public class AnalysisAsyncTask extends AsyncTask<String, String, ServerResponseXMLHandler> {
  /**
   * These group names are the warehouse keys and also the type stamped on each IllegalApplication,
   * so code reading the warehouse must use these same strings.
   */
  public static final String APPLICATIONS_RISKY_GROUP = "riskyApplications";
  public static final String APPLICATIONS_DANGEROUS_GROUP = "dangerousApplications";
  
  private static final String LOGTAG = "Análisis; AnalysisAsyncTask";
  /**
   * Used by both AsyncTask phases for the PackageManager, the properties and label and icon
   * lookups.
   */
  private transient Context context;
  private transient LoadingActivity parentActivity;
  private static final String KEY_SERVER_URL = "serverUrl";
  private static final String KEY_SYSTEM_APPS = "scanSystemApplications";
  private static final String SYSTEM_SCAN_ON = "1";
  /**
   * Created in doInBackground and read again in onPostExecute for the flagged system apps, so it
   * relies on AsyncTask running the background step first; it stays null until then.
   */
  AppInfoUtils utils = null;
  private transient boolean searchSystemApps = false;

  /**
   * Creates the analysis task.
   *
   * @param applicationContext application context.
   * @param activity the related analysis activity.
   */
  public AnalysisAsyncTask(
      final Context applicationContext,
      final LoadingActivity activity) {
    context = applicationContext;
    parentActivity = activity;

    // Read once, at construction. System apps are scanned only when the scanSystemApplications
    // property equals "1"; any other value or a missing key means user apps only.
    searchSystemApps = 
        SYSTEM_SCAN_ON.equals(Environment.getProperties(applicationContext).get(KEY_SYSTEM_APPS));

  }

  @Override
  protected ServerResponseXMLHandler doInBackground(final String... params) {

    ComLog.d(LOGTAG, "Arrancando análisis. Obteniendo identificador");
    Map<String, String> deviceMap = new DeviceOperatingSystemHandler(context).getSOValues();

    ComLog.d(LOGTAG, "Obteniendo valores de configuración");
    // Get the security profile data:
    List<ConfigurationOption> rawValues = 
        SecurityProfileParser.parseSecurityProfileFile(context);
    // The parsed profile is purged before probing, and the probe result becomes the settings
    // section of the request XML.
    List<ConfigurationOption> neutralValues = ProfileProber.purgeProfile(rawValues);
    ProfileProber prober = new ProfileProber(context);
    final boolean getStatusForProfile = false;
    Map<String, String> devicePreferencesMap = 
        prober.probeProfile(neutralValues, getStatusForProfile, parentActivity);

    // Search for installed applications:
    utils = new AppInfoUtils(searchSystemApps,
        context.getPackageManager());
    Map<String, Application> applications = utils.getAllApplications();
    // The warehouse records how many apps are about to be sent, taken from the map before it is
    // serialized.
    AppsLegitimityModelWarehouse.getInstance().setTotalAppsToSend(applications.size());

    
    ComLog.d(LOGTAG, "Creando XML");
    String xml = AnalysisXMLBuilder.buildXml(deviceMap, devicePreferencesMap, applications);

    ComLog.d(LOGTAG, "Conectando con el servicio");
    // The timeout comes from the connectionTimeout property through Integer.parseInt, so a missing
    // or non-numeric value throws NumberFormatException on the background thread.
    SimpleRESTController request = 
        new SimpleRESTController(Integer.parseInt((String) Environment.getProperties(context)
            .get("connectionTimeout")));
    HttpsURLConnection connection = 
        request.sendAndGetResponse(xml, "PUT",
            Environment.getProperties(context).getProperty(KEY_SERVER_URL));
    ServerResponseXMLHandler handler = new ServerResponseXMLHandler();

    // On an I/O error the warehouse is emptied and disabled here, and the null return sends
    // onPostExecute into its service-unavailable branch, which does the same clean and disable
    // again.
    try {
      handler.parse(connection);
    } catch (IOException ioe) {
      ComLog.e(LOGTAG, "Error parseando el XML de respuesta entrada salida", ioe);

      AppsLegitimityModelWarehouse.getInstance().cleanWarehouse();
      AppsLegitimityModelWarehouse.getInstance().disableWarehouse(true);
      return null;
    }
    return handler;
  }

  @Override
  protected void onPostExecute(final ServerResponseXMLHandler handler) {
    AppsLegitimityModelWarehouse warehouse = AppsLegitimityModelWarehouse.getInstance();

    // Servicio no disponible:
    if (handler == null) {
      // Null arrives only from the I/O-error path of doInBackground; the earlier result lists are
      // dropped so no previous scan stays published.
      warehouse.cleanWarehouse();

      warehouse.disableWarehouse(true);
    
    // Servicio OK:
    } else {
      ServiceController.setAnaNotice(context);
      
      // The response maps are copied into new lists so that the system-app entries below can be
      // appended without changing the handler's maps.
      List<IllegalApplication> dangerousList = new ArrayList<IllegalApplication>(
          handler.getDangerousApps().values());
      resolveIconsAndLabels(dangerousList, APPLICATIONS_DANGEROUS_GROUP);

      List<IllegalApplication> riskyList = 
          new ArrayList<IllegalApplication>(handler.getRiskyApps().values());
      resolveIconsAndLabels(riskyList, APPLICATIONS_RISKY_GROUP);

      
      // These results come from the same AppInfoUtils scan done in doInBackground, so they are
      // judged locally rather than by the server.
      Map<String, Application> maliciousSystemApps = utils.getMaliciousSystemApps();
      Map<String, Application> suspiciousSystemApps = utils.getSuspiciousSystemApps();

      // Each malicious system app becomes a dangerous entry marked as spyware, with label and icon
      // resolved the same way resolveIconsAndLabels does for server results.
      for (Map.Entry<String, Application> app : maliciousSystemApps.entrySet()) {
        IllegalApplication illegalApp = new IllegalApplication(
            app.getValue().getPkg(), null, app.getValue().getVname());

        illegalApp.setType(APPLICATIONS_DANGEROUS_GROUP);
        illegalApp.setSpywareApp(true);
        illegalApp.setLabel(StaticResolver.packageLabel(context, illegalApp.getPkg(), false));
        illegalApp.setIcon(StaticResolver.packageIcon(context, illegalApp.getPkg()));
        
        dangerousList.add(illegalApp);
      }
      
      // Same conversion for suspicious system apps, which go into the risky list.
      for (Map.Entry<String, Application> app : suspiciousSystemApps.entrySet()) {
        IllegalApplication illegalApp = new IllegalApplication(
            app.getValue().getPkg(), null, app.getValue().getVname());

        illegalApp.setType(APPLICATIONS_RISKY_GROUP);
        illegalApp.setSpywareApp(true);
        illegalApp.setLabel(StaticResolver.packageLabel(context, illegalApp.getPkg(), false));
        illegalApp.setIcon(StaticResolver.packageIcon(context, illegalApp.getPkg()));
        
        riskyList.add(illegalApp);
      }

      
      // Both lists are stored first, then the warehouse is re-enabled with the new lists in place.
      warehouse.set(APPLICATIONS_DANGEROUS_GROUP, dangerousList);
      warehouse.set(APPLICATIONS_RISKY_GROUP, riskyList);
      warehouse.disableWarehouse(false);
    }

    // Runs after either branch, so the loading activity is told the task ended whether or not the
    // service answered.
    parentActivity.taskEnded();
  }

  /**
   * Resolves label and icon of each application and assigns its group type.
   *
   * @param applications application collection.
   * @param type type data.
   */
  private void resolveIconsAndLabels(
      final Collection<IllegalApplication> applications,
      final String type) {
    // Changes the given entries in place; the type argument replaces whatever type the parser set,
    // and labels are looked up with false as the third argument.
    for (IllegalApplication app : applications) {
      app.setLabel(StaticResolver.packageLabel(context, app.getPkg(), false));
      app.setIcon(StaticResolver.packageIcon(context, app.getPkg()));
      app.setType(type);
    }
  }
}
