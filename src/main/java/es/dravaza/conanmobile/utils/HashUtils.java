package es.dravaza.conanmobile.utils;

import es.dravaza.conanmobile.common.ComLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers that hash a file or a byte array and return the digest as lowercase hex, always
 * two digits per byte.
 */
public final class HashUtils {

    /**
     * Read chunk size. It only changes how many update calls are made, never the resulting digest.
     */
    public static final int MAX_SIZE_BUFFER = 1024;                         // Fichero que doy en bloques de 1k
    /**
     * Masks a signed byte to 0..255 before formatting.
     */
    public static final int BYTE_MASK = 255;
    /**
     * Added so every byte formats to exactly three hex digits, whose leading "1" is then dropped.
     */
    public static final int HEX_PADDING = 256;
    public static final int HEX_RADIX = 16;

    /** Etiqueta para trazas del log */
    private static final String LOGTAG = HashUtils.class.getSimpleName();
    /** Algoritmo SHA1 */
    private static final String SHA1_HASH = "SHA1";
    /** Algoritmo SHA256 */
    private static final String SHA256_HASH = "SHA-256";

    private HashUtils() {
        // Colapsamos el constructor
    }
    /**
     * Devuelve el cálculo del hash de un fichero.<br><br>
     *
     * @param path
     *            Ruta absoluta al fichero.
     * @param hash
     *            Tipo de hash (MD5, SHA-1, ...).
     * @return bytes[] Valor del hash para el fichero.
     * @throws NoSuchAlgorithmException .
     * @throws IOException .
     *
     */
    private static byte[] createChecksum(final String path, final String hash)
        throws NoSuchAlgorithmException, IOException {
        InputStream stream = null;
        byte[] buffer;
        int read = 0;
        MessageDigest algorithm;
        byte[] messageDigest;
        try {
            stream = new FileInputStream(path);
            buffer = new byte[MAX_SIZE_BUFFER];
            algorithm = MessageDigest.getInstance(hash);
            // Loops until read returns -1. A zero-length read is skipped by the read > 0 check and
            // does not end the loop.
            do {
                read = stream.read(buffer);
                if (read > 0) {
                    algorithm.update(buffer, 0, read);
                }
            } while (read != -1);
        } finally {
            // The stream is still null if opening the file threw. A failure on close is only
            // logged, so a digest already read is still returned.
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    ComLog.e(LOGTAG, "Problema de acceso", e);
                }
            }
        }
        // Reached only when opening, reading and getInstance all succeeded. Their exceptions
        // propagate to the caller.
        messageDigest = algorithm.digest();
        return messageDigest;
    }

    /**
     * Devuelve el cálculo del hash MD5 de un fichero.<br><br>
     *
     * @param path
     *            Ruta absoluta al fichero.
     * @return Valor del hash para el fichero.
     * @throws NoSuchAlgorithmException .
     * @throws IOException .
     *
     */
    public static String getMD5Checksum(final String path) throws NoSuchAlgorithmException, IOException {

        byte[] b = createChecksum(path, "MD5");
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            // Example: byte 0x0A gives 10 + 256 = 266, which is "10a", then "0a". Byte -1 gives
            // 255 + 256 = 511, which is "1ff", then "ff".
            result.append(
                    Integer.toString( ( b[i] & BYTE_MASK ) + HEX_PADDING, HEX_RADIX).substring( 1 ) );
        }
        return result.toString();
    }
    /**
     * Devuelve el cálculo del hash SHA1 de un fichero.<br><br>
     *
     * @param path
     *            Ruta absoluta al fichero.
     * @return Valor del hash para el fichero. null para error.
     * @throws IOException .
     *
     */
    public static String getSHA1Checksum( final String path )
        throws IOException {
        byte[] b;
        try {
            b = createChecksum(path, SHA1_HASH);
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < b.length; i++) {
                result.append( Integer.toString( ( b[ i ] & BYTE_MASK ) + HEX_PADDING, HEX_RADIX).substring( 1 ) );
            }
            return result.toString();
        } catch (final NoSuchAlgorithmException e) {
            ComLog.e(LOGTAG, "No se encuentra algoritmo!!");
            return null;
        }
    }
    /**
     * Devuelve el cálculo del hash SHA1 de un array de bytes.<br><br>
     *
     * @param bytes
     *            Array de bytes.
     * @return Valor del hash para el array.
     *
     */
    public static String stringtoSHA1(final byte[] bytes){
        try{
            MessageDigest md=MessageDigest.getInstance(SHA1_HASH);
            md.update(bytes);
            byte[] result = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < result.length; i++) {
                hexString.append( Integer.toString( ( result[ i ] & BYTE_MASK ) + HEX_PADDING, HEX_RADIX ).substring( 1 ) );
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            ComLog.e(LOGTAG, "Algoritmo desconocido: " + e.getMessage());
            return "";
        }
    }
    /**
     * Devuelve el cálculo del hash SHA256 de un array de bytes.<br><br>
     *
     * @param bytes
     *            Array de bytes.
     * @return Valor del hash para el array.
     *
     */
    public static String stringtoSHA256(final byte[] bytes){
        try{
            MessageDigest md=MessageDigest.getInstance(SHA256_HASH);
            md.update(bytes);
            byte[] result = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < result.length; i++) {
                hexString.append( Integer.toString( ( result[ i ] & BYTE_MASK ) + HEX_PADDING, HEX_RADIX ).substring( 1 ) );
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            ComLog.e(LOGTAG, "Algoritmo desconocido: " + e.getMessage());
            return "";
        }
    }
}
