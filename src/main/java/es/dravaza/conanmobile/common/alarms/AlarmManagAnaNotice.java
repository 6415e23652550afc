package es.dravaza.conanmobile.common.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import es.dravaza.conanmobile.common.ComLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lanzador de alarmas para el sistema.
 * 
 */
public final class AlarmManagAnaNotice {

	/**
	 * Etiqueta de la actividad para hacer log.
	 */
	private static final String LOGTAG = "AlarmManagement";
	
	/**
	 * Instancia del alarm manager.
	 */
	private static AlarmManager manager;
	
	/**
	 * Lista donde se almacenan las alarmas registradas en el gestor de alarmas del sistema.
	 */
	private static final List<PendingIntent> PENDING_INTENTS = new ArrayList<PendingIntent>();
	
	/**
	 * Constructor priado.
	 */
	private AlarmManagAnaNotice() {
	}
	
	/**
	 * Recupera el servicio de alarmas del sistema.
	 * @param context Contexto.
	 * @return AlarmManager Instancia del gestor de alarmas.
	 */
	private static AlarmManager getAlarmManager(Context context) {
		// Fetched once and cached for the process; later context arguments are not used for it.
		if (manager == null) {
			manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		return manager;
	}
	
	/**
	 * Registra la recepción de una alarma en una cantidad de milisegundos en el gestor de alarmas
	 * del sistema.
	 * @param context Contexto de la aplicación.
	 * @param requestCode Código para la identificación de la alarma.
	 * @param triggerAtTime Milisegundos tras los que se desencadenará la alarma.
	 * @param intent Intent a difundir al sonar la alarma.
	 * @param clearOldAlarms Si se quieren eliminar todas las alarmas registradas.
	 */
	public static void registerAlarm(Context context, int requestCode, long triggerAtTime,
			Intent intent, boolean clearOldAlarms) {
		// Se eliminan las alarmas registradas si se solicita.
		if (clearOldAlarms) {
			cancelAll(context);
		}
		// With flags 0, the same request code and an equal intent give back the existing
		// PendingIntent, so setting it again replaces that alarm instead of adding one.
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
				intent, 0);
		PENDING_INTENTS.add(pi);
		// ELAPSED_REALTIME counts from boot and does not wake the device; triggerAtTime is a
		// delay, e.g. 3600000 fires one hour from now.
		getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + triggerAtTime, pi);
		// Integer division truncates, so 90500 ms is logged as 90 seconds.
		ComLog.d(LOGTAG, "La próxima alarma sonará dentro de "
				+ triggerAtTime/1000 + " segundos");
	}
	
	/**
	 * Cancela todas las alarmas programadas en el gestor del sistema.
	 * @param context Contexto de la aplicación.
	 */
	public static void cancelAll(Context context) {
		for (PendingIntent intent : PENDING_INTENTS) {
			getAlarmManager(context).cancel(intent);
		}
		// Only intents registered through this class are cancelled; the list lives in memory and
		// is empty again in a new process.
		PENDING_INTENTS.clear();
	}
}
