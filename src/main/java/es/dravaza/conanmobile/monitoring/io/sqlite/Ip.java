/*
 * Holds one row of the ip4 or ip6 table: the salted hash, the ports string and the ";"-separated
 * reason ids, in the same order as a "hash#ports#reasons" import line. The constants are the table
 * and column names used by the helper's queries. contentValues fills the three data columns and
 * leaves _id to AUTOINCREMENT.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.ContentValues;

public class Ip {
    public static final String TABLE_4 = "ip4";
    public static final String TABLE_6 = "ip6";
    public static final String ENCRYPTED_IP = "ip";
    public static final String PORTS = "ipPorts";
    public static final String REASONS = "ipReasons";

// VARIABLES
    private final String encryptedIp;
    private final String ipPorts;
    private final String ipReason;


    public Ip(final String ip, final String ports, final String reason) {
        this.encryptedIp = ip;
        this.ipPorts = ports;
        this.ipReason = reason;
    }

    public String getEncryptedIp() {
        return encryptedIp;
    }

    public String getPorts() {
        return ipPorts;
    }

    public String getReasons() {
        return ipReason;
    }

    public static ContentValues contentValues(final Ip data) {
        final ContentValues result = new ContentValues(3);

        result.put(Ip.ENCRYPTED_IP, data.getEncryptedIp());
        result.put(Ip.PORTS, data.getPorts());
        result.put(Ip.REASONS, data.getReasons());

        return result;
    }
}
