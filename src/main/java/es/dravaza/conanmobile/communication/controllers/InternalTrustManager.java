/*
 * Decides whether a server certificate chain is accepted. The chain must pass PKIX validation
 * against anchors taken from a BKS keystore loaded from the /assets/app resource, and the leaf's
 * public key must match the pins in CommunicationController. The constructor loads the keystore
 * before building PKIXParameters from its certificates, so that order must hold. For the pin
 * check, the SHA-1 and SHA-256 hex digests of the key pass through hinderCert1 and hinderCert256
 * and are compared with PINS_1 and PINS_256. Client chains are always rejected.
 */
package es.dravaza.conanmobile.communication.controllers;

import es.dravaza.conanmobile.utils.HashUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class InternalTrustManager implements X509TrustManager {

	private final transient CertificateFactory certFactory;
	private transient CertPathValidator validator;
	private final transient PKIXParameters pkixParameters;
	private final transient List<String> pins = new ArrayList<>();
	private transient KeyStore trustStore;

	public InternalTrustManager(List<String> sha1Pins, List<String> sha256Pins) throws CertificateException {
		pins.addAll(sha1Pins);
		pins.addAll(sha256Pins);

		trustStore = getTrustStore();
		certFactory = CertificateFactory.getInstance("X509");

		try {
			// A missing PKIX implementation becomes a CertificateException, the only checked
			// exception the constructor declares.
			validator = CertPathValidator.getInstance("PKIX");
		} catch (NoSuchAlgorithmException nsae) {
			throw new CertificateException("Error nsae: " + nsae.getLocalizedMessage());
		}

		pkixParameters = getPKIXParameters();
	}

	private KeyStore getTrustStore() {
		BufferedInputStream in = null;
		try {
			// This assigns the field as well as returning it. Any load error becomes an unchecked
			// AssertionError, so construction cannot continue without the keystore.
			trustStore = KeyStore.getInstance("BKS");
			in = new BufferedInputStream(getClass().getResourceAsStream("/assets/app"));
			trustStore.load(in, "passclaves".toCharArray());
			in.close();
			return trustStore;
		} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | FileNotFoundException e) {
			throw new AssertionError(e);
		} catch (IOException e) {
			throw new AssertionError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private PKIXParameters getPKIXParameters() {
		try {
			HashSet<TrustAnchor> trustAnchors = new HashSet<>();
			// Each alias with a certificate becomes an anchor without name constraints, and
			// aliases whose getCertificate returns null are skipped. An empty anchor set makes the
			// PKIXParameters constructor throw InvalidAlgorithmParameterException, which is turned
			// into an AssertionError.
			for (Enumeration<String> en = trustStore.aliases(); en.hasMoreElements(); ) {
				String alias = en.nextElement();
				X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);
				if (cert != null) {
					trustAnchors.add(new TrustAnchor(cert, null));
				}
			}
			PKIXParameters params = new PKIXParameters(trustAnchors);
			// With revocation off, validation makes no CRL or OCSP checks.
			params.setRevocationEnabled(false);
			return params;
		} catch (InvalidAlgorithmParameterException | KeyStoreException iape) {
			throw new AssertionError(iape);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			// A chain that fails PKIX validation gives null here and is rejected before any pin is
			// computed.
			X509Certificate anchor = getAnchor(chain);
			if (anchor == null) {
				throw new CertificateException("No anchor found");
			}

			// Both derived lists must equal their constants, and a mismatch in either throws. Only
			// chain[0] is pinned.
			if (!(hinderCert1(getPin(chain[0], "SHA1")).equals(CommunicationController.PINS_1) &&
					hinderCert256(getPin(chain[0], "SHA-256")).equals(CommunicationController.PINS_256))) {
				throw new CertificateException("No se ha encontrado una CA confiable en la cadena");
			}
		} catch (NoSuchAlgorithmException ssee) {
			throw new CertificateException("No se puede acceder a SHA1" + ssee.getLocalizedMessage());
		}
	}

	public static String byteArrayToString(byte[] ba) {
		StringBuilder hex = new StringBuilder(ba.length * 2);
		for (byte b : ba) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, leaving
			// two lowercase digits with any leading zero kept. For example, byte 0x0A gives 266,
			// then "10a", then "0a"; byte -1 gives 511, then "1ff", then "ff".
			hex.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
		}

		return hex.toString();
	}

	private String getPin(X509Certificate c, String algo) throws NoSuchAlgorithmException {
		// Digests the encoded public key rather than the whole certificate, so a reissued
		// certificate with the same key gives the same pin.
		byte[] rawCrt = c.getPublicKey().getEncoded();
		MessageDigest sha1 = MessageDigest.getInstance(algo);
		byte[] rawSha1 = sha1.digest(rawCrt);
		return byteArrayToString(rawSha1);
	}

	private X509Certificate getAnchor(X509Certificate[] rawChain)
			throws CertificateException {
		try {
			CertPath certPath = certFactory
					.generateCertPath(Arrays.asList(rawChain));
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator
					.validate(certPath, pkixParameters);
			// The anchor only signals success: checkServerTrusted tests it for null and does not
			// otherwise use it.
			return result == null ? null : result.getTrustAnchor()
					.getTrustedCert();
		} catch (CertPathValidatorException cse) {
			return null;
		} catch (InvalidAlgorithmParameterException iape) {
			throw new CertificateException(iape);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	private static List<String> hinderCert1(String hash) {
		// Runs the bytes of the hex pin through HashUtils.stringtoSHA1, reverses the result and
		// cuts it into two-character chunks; e.g. "abcd" reverses to "dcba" and gives ["dc",
		// "ba"]. With an odd length, the last character stays in auxPattern and is dropped.
		hash = HashUtils.stringtoSHA1(hash.getBytes());
		String reversedHash = new StringBuilder(hash).reverse().toString();
		List<String> patterns = new ArrayList<>();
		String auxPattern = "";
		for (int i = 0; i < reversedHash.length(); i++) {
			if (i % 2 != 0) {
				auxPattern += reversedHash.charAt(i);
				patterns.add(auxPattern);
				auxPattern = "";
			} else {
				auxPattern += reversedHash.charAt(i);
			}
		}
		return patterns;
	}

	private static List<String> hinderCert256(String hash) {
		// Applies the same reverse-and-pair steps as hinderCert1 to the output of
		// HashUtils.stringtoSHA256.
		hash = HashUtils.stringtoSHA256(hash.getBytes());
		String reversedHash = new StringBuilder(hash).reverse().toString();
		List<String> patterns = new ArrayList<>();
		String auxPattern = "";
		for (int i = 0; i < reversedHash.length(); i++) {
			if (i % 2 != 0) {
				auxPattern += reversedHash.charAt(i);
				patterns.add(auxPattern);
				auxPattern = "";
			} else {
				auxPattern += reversedHash.charAt(i);
			}
		}
		return patterns;
	}
}
