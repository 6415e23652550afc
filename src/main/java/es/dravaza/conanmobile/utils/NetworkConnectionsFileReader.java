package es.dravaza.conanmobile.utils;

import es.dravaza.conanmobile.beans.NetConn;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.exceptions.ConnectionFileReadException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a text table with one connection per line and columns separated by runs of whitespace.
 * Lines whose first column is "sl" are headers and are skipped.
 */
public class NetworkConnectionsFileReader {

    public static final String TAG = "NetworkConnectionsFileReader";

    /**
     * Tamaño por defecto de lectura del fichero de conexiones.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
    /**
     * Índice de la columna con el estado de la conexión.
     */
    public static final int STATUS_COLUMN = 3;
    /**
     * Índice de la columna con el uid del propietario de la conexión.
     */
    public static final int UID_COLUMN = 7;
    /**
     * Token de la línea de cabecera del fichero.
     */
    public static final String NETWORK_SL = "sl";
    /**
     * Fichero donde recuperar las conexiones de red.
     */
    private final transient String netFilePath;
    /**
     * Copia en memoria de las conexiones actuales.
     */
    private transient Set<NetConn> connections;

    /**
     * Crea una nueva instancia.
     * @param netFilePath ruta donde se almacenan las conexiones de red en Android
     */
    public NetworkConnectionsFileReader(final String netFilePath) {
        super();
        this.netFilePath = netFilePath;
    }

    /**
     * El "cuerpo principal" de la clase. La mejor manera de ver las conexiones
     * vivas en Android es ir a los ficheros propios del sistema, donde se
     * almacenan las conexiones vivas, base principal sobre la que construimos
     * nuestros análisis de conexiones. Éste método rellena la lista de conexiones.
     * @return el Set de conexiones leídas
     * @throws ConnectionFileReadException si el fichero no existe o no se puede leer
     */
    public Set<NetConn> refreshConnections() throws ConnectionFileReadException {
        // Shares the lock with getConnections, so the field is never swapped while the other
        // method reads or initialises it.
        synchronized (this) {
            File f = new File(netFilePath);
            // A missing or unreadable file throws before the field is touched, so the previous set
            // stays in place.
            if (!f.exists() || !f.canRead()) {
                throw new ConnectionFileReadException("Unable to open or read file " + netFilePath);
            }
            // Each refresh builds a new set and leaves earlier returned sets unchanged. It keeps
            // file order, and entries equal under NetConn equality collapse into one.
            connections = new LinkedHashSet<NetConn>();
            BufferedReader br = null;
            InputStreamReader is = null;
            try {
                is = new InputStreamReader(new FileInputStream(f));
                br = new BufferedReader(is, DEFAULT_BUFFER_SIZE);

                String line = br.readLine();
                String[] tokens;
                while (line != null) {
                    // Trimming first stops leading spaces from producing an empty first token.
                    // Collapsing whitespace gives one token per column, e.g. "  a   b c" becomes
                    // ["a", "b", "c"].
                    tokens = line.trim().replaceAll("\\s+", " ").split(" ");
                    if (!NETWORK_SL.equals(tokens[0])) {
                        // Una línea con menos campos de los esperados lanza una excepción
                        NetConn cnx = new NetConn(tokens[1], tokens[2], tokens[STATUS_COLUMN], tokens[UID_COLUMN]);
                        connections.add(cnx);
                    }
                    line = br.readLine();
                }
            } catch (IOException e) {
                // On a read error the lines parsed so far stay in the set and are still returned.
                ComLog.e(TAG, "Error ConnectionFileReadException ", e.getCause());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        ComLog.e(TAG, "Error cerrando el fichero", e);
                    }
                }
            }
            // Returns the field itself, the same object getConnections hands out until the next
            // refresh.
            return connections;
        }

    }

    /**
     * Obtiene una referencia al Set en memoria de las conexiones (útil sólo desde una invocación previa a refreshConnections())
     * @return el Set de conexiones
     */
    public Set<NetConn> getConnections() {
        synchronized (this) {
            if (connections == null) {
                connections = new LinkedHashSet<NetConn>();
            }
            return connections;
        }
    }

}
