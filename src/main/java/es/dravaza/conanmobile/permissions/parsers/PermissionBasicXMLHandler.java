package es.dravaza.conanmobile.permissions.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Permissions XML handler.
 * to parse and provide a Map
 */
public class PermissionBasicXMLHandler extends DefaultHandler {

    /**
     * Permission tag.
     */
    public static final String TAG_PERMISSION = "permission";
    /**
     * Permission group tag.
     */
    public static final String TAG_GROUP = "permission_group";
    /**
     * Type of the attribute field on the permission tag.
     */
    public static final String ATRIB_NAME = "name";
    /**
     * Type of the attribute field on the permission tag.
     */
    public static final String ATRIB_ID = "id";
    /**
     * Group:Permission mapping.
     */
    private transient Map<String, List<String>> data;
    /**
     * Used to map permissions with groups.
     */
    private String currentGroup;


    /**
     * Basic constructor.
     */
    public PermissionBasicXMLHandler() {
        // TreeMap keeps the groups sorted by name, so iterating the result gives groups in
        // alphabetical order.
        super();
        data = new TreeMap<String, List<String>>();
    }

    /**
     * Initialize values.
     *
     * @param namespaceURI URI
     * @param localName    Local name
     * @param qName        Tag
     * @param cursor       Pointer
     * @throws SAXException if SAX error occur
     */
    @Override
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes cursor)
            throws SAXException {
        super.startElement(namespaceURI, localName, qName, cursor);
        // Tags are matched on qName, so the raw tag text in the XML must equal these constants.
        if (qName.equals(TAG_PERMISSION)) {
            //In order to exploit the map, I decided to add the permission to the list (of the correct
            //group) in the map.
            data.get(currentGroup).add(cursor.getValue(ATRIB_NAME));
        } else if (qName.equals(TAG_GROUP)) {
            //If new group, then new list on the map.
            currentGroup = cursor.getValue(ATRIB_NAME);
            // A repeated group name replaces the earlier list with an empty one, so its
            // permissions are lost.
            data.put(currentGroup, new ArrayList<String>());
        }
    }

    /**
     * @return the value of the Permissions
     */
    public Map<String, List<String>> getPermissionGroups() {
        return data;
    }
}
