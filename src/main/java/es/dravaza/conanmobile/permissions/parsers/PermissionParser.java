/*
 * Loads the raw XML resource permissions through a SAX reader whose PermissionXMLHandler turns
 * each permission element into a PermissionDescriptor. The descriptors are returned in document
 * order. Failures in parser setup, parsing, resource lookup or reading are logged and give null.
 */
package es.dravaza.conanmobile.permissions.parsers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.permissions.beans.PermissionDescriptor;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses XML containing application Permissions.
 */
public final class PermissionParser {

    private static final String LOGTAG = "PermissionParser";

    private PermissionParser() {
    }

    /**
     * Parses the XML defined permissions and returns a list of the valid
     * permissions classified in a Java taxonomy
     *
     * @param context Context to read the XML
     * @return List containing the valid permissions
     */
    public static List<PermissionDescriptor> parsePermissions(final Context context) {
        try {
            // The handler creates its list in startDocument, so getPermissions only has data after
            // parse has run.
            final PermissionXMLHandler permissionXMLHandler = new PermissionXMLHandler();
            final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Avoid XXE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                xr.setFeature("http://xml.org/sax/features/external-general-entities",
                        false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities",
                        false);
            }
            xr.setContentHandler(permissionXMLHandler);
            final InputSource permXmlStream = new InputSource(context.getResources()
                    .openRawResource(R.raw.permissions));
            // Parsing runs the handler callbacks synchronously, and each descriptor is appended to
            // the list when its closing permission tag is reached.
            xr.parse(permXmlStream);

            // Each descriptor carries a dravaza level of 0 for HIGH, 1 for MID, 2 for LOW and 3
            // for UNKNOWN, or -1 for anything else. Its API level is the parsed integer, or 100
            // when securityLvl is missing or not numeric; for example, securityLvl="abc" gives
            // 100.
            return permissionXMLHandler.getPermissions();
        }
        catch (final ParserConfigurationException e) {
            ComLog.e(LOGTAG, e.toString());
        }
        catch (final SAXException e) {
            ComLog.e(LOGTAG, e.toString());
        }
        catch (final Resources.NotFoundException e) {
            ComLog.e(LOGTAG, e.toString());
        }
        catch (final IOException e) {
            ComLog.e(LOGTAG, e.toString());
        }
        // Reached only after a caught exception, so callers must treat null as no permission data.
        return null;
    }
}
