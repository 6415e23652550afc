package es.dravaza.conanmobile.common.utils;

import es.dravaza.conanmobile.common.ComLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Clase empleada para realizar la compresion y descompresion de ficheros .gz
 */
public final class GZUtil {

    private static final String LOGTAG = "GZUtil";
    /**
     * Fixed name, so each unpack into the same directory overwrites the previous result.
     */
    private static final String DECOMPRESS_FILE_NAME = File.separator + "unGZipped";

    private GZUtil() {}

    /**
     * Descomprime un archivo gz y borra el original.
     * @param fileToDecompress Ruta al archivo gz de entrada
     * @param userhome Directorio donde se deja el archivo descomprimido
     * @return Ruta al archivo descomprimido o null si hubo un error
     */
    public static String unpack(final String fileToDecompress, final String userhome){
        byte[] buffer = new byte[1024];

        GZIPInputStream gzis = null;
        FileOutputStream out = null;
        FileInputStream isr = null;

        try {
            // The input file is deleted in finally, whether decompression succeeded or not. On an
            // IOException the method returns null and the input is gone.
            ComLog.d(LOGTAG, "Descomprimiendo fichero " + fileToDecompress +" en "+ userhome + DECOMPRESS_FILE_NAME);
            isr = new FileInputStream(fileToDecompress);
            gzis = new GZIPInputStream(isr);
            out = new FileOutputStream(userhome + DECOMPRESS_FILE_NAME);

            int len;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((len = gzis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            ComLog.i(LOGTAG, "El fichero de ips se ha descomprimido correctamente");
        } catch (IOException ex){
            ComLog.wtf(LOGTAG, "Error descomprimiendo el fichero de ips",ex);
            return null;
        } finally {
            // Release resources
            try {
                // Each stream is closed in its own try, so one failed close does not skip the
                // others.
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException ex1) {
                ComLog.e(LOGTAG, "Error liberando recursos");
            }
            try {
                if (gzis != null) {
                    gzis.close();
                }
            } catch (IOException ex1) {
                ComLog.e(LOGTAG, "Error liberando recursos");
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex1) {
                ComLog.e(LOGTAG, "Error liberando recursos");
            }
            File f = new File(fileToDecompress);
            f.delete();
        }
        return (userhome + DECOMPRESS_FILE_NAME);
    }

    /**
     * Realiza la compresión de un archivo a formato gz.
     * @param sourceFile Ruta al archivo de entrada
     * @param outputDir Ruta al directorio de salida
     * @return Ruta al archivo de salida
     */
    public static String pack(final String sourceFile,final String outputDir){
        // No separator is added, so outputDir has to end with one. Packing twice on the same day
        // overwrites the earlier file, e.g. outputDir + "20240131.gz".
        DateFormat df = new SimpleDateFormat("yyyyMMdd", new Locale("es", "ES"));
        Date today = new Date();
        byte[] buffer = new byte[1024];

        String packedFile=outputDir+df.format(today)+".gz";

        ComLog.d(LOGTAG, "Packing "+sourceFile+" into "+packedFile);
        GZIPOutputStream gos = null;
        FileInputStream isr = null;
        FileOutputStream fos=null;

        try{
            fos = new FileOutputStream(packedFile);
            gos = new GZIPOutputStream(fos);
            isr = new FileInputStream(sourceFile);
            int len;
            while ((len = isr.read(buffer)) > 0){
                gos.write(buffer, 0, len);
            }
            // finish the gzip stream
            gos.finish();

        } catch (IOException e) {
            // Returns null on failure. A partially written .gz file may be left behind.
            ComLog.e(LOGTAG, "Error comprimiendo fichero");
            return null;
        }finally{
            // Release resources
            safeClose(fos);
            safeClose(gos);
            safeClose(isr);
        }
        return packedFile;
    }

    /**
     * Libera los recursos de un un close.
     * @param c Closeable a liberar.
     */
    private static void safeClose(final Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ex1) {
            ComLog.e(LOGTAG, "Error liberando recursos");
        }
    }
}
