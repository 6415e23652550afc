/*
 * Sends one logged connection to the server in the background. doInBackground builds an
 * Application for the first human-readable package of the ConnectionLogAction and attaches the
 * connection. It formats the result as XML with the full device identifier and the last blacklist
 * update time, then PUTs it to the configured "blacklist.reporter" address. When there is no
 * package or no application, it only logs.
 */
package es.dravaza.conanmobile.controllers;

import android.content.Context;
import android.os.AsyncTask;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.Progressable;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;
import es.dravaza.conanmobile.communication.formatters.TestXMLFormatter;
import es.dravaza.conanmobile.persistence.handlers.ApplicationApiHandler;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.utils.Environment;

import java.util.Arrays;
import java.util.List;

public class IpReporterTask extends AsyncTask<String, Integer, String> implements Progressable {

    private static final String LOGTAG = "IpReporterTask";

    private final Context context;

    private final transient ConnectionLogAction action;

    public IpReporterTask(Context context, ConnectionLogAction action) {
        super();

        this.context = context;
        this.action = action;
    }


    @Override
    protected String doInBackground(String... arg0) {
        // Only the first package is reported when the action lists several.
        if (action.getHumanPackage().length > 0) {
            Application app = ApplicationApiHandler.createApplication(action.getHumanPackage()[0], context);

            if (app != null) {
                app.addConnection(action);

                long updatedOn = Environment.getBlacklistPreferences(context)
                        .getLong(ServiceController.KEY_PREF_BLACKLIST_INFO, -1);
                List<Application> toReport = Arrays.asList(app);
                String xml = TestXMLFormatter.getIpTest(Environment.obtainFullDeviceIdentifier(context), toReport, updatedOn);
                // A missing or non-numeric "connectionTimeout" property makes parseInt throw.
                SimpleRESTController cc = new SimpleRESTController(Integer.parseInt((String) Environment
                        .getProperties(context).get("connectionTimeout")));
                cc.sendPut(xml, Environment.getProperties(context).getProperty(
                        "blacklist.reporter"));
            } else {
                ComLog.wtf(LOGTAG, "No encontrada aplicación..., no informando");
            }

        } else {
            ComLog.wtf(LOGTAG, "No hay nombre de paquete humano para esta conexión..., no " +
                    "informando");
        }

        // Always returns null, and the result of the PUT is not read.
        return null;
    }

    @Override
    public void newStatus(int... integers) {
        // Progress callbacks are not used by this task and are only logged.
        ComLog.wtf(LOGTAG, "No implementado");
    }
}
