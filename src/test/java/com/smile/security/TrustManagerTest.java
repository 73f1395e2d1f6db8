/*
 * Checks TrustManager.checkServerTrusted against chains built from a PEM test resource. chain
 * pairs the chosen leaf with the CA, and check puts a host name and four address bytes into one
 * InetAddress and runs the check. A case passes when nothing is thrown and fails with
 * CertificateException. The cases cover name, wildcard, address, alternative-name and loopback
 * matches, a self-signed leaf and a 10.x server address.
 */
package com.smile.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * security/cacert.p12 (test resource) trusts "CN=C3 Test CA"; security/c3-certs.pem holds that CA,
 * then leaves it signed: CN=host.invalid, CN=*.example.invalid, CN=203.0.113.7, CN=other.invalid
 * with DNS name host.invalid, a self-signed CN=host.invalid, and CN=localhost.
 */
public class TrustManagerTest {

	/**
	 * These are indexes into the certificates in file order: index 0 is the CA, so each constant
	 * names the leaf at its place in the class comment's list.
	 */
	static final int EXACT = 1, WILDCARD = 2, ADDRESS = 3, ALT_NAME = 4, SELF_SIGNED = 5, LOCALHOST = 6;

	static X509Certificate[] chain(int leaf) throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try (InputStream in = TrustManagerTest.class.getClassLoader().getResourceAsStream("security/c3-certs.pem")) {
			for (Object cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
				certs.add((X509Certificate) cert);
		}
		// The self-signed leaf is sent alone, and every other leaf is followed by the CA.
		return leaf == SELF_SIGNED ? new X509Certificate[] { certs.get(leaf) } : new X509Certificate[] { certs.get(leaf), certs.get(0) };
	}

	static void check(int leaf, String host, int... address) throws Exception {
		byte[] bytes = new byte[4];
		// Only the first four ints are used, and the cast keeps the low eight bits, so 203 becomes
		// the byte -53.
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) address[i];
		new TrustManager(InetAddress.getByAddress(host, bytes)).checkServerTrusted(chain(leaf), "ECDHE_ECDSA");
	}

	@Test
	void c3TrustManager() throws Exception {
		check(EXACT, "host.invalid", 203, 0, 113, 7);
		assertThrows(CertificateException.class, () -> check(SELF_SIGNED, "host.invalid", 203, 0, 113, 7));
	}

	@Test
	void hostNameRules() throws Exception {
		check(WILDCARD, "a.example.invalid", 203, 0, 113, 7);
		// The bare parent name passes the wildcard certificate, while badexample.invalid further
		// down does not.
		check(WILDCARD, "example.invalid", 203, 0, 113, 7);
		check(ADDRESS, "elsewhere.invalid", 203, 0, 113, 7);
		check(ALT_NAME, "host.invalid", 203, 0, 113, 7);
		check(LOCALHOST, "loopback.invalid", 127, 0, 0, 1);
		assertThrows(CertificateException.class, () -> check(WILDCARD, "badexample.invalid", 203, 0, 113, 7));
		assertThrows(CertificateException.class, () -> check(EXACT, "other.invalid", 203, 0, 113, 8));
	}

	@Test
	void siteLocalServerIsChecked() throws Exception {
		check(EXACT, "host.invalid", 10, 1, 2, 3);
		assertThrows(CertificateException.class, () -> check(SELF_SIGNED, "host.invalid", 10, 1, 2, 3));
		assertThrows(CertificateException.class, () -> check(EXACT, "other.invalid", 10, 1, 2, 3));
	}
}
