/*
 * Feeds fixed analysis answers to ServerResponseXMLHandler through an HttpsURLConnection that
 * opens nothing. answer() supplies a fixed status and body, and parse() hands that connection to a
 * new handler. The tests check which application elements land in the dangerous and risky maps,
 * how their reasons are read, and which bodies and statuses make parse throw IOException.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.communication.handlers.ServerResponseXMLHandler;

/** The analysis server's answer as ServerResponseXMLHandler reads it. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    /** A connection that answers with a fixed status and body. */
    private static HttpsURLConnection answer(final int code, final String body) throws IOException {
        // The URL only labels the connection: connect and disconnect do nothing, and the body
        // comes from memory.
        return new HttpsURLConnection(new URL("https://127.0.0.1/analysis")) {
            @Override
            public InputStream getInputStream() {
                // Builds a new stream on each call, so the body can be read more than once.
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public int getResponseCode() {
                return code;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    /**
     * Each call uses a new handler, so no state carries over between bodies.
     */
    private static ServerResponseXMLHandler parse(int code, String body) throws IOException {
        ServerResponseXMLHandler handler = new ServerResponseXMLHandler();
        handler.parse(answer(code, body));
        return handler;
    }

    @Test
    public void keepsDangerousAndRiskyAppsWithTheirReasons() throws IOException {
        // Only the dangerous and risky elements count; clientupdate and applicationnoinfo add
        // nothing to either map.
        ServerResponseXMLHandler handler = parse(200, "<r>"
                + "<dangerous package=\"a\"><permissions><permission name=\"p1\"/><permission name=\"p2\"/></permissions>"
                + "<infected permalink=\"https://vt/a\"/><version vname=\" V2 \"/><fake playbutton=\"false\"/></dangerous>"
                + "<risky package=\"b\"><partiallyinfected permalink=\"https://vt/b\"/><version vname=\"1\"/><fake playbutton=\"1\"/></risky>"
                + "<clientupdate package=\"c\"><version vname=\"3\"/></clientupdate>"
                + "<applicationnoinfo package=\"d\"><version vname=\"4\"/></applicationnoinfo></r>");
        assertEquals(1, handler.getDangerousApps().size());
        assertEquals(1, handler.getRiskyApps().size());
        IllegalApplication a = handler.getDangerousApps().get("a");
        assertEquals(Arrays.asList("p1", "p2"), a.getExtendedPermissions());
        // infected gives status 1 and partiallyinfected gives status 2, and the vname is trimmed
        // and lower-cased, so " V2 " becomes v2.
        assertEquals(Integer.valueOf(1), a.getVtReport().getStatus());
        assertEquals("https://vt/a", a.getVtReport().getPermalink());
        assertEquals("v2", a.getVname());
        // playbutton false marks a as fake, and a's infected report counts as original infected
        // while b's partial one does not.
        assertTrue(a.isFakeApp());
        assertTrue(a.getVtReport().isOriginalInfected());
        IllegalApplication b = handler.getRiskyApps().get("b");
        assertEquals(Integer.valueOf(2), b.getVtReport().getStatus());
        assertFalse(b.getVtReport().isOriginalInfected());
    }

    @Test
    public void rejectsDoctypesEntitiesAndErrorStatuses() {
        // A DOCTYPE and an ENTITY declaration are both refused with IOException even under status
        // 200.
        for (String body : new String[] {"<!DOCTYPE r><r/>", "<r><!ENTITY x \"y\"></r>"}) {
            try {
                parse(200, body);
                fail(body);
            } catch (IOException expected) {
                // rejected before parsing
            }
        }
        try {
            // A well-formed body still fails when the status is 500.
            parse(500, "<r/>");
            fail("500");
        } catch (IOException expected) {
            // only 200 is read
        }
    }
}
