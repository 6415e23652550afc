/*
 * Checks the security profile's probe rules and the XML parsers' edge cases under Robolectric. The
 * probe test writes device settings through the application's content resolver. probe() then
 * parses the bundled profile, purges it and probes it against a freshly built activity, returning
 * a map from option key to the failing value. The other tests feed inline XML through a plain SAX
 * reader to the profile and permission handlers. They check what the handlers keep for text
 * values, unknown danger levels and unknown risk levels.
 */
package es.dravaza.conanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import es.dravaza.conanmobile.permissions.beans.PermissionDescriptor;
import es.dravaza.conanmobile.permissions.parsers.PermissionXMLHandler;
import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.loaders.settings.ProfileProber;
import es.dravaza.conanmobile.securityprofile.parsers.SecurityProfileParser;
import es.dravaza.conanmobile.securityprofile.parsers.SecurityProfileXMLHandler;

/** The security profile's probe rules and the data parsers' edge cases. */
@RunWith(RobolectricTestRunner.class)
public class ProbeRulesTest {

    /**
     * Application-wide resolver; the Settings puts in the tests go through it, and probe() reads
     * the same application's settings, so each put is seen by the next probe.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void device() {
        // Runs before every test, so whatever it sets comes before the puts a test makes
        // afterwards and is overwritten by them.
        Stubs.device();
    }

    /**
     * Parses and purges the profile anew on every call, so a second call in one test sees the
     * settings written since the first; as the assertions expect, only keys whose value breaks
     * their rule appear in the map.
     */
    private Map<String, String> probe() {
        List<ConfigurationOption> profile = ProfileProber.purgeProfile(
                SecurityProfileParser.parseSecurityProfileFile(RuntimeEnvironment.getApplication()));
        // A new activity is built and set up for each probe.
        return new ProfileProber(RuntimeEnvironment.getApplication()).probeProfile(profile, true,
                Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void observersReportOnlyValuesOutsideTheirRuleInTheirApiRangeAndNotHidden() {
        // These values pass or are skipped. ADB off and a 30000 ms timeout meet their rules, while
        // auto_time is hidden and unknown_sources lies outside its API range (maxLevel 25), so
        // both stay out whatever their value.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 0);
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        Map<String, String> passing = probe();
        assertFalse(passing.containsKey("adb"));
        assertFalse(passing.containsKey("screen_timeout"));
        assertFalse("hidden", passing.containsKey("auto_time"));
        assertFalse("maxLevel 25", passing.containsKey("unknown_sources"));

        // Only ADB and the timeout change, so the second probe must report them with their raw
        // values as strings; lock is reported as NONE on this stubbed device.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        Map<String, String> failing = probe();
        assertEquals("1", failing.get("adb"));
        assertEquals("600000", failing.get("screen_timeout"));
        assertEquals("NONE", failing.get("lock"));
    }

    @Test
    public void correctValuesCompareAsTheirOperationSays() {
        // MIN_ALLOWED with 1 rejects 0 and accepts 1, and MAX_ALLOWED with 4 accepts 4 and rejects
        // 5, so both bounds are inclusive.
        ConfigurationOption.CorrectValue<Integer> min =
                new ConfigurationOption.CorrectValue<>(1, ConfigurationOption.Operation.MIN_ALLOWED);
        assertFalse(min.isOk(0));
        assertTrue(min.isOk(1));
        ConfigurationOption.CorrectValue<Integer> max =
                new ConfigurationOption.CorrectValue<>(4, ConfigurationOption.Operation.MAX_ALLOWED);
        assertTrue(max.isOk(4));
        assertFalse(max.isOk(5));
    }

    /**
     * Runs a handler over an XML string with a plain SAX reader, so each handler is tested without
     * the app's files or resources.
     */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void parsersKeepTextValuesAndMarkUnknownRiskLevels() throws Exception {
        SecurityProfileXMLHandler profile = new SecurityProfileXMLHandler();
        // The Observer's expected value is the text on rather than a number, and the Operation
        // carries an unknown dangerLevel BOGUS and a minLevel of 40.
        parse(profile, "<SecurityProfile><Observer name=\"n\" provider=\"Settings$Global\" field=\"ADB_ENABLED\""
                + " server_key=\"k\" dangerLevel=\"DANGEROUS\"><CorrectValue><Equals>on</Equals></CorrectValue></Observer>"
                + "<Operation id=\"root_check\" name=\"root_check\" server_key=\"r\" dangerLevel=\"BOGUS\" minLevel=\"40\"/>"
                + "</SecurityProfile>");
        List<ConfigurationOption> options = profile.getConfigurations();
        // The text is kept as written, the unknown danger level comes back as null, and API 35
        // counts as outside a range that starts at 40.
        assertEquals("on", options.get(0).getCheck().getData());
        assertEquals(null, options.get(1).getDangerLevel());
        assertFalse(options.get(1).deviceInApi(35));

        PermissionXMLHandler permissions = new PermissionXMLHandler();
        // Permission a has the non-numeric securityLvl x, and permission b has the unknown
        // dravazaSecurityLvl SEVERE.
        parse(permissions, "<permissions><permission name=\"a\" dravazaSecurityLvl=\"HIGH\" securityLvl=\"x\"/>"
                + "<permission name=\"b\" dravazaSecurityLvl=\"SEVERE\" securityLvl=\"1\"/></permissions>");
        List<PermissionDescriptor> parsed = permissions.getPermissions();
        // HIGH still maps to 0 although securityLvl x cannot be read as a number, and the unknown
        // SEVERE maps to -1.
        assertEquals(0, parsed.get(0).getSecurityDravaza());
        assertEquals(-1, parsed.get(1).getSecurityDravaza());
    }
}
