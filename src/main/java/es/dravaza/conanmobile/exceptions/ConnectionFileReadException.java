package es.dravaza.conanmobile.exceptions;

/**
 * Clase para la captura de excepciones en la fase de lectura del fichero con
 * informacion sobre el equipo y la configuracion
 */
public class ConnectionFileReadException extends Exception {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 771207254404333810L;


    /**
     * Instantiates a new connection file read exception.
     *
     * @param message the message
     */
    public ConnectionFileReadException(final String message) {
        // Used when reading the file fails for a reason best given as text.
        super(message);
    }

    /**
     * Instantiates a new connection file read exception.
     *
     * @param throwable the throwable
     */
    public ConnectionFileReadException(final Throwable throwable) {
        // Wraps the underlying failure, keeping it as the cause.
        super(throwable);
    }

}
