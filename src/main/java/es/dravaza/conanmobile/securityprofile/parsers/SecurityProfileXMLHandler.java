/*
 * Builds ConfigurationOption objects from the SAX callbacks of the security profile XML. An
 * Observer or Operation start tag creates an ObserverOption or SpecialOption from its attributes
 * into a shared buffer, and the matching end tag appends it to the list. Text inside Max, Min or
 * Equals is captured, and on their end tag it becomes a CorrectValue holding an int if it parses,
 * else a string. A closing CorrectValue tag then attaches that value to the current option. The
 * single buffers assume options are not nested; startDocument must run first so the list exists.
 */
package es.dravaza.conanmobile.securityprofile.parsers;

import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption.CorrectValue;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption.Operation;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.bean.SpecialOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * DefaultHandler to parse the security profile file.
 *
 */
public class SecurityProfileXMLHandler extends DefaultHandler {
    public static final String TAG_OBSERVER = "Observer";
    public static final String TAG_DEVICEADMIN = "DeviceAdmin";
    public static final String TAG_SPECIAL = "Operation";
    public static final String TAG_OTHER = "Other";
    public static final String ATRIB_PROVIDER = "provider";
    public static final String ATRIB_FIELD = "field";
    public static final String ATRIB_USE_FIELD_AS_CONSTANT = "useFieldAsConstant";
    public static final String ATRIB_ID = "id";
    public static final String ATRIB_NAME = "name";
    public static final String ATRIB_MINLEVEL = "minLevel";
    public static final String ATRIB_MAXLEVEL = "maxLevel";
    public static final String ATRIB_HIDDEN = "hidden";
    public static final String ATTRIB_SERVER_KEY = "server_key";
    public static final String ATRIB_DANGER_LEVEL = "dangerLevel";
    /**
     * Only these three exact strings set a danger level; any other value leaves the option's own
     * default.
     */
    public static final String ATRIB_DANGER_LEVEL_DANGEROUS = "DANGEROUS";
    public static final String ATRIB_DANGER_LEVEL_INFORMATIVE = "INFORMATIVE";
    public static final String ATRIB_DANGER_LEVEL_NEEDS_ATTENTION = "NEEDS_ATTENTION";

    /**
     * Holds the same three tag names as the constants below and lets the start and end handlers
     * recognise any action tag with one check.
     */
    public static final List<String> POSSIBLE_ACTIONS = Arrays.asList("Max", "Min", "Equals");
    public static final String TAG_ACTION_MAX = "Max";
    public static final String TAG_ACTION_MIN = "Min";
    public static final String TAG_ACTION_EQUALS = "Equals";
    public static final String TAG_VALUE = "CorrectValue";
    public static final String ATRIB_TRUE = "true";

    /**
     * Created in startDocument, so getConfigurations returns null if no document has been started.
     */
    private transient List<ConfigurationOption> parsedValues;

    /**
     * True only between the start and end of an action tag, so text anywhere else is ignored.
     */
    private transient boolean expectingValue;

    // buffers
    private transient ConfigurationOption configurationOptionBuf;
    /**
     * Holds the last value built by an action tag until a CorrectValue end tag takes it and resets
     * it to null.
     */
    private transient CorrectValue correctValueBuf;
    /**
     * Each characters call replaces this, so it holds the last text chunk received inside an
     * action element.
     */
    private transient String charBuf;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        parsedValues = new ArrayList<>();
    }

    /**
     * The which part is set from the field attribute, and the constant flag is true only when
     * useFieldAsConstant is exactly "true". Missing attributes come through as null.
     */
    private ConfigurationOption populateObserverBuffer(Attributes attributes) {
        ObserverOption res = new ObserverOption();
        populateCommon(res, attributes);
        res.setName(attributes.getValue(ATRIB_NAME));
        res.setWhere(attributes.getValue(ATRIB_PROVIDER));
        String field = attributes.getValue(ATRIB_FIELD);
        boolean useFieldAsConstant = ATRIB_TRUE.equals(attributes.getValue(ATRIB_USE_FIELD_AS_CONSTANT));
        res.setWhich(field, useFieldAsConstant);
        return res;
    }

    /**
     * Adds only id and name to the shared attributes that populateCommon reads.
     */
    private ConfigurationOption populateSpecialBuffer(Attributes attributes) {
        SpecialOption res = new SpecialOption();
        populateCommon(res, attributes);
        res.setId(attributes.getValue(ATRIB_ID));
        res.setName(attributes.getValue(ATRIB_NAME));
        return res;
    }

    /**
     * The tag name picks the operation, and any other name leaves it null. For example,
     * <Max>5</Max> gives CorrectValue(5, MAX_ALLOWED), and <Equals>on</Equals> gives the string
     * "on" with EQUALS. If no text was captured, parseInt(null) throws NumberFormatException, so
     * the value becomes a null string.
     */
    private void updateValueBuffer(String type) {
        Operation operation = null;
        if (type.equals(TAG_ACTION_EQUALS)) {
            operation = Operation.EQUALS;
        } else if (type.equals(TAG_ACTION_MAX)) {
            operation = Operation.MAX_ALLOWED;
        } else if (type.equals(TAG_ACTION_MIN)) {
            operation = Operation.MIN_ALLOWED;
        }
        try {
            int realValue = Integer.parseInt(charBuf);
            correctValueBuf = new CorrectValue<>(realValue, operation);
        } catch (NumberFormatException e) {
            correctValueBuf = new CorrectValue<>(charBuf, operation);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Observer and Operation both write to the same buffer, so a new option start replaces any
        // option not yet appended.
        if (qName.equals(TAG_OBSERVER)) {
            configurationOptionBuf = populateObserverBuffer(attributes);
        }
        if (qName.equals(TAG_SPECIAL)) {
            configurationOptionBuf = populateSpecialBuffer(attributes);
        }
        if (POSSIBLE_ACTIONS.contains(qName)) {
            expectingValue = true;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (expectingValue) {
            // NOTE: a clone of the char[] is used, that's not an error.
            char[] buf = ch.clone();
            // Trimmed so that text such as " 5 " with a newline still parses as the int 5.
            charBuf = new String(buf, start, length).trim();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The option is appended at its end tag, after any CorrectValue children have already
        // updated the same object.
        if (qName.equals(TAG_OBSERVER)) {
            parsedValues.add(configurationOptionBuf);
        }
        if (qName.equals(TAG_SPECIAL)) {
            parsedValues.add(configurationOptionBuf);
        }
        // The value is built before the flag is cleared; text after the end tag is then ignored.
        if (POSSIBLE_ACTIONS.contains(qName)) {
            updateValueBuffer(qName);
            expectingValue = false;
        }
        // Attaches the value built by the most recent action tag. If none was built since the last
        // reset, null is passed.
        if (qName.equals(TAG_VALUE)) {
            configurationOptionBuf.setCheckStatus(correctValueBuf);
            correctValueBuf = null;
        }
    }

    public List<ConfigurationOption> getConfigurations() {
        return parsedValues;
    }

    /**
     * A missing or empty attribute gives the default. Non-numeric text throws
     * NumberFormatException, which nothing here catches, so it escapes the SAX callback.
     */
    private int setApiLevel(int defaultValue, String value) {
        if (value == null || "".equals(value)) {
            return defaultValue;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * A minLevel or maxLevel of -1 marks that no bound was given. Attribute values are matched
     * exactly and case-sensitively, so "dangerous" sets no level.
     */
    private void populateCommon(ConfigurationOption target, Attributes attributes) {
        target.setMinApiLevel(setApiLevel(-1, attributes.getValue(ATRIB_MINLEVEL)));
        target.setMaxApiLevel(setApiLevel(-1, attributes.getValue(ATRIB_MAXLEVEL)));
        target.setHidden(ATRIB_TRUE.equals(attributes.getValue(ATRIB_HIDDEN)));
        target.setServerKey(attributes.getValue(ATTRIB_SERVER_KEY));
        if (ATRIB_DANGER_LEVEL_INFORMATIVE.equals(attributes.getValue(ATRIB_DANGER_LEVEL))) {
            target.setDangerLevel(SecurityProfileEntry.DangerLevel.INFORMATIVE);
        } else if (ATRIB_DANGER_LEVEL_DANGEROUS.equals(attributes.getValue(ATRIB_DANGER_LEVEL))) {
            target.setDangerLevel(SecurityProfileEntry.DangerLevel.DANGEROUS);
        } else if (ATRIB_DANGER_LEVEL_NEEDS_ATTENTION.equals(attributes.getValue(ATRIB_DANGER_LEVEL))) {
            target.setDangerLevel(SecurityProfileEntry.DangerLevel.NEEDS_ATTENTION);
        }
    }
}
