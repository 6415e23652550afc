package es.dravaza.conanmobile.persistence.handlers;

import es.dravaza.conanmobile.beans.Access;
import es.dravaza.conanmobile.beans.BroadcastClassifiedAction;
import es.dravaza.conanmobile.beans.IntentExtra;
import es.dravaza.conanmobile.beans.OverFileClassifiedAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML handler for the data file with file accesses, broadcasts and
 * connection files.
 *
 */
public class DataFileXMLHandler extends DefaultHandler {
    /**
     * Tag used to parse broadcasts.
     */
    private static final String TAG_ACTION_BROADCAST = "broadcast";

    /**
     * Tag used to parse files.
     */
    private static final String TAG_ACTION_OVER_FILE = "file";

    /**
     * Tag used to parse connections.
     */
    private static final String TAG_ACTION_CONNECTION = "connections";
    /**
     * Tag used to parse connection files.
     */
    private static final String TAG_ACTION_CONNECTION_PROC_FILE = "procfile";
    /**
     * Tag used to parse connection file paths.
     */
    private static final String TAG_ACTION_CONNECTION_PROC_FILE_PATH = "path";

    /**
     * Tag used to parse accesses.
     */
    private static final String TAG_ACTION_OVER_FILE_ACCESS = "access";
    /**
     * Attribute used to parse the paths.
     */
    private static final String TAG_ACTION_OVER_FILE_ATTRIBUTE_PATH = "path";
    /**
     * Attribute used to parse the key.
     */
    private static final String TAG_ACTION_OVER_FILE_ATTRIBUTE_KEY = "key";

    /**
     * Tag used to parse broadcast name.
     */
    private static final String TAG_ACTION_BROADCAST_ATTRIBUTE_NAME = "name";

    /**
     * Key used to parse broadcasts.
     */
    private static final String TAG_ACTION_BROADCAST_EXTRA = "extra";
    /**
     * Key used to analyze whether the broadcast key transmits path.
     */
    private static final String TAG_ACTION_BROADCAST_EXTRA_IS_DATA = "isData";

    /**
     * Description of the risk of the permissions.
     */
    private static final String TAG_ACTION_ATTRIBUTE_RISK = "risk";
    /**
     * Description of the scheme of URIs for the intents.
     */
    private static final String TAG_ACTION_ATTRIBUTE_SCHEME = "scheme";

    /**
     * Over files.
     */
    private final transient Map<String, OverFileClassifiedAction> overFileActions
            = new HashMap<String, OverFileClassifiedAction>();
    /**
     * Broadcast keys to be analyzed.
     */
    private final transient Map<String, BroadcastClassifiedAction> broadcastActions
            = new HashMap<String, BroadcastClassifiedAction>();

    /**
     * Protocol files used to map sockets and open connections.
     */
    private transient List<String> networkConnectionFiles;

    /**
     * Used to hold the values read from the file.
     */
    private transient OverFileClassifiedAction classifiedOverFileActionBuffer;
    /**
     * Used to hold the values read from the broadcasts.
     */
    private transient BroadcastClassifiedAction classifiedBroadcastActionBuffer;

    /**
     * Used to hold the values read from the file.
     */
    private final transient StringBuilder stringBuilder = new StringBuilder();

    @Override
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes cursor) {
        // Elements are matched on localName. Each branch builds or fills the object opened by the
        // enclosing tag.
        if (localName.equals(TAG_ACTION_OVER_FILE)) {
            //This is for the files.
            classifiedOverFileActionBuffer = new OverFileClassifiedAction(cursor
                    .getValue(TAG_ACTION_OVER_FILE_ATTRIBUTE_PATH));
        } else if (localName.equals(TAG_ACTION_BROADCAST)) {
            //This is a broadcast.
            classifiedBroadcastActionBuffer = new BroadcastClassifiedAction(cursor.getValue(TAG_ACTION_BROADCAST_ATTRIBUTE_NAME), cursor.getValue(TAG_ACTION_ATTRIBUTE_RISK), cursor.getValue(TAG_ACTION_ATTRIBUTE_SCHEME));
        } else if (localName.equals(TAG_ACTION_OVER_FILE_ACCESS)) {
            // An access tag must sit inside a file tag, and its key must be an integer, or
            // Integer.valueOf throws.
            final Access access = new Access(Integer.valueOf(cursor.getValue(TAG_ACTION_OVER_FILE_ATTRIBUTE_KEY)), cursor.getValue(TAG_ACTION_ATTRIBUTE_RISK));
            // Accesses are keyed by type, so a repeated key inside one file replaces the earlier
            // access.
            classifiedOverFileActionBuffer.getAccesses().put(access
                    .getAccessType(), access);
        } else if (localName.equals(TAG_ACTION_BROADCAST_EXTRA)) {
            //Handle the parsing.
            classifiedBroadcastActionBuffer.getExtraKeys().add(new IntentExtra(cursor.getValue(TAG_ACTION_OVER_FILE_ATTRIBUTE_KEY), Integer.valueOf(cursor.getValue(TAG_ACTION_BROADCAST_EXTRA_IS_DATA)).intValue()));
        } else if (localName.equals(TAG_ACTION_CONNECTION)) {
            // A new list is created for each connections tag, so a later connections tag discards
            // the paths collected before it.
            this.networkConnectionFiles = new ArrayList<String>();
        } else if (localName.equals(TAG_ACTION_CONNECTION_PROC_FILE)) {
            // A procfile tag must come after a connections tag, or the list is still null.
            this.networkConnectionFiles.add(cursor
                    .getValue(TAG_ACTION_CONNECTION_PROC_FILE_PATH));
        }

        // Cleans the buffer.
        stringBuilder.delete(0, stringBuilder.length());
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        // SAX may split one text node across several calls, so the chunks are appended rather than
        // replaced.
        stringBuilder.append(ch, start, length);
    }

    /**
     * Manages an end tag event.
     *
     * @param namespaceURI Tag
     * @param localName    Local tag
     * @param qName        Tag
     * @throws SAXException If SAX parsing is not correct
     */
    @Override
    public void endElement(final String namespaceURI, final String localName,
                           final String qName) throws SAXException {
        if (localName.equals(TAG_ACTION_OVER_FILE)) {
            // Files are keyed by path, so a repeated path replaces the earlier entry.
            this.overFileActions.put(this.classifiedOverFileActionBuffer.getPath(),
                    this.classifiedOverFileActionBuffer);
        }
        if (localName.equals(TAG_ACTION_BROADCAST)) {
            // Broadcasts are keyed by name, so a repeated name replaces the earlier entry.
            this.broadcastActions.put(this.classifiedBroadcastActionBuffer.getName(),
                    this.classifiedBroadcastActionBuffer);
        }
        super.endElement(namespaceURI, qName, localName);
    }

    /**
     * Obtain the data parsed from the data file.
     *
     * @return Map containing the data with the permissions and resources that access.
     */
    public Map<String, OverFileClassifiedAction> getOverFileActions() {
        return overFileActions;
    }

    /**
     * Obtain the data parsed from the broadcasts file.
     *
     * @return Map containing the data with the permissions and keys of the broadcasts.
     */
    public Map<String, BroadcastClassifiedAction> getBroadcastActions() {
        return broadcastActions;
    }

    /**
     * Obtain the proc files used to read network connections.
     *
     * @return List of the paths of the networkConnectionFiles.
     */
    public List<String> getNetworkConnectionFiles() {
        // Returns null when the document has no connections tag.
        return networkConnectionFiles;
    }
}
