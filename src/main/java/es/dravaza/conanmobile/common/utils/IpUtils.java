package es.dravaza.conanmobile.common.utils;

import android.util.Base64;

import es.dravaza.conanmobile.common.ComLog;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Clase de utilidades relacionadas con la notación IP.
 *
 */
public final class IpUtils {
	/**
	 * Ciertos bits solo son ocupados por ipv6.
	 */
	private static final int IP6_HIGHER_BYTES = 8;

	/**
	 * Etiqueta de logcat.
	 */
	private static final String LOGTAG = "IpUtils";

	/**
	 * Buffer de conversión de ultima utilización.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(IP6_HIGHER_BYTES);

	/** We need to use BigInteger since we want unsigned int which is a 64 bit operation on a 32 bit operability. */
	private static final BigInteger POS_INT = BigInteger.ONE.shiftLeft(Integer.SIZE);
	
	/**
	 * Constructor privado
	 */
	private IpUtils() {

	}

	/**
	 * Cifra un IP a un hash con codificación Base64 y con un salt.
	 *
	 * @param ip IP a cifrar.
	 * @param salt Sal empleada para el IP.
	 * @return IP cifrado
	 * @param algoritmo Algoritmo de cifrado empleado (pe. SHA-1)
	 */
	public static String encryptSaltIP(final String ip, final String salt, final String algoritmo) {
		final byte[] data;
        final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algoritmo);
		} catch (final NoSuchAlgorithmException e) {
			ComLog.e(LOGTAG, "Cannot use algorithm " + algoritmo, e);
			return null;
		}
		/**
		 * Antes de cifrar el IP lo transformamos de notación 5.6.7.8 a un número.
		 * en este caso 5 corresponde al byte mas significativo (255.255.255.255 por ejemplo).
		 */
		final long ipId = isV6(ip) ? toV6Id(ip) : toV4Id(ip);
	
		// The digest input is the decimal id plus the salt, e.g. "84281096" + salt for 5.6.7.8.
		// An IPv6 address gives the id of its upper 8 bytes.
		digest.update((Long.toString(ipId) + salt).getBytes());
		data = digest.digest();
		// Without NO_WRAP the encoder may insert line breaks, so they are stripped to keep a
		// single-line token.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING).replaceAll("\n", "");
	}
	
	/**
	 * Convierte un array de bytes a un número empleando un buffer.
	 *
	 * @param bytes Array de bytes a pasar a numero.
	 * @return Número con representación de bytes
	 */
	private static long bytesToLong(final byte[] bytes) {
		// Shared static buffer: clear resets it, and flip makes getLong read the 8 bytes just
		// written, big-endian. The input must be exactly 8 bytes, or the put or the getLong
		// throws.
		buffer.clear();
		buffer.put(bytes, 0, bytes.length);
		buffer.flip();// need flip
		return buffer.getLong();
	}
	
	/**
	 * Indica si el formato de entrada es ipv4.
	 * @param ip Ip a evaluar
	 * @return <b>true</b> si el formato es ipv4, <b>false</b> si no lo es.
	 */
	public static boolean isV4(final String ip) {
		return InetAddressUtils.isIPv4Address(ip);
	}
	
	/**
	 * Indica si el formato de entrada es ipv6.
	 * @param ip Ip a evaluar
	 * @return <b>true</b> si el formato es ipv6, <b>false</b> si no lo es.
	 */
	public static boolean isV6(final String ip) {
		return InetAddressUtils.isIPv6Address(ip) || InetAddressUtils.isIPv6HexCompressedAddress(ip) || InetAddressUtils.isIPv6StdAddress(ip);
	}

	/**
	 * Return unsigned int as long.
	 * @param i Integer a convertir
	 * @return Entero sin signo
	 */
	public static long unsignedInt(final long i) {
		if (i < 0) {
	        // Adds 2^32 to negative values, e.g. -1 becomes 4294967295. This only makes sense for
	        // inputs in int range.
	        return POS_INT.add(BigInteger.valueOf(i)).longValue();
		}
        return i;
	}

	/**
	 * Convierte el ip a un número.
	 * @param ip Ip en notación v4
	 * @return Numero equivalente en formato v4
	 */
	public static long toV4Id(final String ip) {
		final String[] ipArray = ip.split("\\.");
		long res = 0;
		for (int i = 0; i < ipArray.length; i++) {
			res += Long.parseLong(ipArray[i]) << ((ipArray.length - 1 - i) * Byte.SIZE);
		}
		return res;
	}

	/**
	 * Convierte el ip a un número.
	 * @param ip Ip en notación v6
	 * @return Numero equivalente en formato v6
	 */
	public static long toV6Id(final String ip) {

		try {
			// los 8 bytes más altos únicamente para poder tener valores únicos.
			final byte[] address = Inet6Address.getByName(ip).getAddress();
			// Only the upper 8 bytes are kept, so addresses that differ only in their lower 64
			// bits get the same id.
			final byte[] bytes = new byte[IP6_HIGHER_BYTES];
			for (int i = 0; i < IP6_HIGHER_BYTES; i++) {
				bytes[i] = address[i];
			}
			return bytesToLong(bytes);
		} catch (final UnknownHostException e) {
			ComLog.e(LOGTAG, "La dirección " + ip + " no valida como IPv6");
		}
		// Returned on an unparsable address, so 1 cannot be told apart from a real id of 1.
		return 1; // default falso
	}

	/**
	 * Expansión de un IP6 abreviado; sin implementar, siempre devuelve null.
	 * @param ip Ip en notación v6
	 * @return null
	 */
	public static String expandIp6(final String ip) {
		return null;
	}

}
