/*
 * Parses the app's bundled security_profile raw resource with a SAX reader driven by a
 * SecurityProfileXMLHandler and returns the handler's list of configuration options. Before
 * parsing on Honeycomb and later, the reader turns off external general and parameter entities.
 * Parser setup, SAX, missing-resource and I/O errors are logged and give a null result. The
 * resource stream is closed whenever it was opened.
 */
package es.dravaza.conanmobile.securityprofile.parsers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 *         class that is used to parse the security profile file.
 */
public final class SecurityProfileParser {
    private static final String LOGTAG = "SecurityProfileParser";

    private SecurityProfileParser() {
    }

    /**
     * 
     * @param cnt
     *            app context
     * @return the list of the security profile entries to be checked
     */
    public static List<ConfigurationOption> parseSecurityProfileFile(Context cnt) {
        // Stays null unless parsing completes, so callers must expect null after any logged
        // failure.
        List<ConfigurationOption> res = null;
        InputStream securityprofile = null;
        try {
            SecurityProfileXMLHandler xmlHandler = new SecurityProfileXMLHandler();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The entity features are switched off only from Honeycomb on; older platforms parse
            // with the reader's default entity handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            // The handler must be set before parse because it builds the list from the callbacks.
            // A new handler is made on each call, so no parsed state carries over between calls.
            reader.setContentHandler(xmlHandler);

            securityprofile = cnt.getResources().openRawResource(R.raw.security_profile);
            // parse the XML
            reader.parse(new InputSource(securityprofile));
            // Read only after parse returns normally, so a list from a parse that failed part way
            // is never returned.
            res = xmlHandler.getConfigurations();

        } catch (ParserConfigurationException e) {
            ComLog.e(LOGTAG, e.toString());
        } catch (SAXException e) {
            ComLog.e(LOGTAG, e.toString());
        } catch (Resources.NotFoundException e) {
            ComLog.e(LOGTAG, e.toString());
        } catch (IOException e) {
            ComLog.e(LOGTAG, e.toString());
        } finally {
            // The stream is null when opening the resource failed, and then there is nothing to
            // close.
            if (securityprofile != null) {
                try {
                    securityprofile.close();
                } catch (IOException e) {
                    ComLog.e(LOGTAG, e.toString());
                }
            }
        }
        return res;
    }
}
