package es.dravaza.conanmobile.monitoring.io;

import android.content.Context;

import es.dravaza.conanmobile.common.Progressable;

/**
 * Define los métodos necesarios para consultar una lista negra.
 *
 */
public interface BlacklistAccess {
    String ACCESS_ERROR = "No encontrado";
    String NON_EXISTANT = "No existe entrada en lista de conexiones";
    String MALFORMED_IP = "IP Malformada";
    String PROP_BLACKLIST_REPORTER = "blacklist.reporter";
    String PREFERENCE_HASH = "hash";

    /**
     * A line holding only this closes the salt section, the reason section and the IPv4 block of a
     * blacklist file.
     */
    String HEADER_SEPARATOR = "_";
    /**
     * Splits a reason line into id and name, and an IP line into encrypted IP, ports and reasons.
     */
    String FIELD_SEPARATOR = "#";
    /**
     * Joins several ports or several reason ids kept in one column.
     */
    String MULTIPLE_VALUES_SEPARATOR = ";";


    /**
     * Comprueba una IP (IPv4 o IPv6) y obtiene las razones por las que está en la blacklist.
     *
     * @param ip dirección IP
     * @return los nombres de las razones. <code>null</code> si no está o si ha fallado la comprobación.
     */
    public String[] checkIp(Context ctx, String ip);

    /**
     * Obtiene los puertos registrados en la blacklist para una IP (IPv4 o IPv6).
     *
     * @param ip dirección IP
     * @return los puertos registrados. <code>null</code> si ha fallado la comprobación.
     */
    String checkIpPorts(Context ctx, String ip);

    /**
     * Procesa un fichero de blacklist y lo guarda en el sistema.
     *
     * @param filename localización del fichero de blacklist
     * @return {@code TRUE} si se salvó correctamente a disco, {@code FALSE} en otro caso.
     * El fichero se borrará una vez abierto y procesado.
     */
    public boolean createBlacklist(Context ctx, String filename, Progressable prog);
}
