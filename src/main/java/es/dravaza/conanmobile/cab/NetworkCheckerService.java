/*
 * Runs the IP check on the IntentService worker thread. It builds the service URL from
 * configuration and the device language, sends a GET with the identifying header, and parses the
 * JSON reply into a ResponseBean with Gson. A usable reply with evidences is recorded through the
 * content provider as a CABLogAction. CABAlertActivity is started as well, unless an event for the
 * same IP was already stored today. Network, parsing and configuration failures are caught and
 * logged, leaving data null.
 */
package es.dravaza.conanmobile.cab;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import es.dravaza.conanmobile.beans.ResponseBean;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.service.bean.actions.CABLogAction;
import es.dravaza.conanmobile.service.provider.ServiceProvider;
import es.dravaza.conanmobile.utils.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class NetworkCheckerService extends IntentService {

	private static final String THREAD_NAME = "cab_check";
	private static final String LOGTAG = "CAB; NetworkCheckerService";

	private static final String HEADER_NAME = "X_DRAVAZA_WS_Request_Source";
	private static final String HEADER_VALUE = "CONANmobile";
	private static final String VALUE_DEFAULT_LANG = "en";
	private static final String VALUE_DEFAULT_URL = "https://checkip-service.example/api/wscheckip/";
	private static final List<String> ALLOWED_LANGS = Arrays.asList(new String[] { "en", "es", "EN", "ES" });

	private static final String KEY_DEFAULT_LANG = "cab.default_lang";
	private static final String KEY_URL = "cab.url";

	private final transient Gson gson = new Gson();
	
	public static Intent createIntent(Context context) {
		return new Intent(context, NetworkCheckerService.class);
	}

	public NetworkCheckerService() {
		super(THREAD_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = generateUrl();
		ComLog.i(LOGTAG, "Arrancado servicio de comprobación contra CAB");

		ResponseBean data = null;
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			URL fixedURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fixedURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty(HEADER_NAME, HEADER_VALUE);
			// The same value, in milliseconds, bounds both connecting and reading. A missing or
			// non-numeric connectionTimeout property makes parseInt throw, which the generic catch
			// below logs.
			int timeout = Integer.parseInt(Environment.getProperties(this).getProperty("connectionTimeout"));
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.connect();
			is = conn.getInputStream();
			isr = new InputStreamReader(is, Charset.forName("UTF-8"));
			data = gson.fromJson(isr, ResponseBean.class);
		} catch (IllegalStateException iE) {
			StringBuilder builder = new StringBuilder();
			String msg = "Se ha recibido algo que no es un Json al tratar de comunicarse con CAB";
			try {
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				while (line != null) {
					builder.append(line);
					line = br.readLine();
				}
				msg += ". El mensaje recibido fue: " + builder;
			} catch (Exception e) {
				// Nothing
			}
			
			ComLog.wtf(LOGTAG, msg, iE);
		} catch (MalformedURLException e) {
			ComLog.wtf(LOGTAG, "La URL de consulta a CAB no está bien formada!!!", e);
		} catch (IOException e) {
			ComLog.e(LOGTAG, "Se ha producido un error de conectividad al tratar de comunicarse con CAB", e);
		} catch (Exception e) {
			ComLog.wtf(LOGTAG, "Se ha producido una excepción al tratar de comunicarse con CAB", e);
		} finally {
			// Both are closed in finally so the stream is released on every path; a failing close
			// is only logged.
			safeClose(is);
			safeClose(isr);
		}

		// A null bean (any exception above) and an error reply both end in the error log.
		if (data != null && !data.isErrorResponse()) {
			if (data.hasEvidences()) {

				CABLogAction action = new CABLogAction(System.currentTimeMillis(), triggerMap(data));

				// The duplicate check runs before the insert below, so the row for this reply is
				// not counted as an earlier notification. The log row is written whether or not
				// the alert is shown.
				if (!isAlreadyNotified(data.getIp())) {
					startActivity(CABAlertActivity.createIntent(this, data, true));
				}

				getContentResolver().insert(ServiceProvider.CONTENT_URI, action.toContentValues());
			}
		} else {
			ComLog.e(LOGTAG, "Error en respuesta del CAB!");
		}
	}

	/**
	 * Queries today's events of type 7, from 00:00:00 to 23:59:59 local time, and returns true as
	 * soon as one event_trigger value contains the IP as a substring.
	 */
	private boolean isAlreadyNotified(String ip) {

		// Rango del día actual
		Calendar calI = Calendar.getInstance();
		calI.set(Calendar.HOUR_OF_DAY, 0);
		calI.set(Calendar.MINUTE, 0);
		calI.set(Calendar.SECOND, 0);

		Calendar calF = Calendar.getInstance();
		calF.set(Calendar.HOUR_OF_DAY, 23);
		calF.set(Calendar.MINUTE, 59);
		calF.set(Calendar.SECOND, 59);

		Cursor cursor = getContentResolver().query(
				Uri.parse(ServiceProvider.CONTENT_URI + "events"),
				null,
				"type = ? AND time > ? AND time < ? ",
				new String[] { Integer.toString(7),
						Long.toString(calI.getTimeInMillis()),
						Long.toString(calF.getTimeInMillis()) }, "");
		try {
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				String ipAux = cursor.getString(cursor
						.getColumnIndex("event_trigger"));

				if (ipAux.contains(ip)) {
					return true;
				}
				cursor.moveToNext();
			}

			ComLog.d(LOGTAG, "No notificado");
			return false;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The whole reply, serialized back to JSON, is stored under the single key cab_response.
	 */
	private Map<String, String> triggerMap(ResponseBean data) {
		Map<String, String> map = new TreeMap<String, String>();
		Gson gson = new Gson();
		String json = gson.toJson(data);
		map.put("cab_response", json);
		return map;
	}

	/**
	 * For a system language of "es" the result is the base URL followed by "es". A language such
	 * as "fr" is not in the list and gets the configured fallback, which is "en" unless
	 * cab.default_lang says otherwise.
	 */
	private String generateUrl() {
		// Usar el idioma del sistema si está soportado; si no, el idioma por defecto
		Properties props = Environment.getProperties(NetworkCheckerService.this);
		String baseUrl = props.getProperty(KEY_URL, VALUE_DEFAULT_URL);
		String fallbackLang = props.getProperty(KEY_DEFAULT_LANG, VALUE_DEFAULT_LANG);

		if (ALLOWED_LANGS.contains((Locale.getDefault().getLanguage()))) {
			return baseUrl + Locale.getDefault().getLanguage();
		} else {
			return baseUrl + fallbackLang;
		}

	}

	private void safeClose(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				ComLog.e(LOGTAG, "Error cerrando recurso");
			}
		}
	}

}
