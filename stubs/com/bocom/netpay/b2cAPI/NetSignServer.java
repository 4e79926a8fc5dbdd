/*
 * Stand-in for the bank's client library (signing): real RSA signatures with java.security over
 * the PKCS12 key store at BOCOMSetting.KeyStorePath. Signatures travel as Base64 text bytes.
 */
package com.bocom.netpay.b2cAPI;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

public class NetSignServer {

	private byte[] plainText;
	private int lastErrnum;

	public void NSSetPlainText(byte[] plain) {
		plainText = plain;
	}

	/** Signs the plain text with the key whose certificate subject is dn. */
	public byte[] NSDetachedSign(String dn) {
		try {
			KeyStore ks = keyStore();
			for (String alias : Collections.list(ks.aliases())) {
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				if (cert.getSubjectX500Principal().equals(new X500Principal(dn))) {
					Signature s = Signature.getInstance("SHA256withRSA");
					s.initSign((PrivateKey) ks.getKey(alias,
							BOCOMSetting.KeyStorePassword.toCharArray()));
					s.update(plainText);
					lastErrnum = 0;
					return Base64.getEncoder().encode(s.sign());
				}
			}
		} catch (Exception e) {
			System.out.println("NSDetachedSign: " + e);
		}
		lastErrnum = -1;
		return null;
	}

	/** Succeeds when a certificate in the key store verifies sign over plain. */
	public void NSDetachedVerify(byte[] sign, byte[] plain) {
		lastErrnum = -1;
		try {
			byte[] signature = Base64.getDecoder().decode(sign);
			KeyStore ks = keyStore();
			for (String alias : Collections.list(ks.aliases())) {
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(ks.getCertificate(alias));
				s.update(plain);
				if (s.verify(signature)) {
					lastErrnum = 0;
					return;
				}
			}
		} catch (Exception e) {
			System.out.println("NSDetachedVerify: " + e);
		}
	}

	public int getLastErrnum() {
		return lastErrnum;
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(BOCOMSetting.KeyStorePath)) {
			ks.load(in, BOCOMSetting.KeyStorePassword.toCharArray());
		}
		return ks;
	}
}
