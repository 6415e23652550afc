/*
 * Reads the bundled raw XML resource basic_permissions with a SAX reader driven by
 * PermissionBasicXMLHandler and returns that handler's map from each permission_group name to the
 * names of the permission elements that follow it. The private constructor leaves the static
 * method as the only way in. Parser configuration, parsing, resource lookup and I/O failures are
 * logged and give null, so callers must check for null. The finally block closes the resource
 * stream whenever it was opened, after success or failure.
 */
package es.dravaza.conanmobile.permissions.parsers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses XML containing application Permissions.
 */
public final class PermissionBasicParser {

    private static final String LOGTAG = "BasicPermissionParser";

    private PermissionBasicParser() {
    }

    /**
     * Parses the XML defined permissions to get the basic permissions.
     *
     * @param ctx Context to read the XML
     * @return Map containing key-values representing platform permissions.
     */
    public static Map<String, List<String>> parsePermissions(final Context ctx) {
        // Declared outside the try so the finally block can reach it; it stays null if a failure
        // happens before the resource is opened, and then no close is attempted.
        InputSource permXmlStream = null;
        try {
            final PermissionBasicXMLHandler permissionXMLHandler = new PermissionBasicXMLHandler();
            // A fresh factory, reader and handler are built on each call, so no parse state is
            // shared between calls.
            final XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Avoid XXE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                xr.setFeature("http://xml.org/sax/features/external-general-entities",
                        false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities",
                        false);
            }
            // The handler must be set before parse, because the map is filled only by its
            // startElement callbacks.
            xr.setContentHandler(permissionXMLHandler);
            permXmlStream = new InputSource(ctx.getResources()
                    .openRawResource(R.raw.basic_permissions));
            xr.parse(permXmlStream);

            // The map is the handler's own TreeMap, so group names come back in sorted order, and
            // each list keeps the document order of its permissions.
            return permissionXMLHandler.getPermissionGroups();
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
        finally {
            if (permXmlStream != null) {
                try {
                    permXmlStream.getByteStream().close();
                }
                catch (final IOException e) {
                    ComLog.e(LOGTAG, e.toString());
                }
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
}
