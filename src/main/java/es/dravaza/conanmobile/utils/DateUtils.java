package es.dravaza.conanmobile.utils;

import android.content.Context;

import es.dravaza.conanmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Clase que proporciona utilidades para manipular fechas.
 * */
public final class DateUtils {
	
	/** Locale para mostrar las fechas **/
	private static final Locale ES_LOCALE = new Locale("es", "ES");
	
	/** Mínuto del día. **/
	private static final int MIN = 59;
	
	/** Segundo del día. **/
	private static final int SEC = 59;
	
	/** Milisegundos del día. **/
	private static final int MILSEC = 999;
	
	/** Hora del día. **/
	private static final int HOUR = 23;
	
	/**
	 * Private constructor.
	 */
	private DateUtils() {
	
	}

	/**
	 * Devuelve el final del día pasado por parámetro.
	 * @param day el día cuyo final se calcula.
	 * @return long Fin del día.
	 */
	public static long getEndOfDay(final Calendar day) {
		// Mutates the caller's Calendar in place and returns the last millisecond of its day,
		// 23:59:59.999, in the Calendar's own time zone.
		day.set(Calendar.HOUR_OF_DAY, HOUR);
		day.set(Calendar.MINUTE, MIN);
		day.set(Calendar.SECOND, SEC);
		day.set(Calendar.MILLISECOND, MILSEC);
		
		return day.getTimeInMillis();
	}
	
	/**
	 * Devuelve el inicio del día pasado por parámetro.
	 * @param day el día cuyo inicio se calcula.
	 * @return long timpo del inicio del día.
	 */
	public static long getStartOfDay(final Calendar day) {
		
		// Also mutates the argument, to 00:00:00.000 of the same day.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		
		return day.getTimeInMillis();
	}
	
	/**
	 * Devuelve la fecha formateada para mostrar al usuario.
	 * @param time tiempo en milisegundos.
	 * @param context contexto de la aplicación.
	 * @return string con la fecha formateada.
	 */
	public static String formatDate(final long time, final Context context) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The pattern comes from resources. Day and month names are always Spanish, whatever the
		// device locale.
		final SimpleDateFormat sdf = new SimpleDateFormat(
				context.getString(R.string.date_format_string), ES_LOCALE);
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * Devuelve la fecha formateada para mostrar al usuario.
	 * @param time tiempo en milisegundos.
	 * @return string con la fecha formateada.
	 */
	public static String formatDate(final long time) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Fixed pattern of two-digit day, month and year separated by slashes, also in the Spanish
		// locale.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", ES_LOCALE);
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * Suma días y horas al tiempo actual.
	 * @param time Tiempo actual
	 * @param days Días que sumar.
	 * @param hours Horas que sumar.
	 * @return Calendar Calendario con los días y las horas sumadas.
	 */
	public static Calendar sum(final Calendar time, final int days, final int hours) {
		return sum(time.getTimeInMillis(), days, hours);
	}
	
	/**
	 * Suma días y horas al tiempo actual.
	 * @param time Tiempo actual
	 * @param days Días que sumar.
	 * @param hours Horas que sumar.
	 * @return Calendar Calendario con los días y las horas sumadas.
	 */
	public static Calendar sum(final long time, final int days, final int hours) {
		// Days are added before hours, and negative values subtract. For example, days=1 and
		// hours=30 moves the time forward by one calendar day and then 30 hours. The default time
		// zone is used.
		final Calendar old = Calendar.getInstance();
		old.setTimeInMillis(time);
		old.add(Calendar.DAY_OF_YEAR, days);
		old.add(Calendar.HOUR_OF_DAY, hours);
		return old;
	}
	

	
}
