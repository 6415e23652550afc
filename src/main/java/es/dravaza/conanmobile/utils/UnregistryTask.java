package es.dravaza.conanmobile.utils;

import android.content.Context;
import android.os.AsyncTask;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.communication.controllers.CommunicationController;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tarea que cancela en segundo plano la suscripción GCM del dispositivo en el servidor.
 */
public class UnregistryTask extends AsyncTask<String, Integer, String> {

    /**
     * Identificador de esta clase en el log.
     */
    private static final String LOGTAG = "GCM;UnregistryTask";

    /**
     * Contexto sobre el que ejecutar.
     */
    private final transient Context context;
    /**
     * Construye la clase con el contexto necesario.
     * @param context Contexto del que extraer el regId
     */
    public UnregistryTask(final Context context) {
        super();
        this.context = context;
    }

    /**
     * Runs off the UI thread and performs a blocking network call.
     */
    @Override
    protected String doInBackground(final String... params) {
        String senderId = (String) Environment.getProperties(context).get("gcm.sender_id");
        String url = (String) Environment.getProperties(context).get("gcm.server.cancellation");
        // A missing or non-numeric "connectionTimeout" property makes parseInt throw
        // NumberFormatException.
        CommunicationController controller = new SimpleRESTController(Integer.parseInt((String) Environment.getProperties(context).get(
                "connectionTimeout")));

        Map<String, String> postData = new TreeMap<String, String>();
        // The control field comes from the device-id map; params[0] is the registration id to
        // cancel.
        postData.put("control", (String) Environment.obtainDeviceId(context, senderId, params[0]).get("control"));
        postData.put("gcmId", params[0]);
        int status = controller.cancelSubscription(postData, url);
        // Only HTTP 200 counts as success. Any other status, including redirects, is only logged.
        if (status == HttpURLConnection.HTTP_OK) {
            ComLog.d(LOGTAG, "El dispositivo ha cancelado con éxito");
        } else {
            ComLog.d(LOGTAG, "El dispositivo no ha conseguido cancelar la suscripción explícitamente (es la segunda vez), así"
                    + " que dejará de intentarlo (borrando su regId y marcando como no registrado en servidor)");
        }
        // The result carries no information; it is always "".
        return "";

    }

}
