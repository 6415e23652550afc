package es.dravaza.conanmobile.analysis;

import android.util.Xml;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.common.ComLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * XML builder.
 *
 */
public class AnalysisXMLBuilder {
  private static final String LOGTAG = "Análisis; XMLBuilder";
  private static final String NAMESPACE = "";
  private static final String ROOT_TAG_IDENTIFIER = "osValues";
  private static final String ROOT_TAG_SETTINGS = "settings";
  private static final String ROOT_TAG_APPLICATIONS = "applications";
  private static final String ROOT_TAG_DEVICE = "deviceState";
  private static final String ROOT_TAG = "test";
  private static final String APPLICATION_TAG = "application";
  private static final String APPLICATION_ATTRIBUTE_SUID = "sharedUserId";
  private static final String APPLICATION_ATTRIBUTE_INSTALLER = "installer";
  private static final String APPLICATION_ATRIBUTE_PACKAGE = "package";
  private static final String APPLICATION_ATRIBUTE_VERSION_CODE = "versioncode";
  private static final String CERT_TAG = "cert";
  private static final String APPLICATION_HASH = "hash";
  private static final String ATTRIB_VALUE = "value";

  /**
   * Builds the analysis request XML.
   *
   * @param deviceIdentificationMap device identification.
   * @param scoreMap device score configuration.
   * @param appointments complete apps information list.
   *
   * @return an xml with the input parameters to compare with server info.
   */
  public static final String buildXml(
      final Map<String, String> deviceIdentificationMap,
      final Map<String, String> scoreMap,
      final Map<String, Application> appointments) {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();

    // Any exception while writing makes buildXml return null instead of throwing. Callers pass the
    // result straight on to the REST request.
    try {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);

      serializer.startTag(NAMESPACE, ROOT_TAG);

      // Layout is test > deviceState > (settings, osValues), with applications as a sibling of
      // deviceState. Settings are always written before osValues.
      serializer.startTag(NAMESPACE, ROOT_TAG_DEVICE);
      buildSettingXML(scoreMap, serializer);
      buildIdentifierXML(deviceIdentificationMap, serializer);
      serializer.endTag(NAMESPACE, ROOT_TAG_DEVICE);

      buildApplicationsXML(appointments, serializer);

      serializer.endTag(NAMESPACE, ROOT_TAG);

      serializer.endDocument();
    } catch (Exception e) {
      ComLog.e(LOGTAG, "Problemas creando XML", e);
      return null;
    }

    return writer.toString();
  }

  /**
   * Adds the device OS identification values to the XML.
   *
   * @param deviceValues device OS report values.
   * @param serializer serializer
   *
   * @throws IllegalArgumentException possible exception
   * @throws IllegalStateException possible exception
   * @throws IOException possible exception
   */
  private static final void buildIdentifierXML(
      final Map<String, String> deviceValues,
      final XmlSerializer serializer)
          throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(NAMESPACE, ROOT_TAG_IDENTIFIER);

    Set<Map.Entry<String, String>> entries = deviceValues.entrySet();
    for (Map.Entry<String, String> e : entries) {
      // Map keys become element names, so each key must be a valid XML name. For example, key
      // "model" with value "X" gives <model value="X" />.
      serializer.startTag(NAMESPACE, e.getKey())
        .attribute(NAMESPACE, ATTRIB_VALUE, e.getValue())
        .endTag(NAMESPACE, e.getKey());
    }

    serializer.endTag(NAMESPACE, ROOT_TAG_IDENTIFIER);
  }

  /**
   * Build the informations used to obtain a report with the current device state.
   *
   * @param scoreMap device scores items.
   * @param serializer serializer
   *
   * @throws IllegalArgumentException possible exception
   * @throws IllegalStateException possible exception
   * @throws IOException possible exception
   */
  private static final void buildSettingXML(
      final Map<String, String> scoreMap,
      final XmlSerializer serializer)
          throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(NAMESPACE, ROOT_TAG_SETTINGS);

    // scoreMap may be null, as the unitary analysis passes null. An empty settings element is
    // still written. deviceValues has no such check.
    if (scoreMap != null) {
      Set<Map.Entry<String, String>> entries = scoreMap.entrySet();
      for (Map.Entry<String, String> e : entries) {
        serializer.startTag(NAMESPACE, e.getKey())
          .attribute(NAMESPACE, ATTRIB_VALUE, e.getValue())
          .endTag(NAMESPACE, e.getKey());
      }
    }

    serializer.endTag(NAMESPACE, ROOT_TAG_SETTINGS);
  }

  /**
   * Add the installed applications tag to the XML.
   *
   * @param applications data with the whole installed applications.
   * @param serializer to be added to the XML.
   *
   * @throws IllegalArgumentException application error.
   * @throws IllegalStateException application error.
   * @throws IOException application error.
   */
  private static final void buildApplicationsXML(
      final Map<String, Application> applications,
      final XmlSerializer serializer)
     throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(NAMESPACE, ROOT_TAG_APPLICATIONS);

    for (Application name : applications.values()) {
      serializer.startTag(NAMESPACE, APPLICATION_TAG)
      .attribute(NAMESPACE, APPLICATION_ATRIBUTE_PACKAGE, name.getPkg())
      .attribute(NAMESPACE, APPLICATION_ATRIBUTE_VERSION_CODE,
          String.valueOf(name.getVersionCode()))
      .attribute(NAMESPACE, APPLICATION_ATTRIBUTE_INSTALLER, 
          (name.getPackageInstaller() == null) ? "" : name.getPackageInstaller())
      .attribute(NAMESPACE, APPLICATION_ATTRIBUTE_SUID, 
          (name.getSharedUserId() == null) ? "" : name.getSharedUserId());

      // Each certificate hash gets its own cert element. The collection must not be null.
      Collection<String> hashSet = name.getCertsSHA1();

      for (String hash : hashSet) {
        serializer.startTag(NAMESPACE, CERT_TAG)
          .text(hash).endTag(NAMESPACE, CERT_TAG);
      }

      // The hash element is left out entirely when the APK hash is null or empty.
      if (name.getApkHash() != null && !"".equals(name.getApkHash())) {
        serializer.startTag(NAMESPACE, APPLICATION_HASH).text(name.getApkHash())
        .endTag(NAMESPACE, APPLICATION_HASH);
      }

      serializer.endTag(NAMESPACE, APPLICATION_TAG);
    }

    serializer.endTag(NAMESPACE, ROOT_TAG_APPLICATIONS);
  }
}
