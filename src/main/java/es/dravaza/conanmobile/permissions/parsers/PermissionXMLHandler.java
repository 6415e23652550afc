package es.dravaza.conanmobile.permissions.parsers;

import es.dravaza.conanmobile.permissions.beans.PermissionDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Permissions XML handler.
 * This klass is used to parse the xml with the valid permissions,
 * to parse and provide a List
 */
public class PermissionXMLHandler extends DefaultHandler {
    /**
     * Permission tag.
     */
    public static final String TAG_PERMISSION = "permission";
    /**
     * Permission Name.
     */
    public static final String ATRIB_NAME = "name";
    /**
     * Permission dravaza security level.
     */
    public static final String ATRIB_DRAVAZA = "dravazaSecurityLvl";
    /**
     * Permission API security level.
     */
    public static final String ATRIB_API = "securityLvl";
    /**
     * Security level High.
     */
    public static final String VALUE_HIGH = "HIGH";
    /**
     * Security level Medium.
     */
    public static final String VALUE_MID = "MID";
    /**
     * Security level Low.
     */
    public static final String VALUE_LOW = "LOW";
    /**
     * Security level other.
     */
    public static final String VALUE_OTHERS = "UNKNOWN";
    /**
     * Objects in xml.
     */
    private transient List<PermissionDescriptor> parsedValues;

    /**
     * Buffer to hold the parsed value.
     */
    private transient PermissionDescriptor permissionBuf;

    /**
     * Initialize the list with parsed values etc.
     *
     * @throws SAXException if SAX error occur.
     */
    @Override
    public void startDocument()
            throws SAXException {
        super.startDocument();
        // The list is created here rather than in a constructor, so getPermissions returns null
        // until a document has started.
        parsedValues = new ArrayList<PermissionDescriptor>();
    }

    /**
     * Initialize values.
     * @param namespaceURI URI
     * @param localName Local name
     * @param qName Tag
     * @param cursor Pointer
     * @throws SAXException if SAX error occur
     */
    @Override
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes cursor)
            throws SAXException {
        super.startElement(namespaceURI, localName, qName, cursor);
        if (qName.equals(TAG_PERMISSION)) {
            // The descriptor is built from the start tag's attributes and stored only when the
            // matching end tag arrives.
            permissionBuf = parsePermission(cursor);
        }
    }

    /**
     * Parses the permission
     *
     * @param cursor Atributes from xml
     * @return Permission
     */
    private PermissionDescriptor parsePermission(final Attributes cursor) {
        // -1 stays when dravazaSecurityLvl is missing or not one of HIGH, MID, LOW or UNKNOWN.
        int dravazaSecurityLvl = -1, securityLvl = -1;
        if (VALUE_HIGH.equals(cursor.getValue(ATRIB_DRAVAZA))) {
            // Lower numbers mean higher risk: HIGH=0, MID=1, LOW=2, UNKNOWN=3.
            dravazaSecurityLvl = 0;
        } else if (VALUE_MID.equals(cursor.getValue(ATRIB_DRAVAZA))) {
            dravazaSecurityLvl = 1;
        } else if (VALUE_LOW.equals(cursor.getValue(ATRIB_DRAVAZA))) {
            dravazaSecurityLvl = 2;
        } else if (VALUE_OTHERS.equals(cursor.getValue(ATRIB_DRAVAZA))) {
            dravazaSecurityLvl = 3;
        }
        try {
            // A missing attribute also lands in the catch, because parsing null throws
            // NumberFormatException.
            securityLvl = Integer.parseInt(cursor.getValue(ATRIB_API));
        } catch (final NumberFormatException e) {
            // Unknown API security level.
            securityLvl = 100;
        }
        return new PermissionDescriptor(cursor.getValue(ATRIB_NAME), dravazaSecurityLvl, securityLvl);
    }

    /**
     * Manages the end of a tag on the XML.
     *
     * @param namespaceURI URI
     * @param localName    Tag name
     * @param qName        Tag
     * @throws SAXException Thrown if the SAX is not correct.
     */
    @Override
    public void endElement(final String namespaceURI, final String localName,
                           final String qName)
            throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        // Each permission element adds exactly one descriptor, so a name listed twice appears
        // twice in the list.
        if (qName.equals(TAG_PERMISSION)) {
            //Put it to the list.
            parsedValues.add(permissionBuf);
        }
    }

    /**
     * @return the value of the parsed object
     * to be used after the Parsing.
     */
    public List<PermissionDescriptor> getPermissions() {
        return parsedValues;
    }
}
