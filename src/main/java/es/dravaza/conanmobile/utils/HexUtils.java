/*
 * Converts between hex text and bytes and reads unsigned values from bytes; every method is static
 * and works on plain arrays.
 */
package es.dravaza.conanmobile.utils;

/**
 * Conversiones entre texto hexadecimal (como el de /proc/net) y bytes.
 */
public final class HexUtils {

    private static final int RADIX = 16;
    private static final int BYTE_MASK = 0xFF;
    private static final int BYTE_BITS = 8;
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Convierte "0100007F" en {0x01, 0x00, 0x00, 0x7F}. Una cifra suelta al principio cuenta como
     * un byte propio.
     */
    public static byte[] hexStringToByteArray(String hex) {
        final int len = hex.length();
        final int odd = len % 2;
        final byte[] data = new byte[(len + 1) / 2];
        if (odd == 1) {
            data[0] = (byte) Character.digit(hex.charAt(0), RADIX);
        }
        // With an odd length, the first digit has already filled data[0], so the index (i + odd) /
        // 2 shifts each later pair one slot: "ABC" gives data[0]=0x0A, then i=1 writes
        // data[1]=0xBC.
        for (int i = odd; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, and the addition carries that
            // value into the byte without any error.
            data[(i + odd) / 2] = (byte) ((Character.digit(hex.charAt(i), RADIX) << 4)
                    + Character.digit(hex.charAt(i + 1), RADIX));
        }
        return data;
    }

    public static byte[] subArray(byte[] bytes, int offset, int length) {
        final byte[] sub = new byte[length];
        // System.arraycopy throws IndexOutOfBoundsException when offset plus length runs past the
        // end of the source.
        System.arraycopy(bytes, offset, sub, 0, length);
        return sub;
    }

    public static int getUnsignedValue(byte b) {
        // The mask undoes sign extension: (byte) 0xF0 is -16 as a byte but gives 240 here.
        return b & BYTE_MASK;
    }

    /**
     * Valor sin signo, big-endian, de los bytes desde offset hasta el final.
     */
    public static int getUnsignedInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = offset; i < bytes.length; i++) {
            // Each byte shifts the earlier ones up by 8 bits: {0x01, 0x02} gives 0x0102 = 258.
            // Only the last four bytes survive in the int, a first of four bytes of 0x80 or more
            // gives a negative result, and an offset at the end gives 0.
            value = (value << BYTE_BITS) | getUnsignedValue(bytes[i]);
        }
        return value;
    }

    /**
     * Texto hexadecimal de los bytes; con spaced, separados por un espacio.
     */
    public static String hexify(byte[] bytes, boolean spaced) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            // The shift sign-extends negative bytes, so & 0xF keeps just the high nibble: (byte)
            // 0xAB gives "AB".
            sb.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }
}
