/*
 * Declares an HTTPS client contract for subscribing, cancelling a subscription, fetching a
 * blacklist and sending raw requests, together with constants shared by its collaborators. The
 * constants are string keys for request fields and configuration, the pin lists that
 * InternalTrustManager checks, and the cipher and protocol allowlists that InternalSocketFactory
 * applies. Most methods take their request fields as a map of strings plus a separate body string,
 * and retrieveBlacklist also takes a Progressable.
 */
package es.dravaza.conanmobile.communication.controllers;

import es.dravaza.conanmobile.common.Progressable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public interface CommunicationController {
	public static final String PUT_WIFI = "wifiMacHash";
	public static final String PUT_SERIAL = "serialNumberHash";
	public static final String POST_MODEL = "model";
	public static final String POST_BRAND = "brand";
	public static final String BUILD_INCRIMENTAL = "incremental";
	public static final String BUILD_ROM_ID = "romIdentifier";
	public static final String BUILD_ROM_FINGER_PRINT = "romFingerPrint";
	public static final String BUILD_KERNEL = "kernel";
	public static final String BUILD_OPERATING_SYSTEM = "operatingSystemVersion";
	public static final String BUILD_API_LEVEL = "supportedApiLevel";

	public static final String POST_GCM_ID = "gcmId";
	public static final String POST_SERIAL = "serialHash";
	public static final String POST_LAST_HASH = "blacklistHash";
	public static final String POST_CONTROL = "control";
	public static final String POST_MAC = "wifiHash";

	public static final String KEY_BLACKLIST_URL = "blacklist.file";
	public static final String KEY_SENDER_ID = "gcm.sender_id";
	public static final String KEY_GCM_SUBS ="gcm.server.subscription";
	public static final String KEY_GCM_REMOVAL = "gcm.server.cancellation";
	public static final String KEY_CONNECTION_TIMEOUT = "connectionTimeout";


	/**
	 * Expected server key pins, as hex byte pairs.
	 */
	static final List<String> PINS_1 = new ArrayList<>(Arrays.asList("57", "60", "5c", "22", "a2", "cc",
			"a4", "88", "3a", "3a", "88", "b2", "91", "2c", "be", "32", "58", "64", "c5", "9b"));
	/**
	 * checkServerTrusted compares these lists in order, entry by entry, with the chunk lists
	 * derived from the server's leaf key. PINS_1 holds 20 entries and PINS_256 holds 32, and
	 * changing any entry changes which servers are accepted.
	 */
	static final List<String> PINS_256 = new ArrayList<>(Arrays.asList("cf", "5b", "59", "dc", "cc", "4e",
			"04", "8d", "e0", "6f", "8f", "5b", "61", "db", "97", "84", "aa", "a3", "7a", "f7", "01", "e4",
			"8d", "b4", "65", "87", "7c", "d8", "b9", "5a", "87", "81"));

	static final String DEFAULT_BLACKLIST = "blacklist.tmp";
	/**
	 * InternalSocketFactory enables these in this order and drops any the platform does not
	 * support; if none are supported, it falls back to the platform's own list.
	 */
	static final String[] ENABLED_CIPHERS = {
			"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
			"TLS_ECDHE_RSA_WITH_RC4_128_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA"};
	/**
	 * Only versions the socket itself supports are enabled, and unlike the ciphers there is no
	 * fallback, so a socket without TLSv1.2 gets an empty protocol list.
	 */
	static final String[] ENABLED_PROTOCOLS = {"TLSv1.2"};
	public static final String UP_TO_DATE_RESPONSE = "Up to date";

	public int cancelSubscription(Map<String, String> post, String putString);

	String retrieveBlacklist(Map<String, String> post, String cafFileName, String errorChangingRequest, Progressable context);

	int subscribe(Map<String, String> post, String putString);

	void closeAllConnections();

	HttpsURLConnection sendAndGetResponse(String method, String cafFileName, String putString);

	int sendPut(String uri, String putString);
}
