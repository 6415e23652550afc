package es.dravaza.conanmobile;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;
import es.dravaza.conanmobile.gcm.GCMMessageParser;
import es.dravaza.conanmobile.gcm.GCMMessageProcessor;
import es.dravaza.conanmobile.utils.Environment;
import es.dravaza.conanmobile.utils.GCMNotificationReceiver;
import es.dravaza.conanmobile.utils.PropertiesReader;
import es.dravaza.conanmobile.utils.UnregistryTask;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio para dar soporte a las notificaciones con Google Cloud Messaging.
 *
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static final String PREF_KEY = "gcm_service_activated"; // Clave que indica si está activado el servicio
	public static final String PREF_KEY_REMOVAL_FROM_SERVER = "try_to_remove_from_server"; // Clave que indica si el id se envió al servidor
	private static final String LOGTAG = "GCMIntentService";
	public static final String SENDER_ID_KEY="gcm.sender_id";// Clave del fichero de properties que contiene el id de proyecto registrado
	public static final String SUBSCRIBE_URL_KEY = "gcm.server.subscription";// Clave del fichero de properties que contiene la url de suscripción
	public static final String UNSUBSCRIBE_URL_KEY = "gcm.server.cancellation";// Clave del fichero de properties que contiene la url de anulación de suscripción
	public static final String BASE_URL_KEY = "serverUrl";
	
	/**
	 * Returns a one-element array. Its element is null when the properties file lacks
	 * gcm.sender_id.
	 */
	protected String[] getSenderIds(Context context) {
		String id=PropertiesReader.getProperties(context).getProperty(SENDER_ID_KEY);
		return new String[]{id};
	}
	protected void onMessage(Context context, Intent intent) {
		// The message for this device's language (else the default) is shown as a notification.
		try {
			final String html = new GCMMessageProcessor(context).processMessage(
					new GCMMessageParser().parse(new JSONObject(intent.getStringExtra(EXTRA_MESSAGE))));
			if (html != null) {
				context.sendBroadcast(GCMNotificationReceiver.createIntent(html).setPackage(context.getPackageName()));
			}
		} catch (JSONException e) {
			ComLog.e(LOGTAG, "Mensaje no válido", e);
		}
	}

	/**
	 *
	 * Cuando se recibe el registro por parte de Google, se envía una petición
	 * de alta al servidor con el registro facilitado por Google.
	 * Si la operación falla se registra el código de error.
	 *
	 * @param context - El contexto de la aplicación
	 * @param registrationId - El id de registro proporcionado por Google
	 */
	protected void onRegistered(final Context context, final String registrationId) {
		// Sender id and subscription URL come from the properties. The device id sent to the
		// server is derived from the project number together with the registration id.
		final String projectNumber=(String)Environment.getProperties(context).get(SENDER_ID_KEY);
		final String subscribeUrl= (String) Environment.getProperties(context).get(SUBSCRIBE_URL_KEY);
		final Map<String, String> deviceId=Environment.obtainDeviceId(context,projectNumber,registrationId);
		SimpleRESTController restHandler = new SimpleRESTController(60000);
		int result = restHandler.subscribe(deviceId, subscribeUrl);
		// Any status other than 200 is treated as a failure. It is only logged; nothing is retried
		// here.
		if(result!=HttpURLConnection.HTTP_OK){
			ComLog.e(LOGTAG, "El registro ha fallado con un c\u00f3digo de error: "+result);
		}
	}
	protected void onUnregistered(final Context context, final String registrationId) {
		final String projectNumber=(String)Environment.getProperties(context).get(SENDER_ID_KEY);
		final String cancelUrl= (String) Environment.getProperties(context).get(UNSUBSCRIBE_URL_KEY);
		new UnregistryTask(context).execute(registrationId);
	}
	protected void onDeletedMessages(final Context context, final int total) {
		// Deleted-message notices are only logged; no state changes.
		ComLog.w("GCM; GCMINTENTSERVICE", "Se ha recibido notificaci\u00f3n de que se est\u00e1n eliminando mensajes");
	}

	public void onError(final Context context, final String errorId) {
	}

	public static void register(Context context) {
		GCMRegistrar.register(context, PropertiesReader.getProperties(context).getProperty(SENDER_ID_KEY));
	}
}
