package es.dravaza.conanmobile.communication.controllers;

import android.net.Uri;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.Progressable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Controlador de comunicaciones para conectar a servicios REST.
 */
public class SimpleRESTController implements CommunicationController {

    /** Tag para los Logs. */
    private static final String LOGTAG = "SimpleRESTController";

    /** Número máximo de intentos de conexión. */
    private static final int MAX_ATTEMPTS = 1;

    /** Tiempo de espera entre intentos. */
    private static final long SLEEP_TIME = 1 * 60 * 1000L; // 1 minuto

    /** Timeout de la conexión. */
    private final transient int timeout;

    /** Mime gzip. */
    private static final String MIME_GZIP = "application/x-gzip";

    /** Mime plain. */
    private static final String MIME_PLAIN = "text/plain";

    /** Mensaje de error de comunicación. */
    private static final String CONNECTION_EXCEPTION_MSG = "Excepción al conectar con el servidor de listas negras";

    /** POST. */
    private static final String POST = "POST";

    /** Mensaje de error en certificado. */
    private static final String CERTIFICATE_EXCEPTION_MSG =
            "Error con el certificado al conectar con el servidor de suscripciones";

    /** Mensaje de error en key management. */
    private static final String KEY_MANAGEMENT_EXCEPTION_MSG =
            "Error con el key management al conectar con el servidor de suscripciones";

    /** NO_SUCH_ALGORITHM_EXCEPTION_MSG. */
    private static final String NO_SUCH_ALGORITHM_EXCEPTION_MSG =
            "Error con el algoritmo requerido al conectar con el servidor de suscripciones";

    /** Mensaje de error en servicio. */
    private static final String TIMEOUT_SERVICE_REQUEST = "No se ha podido esperar para realizar más peticiones al servicio";

    /** Constante 1 MB. */
    private static final int ESTIMATED_MAX = 1024 * 1024;

    /** Porcentaje máximo. */
    private static final int MAX_PERCENT = 100;

    /**
     * Constructor.
     *
     * @param timeout timeout de conexión y lectura en milisegundos
     */
    public SimpleRESTController(final int timeout) {
        // The timeout is in milliseconds and applies to every connection this controller opens.
        this.timeout = timeout;
    }

    /*
     * (non-Javadoc)
     * @see es.dravaza.conanmobile.communication.controllers.CommunicationController
     * #subscribe(java.util.Map, java.lang.String)
     */
    @Override
    public int subscribe(final Map<String, String> values, final String url) {
        String postData = postFromMap(values);
        int attempts = 0;
        boolean success = false;
        int response = -1;
        // With MAX_ATTEMPTS at 1 the loop runs exactly once and the sleep below is never reached.
        // Raising it would block the calling thread for SLEEP_TIME between attempts.
        while (attempts < MAX_ATTEMPTS && !success) {
            response = tryToRegister(postData, url);
            if (response == HttpURLConnection.HTTP_OK) {
                success = true;
            }
            attempts++;
            if (attempts < MAX_ATTEMPTS && !success) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    ComLog.e(LOGTAG, TIMEOUT_SERVICE_REQUEST);
                }
            }
        }
        // This returns the HTTP code of the last attempt, or -1 if the connection failed with an
        // IOException.
        return response;

    }

    @Override
    public int cancelSubscription(final Map<String, String> values, final String url) {
        String postData = postFromMap(values);
        int attempts = 0;
        boolean success = false;
        int response = -1;
        while (attempts < MAX_ATTEMPTS && !success) {

            response = tryToRegister(postData, url);

            if (response == HttpURLConnection.HTTP_OK) {
                success = true;
            }

            attempts++;
            if (attempts < MAX_ATTEMPTS && !success) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    ComLog.e(LOGTAG, TIMEOUT_SERVICE_REQUEST);
                }
            }
        }
        return response;

    }

    /**
     * Intenta establecer la conexión con el servidor y devuelve el código de resultado de la petición.
     *
     * @param postData datos del POST
     * @param urlStr   url a invocar
     * @return código de resultado, o -1 si falla la conexión
     */
    private int tryToRegister(final String postData, final String urlStr) {
        int response = -1;
        HttpsURLConnection con = null;
        OutputStream wr = null;
        try {
            URL url = new URL(urlStr);
            con = setUpContext(url, POST);
            byte[] data = postData.getBytes();
            // getOutputStream opens the connection itself, so the body is sent on that connection
            // and the later connect() has no further effect.
            wr = con.getOutputStream();
            wr.write(data);

            con.connect();
            response = con.getResponseCode();

        } catch (IOException e) {
            ComLog.e(LOGTAG, "Excepción al conectar con el servidor de suscripciones", e);
            response = -1;
        } finally {
            // The connection is disconnected before its output stream is closed. Any close error
            // is only logged.
            safeClose(con);
            safeClose(wr);
        }
        return response;
    }

    /**
     * Establece los parámetros para la conexión HTTP.
     *
     * @param url    url
     * @param method método de la petición
     * @return una conexión https
     */
    private HttpsURLConnection setUpContext(final URL url, final String method) {
        HttpsURLConnection con;
        TrustManager[] tm = new TrustManager[1];
        try {
            tm[0] = new InternalTrustManager(PINS_1, PINS_256);
        } catch (CertificateException exception) {
            exception.printStackTrace();
        }

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        try {
            sc.init(null, null, null);
        } catch (KeyManagementException exception) {
            exception.printStackTrace();
        }

        try {
            con = (HttpsURLConnection) url.openConnection();
        } catch (IOException exception) {
            exception.printStackTrace();
            con = null;
        }
        con.setDoOutput(true);
        con.setDoInput(true);
        try {
            con.setRequestMethod(method);
        } catch (ProtocolException exception) {
            exception.printStackTrace();
        }
        // The same value in milliseconds bounds both establishing the connection and waiting for
        // each read.
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        // StrictHostnameVerifier rejects wildcard matches that span more than one subdomain level.
        con.setHostnameVerifier(new StrictHostnameVerifier());
        con.setSSLSocketFactory(new InternalSocketFactory(sc.getSocketFactory()));

        return con;

    }

    /**
     * Genera los datos a transmitir en la petición Post a partir de un mapa.
     *
     * @param values par key,value a añadir al cuerpo de la petición
     * @return cadena de datos
     */
    private String postFromMap(final Map<String, String> values) {
        // This builds a form-encoded body of key=value pairs joined by '&'.
        StringBuilder sb = new StringBuilder();
        Boolean first = true;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append('&');
            }
            // Only values are percent-encoded, and keys are appended as they are. For example,
            // {a=1, b=x y} gives "a=1&b=x%20y", in the map's iteration order. An empty map gives
            // "".
            sb.append(e.getKey() + '=' + Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Obtiene un String a partir de un InputStream.
     *
     * @param valuesStream InputStream desde el que obtener la información
     * @return String con los datos del inputstream
     */
    private String fromInputStream(final InputStream valuesStream) {
        String message = "";
        // The "\A" delimiter makes the whole stream a single token, and an empty stream leaves the
        // message as "".
        Scanner scanner = new Scanner(valuesStream).useDelimiter("\\A");
        while (scanner.hasNext()) {
            message = scanner.next();
        }
        return message;
    }

    /**
     * Procesa la respuesta del servidor guardando en disco el fichero de blacklist recibido.
     *
     * @param mime        mime
     * @param inputStream stream
     * @param location    ruta
     * @param progress    progressable
     * @return ruta del fichero descargado, "Up to date" o null
     */
    private String processBlacklistResponse(final String mime, final InputStream inputStream, final String location,
            final Progressable progress) {
        if (inputStream == null) {
            return null;
        }
        String response = null;
        FileOutputStream outputStream = null;
        try {
            // The content type must equal the gzip MIME string exactly, so a header that carries
            // extra parameters falls through to the text branches.
            if (MIME_GZIP.equals(mime)) {
                progress.newStatus(3, 0);
                ComLog.d(LOGTAG, "Descargando el fichero");
                int bytesRead = 0;
                int totalRead = 0;
                byte[] buffer = new byte[1024];
                // The download always goes to the same file name under the given location and
                // replaces any earlier copy.
                File outputFile = new File(location, "blacklist.tmp");
                outputStream = new FileOutputStream(outputFile);
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                }
                // The stream is closed here so the file on disk is complete before its path is
                // returned. The close in the finally block then only matters when an exception
                // interrupted the copy.
                outputStream.close();
                // Progress is the downloaded size as a share of an estimated 1 MB, so 524288 bytes
                // reports 50 and a file larger than 1 MB reports more than 100.
                progress.newStatus(3, (totalRead * MAX_PERCENT) / ESTIMATED_MAX);
                ComLog.d(LOGTAG, "Descargado");
                response = outputFile.getAbsolutePath();
            } else {
                String message = fromInputStream(inputStream);
                if ("Up to date".equals(message)) {
                    response = "Up to date";
                } else {
                    ComLog.e(LOGTAG,
                            "El servidor de listas negras me ha enviado el siguiente mensaje, "
                                    + "que no sé interpretar: " + message);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or writing is only logged, and null is returned because
            // response is assigned only after the copy finishes.
            ComLog.e(LOGTAG, "No entiendo qué me envía el servidor de listas negras " + mime);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    ComLog.e(LOGTAG, "Error cerrando recurso", e);
                }
            }
        }
        return response;
    }

    /**
     * Obtiene del servidor de listas negras un fichero con la última versión de blacklist.
     *
     * @param values   - mapa de parámetros para la petición Post
     * @param urlStr   - String con la url del servicio Rest
     * @param location - ruta sobre la que se almacenará el fichero descargado
     * @param progress - interfaz para informar del estado de progreso
     * @return - String con el nombre del fichero descargado
     */
    @Override
    public String retrieveBlacklist(final Map<String, String> values, final String urlStr, final String location,
            final Progressable progress) {
        String postData = postFromMap(values);
        String response = null;
        OutputStream wr = null;
        InputStream is = null;
        HttpsURLConnection con = null;

        try {
            URL url = new URL(urlStr);
            con = setUpContext(url, POST);
            byte[] data = postData.getBytes();
            wr = con.getOutputStream();
            wr.write(data);

            con.connect();

            // The body is read and processed only on HTTP 200. Any other code is logged and the
            // method returns null.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String mime = con.getContentType();
                is = con.getInputStream();
                // The result is a file path, "Up to date", or null, as decided by
                // processBlacklistResponse.
                response = processBlacklistResponse(mime, is, location, progress);
            } else {
                ComLog.e(LOGTAG, "Ha ocurrido un error en la petición de blacklist (" + con.getResponseCode() + ": "
                        + con.getResponseMessage() + ") ");
            }

        } catch (IOException ex) {
            ComLog.e(LOGTAG, CONNECTION_EXCEPTION_MSG, ex);
        } finally {
            // All three resources are released on every path, including a failed connect, because
            // each safeClose ignores null.
            safeClose(con);
            safeClose(wr);
            safeClose(is);
        }
        return response;

    }

    /*
     * (non-Javadoc)
     * @see es.dravaza.conanmobile.communication.controllers.CommunicationController
     * #sendAndGetResponse(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public HttpsURLConnection sendAndGetResponse(final String data, final String action, final String host) {
        HttpsURLConnection con = null;
        OutputStream wr = null;
        try {
            ComLog.d(LOGTAG, "Enviando " + data + " a " + host);
            URL url = new URL(host);
            // Unlike the other requests, this one uses the HTTP method given by the caller.
            con = setUpContext(url, action);
            con.setDoInput(true);
            wr = con.getOutputStream();
            wr.write(data.getBytes());
        } catch (IOException exception) {
            ComLog.e(LOGTAG, "Excepción al conectar con el servicio", exception);
            con = null;
        } finally {
            // Only the output stream is closed here. The returned connection stays open, and the
            // caller must read the response and disconnect it.
            safeClose(wr);
        }
        // This is null when opening the connection or writing the body threw an IOException.
        return con;

    }

    /*
     * (non-Javadoc)
     * @see es.dravaza.conanmobile.communication.controllers.CommunicationController
     * #closeAllConnections()
     */
    @Override
    public void closeAllConnections() {

    }

    /*
     * (non-Javadoc)
     * @see es.dravaza.conanmobile.communication.controllers.CommunicationController
     * #sendPut(java.lang.String, java.lang.String)
     */
    @Override
    public int sendPut(final String data, final String urlStr) {
        // The result is 0 on HTTP 200, 1 on any other status, and 2 when an IOException occurs.
        int result = -1;
        HttpsURLConnection con = null;
        OutputStream wr = null;
        try {
            ComLog.d(LOGTAG, "Enviando " + data + " a " + urlStr);
            URL url = new URL(urlStr);
            con = setUpContext(url, "PUT");
            wr = con.getOutputStream();
            wr.write(data.getBytes());
            con.connect();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = 1;
                ComLog.e(LOGTAG,
                        "Ha ocurrido un error en el informe de ip (" + con.getResponseCode() + ":"
                                + con.getResponseMessage() + ")");
            } else {
                // Success is logged at error level, the same as the failure branch.
                ComLog.e(LOGTAG, "Enviado correctamente al servidor!");
                result = 0;
            }

        } catch (IOException ex) {
            ComLog.e(LOGTAG, CONNECTION_EXCEPTION_MSG, ex);
            result = 2;
        } finally {
            safeClose(con);
            safeClose(wr);
        }
        return result;

    }

    /**
     * Cierra las conexión de forma segura.
     *
     * @param con conexión https
     */
    private static void safeClose(final HttpsURLConnection con) {
        // A null connection is ignored, so callers can pass a connection that was never created.
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Cierra un recurso de manera segura.
     *
     * @param closeable recurso a cerrar
     */
    private static void safeClose(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
                ComLog.e(LOGTAG, "Error cerrando recurso", exception);
            }
        }
    }
}
