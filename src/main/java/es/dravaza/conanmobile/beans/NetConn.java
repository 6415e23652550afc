/*
 * Models one socket entry given as hex strings: local and remote address, ports, a state byte and
 * a uid. The public constructor splits "address:port" text, decodes the hex to bytes and reduces
 * IPv4-mapped 16-byte addresses to their IPv4 part; createComparingConnection builds a partial
 * instance holding only the remote endpoint and uid. Addresses, ports and state names are derived
 * on demand and cached. Equality and hashing use only remote address bytes, remote port bytes and
 * uid, so a comparing connection can be matched against parsed ones.
 */
package es.dravaza.conanmobile.beans;

import es.dravaza.conanmobile.utils.HexUtils;

import java.math.BigInteger;
import java.util.Arrays;

public class NetConn {
    private static final int IPV4_LENGTH = 4;
    private static final int IPV4_MAPPED_PREFIX_LENGTH = 12;
    private static final int ADDRESS_LENGTH = 16;

    /**
     * Compared as a number against the first IPV4_MAPPED_PREFIX_LENGTH bytes of a 16-byte address;
     * BigInteger equality looks at the numeric value, so leading zero bytes do not matter.
     */
    private final static BigInteger MASK_IPV4_IPV6 = new BigInteger(new byte[] { 0, 0, 0, 0,
        0, 0, 0, 0, (byte) 255, (byte) 255, 0, 0 });

    /**
     * Indexed by the state byte; index 0 also serves as the fallback name for any out-of-range
     * value.
     */
    private static String[] connectionStatus = { "INVALID",
        "TCP_ESTABLISHED", "TCP_SYN_SENT", "TCP_SYN_RECV", "TCP_FIN_WAIT1",
        "TCP_FIN_WAIT2", "TCP_TIME_WAIT", "TCP_CLOSE", "TCP_CLOSE_WAIT",
        "TCP_LAST_ACK", "TCP_LISTEN", "TCP_CLOSING", "UNKNOWN", "DELETE_TCB",
        "TCP_MAX_STATES" };

    private static final String SEPARATOR = ":";
    private static final int PRIME = 31;

    private final transient Integer uid;
    private final transient byte[] localAddressBytes;
    private final transient byte[] remoteAddressBytes;
    private final transient byte[] localPortBytes;
    private final transient byte[] remotePortBytes;
    private final transient byte status;
    private transient Integer localPortNumber;
    private transient Integer remotePortNumber;
    private transient String localAddressString;
    private transient String remoteAddressString;

    /**
     * Only remote address, remote port and uid are filled; local fields stay null and the state is
     * 0, so getLocalHost gives "UNDEFINED", getLocalPort gives -1 and getConnectionStatus gives
     * "INVALID". The hex is kept as given, without the IPv4-mapped reduction, so it must decode to
     * the bytes a parsed connection stored for the two to compare equal.
     */
    public static NetConn createComparingConnection(String remoteAddressHex, String remotePortHex, int uid) {
        return new NetConn(remoteAddressHex, remotePortHex, uid);
    }

    private NetConn(String remoteAddressHex, String remotePortHex, int uid) {
        this.remoteAddressBytes = HexUtils.hexStringToByteArray(remoteAddressHex);
        this.remotePortBytes = HexUtils.hexStringToByteArray(remotePortHex);
        this.uid = uid;
        this.status = 0x0;
        this.localPortBytes = null;
        this.localAddressBytes = null;
    }

    /**
     * @param localAddress String with format: #local_address_ip : #local_address_port
     * @param remoteAddress String with format: #rem_address_ip : #rem_address_port
     * @param status HexString with format: #state
     * @param uid Integer String
     */
    public NetConn(final String localAddress,
            final String remoteAddress,
            final String status,
            final String uid) {
        // Each argument must contain the separator; with none, index 1 is out of range and the
        // constructor throws. uid must be decimal text, or Integer.valueOf throws
        // NumberFormatException.
        String[] localHostParts = localAddress.split(SEPARATOR);
        byte[] bytes = HexUtils.hexStringToByteArray(localHostParts[0]);
        // A 16-byte address whose first 12 bytes equal MASK_IPV4_IPV6 keeps only the IPV4_LENGTH
        // bytes from offset IPV4_MAPPED_PREFIX_LENGTH, so it is stored and printed like an IPv4
        // address.
        if (bytes.length == ADDRESS_LENGTH && MASK_IPV4_IPV6.equals(new BigInteger(HexUtils.subArray(bytes, 0, IPV4_MAPPED_PREFIX_LENGTH)))) {
            this.localAddressBytes = HexUtils.subArray(bytes, IPV4_MAPPED_PREFIX_LENGTH, IPV4_LENGTH);
        } else {
            this.localAddressBytes = bytes;
        }
        this.localPortBytes = HexUtils.hexStringToByteArray(localHostParts[1]);

        String[] remoteHostParts = remoteAddress.split(SEPARATOR);
        bytes = HexUtils.hexStringToByteArray(remoteHostParts[0]);
        // IPv4-mapped IPv6 addresses are reduced to their IPv4 part
        if (bytes.length == ADDRESS_LENGTH
                && MASK_IPV4_IPV6.equals(new BigInteger(HexUtils.subArray(bytes, 0, IPV4_MAPPED_PREFIX_LENGTH)))) {
            this.remoteAddressBytes = HexUtils.subArray(bytes, IPV4_MAPPED_PREFIX_LENGTH, IPV4_LENGTH);
        } else {
            this.remoteAddressBytes = bytes;
        }
        this.remotePortBytes = HexUtils.hexStringToByteArray(remoteHostParts[1]);
        // Only the first decoded byte is kept as the state; it is a signed byte, so hex above 7F
        // becomes negative.
        this.status = HexUtils.hexStringToByteArray(status)[0];
        this.uid = Integer.valueOf(uid);

        this.localPortNumber = null;
        this.remotePortNumber = null;
    }

    private static String getAddress(final byte[] addressBytes) {
        StringBuffer result = new StringBuffer();

        if (addressBytes != null) {
            for (int i = addressBytes.length; i > 0; i--) {
                int ipValue = HexUtils.getUnsignedValue(addressBytes[i - 1]);
                result.append(i == addressBytes.length ? ipValue : "." + ipValue);
            }
        }

        return result.toString();
    }

    /**
     * @return the connection status
     */
    public String getConnectionStatus() {
        String connStatus = NetConn.connectionStatus[0];
        // Accepts 1 through 14; 0, negatives and larger values all map to "INVALID". Example:
        // state "0A" gives 10, which is "TCP_LISTEN".
        if (this.status > 0 && this.status < NetConn.connectionStatus.length) {
            connStatus = NetConn.connectionStatus[this.status];
        }
        return connStatus;
    }

    /**
     * @return the localHost
     */
    public String getLocalHost() {
        if (this.localAddressString == null) {
            // The "UNDEFINED" result is not cached, so each call on a comparing connection checks
            // again.
            if (this.localAddressBytes == null) {
                return "UNDEFINED";
            }
            this.localAddressString = getAddress(this.localAddressBytes);
        }
        return this.localAddressString;
    }

    /**
     * @return the remoteHost
     */
    public String getRemoteHost() {
        if (this.remoteAddressString == null) {
            this.remoteAddressString = getAddress(this.remoteAddressBytes);
        }
        return this.remoteAddressString;
    }

    public Integer getUid() {
        return this.uid;
    }

    /**
     * @return the localPort
     */
    public Integer getLocalPort() {
        // -1 signals that there is no local port, as on a comparing connection, and is not cached.
        Integer localPort = -1;
        if (this.localPortNumber == null) {
            if (this.localPortBytes == null) {
                return localPort;
            }
            this.localPortNumber = HexUtils.getUnsignedInt(this.localPortBytes, 0);
        }
        return this.localPortNumber;
    }

    /**
     * @return the remotePort
     */
    public Integer getRemotePort() {
        if (this.remotePortNumber == null) {
            this.remotePortNumber = HexUtils.getUnsignedInt(this.remotePortBytes, 0);
        }
        return this.remotePortNumber;
    }

    public Boolean isIPv6() {
        // True only when the remote address kept all 16 bytes, that is, it was not reduced from
        // the IPv4-mapped form.
        return this.remoteAddressBytes.length == ADDRESS_LENGTH;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Uses the same three fields as equals, so the local side and the state never affect the
        // hash.
        result = PRIME * result + Arrays.hashCode(this.remoteAddressBytes);
        result = PRIME * result + Arrays.hashCode(this.remotePortBytes);
        result = PRIME * result + (uid == null ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NetConn other = (NetConn) obj;
        if (!Arrays.equals(this.remoteAddressBytes, other.remoteAddressBytes)) {
            return false;
        }

        if (!Arrays.equals(this.remotePortBytes, other.remotePortBytes)) {
            return false;
        }
        if (this.uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!this.uid.equals(other.uid)) {
            return false;
        }
        return true;
    }

    /**
     * Encodes the stored bytes, which after the IPv4-mapped reduction hold only the IPv4 part.
     */
    public String getRemoteAddressBytesAsHexString() {
        return HexUtils.hexify(this.remoteAddressBytes, false);
    }

    public String getRemotePortBytesAsHexString() {
        return HexUtils.hexify(this.remotePortBytes, false);
    }

}
