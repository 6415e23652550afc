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
public final class AlarmManagement {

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
	private AlarmManagement() {
	}
	
	/**
	 * Recupera el servicio de alarmas del sistema.
	 * @param context Contexto.
	 * @return AlarmManager Instancia del gestor de alarmas.
	 */
	private static AlarmManager getAlarmManager(Context context) {
		// Fetched once and cached for the process.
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
		// Flags 0 reuse the PendingIntent for an equal intent and request code, so registering it
		// again replaces that alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
				intent, 0);
		PENDING_INTENTS.add(pi);
		// The delay is added to time since boot; an ELAPSED_REALTIME alarm waits until the device
		// is awake to fire.
		getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + triggerAtTime, pi);
		// Integer division: 1500 ms is logged as 1 second.
		ComLog.d(LOGTAG, "La próxima alarma sonará dentro de "
				+ triggerAtTime/1000 + " segundos");
	}
	
	/**
	 * Cancela todas las alarmas programadas en el gestor del sistema.
	 * @param context Contexto de la aplicación.
	 */
	public static void cancelAll(Context context) {
		// Cancels only intents kept in this class's list; alarms registered through
		// AlarmManagAnaNotice have their own list and stay set.
		for (PendingIntent intent : PENDING_INTENTS) {
			getAlarmManager(context).cancel(intent);
		}
		PENDING_INTENTS.clear();
	}
}
