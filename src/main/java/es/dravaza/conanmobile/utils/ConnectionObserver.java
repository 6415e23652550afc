package es.dravaza.conanmobile.utils;

import android.content.Context;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.ApplicationMetadata;
import es.dravaza.conanmobile.beans.NetConn;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.controllers.IpReporterTask;
import es.dravaza.conanmobile.exceptions.ConnectionFileReadException;
import es.dravaza.conanmobile.monitoring.io.BlacklistAccessFactory;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.service.ServiceFragment;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.service.bean.actions.DangerousIpLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

/**
 * Observador que recibe las notificaciones de cambio en las conexiones de red vigentes. <br/>
 * <p>
 * Se trata de un {@link Observer} que registra las nuevas conexiones en el
 * {@link es.dravaza.conanmobile.service.persistence.ServicePersist}.
 *
 * @see NetworkConnectionsFileReader
 */
@SuppressWarnings("MismatchJavaDoc")
public class ConnectionObserver implements Observer {

    /**
     * Matched as a substring of the remote host. A connection whose remote host contains it is
     * never reported as new.
     */
    private static final String LOCALHOST = "0.0.0.0";
    /**
     * Static, so it is shared by every instance and by both getServiceName methods. It maps a port
     * number to a service name, filled from "port:name" entries in R.array.service_ports. Entries
     * are only added, never removed.
     */
    private static final Map<Integer, String> PORTS = new TreeMap<Integer, String>();

    /** Lista de conexiones. */
    private final transient Set<NetConn> connections = new LinkedHashSet<NetConn>();
    /** Lectores. */
    private final transient List<NetworkConnectionsFileReader> readers;
    /** El contexto actual. */
    private final transient Context context;

    /** last connection day. */
    private transient int lastConnDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    /** last connection month. */
    private transient int lastConnMonth = Calendar.getInstance().get(Calendar.MONTH);

    /**
     * A connection from these packages is still stored as a ConnectionLogAction. It never produces
     * a dangerous-IP action, a notification or an IpReporterTask.
     */
    private final transient List<String> ignoredPackages = Arrays.asList(
            "*root*");

    /**
     * Used by generateTrigger to tell a UID with exactly one shared package from a UID with
     * several.
     */
    private static final int JUST_ONE_PACKAGE = 1;

    /**
     * El constructor de la clase. Se establece un {@link NetworkConnectionsFileReader}
     * por cada fichero de conexiones.
     *
     * @param files   Lista de objetos de tipo {@link String} que contiene los
     *                nombres completos de los ficheros.
     * @param context El contexto de la aplicaci&oacute;n.
     */
    public ConnectionObserver(final List<String> files, Context context) {
        this.context = context;
        // parsePorts runs first, so PORTS is filled before any update. It is also refilled on
        // every construction, and equal ports overwrite earlier names.
        parsePorts(context);
        final Iterator<String> iter = files.iterator();
        this.readers = new ArrayList<NetworkConnectionsFileReader>();
        // Builds one reader per file, in list order. An empty list yields no readers, so update
        // then only does the day check.
        while (iter.hasNext()) {
            readers.add(new NetworkConnectionsFileReader(iter.next()));
        }

    }

    public void addConnection(NetConn netConn){
        connections.add(netConn);
    }

    @Deprecated
    private void parsePorts(Context context) {
        String[] portsArray = context.getResources().getStringArray(R.array.service_ports);
        for (int i = 0; i < portsArray.length; i++) {
            PORTS.put(Integer.parseInt(portsArray[i].substring(0, portsArray[i].indexOf(':'))),
                    portsArray[i].substring(portsArray[i].indexOf(':') + 1));
        }
    }

    /**
     * Notifica a este observador de un cambio en el objeto -->o<-- que este est&aacute;
     * monitorizando. La aplicaci&oacute;n puede llamar a
     * <tt>notifyObservers</tt> para hacer que esta notificaci&oacute;n sea
     * enviada.
     *
     * @param o   El objeto observable.
     * @param arg un argumento pasado al m&eacute;todo
     *            <tt>notifyObservers</tt>.
     */
    @Override
    public void update(final Observable o, final Object arg) {

        // The known set is forgotten when the day changes, so a connection seen on the previous
        // day is logged once more.
        if (nextDayConnections()) {
            connections.clear();
        }

        // Readers run in order, and each reader's new connections join the known set before the
        // next reader compares. A connection listed in two files is therefore logged once. A read
        // failure is only logged, and the remaining readers still run.
        for (NetworkConnectionsFileReader reader : readers) {
            try {
                //Recibir nueva lista de conexiones
                Set<NetConn> refreshedConnections = reader.refreshConnections();
                //Comprobar cuales son nuevas
                Set<NetConn> onlyRealNewConnections = compareConnectios(connections,
                        refreshedConnections);
                //Añadir las nuevas conexiones
                connections.addAll(onlyRealNewConnections);
                //Añadir la acción correspondiente
                addLogAction(onlyRealNewConnections.iterator());
            } catch (ConnectionFileReadException e) {
                ComLog.e("Monitorización conexiones", "Error al leer fichero de conexiones");
            }
        }
    }

    /**
     * Compara las conexiones conocidas con las nuevas obtenidas en una lectura,
     * devolviendo las nuevas conexiones.
     * @param oldConns Conexiones actuales
     * @param freshConnections Conexiones obtenidas de los ficheros de conexiones
     * @return Las nuevas conexiones
     */
    private Set<NetConn> compareConnectios(Set<NetConn> oldConns, Set<NetConn> freshConnections) {
        // Keeps the fresh set's order. It drops any host containing LOCALHOST, any remote port 0,
        // and anything already known by NetConn equality.
        Set<NetConn> onlyRealNewConnections = new LinkedHashSet<NetConn>();
        for (NetConn conn : freshConnections) {
            if (!conn.getRemoteHost().contains(LOCALHOST) && !Integer.valueOf(0).equals(conn.getRemotePort())
                    && !oldConns.contains(conn)) {
                onlyRealNewConnections.add(conn);
            }
        }
        return onlyRealNewConnections;
    }

    /**
     * Añade la acción correspondiente a la nueva conexión obtenida
     */
    private void addLogAction(Iterator<NetConn> netConnIterator) {
        while (netConnIterator.hasNext()) {
            NetConn netConn = netConnIterator.next();

            // If the UID resolves to no package name and no shared-UID packages, the connection is
            // skipped entirely and not even stored.
            ApplicationMetadata appMetadata = new ApplicationMetadata(netConn.getUid(),
                    context.getPackageManager());

            if (appMetadata.getPackageName() == null
                    && appMetadata.getSharedUidPackages().length <= 0) {
                continue;
            } else {
                // Both stay null while the blacklist is out of date. The trigger then stores null
                // reasons, and nothing after the insert runs.
                String[] reasons = null;
                String portsList = null;

                //Si no está en fecha no se notifica / avisa de conn. peligrosas
                if (ServiceFragment.isBlacklistOutOfDate()) {
                    ComLog.d("ConnectionObserver", "No comprobando / notificando (OUTOFDATE)");
                } else {
                    reasons = BlacklistAccessFactory.getPreferredInstance(context).checkIp(context, netConn.getRemoteHost());
                    portsList = BlacklistAccessFactory.getPreferredInstance(context).checkIpPorts(context, netConn.getRemoteHost());
                }

                // This timestamp is reused as the DangerousIpLogAction time, so both records share
                // it.
                ConnectionLogAction logAction = new ConnectionLogAction(
                        System.currentTimeMillis(),
                        generateTrigger(netConn, appMetadata, reasons, portsList));

                //Insertar acción en la BD
                ServicePersist.insert(context, logAction);

                // Any non-empty reasons start an IpReporterTask. The dangerous-IP record and the
                // notification additionally need a "YES=" reason.
                if (reasons != null && reasons.length > 0 && !ignoredPackages.contains(logAction.getRawHumanPackage())) {
                    //Solo guardamos como acción si el package no es root
                    if (isNotified(reasons)) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("package", logAction.getRawHumanPackage());
                        map.put("ip", logAction.getHumanHost());
                        map.put("reason", logAction.getReason());
                        DangerousIpLogAction action = new DangerousIpLogAction(logAction.getTime(), map);
                        ServicePersist.insert(context, action);

                        //Notificar
                        boolean notificationState = Environment
                                .getConfigurationPreferences(context)
                                .getBoolean(
                                        "prefMonitoringEvents",
                                        true);

                        // Only the notification depends on prefMonitoringEvents (default true).
                        // The DangerousIpLogAction is stored regardless.
                        if (notificationState) {
                            //Mostrar notificación de amenaza
                            NotificationsFactory.getNotification(context,
                                    context.getString(R.string.blacklist_notification),
                                    R.drawable.logs_dangerous_connection,
                                    NotificationGenerator.ID_DANG_IP,
                                    NotificationGenerator.Type.EVENT,
                                    null);
                        }
                    }
                    TaskScheduler.execute(new IpReporterTask(context, logAction), true, (Object[]) null);
                }
            }
        }
    }

    /**
     * Stops at the first reason starting with "YES=". An empty array returns false.
     */
    private boolean isNotified(String[] reasons) {
        boolean hasBlacklistMatch = false;
        for (int i = 0; i < reasons.length && !hasBlacklistMatch; i++) {
            if (reasons[i].startsWith("YES=")) {
                hasBlacklistMatch = true;
            }
        }
        return hasBlacklistMatch;
    }

    /**
     * Obtener el nombre del servicio asociado a un puerto. <br/>
     * <p>
     * <p>La lista de puertos se obtiene de los recursos externos.
     *
     * @param port El n&uacute;mero del puerto para buscar.
     * @return El nombre del puerto solicitado.
     */
    @Deprecated
    public static String getServiceName(final int port) {
        // This variant does not load the table. Until a ConnectionObserver has been built, or the
        // Context overload has run, it logs and returns null.
        if (PORTS.isEmpty()) {
            ComLog.wtf("Prueba", "No se han parseado los puertos!!");
        }
        return PORTS.get(port);
    }

    /**
     * Obtener el nombre del servicio asociado a un puerto. <br/>
     * <p/>
     * <p>La lista de puertos se obtiene de los recursos externos.
     *
     * @param port El n&uacute;mero del puerto para buscar.
     * @return El nombre del puerto solicitado.
     */
    public static String getServiceName(Context context, final int port) {
        // Fills the shared table lazily on first use. An unknown port returns null.
        if (PORTS.isEmpty()) {
            String[] portsArray = context.getResources().getStringArray(R.array.service_ports);
            for (int i = 0; i < portsArray.length; i++) {
                PORTS.put(Integer.parseInt(portsArray[i].substring(0, portsArray[i].indexOf(':'))),
                        portsArray[i].substring(portsArray[i].indexOf(':') + 1));
            }
        }
        return PORTS.get(port);
    }

    /**
     * Generar el triggger (i.e., el objeto -->Map--> que contiene todos los
     * datos sobre la fuente que gener&oacute; la acci&oacuten).
     *
     * @param conn          Una conexi&oacute;n de red.
     * @param appMetadata   Los metadatos de la aplicaci&oacute;n/proceso.
     * @return Map Objeto con pares -->(clave,valor)--> t&iacute;pico de JAVA.
     */
    private Map<String, String> generateTrigger(final NetConn conn,
                                                final ApplicationMetadata appMetadata, String[] reasons,
                                                String portsList) {
        Map<String, String> trigger = new TreeMap<String, String>();
        trigger.put("connStatus", conn.getConnectionStatus());
        trigger.put("origRemoteHost", conn.getRemoteAddressBytesAsHexString());
        trigger.put("origRemotePort", conn.getRemotePortBytesAsHexString());
        trigger.put("origUid", Integer.toString(appMetadata.getUid()));
        trigger.put("remoteHost", conn.getRemoteHost());
        trigger.put("remotePort", Integer.toString(conn.getRemotePort()));
        trigger.put("localPort", Integer.toString(conn.getLocalPort()));

        // Order of precedence: "*root*", then a single shared package, then several joined, then
        // the package name. If none applies, the "package" key is absent.
        if ("*root*".equals(appMetadata.getPackageName())) {
            trigger.put("package", "*root*");
        } else if (appMetadata.getSharedUidPackages().length == JUST_ONE_PACKAGE) {
            trigger.put("package", appMetadata.getSharedUidPackages()[0]);
        } else if (appMetadata.getSharedUidPackages().length > JUST_ONE_PACKAGE) {
            trigger.put("package", generatePackageString(appMetadata.getSharedUidPackages()));
        } else if (appMetadata.getPackageName() != null) {
            trigger.put("package", appMetadata.getPackageName());
        }
        // A missing or empty array stores an explicit null. TreeMap accepts null values.
        if (reasons != null && reasons.length > 0) {
            trigger.put("reasons", formatReasons(reasons));
        } else {
            trigger.put("reasons", null);
        }
        // An empty port list is stored as null. A null portsList also ends up as null through the
        // else branch.
        if ("".equals(portsList)) {
            trigger.put("reputationPorts", null);
        } else {
            trigger.put("reputationPorts", portsList);
        }

        return trigger;
    }

    /**
     * An&aacute;loga a {@link ConnectionObserver#generatePackageString}
     *
     * @param reasons String[]
     * @return String
     */
    private String formatReasons(final String[] reasons) {
        // {"YES=a","NO"} becomes "YES=a;NO".
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < reasons.length; i++) {
            buf.append(reasons[i]);
            if (i < reasons.length - 1) {
                buf.append(";");
            }
        }
        return buf.toString();
    }

    /**
     * De ser m&aacute;s de un el package obtenido a partir del UID, se codifica
     * un paquete para saber cual de ellos es el que origin&oacute; la conexión.
     * Matemáticamente:
     * <p/>
     * <p/>
     * <pre>
     * PACKAGE =
     *  PACKAGE_0000&&...&&PACKAGE_000n (n >= 1)
     * </pre>
     * <p/>
     *
     * @param packages String[]
     * @return String
     */
    private String generatePackageString(final String[] packages) {
        // Only called with two or more packages: {"com.a","com.b"} becomes "com.a&&com.b".
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < packages.length; i++) {
            buf.append(packages[i]);
            if (i < packages.length - 1) {
                buf.append("&&");
            }
        }
        return buf.toString();

    }

    /**
     * Checks if is the next day.
     *
     * @return true, if successful
     */
    public boolean nextDayConnections() {

        // get the current date
        final Calendar c = Calendar.getInstance();
        // get the current day
        final int currentDay = c.get(Calendar.DAY_OF_MONTH);
        // get the current month
        final int currentMonth = c.get(Calendar.MONTH);

        // Only day-of-month and month are compared, not the year. The fields start at the
        // construction date, so the first call on that day returns false.
        if ((currentDay != lastConnDay)
                || (currentDay == lastConnDay && currentMonth != lastConnMonth)) {

            lastConnDay = currentDay;
            lastConnMonth = currentMonth;

            return true;
        }

        return false;

    }

}
