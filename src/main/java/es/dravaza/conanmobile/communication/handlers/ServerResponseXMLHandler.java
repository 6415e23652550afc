/*
 * Parses the server's XML reply over HTTPS with a SAX reader whose content handler is a
 * DataServerResponseXMLHandler, and exposes that handler's dangerous and risky maps. The
 * constructor builds the reader once. parse then connects, checks for HTTP 200, buffers the whole
 * body, rejects any DOCTYPE or ENTITY text, and feeds the buffered bytes to the reader. The maps
 * hold results only after parse has run. The same handler serves every call, so repeated parses
 * collect into the same maps.
 */
package es.dravaza.conanmobile.communication.handlers;

import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.common.ComLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handler de XML para el manejo de la respuesta devuelta por el servidor tras el envío de datos.
 * 
 */

public class ServerResponseXMLHandler {

    private static final String LOGTAG = "ServerResponseXMLHandler";
    private transient XMLReader xmlReader;
    private transient DataServerResponseXMLHandler dataServerResponseXMLHandler;
    // Location for the external file with the schema
    private static final String EXTERNAL_SCHEMA_FOLDER = "src/main/assets";

    // Name file for the external schema
    private static final String APPS_SCHEMA = "apps_received_schema.xsd";

    /**
     * If parser creation fails, the error is only logged and xmlReader stays null. In that case
     * parse skips reading and just closes the connection.
     */
    public ServerResponseXMLHandler() {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX report localName, which DataServerResponseXMLHandler
        // compares against its tag names.
        factory.setNamespaceAware(true);
        SAXParser saxParser;

        try {
            saxParser = factory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            dataServerResponseXMLHandler = new DataServerResponseXMLHandler();
            xmlReader.setContentHandler(dataServerResponseXMLHandler);
            // External general and parameter entities are turned off. parse also refuses any body
            // containing DOCTYPE or ENTITY before parsing starts.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        } catch (ParserConfigurationException ex) {
            ComLog.e(LOGTAG, "Error inicializando parsers", ex);
        } catch (SAXException e) {
            ComLog.e(LOGTAG, "Error de parseo. "+e.getMessage(), e);
        }

    }

    public Map<String, IllegalApplication> getDangerousApps() {
        return dataServerResponseXMLHandler.getDangerousApps();
    }

    public Map<String, IllegalApplication> getRiskyApps() {
        return dataServerResponseXMLHandler.getRiskyApps();
    }

    public void parse(HttpsURLConnection httpsURLConnection) throws IOException {
        if (httpsURLConnection == null) {
            throw new IOException("Error de conexi\u00f3n. No se pudo parsear");
        }
        InputStream responseInputStream = null;

        // Any exception inside this block is caught below and rewrapped, including the IOException
        // for a non-200 status or a rejected body. Callers therefore always get an IOException
        // whose message starts with one of the two prefixes.
        try {
            if (xmlReader != null) {
                httpsURLConnection.connect();
                responseInputStream = httpsURLConnection.getInputStream();

                // The status is read after getInputStream, so an error status may already fail
                // inside getInputStream and reach the outer catch instead.
                if (httpsURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Error de conexi\u00f3n. No se pudo parsear");
                }

                // Copia la respuesta en memoria para poder leerla dos veces
                final ByteArrayOutputStream copy = new ByteArrayOutputStream();

                // Read bytes from the input stream in to the byte array
                final byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = responseInputStream.read(buffer)) > -1) {
                    copy.write(buffer, 0, bytesRead);
                }
                copy.flush();
                // Make the InputStreams
                final ByteArrayInputStream stage1 = new ByteArrayInputStream(copy.toByteArray());
                final ByteArrayInputStream stage2 = new ByteArrayInputStream(copy.toByteArray());
                // The \\A delimiter makes the Scanner return the whole body as one token, decoded
                // with the platform default charset; an empty body gives "".
                final Scanner s = new Scanner(stage1).useDelimiter("\\A");
                String responseString;
                responseString = s.hasNext() ? s.next() : "";

                if (responseString.contains("<!ENTITY") || responseString.contains("<!DOCTYPE")) {
                    ComLog.e(ServerResponseXMLHandler.class.getCanonicalName(), "Error de parseo, ENTITY o DTD encontrado en la respuesta: " + responseString);
                    throw new IOException("No se pudo parsear, la respuesta del servidor no se ajusta al formato admitido.");
                }

                InputSource inputSource = new InputSource(stage2);

                xmlReader.parse(inputSource);

            }

        } catch (SAXException saxex) {
            throw new IOException("Error de parseo: " + saxex.getMessage(), saxex);
        } catch (Exception ex) {
            throw new IOException("Error al obtener los recursos: " + ex.getMessage(), ex);

        } finally {
            // The stream is closed before the connection is disconnected. The HttpsURLConnection
            // overload is chosen for the second call because that type is not Closeable.
            safeClose(responseInputStream);
            safeClose(httpsURLConnection);
        }
    }

    private static void safeClose(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                ComLog.e(ServerResponseXMLHandler.class.getCanonicalName(), "Error cerrando recurso", e);
            }
        }
    }

    /**
     * HttpsURLConnection has no close method, so this overload disconnects instead; failures are
     * logged and not rethrown.
     */
    private static void safeClose(HttpsURLConnection resource) {
        if (resource != null) {
            try {
                resource.disconnect();
            } catch (Exception e) {
                ComLog.e(ServerResponseXMLHandler.class.getCanonicalName(), "Error cerrando recurso", e);
            }
        }
    }

}
