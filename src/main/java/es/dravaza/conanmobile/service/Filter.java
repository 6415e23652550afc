package es.dravaza.conanmobile.service;

import android.os.Bundle;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.utils.DateUtils;

import java.util.Calendar;

/**
 * Clase para almacenar los filtros de fechas, aplicaciones y tipos de eventos del servicio.
 *
 */
public class Filter {

    /**
     * Dates are epoch milliseconds. The Calendar constructors and setters widen them to whole
     * days.
     */
    private static final String LOGTAG = "Filter; Service;";
    private transient long startDate, endDate;
    private transient int uidApp;
    private transient int eventTypes;
    /**
     * fromBundle uses this as a sentinel for a missing connections key, so a stored uid equal to
     * 9521 is treated as absent.
     */
    private static final int CONNECTION_DEFAULT_VALUE = 9521;
    private static final String KEY_START = "START_DATE";
    private static final String KEY_END = "END_DATE";
    private static final String KEY_CONNECTIONS = "CONNS_TYPE";
    private static final String KEY_EVENTS = "EVENTS_TYPE";
    /**
     * Powers of two, so they can be OR-ed: WIFI_EVENTS | FILE_EVENTS = 5. ALL_EVENTS is -1, which
     * has every bit set in two's complement.
     */
    public static final int WIFI_EVENTS = 1;
    public static final int INSTALL_EVENTS = 2;
    public static final int FILE_EVENTS = 4;
    public static final int ALL_EVENTS = -1;
    public static final int ALL_UIDS = -1;

    /**
     * Construye la instancia del filtro a partir de las fechas y las conexiones seleccionadas
     *
     * @param startDate  fecha de inicio
     * @param endDate    fecha de fin
     * @param uidApp     identificador de la aplicación
     * @param eventTypes identificadores del tipo de evento
     */
    public Filter(long startDate, long endDate, int uidApp, int eventTypes) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.uidApp = uidApp;
        this.eventTypes = eventTypes;
        ComLog.d(LOGTAG, "Nuevo filtro de eventos: " + this.startDate + " hasta " + this.endDate + " con conexiones: "
                + this.uidApp + " y eventos " + getEventTypes());
    }

    /**
     * Construye la instancia del filtro en base a objetos {@link java.util.Calendar} y un identificador de uid.
     *
     * @param startDate  día de inicio
     * @param endDate    día de fin
     * @param uidApp     Applications uid
     * @param eventTypes identificadores del tipo de evento
     */
    public Filter(Calendar startDate, Calendar endDate, int uidApp, int eventTypes) {
        // The start is moved to the beginning of its day and the end to the end of its day.
        // Passing the same Calendar twice therefore gives one full day.
        this.startDate = DateUtils.getStartOfDay(startDate);
        this.endDate = DateUtils.getEndOfDay(endDate);
        this.uidApp = uidApp;
        this.eventTypes = eventTypes;
        ComLog.d("Service; Filter", "Nuevo filtro de eventos: " + this.startDate + " hasta " + this.endDate + " con conexiones: "
                + this.uidApp + " y eventos " + getEventTypes());
    }

    /**
     * Construye la instancia del filtro en base a objetos {@link java.util.Calendar} y un identificador de uid, la fecha final es la fecha
     * actual.
     *
     * @param startCalendar currently initial date.
     * @param uidApp        application uid
     * @param eventTypes    identificadores del tipo de evento
     */
    public Filter(Calendar startCalendar, int uidApp, int eventTypes) {
        this.startDate = DateUtils.getStartOfDay(startCalendar);
        // "Now" is taken once, at construction. The end date does not follow later days.
        this.endDate = DateUtils.getEndOfDay(Calendar.getInstance());
        this.uidApp = uidApp;
        this.eventTypes = eventTypes;
        ComLog.d("Service; Filter", "Nuevo filtro de eventos: " + this.startDate + " hasta " + this.endDate + " con conexiones: "
                + this.uidApp + " y eventos " + getEventTypes());
    }


    /**
     * Stored as given, with no rounding and no check that start precedes end.
     */
    public void setDates(long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void setDates(Calendar startDate, Calendar endDate) {
        setDates(DateUtils.getStartOfDay(startDate), DateUtils.getEndOfDay(endDate));
    }

    public void setDates(Calendar calendar) {
        setDates(DateUtils.getStartOfDay(calendar), DateUtils.getEndOfDay(Calendar.getInstance()));
    }

    public void setFilterTypes(int uidApp, int eventTypes) {
        this.eventTypes = eventTypes;
        this.uidApp = uidApp;
    }

    /**
     * Exact equality with today's bounds as computed now. After midnight, a filter built for the
     * previous day returns false.
     */
    public boolean isToday() {
        Calendar today = Calendar.getInstance();
        return DateUtils.getEndOfDay(today) == getEndDate() && DateUtils.getStartOfDay(today) == getStartDate();
    }

    /**
     * Devuelve el uid de aplicaciones a mostrar
     *
     * @return uid
     */
    public int getUidApp() {
        return uidApp;
    }

    /**
     * Devuelve los eventos a mostrar
     *
     * @return eventos
     */
    public int getEventTypes() {
        return eventTypes;
    }

    /**
     * Devuelve la fecha de inicio
     *
     * @return fecha inicio
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * Devuelve la fecha de fin
     *
     * @return fecha fin
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * Comprueba si el momento actual es anterior a la fecha de fin del filtro.
     *
     * @return true si la fecha actual es anterior a la fecha de fin
     */
    public boolean containsToday() {
        // With an end-of-day end date, this stays true for the whole of the filter's last day.
        long today = Calendar.getInstance().getTimeInMillis();
        return today < getEndDate();
    }

    @Override
    public String toString() {
        return "" + startDate + " a " + endDate + "(Conexiones: " + getUidApp() + " - Eventos: " + getEventTypes() + ")";
    }

    /**
     * A null filter yields an empty bundle, which fromBundle turns into the default filter.
     */
    public static Bundle toBundle(Filter filter) {
        Bundle bundle = new Bundle();
        if (filter == null) {
            return bundle;
        }
        bundle.putLong(KEY_START, filter.getStartDate());
        bundle.putLong(KEY_END, filter.getEndDate());
        bundle.putInt(KEY_CONNECTIONS, filter.getUidApp());
        bundle.putInt(KEY_EVENTS, filter.getEventTypes());
        return bundle;
    }

    /**
     * Falls back to today with all uids and all events when the bundle is null or lacks the
     * required keys. Bundle.getLong returns 0 for a missing key, so a date of exactly 0 counts as
     * missing.
     */
    public static Filter fromBundle(Bundle bundle) {
        if (bundle == null) {
            ComLog.e(LOGTAG, "El bundle es null");
            return new Filter(Calendar.getInstance(), ALL_UIDS, ALL_EVENTS);
        }
        if ((bundle.getLong(KEY_START) == 0) || (bundle.getLong(KEY_END) == 0) || (bundle.getInt(KEY_CONNECTIONS, CONNECTION_DEFAULT_VALUE) == CONNECTION_DEFAULT_VALUE)
                || (bundle.getInt(KEY_EVENTS, CONNECTION_DEFAULT_VALUE) == CONNECTION_DEFAULT_VALUE)) {
            ComLog.e(LOGTAG, "No se ha podido crear el filtro, el bundle no cumple requisitos");
            return new Filter(Calendar.getInstance(), ALL_UIDS, ALL_EVENTS);
        }
        return new Filter(bundle.getLong(KEY_START), bundle.getLong(KEY_END), bundle.getInt(KEY_CONNECTIONS), bundle.getInt(KEY_EVENTS));
    }
}
