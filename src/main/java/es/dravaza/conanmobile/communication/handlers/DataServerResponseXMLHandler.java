/*
 * SAX content handler that turns the server's classification response into IllegalApplication
 * objects. startElement opens a new application buffer on any of six category tags. It then fills
 * that buffer from the nested permissions, permission, infected, partiallyinfected, version and
 * fake elements. When a dangerous or risky tag closes, endElement files the buffer into the
 * matching map, keyed by package. Callers read the two maps after the parse, while two static
 * flags record, across all instances, whether any permalink failed validation.
 */
package es.dravaza.conanmobile.communication.handlers;

import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler de XML para el manejo de la respuesta devuelta por el servidor tras el envío de datos.
 * 
 */

public class DataServerResponseXMLHandler extends DefaultHandler {

    private static final String APPLICATION_TAG_DANGEROUS = "dangerous";
    private static final String APPLICATION_TAG_RISKY = "risky";
    private static final String APPLICATION_TAG_CLIENT_UPDATE = "clientupdate";
    private static final String APPLICATION_TAG_SERVER_UPDATE = "serverupdate";
    private static final String APPLICATION_TAG_UNKNOWN = "unknownversion";
    private static final String APPLICATION_TAG_NO_INFO = "applicationnoinfo";

    private static final String INFECTED_TAG = "infected";
    private static final String PARTIALLY_INFECTED_TAG = "partiallyinfected";
    private static final String PERMALINK_ATTRIBUTE = "permalink";
    private static final String FAKEAPP_TAG = "fake";
    private static final String GOOGLE_PLAY_APP_OK_ATTRIBUTE = "playbutton";

    private static final String VERSION_TAG = "version";
    private static final String VNAME_ATTRIBUTE = "vname";

    private static final String APPLICATION_ATRIBUTE_PACKAGE = "package";

    private static final String PERMISSIONS_TAG = "permissions";
    private static final String PERMISSION_TAG = "permission";
    private static final String PERMISSION_ATRIBUTE_NAME = "name";
    private static final String LOGTAG = "DataServerResponseXMLHandler";
    private static final String ERROR_RESPONSE = "Error en la respuesta";
    /**
     * Both flags start true, and this class only ever sets them to false. Once any response holds
     * an invalid permalink, the flag stays false for every later parse in the process.
     */
    private static boolean ratioValidator = true;
    private static boolean permalinkValidator = true;

    public static boolean isRatioValidator() {
        return ratioValidator;
    }

    public static boolean isPermalinkValidator() {
        return permalinkValidator;
    }

    /*
     * Country: SPAIN
     */
    private static final String COUNTRY_SPAIN = "es";

    /*
     * Language: SPANISH
     */
    private static final String LANGUAGE_SPANISH = "ES";

    /**
     * Tags that each start a new application buffer. Matching uses localName, which relies on the
     * namespace-aware parser set up in ServerResponseXMLHandler.
     */
    private transient final List<String> starters = Arrays.asList(APPLICATION_TAG_DANGEROUS, APPLICATION_TAG_RISKY, APPLICATION_TAG_CLIENT_UPDATE,
            APPLICATION_TAG_SERVER_UPDATE, APPLICATION_TAG_UNKNOWN, APPLICATION_TAG_NO_INFO);

    private transient final StringBuilder stringBuilder = new StringBuilder();

    private transient List<String> permissionsBuffer;

    /**
     * Application currently being filled; nested tags always update the most recently opened one.
     */
    private transient IllegalApplication applicationBuffer;

    /**
     * Keyed by package name, so a repeated package replaces the earlier entry. Because this is a
     * WeakHashMap, an entry can disappear once its key string is no longer strongly reachable
     * elsewhere.
     */
    private transient final Map<String, IllegalApplication> dangerousApps = new WeakHashMap<String, IllegalApplication>();

    private transient final Map<String, IllegalApplication> riskyApps = new WeakHashMap<String, IllegalApplication>();

    @Override
    synchronized public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

        if (starters.contains(localName)) {
            applicationBuffer = new IllegalApplication(atts.getValue(APPLICATION_ATRIBUTE_PACKAGE), null, "");
        } else if (localName.equals(PERMISSIONS_TAG)) {
            permissionsBuffer = new ArrayList<String>();
        } else if (localName.equals(PERMISSION_TAG)) {
            permissionsBuffer.add(atts.getValue(PERMISSION_ATRIBUTE_NAME));
        } else if (localName.equals(INFECTED_TAG)) {
            // Status 1 marks infected and 2 partially infected. The permalink is stored before it
            // is validated, so an invalid one is kept and only flips the static flag.
            applicationBuffer.getVtReport().setStatus(1);
            try {
                applicationBuffer.getVtReport().setPermalink(atts.getValue(PERMALINK_ATTRIBUTE));
                if (!ValidationUtils.isPermalinkValid(atts.getValue(PERMALINK_ATTRIBUTE))) {
                    permalinkValidator = false;
                }
            } catch (Error e) {
                ComLog.e(LOGTAG, ERROR_RESPONSE, e);
            }
        } else if (localName.equals(PARTIALLY_INFECTED_TAG)) {
            applicationBuffer.getVtReport().setStatus(2);
            try {
                applicationBuffer.getVtReport().setPermalink(atts.getValue(PERMALINK_ATTRIBUTE));
                if (!ValidationUtils.isPermalinkValid(atts.getValue(PERMALINK_ATTRIBUTE))) {
                    permalinkValidator = false;
                }
            } catch (Error e) {
                ComLog.e(LOGTAG, ERROR_RESPONSE, e);
            }
        } else if (localName.equals(VERSION_TAG)) {
            // The version name is trimmed and lower-cased with the es_ES locale, so " V2.1 "
            // becomes "v2.1".
            String dbApptoVerify = atts.getValue(VNAME_ATTRIBUTE).trim().toLowerCase(new Locale(LANGUAGE_SPANISH, COUNTRY_SPAIN));
            applicationBuffer.setVname(dbApptoVerify);

        }

        else if (localName.equals(FAKEAPP_TAG)) {

            applicationBuffer.setFakeApp(true);
            String isGooglePlayAppOK = atts.getValue(GOOGLE_PLAY_APP_OK_ATTRIBUTE).trim().toLowerCase(new Locale(LANGUAGE_SPANISH, COUNTRY_SPAIN));

            // originalInfected is true when playbutton is "0" or "false" in any case: "FALSE"
            // gives true, and "1" gives false.
            applicationBuffer.getVtReport().setOriginalInfected("0".equals(isGooglePlayAppOK) || "false".equals(isGooglePlayAppOK));
        }

    }

    @Override
    synchronized public void endElement(String namespaceUri, String localName, String name) {
        // Only dangerous and risky applications are stored when their tag closes. The other four
        // categories are filled but never kept. Permissions are attached to the current buffer
        // when their group closes.
        if (localName.equals(APPLICATION_TAG_DANGEROUS)) {
            dangerousApps.put(applicationBuffer.getPkg(), applicationBuffer);
        } else if (localName.equals(APPLICATION_TAG_RISKY)) {
            riskyApps.put(applicationBuffer.getPkg(), applicationBuffer);
        } else if (localName.equals(PERMISSIONS_TAG)) {
            applicationBuffer.setExtendedPermissions(permissionsBuffer);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        stringBuilder.append(ch, start, length);
    }

    public Map<String, IllegalApplication> getDangerousApps() {
        return dangerousApps;
    }

    public Map<String, IllegalApplication> getRiskyApps() {
        return riskyApps;
    }

}
