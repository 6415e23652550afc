/*
 * Parses XML through a SAX reader whose content handler, a single DataFileXMLHandler, accumulates
 * the parsed network connection files, broadcast actions and file actions. The three read methods
 * parse the raw classifiedactions resource lazily, only while the handler's collections are empty,
 * then return the handler's collections directly. Because the same handler is kept across reads,
 * results persist for the life of this object. It also fills each permission's description and
 * label from the PackageManager.
 */
package es.dravaza.conanmobile.persistence.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.BroadcastClassifiedAction;
import es.dravaza.conanmobile.beans.OverFileClassifiedAction;
import es.dravaza.conanmobile.beans.Permission;
import es.dravaza.conanmobile.common.ComLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlHandler {

    private static final String LOGTAG = "XmlHandler";
    private final transient SAXParserFactory saxParserFactory;
    private transient SAXParser saxParser;
    private transient XMLReader xmlReader;
    private transient DataFileXMLHandler dataFileXMLHandler;

    public XmlHandler() {
        saxParserFactory = SAXParserFactory.newInstance();
        // The reader is namespace aware before the parser is created, so the content handler
        // receives namespace-resolved names.
        saxParserFactory.setNamespaceAware(true);
        try {
            saxParser = saxParserFactory.newSAXParser();
            this.xmlReader = saxParser.getXMLReader();
            this.dataFileXMLHandler = new DataFileXMLHandler();
            // From here on every parse reports its events to dataFileXMLHandler, which is where
            // the read methods take their results from.
            xmlReader.setContentHandler(dataFileXMLHandler);
        } catch (ParserConfigurationException pce) {
            ComLog.e(LOGTAG, "Error en inicialización parseo: " + pce.getMessage());
        } catch (SAXException saxe) {
            ComLog.e(LOGTAG, "Error de parseo: " + saxe.getMessage());
        }
    }

    /**
     * Parse errors are logged and not rethrown, so callers can't tell a failed parse from an empty
     * one. The stream is closed in every case, even after an error.
     */
    public void read(InputStream fileStream) {
        try {
            xmlReader.parse(new InputSource(fileStream));
        } catch (IOException ioe) {
            ComLog.e(LOGTAG, "Error de acceso al tratar de leer: " + ioe.getMessage());
        } catch (SAXException saxe) {
            ComLog.e(LOGTAG, "Error, el documento puede no estar bien formado: " + saxe.getMessage());
        } finally {
            try {
                fileStream.close();
            } catch (IOException ioe) {
                ComLog.e(LOGTAG, "Error cerrando el fichero: " + ioe.getMessage());
            }
        }
    }

    /**
     * Rellena el campo comentario de cada permiso para poder imprimir una descripción junto con este
     *
     * @param classifiedPermission
     */
    public boolean setCommentAndLabelToClassifiedPermissions(final Map<String, Permission> classifiedPermission, final Context context) {

        // Returns true whenever the map is non-empty, even if some lookups failed. A permission
        // unknown to the system keeps whatever comment and label it had.
        PackageManager packageManager = context.getPackageManager();
        if (classifiedPermission != null && !classifiedPermission.isEmpty()) {
            for (Permission permission : classifiedPermission.values()) {
                try {
                    PermissionInfo permInfo = packageManager.getPermissionInfo(permission.getName(), PackageManager.GET_META_DATA);

                    CharSequence description = permInfo.loadDescription(packageManager);
                    if (description != null) {
                        permission.setComment(description.toString());

                    } else {
                        // Used when the system has a permission but no description for it.
                        permission.setComment(context.getResources().getString(R.string.permission_no_desc));
                    }
                    CharSequence label = permInfo.loadLabel(packageManager);
                    if(label != null) {
                        permission.setLabel(String.valueOf(label));
                    } else {
                        // A missing label becomes an empty string rather than null.
                        permission.setLabel("");
                    }
                } catch (PackageManager.NameNotFoundException nfe) {
                    ComLog.i(LOGTAG, "No se encuentra descripción para permiso");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The resource is parsed only when all three collections are empty. If the file yields
     * nothing, it is parsed again on every call.
     */
    public List<String> readNetworkConnectionFiles(Context context) {
        if (dataFileXMLHandler.getNetworkConnectionFiles().isEmpty() && dataFileXMLHandler.getBroadcastActions().isEmpty() && dataFileXMLHandler.getOverFileActions().isEmpty())
            read(context.getResources().openRawResource(R.raw.classifiedactions));
        return dataFileXMLHandler.getNetworkConnectionFiles();
    }

    public Map<String, OverFileClassifiedAction> readOverFileClassifiedActions(Context context) {
        // Unlike readNetworkConnectionFiles, this ignores the network file list, so it parses
        // again whenever both action maps are empty, even if network files were already loaded.
        if (dataFileXMLHandler.getBroadcastActions().isEmpty() && dataFileXMLHandler.getOverFileActions().isEmpty())
            read(context.getResources().openRawResource(R.raw.classifiedactions));
        return dataFileXMLHandler.getOverFileActions();
    }

    public Map<String, BroadcastClassifiedAction> readBroadcastClassifiedActions(Context context) {
        if (dataFileXMLHandler.getBroadcastActions().isEmpty() && dataFileXMLHandler.getOverFileActions().isEmpty())
            read(context.getResources().openRawResource(R.raw.classifiedactions));
        return dataFileXMLHandler.getBroadcastActions();
    }
}
