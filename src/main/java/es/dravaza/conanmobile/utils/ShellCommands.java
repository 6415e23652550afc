package es.dravaza.conanmobile.utils;

import es.dravaza.conanmobile.common.ComLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Lanzador de comandos en el sistema linux. Incluye ciertos comandos compuestos para búsquedas de propiedades comunes de este sistema.
 */
public final class ShellCommands {

    /**
     * Nombre que apunta a los errores de búsqueda
     * para esta clase en el log de Logcat (o sistemas propios).
     */
    private static final String LOGTAG = "ShellCommands";
    /**
     * Mensaje de cabecera a los errores en la ejecución de comandos.
     */
    private static final String FAIL_COMMAND_EXECUTE = "Problema al ejecutar comando: ";
    /**
     * Comando para imprimir la versión del kernel de linux.
     */
    public static final String CAT_VERSION = "cat /proc/version";
    /**
     * Comando para comprobar la presencia de su (acceso root).
     */
    public static final String ROOT_CHECK = "su -v";

    /**
     * Constructor vacío.
     */
    private ShellCommands() {
        super();
    }

    /**
     * Lanza un comando sobre el shell y devuelve la salida de éste en un String. Éste método no implement una pool específica y es bloqueante.
     * @param command comando a lanzar
     * @return el String con la salida del comando o null si falla la ejecución
     */
    public static String launchCommand(final String command) {
        BufferedReader bR = null;
        try {

            // exec(String) splits the command on whitespace and starts it without a shell, so
            // pipes, redirects and quoting are not interpreted.
            Process p = Runtime.getRuntime().exec(command);
            // Only standard output is captured; error output is never included in the result.
            InputStreamReader iReader = new InputStreamReader(p.getInputStream());
            bR = new BufferedReader(iReader, 8192);
            char[] buf = new char[4096];

            StringBuffer result = new StringBuffer();
            int read;
            // Blocks until the process closes its output (read returns -1).
            while ((read = bR.read(buf)) > 0) {
                result.append(buf, 0, read);
            }
            bR.close();
            // The exit status is ignored. Output is returned whether or not the command succeeded.
            p.waitFor();

            return result.toString();
        } catch (IOException e) {
            ComLog.e(LOGTAG, FAIL_COMMAND_EXECUTE + e.getMessage());
        } catch (InterruptedException e) {
            ComLog.e(LOGTAG, FAIL_COMMAND_EXECUTE + e.getMessage());
        } finally {
            if (bR != null) {
                try {
                    // Closing again after the close in the try block has no effect on an already
                    // closed reader.
                    bR.close();
                } catch (IOException e) {
                    ComLog.e(LOGTAG, "Problema cerrando recurso: " + e.getMessage());
                }
            }
        }
        // null means execution or reading failed, which is distinct from "" for a command that
        // printed nothing.
        return null;
    }

}
