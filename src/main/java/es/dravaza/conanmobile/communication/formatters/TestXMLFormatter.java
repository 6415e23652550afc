/*
 * Serializes a device-state map and a list of applications, with their logged connections, into
 * one XML string built by string concatenation. getIpTest is the entry point: it wraps the output
 * of buildDeviceStateXML and then buildApplicationsXML in a test root. buildApplicationsXML calls
 * appendReasons for each connection. Only reason text passes through the subs/newSubs replacement;
 * every other value is written as its string form, so a null becomes the text "null". The class
 * holds only static data and cannot be instantiated, so every method works from its arguments and
 * these shared constants.
 */
package es.dravaza.conanmobile.communication.formatters;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;

import java.util.List;
import java.util.Map;

/**
 * Clase encargada de emitir un xml con la estructura correspondiente al proceso de las IP's.
 */
public final class TestXMLFormatter {

    private static final String APPLICATION_ATRIBUTE_PACKAGE = "package";
    private static final String APPLICATION_ATTRIBUTE_INSTALLER = "installer";
    private static final String APPLICATION_ATTRIBUTE_SUID = "sharedUserId";

    private static final String APPLICATION_ATRIBUTE_VERSION_CODE = "versioncode";
    private static final String APPLICATION_HASH = "hash";

    private static final String APPLICATION_TAG = "application";
    private static final String ROOT_TAG_APPLICATIONS = "applications";
    private static final String OPEN_TAG_BAR = "</";
    private static final String OPEN_TAG = "<";
    private static final String CLOSE_TAG = ">";
    private static final String CLOSE_TAG_BAR = "/>";
    private static final String CERT_TAG = "cert";
    private static final String EQUALS = "=";
    private static final String SPACE = " ";
    private static final String ROOT_TAG_TEST = "test";
    private static final String ATTRIBUTE_IP_ADDRESS = "address";
    private static final String ATTRIBUTE_IP_DATETIME = "datetime";
    private static final String ATTRIBUTE_IP_CONNECTION_PORT = "connectionPort";
    private static final String ATTRIBUTE_IP_REPUTATION_PORTS = "reputationPorts";
    private static final String TAG_IP = "ip";
    private static final String TAG_IP_FILE = "ipFile";
    private static final String TAG_IP_GROUP = "ips";
    private static final String TAG_REASON = "reason";
    private static final String TAG_REASON_GROUP = "reasons";
    private static final String ROOT_TAG_DEVICE_STATE = "deviceState";

    public static final String PLAY_ERROR_CODE = "play_error";
    public static final String KEY_CONNECTION_ERROR = "connectionError";

    // Identificadores de los conjuntos de aplicaciones.
    public static final String APPLICATIONS_SET_CLIENT_UPDATE = "clientUpdateApps";
    public static final String APPLICATIONS_SET_SERVER_UPDATE = "serverUpdateApps";
    public static final String APPLICATIONS_SET_UNKNOWN_VERSION = "unknownVersionApp";
    public static final String APPLICATIONS_SET_DANGEROUS = "dangerousApp";
    public static final String APPLICATIONS_SET_RISKY = "riskyApp";
    public static final String APPLICATIONS_SET_NO_INFO = "noInfoApplications";

    /**
     * Prefix for each device value, so a model of X is written as <model value = "X"/>.
     */
    private static final String SETTING_KEY_VALUE = "value = ";

    /**
     * Parallel arrays used by appendReasons: subs[i] is replaced with newSubs[i], in index order.
     * Any pair added must sit at the same index in both arrays. The & entry must stay first, so
     * that entities produced by later pairs are not escaped a second time.
     */
    private static String[] subs = new String[] {"&"};
    private static String[] newSubs = new String[] {"&amp;"};

    private TestXMLFormatter() {

    }

    /**
     * Produces <test><deviceState>…</deviceState><applications>…</applications></test>; ipFile is
     * passed through and repeated in every ipFile element.
     */
    public static String getIpTest(Map<String, String> phoneState, List<Application> apps, long ipFile) {

        StringBuilder requestBuilder = new StringBuilder();

        requestBuilder.append("<" + ROOT_TAG_TEST + ">");
        requestBuilder.append(buildDeviceStateXML(phoneState));
        requestBuilder.append(buildApplicationsXML(apps, ipFile));
        requestBuilder.append("</" + ROOT_TAG_TEST + ">");

        return requestBuilder.toString();
    }

    /**
     * Genera un xml con los datos del estado del dispositivo.
     * @param device Valores del dispositivo.
     * 
     * @return Estado del dispositivo serializado en xml.
     */
    private static String buildDeviceStateXML(Map<String, String> device) {
        StringBuilder xmlage = new StringBuilder();

        xmlage.append(OPEN_TAG + ROOT_TAG_DEVICE_STATE + CLOSE_TAG);
        xmlage.append("<osValues>");
        // A null map still yields an empty <osValues></osValues> block. For a present map, every
        // key except the two hashes is always written, and a missing one prints value = "null"
        // because concatenating a null gives that text.
        if (null != device) {
            xmlage.append("<model " + SETTING_KEY_VALUE + '"' + device.get("model") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<supportedApiLevel " + SETTING_KEY_VALUE + '"' + device.get("supportedApiLevel") + '"' + CLOSE_TAG_BAR);
            // serialNumberHash and wifiMacHash are written only when the key exists, so a key that
            // is present but mapped to null still produces value = "null".
            if (device.containsKey("serialNumberHash")) {
                xmlage.append("<serialNumberHash " + SETTING_KEY_VALUE + '"' + device.get("serialNumberHash") + '"' + CLOSE_TAG_BAR);
            }
            if (device.containsKey("wifiMacHash")) {
                xmlage.append("<wifiMacHash " + SETTING_KEY_VALUE + '"' + device.get("wifiMacHash") + '"' + CLOSE_TAG_BAR);
            }
            xmlage.append("<romFingerPrint " + SETTING_KEY_VALUE + '"' + device.get("romFingerPrint") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<brand " + SETTING_KEY_VALUE + '"' + device.get("brand") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<incremental " + SETTING_KEY_VALUE + '"' + device.get("incremental") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<kernel " + SETTING_KEY_VALUE + '"' + device.get("kernel") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<operatingSystemVersion " + SETTING_KEY_VALUE + '"' + device.get("operatingSystemVersion") + '"' + CLOSE_TAG_BAR);
            xmlage.append("<romIdentifier " + SETTING_KEY_VALUE + '"' + device.get("romIdentifier") + '"' + CLOSE_TAG_BAR);
        }
        xmlage.append("</osValues>");
        xmlage.append(OPEN_TAG_BAR + ROOT_TAG_DEVICE_STATE + CLOSE_TAG);

        return xmlage.toString();
    }

    /**
     * Genera un xml con las aplicaciones instaladas.
     * 
     * @param applications Aplicaciones a serializar.
     * @param ipFile Fichero de las ip
     * @return Las aplicaciones instaladas serializadas en xml.
     */
    private static String buildApplicationsXML(List<Application> applications, long ipFile) {

        StringBuilder xmlage = new StringBuilder();

        xmlage.append(OPEN_TAG + ROOT_TAG_APPLICATIONS + CLOSE_TAG);

        // Each application becomes an application tag with package, versioncode, sharedUserId and
        // installer attributes. Inside it come its cert elements, an optional hash, and an
        // optional ips group, followed by the closing tag.
        for (Application application : applications) {

            xmlage.append(OPEN_TAG + APPLICATION_TAG + SPACE +

            APPLICATION_ATRIBUTE_PACKAGE + EQUALS + "\"" + application.getPkg() + "\"" + SPACE +

            APPLICATION_ATRIBUTE_VERSION_CODE + EQUALS + "\"" + application.getVersionCode() + "\"" + SPACE +

            APPLICATION_ATTRIBUTE_SUID + EQUALS + "\"" + application.getSharedUserId() + "\"" + SPACE +

            APPLICATION_ATTRIBUTE_INSTALLER + EQUALS + "\"" + application.getPackageInstaller() + "\"" + CLOSE_TAG);

            // Un elemento cert por cada certificado
            for (String certHash : application.getCertsSHA1()) {
                xmlage.append(OPEN_TAG + CERT_TAG + CLOSE_TAG + certHash + OPEN_TAG_BAR + CERT_TAG + CLOSE_TAG);
            }

            // If the apk hash is "error while getting hash", something went wrong when getting the apk and no hash is sent
            if (!"error while getting hash".equals(application.getApkHash())) {
                xmlage.append(OPEN_TAG + APPLICATION_HASH + CLOSE_TAG + application.getApkHash() + OPEN_TAG_BAR + APPLICATION_HASH + CLOSE_TAG);
            }

            // The ips group is emitted only for a non-null connection list; an empty list gives
            // <ips></ips>.
            if (null != application.getConnections()) {

                xmlage.append(OPEN_TAG + TAG_IP_GROUP + CLOSE_TAG);

                for (ConnectionLogAction conn : application.getConnections()) {

                    // The same ipFile value comes before every ip element, as its sibling inside
                    // ips, so n connections yield n identical ipFile elements.
                    xmlage.append(OPEN_TAG + TAG_IP_FILE + CLOSE_TAG + ipFile + OPEN_TAG_BAR + TAG_IP_FILE + CLOSE_TAG);

                    // The reputationPorts attribute appears only when getReputationPorts is
                    // non-null. Otherwise the tag ends with a space before >, as in <ip
                    // address="h" datetime="t" connectionPort="p" >. An empty string still gives
                    // reputationPorts="".
                    xmlage.append(OPEN_TAG + TAG_IP + SPACE + ATTRIBUTE_IP_ADDRESS + EQUALS + '"' + conn.getHumanHost() + '"' + SPACE
                            + ATTRIBUTE_IP_DATETIME + EQUALS + '"' + conn.getTime() + '"' + SPACE + ATTRIBUTE_IP_CONNECTION_PORT + EQUALS + '"'
                            + conn.getHumanPort() + '"' + SPACE + (conn.getReputationPorts() == null ? "" : ATTRIBUTE_IP_REPUTATION_PORTS + EQUALS
                                    + '"' + safePorts(conn.getReputationPorts()) + '"') + CLOSE_TAG);

                    // The reasons group is nested inside the ip element, which is closed only
                    // after the group ends.
                    xmlage.append(OPEN_TAG + TAG_REASON_GROUP + CLOSE_TAG);

                    appendReasons(conn, xmlage);

                    xmlage.append(OPEN_TAG_BAR + TAG_REASON_GROUP + CLOSE_TAG);
                    xmlage.append(OPEN_TAG_BAR + TAG_IP + CLOSE_TAG);
                }

                xmlage.append(OPEN_TAG_BAR + TAG_IP_GROUP + CLOSE_TAG);

            }
            xmlage.append(OPEN_TAG_BAR + APPLICATION_TAG + CLOSE_TAG);
        }

        xmlage.append(OPEN_TAG_BAR + ROOT_TAG_APPLICATIONS + CLOSE_TAG);

        return xmlage.toString();
    }

    /**
     * Returns "" for null or empty input and the input unchanged otherwise. Because the only
     * caller already excludes null, the result equals the argument.
     */
    private static String safePorts(String string) {
        if (string == null || "".equals(string)) {
            return "";
        }

        return string;
    }

    /**
     * Escribe en el StringBuilder todos los motivos de la ip sospechosa.
     * Los caracteres & se escapan antes de escribir cada motivo.
     * 
     * @param connectionLogAction Conexión cuyos motivos se escriben.
     * @param xmlage StringBuilder al que escribir.
     */
    private static void appendReasons(ConnectionLogAction connectionLogAction, StringBuilder xmlage) {
        // Each ';'-separated part becomes one reason element. For example "a;b&c" gives
        // <reason>a</reason><reason>b&amp;c</reason>. String.split drops trailing empty parts, so
        // "a;" gives one element, while "" gives one empty element.
        String[] reasons = connectionLogAction.getReason().split(";");

        for (String reason : reasons) {

            String str = reason;

            // Replacements run in array order on the running result, so with the current single
            // pair "a&b" becomes "a&amp;b".
            for (int i = 0; i < subs.length; i++) {
                str = str.replace(subs[i], newSubs[i]);
            }

            xmlage.append(OPEN_TAG + TAG_REASON + CLOSE_TAG + str + OPEN_TAG_BAR + TAG_REASON + CLOSE_TAG);
        }
    }

}
