/*
 * Builds the cryptographic material the tests share: RSA key pairs, self-signed X.509 v3
 * certificates with a chosen validity window and key usage, password-protected PKCS#12 files, and
 * RFC 3161 time-stamp tokens answered by TsaLocal. Each call makes new material, so tests that
 * need several signers call claves and certificado several times. Certificate generation and the
 * PKCS#12 store both depend on the BouncyCastle provider, which certificado registers first.
 */
package gva.ideas;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import stubs.TsaLocal;

/**
 * Keys, certificates, PKCS#12 files and time stamps made for the tests of every part.
 */
public class Fixtures {

	/**
	 * Used as both issuer and subject, so every certificate built from it is self-signed.
	 */
	public static final String PERSONA = "CN=NOMBRE APELLIDOS - NIF 12345678Z, GIVENNAME=NOMBRE, SURNAME=APELLIDOS, SERIALNUMBER=12345678Z, C=ES";
	/**
	 * KeyUsage bit flags combined with OR. Passing 0 instead to certificado leaves the KeyUsage
	 * extension out.
	 */
	public static final int FIRMA_Y_CIFRADO = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
	/**
	 * Milliseconds in one day. It is a long, so day counts multiplied by it do not overflow int:
	 * 36500 * 86400000 is 3,153,600,000,000.
	 */
	static final long DIA = 86400000L;

	public static KeyPair claves() throws Exception {
		KeyPairGenerator lObjGenerador = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA keys.
		lObjGenerador.initialize(1024);
		return lObjGenerador.generateKeyPair();
	}

	/** A self-signed certificate valid from pIntDesde to pIntHasta days from now; pIntUsos 0: no KeyUsage. */
	public static X509Certificate certificado(String pStrDN, KeyPair pObjClaves, int pIntUsos, int pIntDesde, int pIntHasta) throws Exception {
		// The "BC" provider must be registered before generate(..., "BC") below and before p12
		// asks for a "BC" KeyStore.
		Utilidades.insertarProveedorBouncy();
		X509V3CertificateGenerator lObjGenerador = new X509V3CertificateGenerator();
		lObjGenerador.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		lObjGenerador.setIssuerDN(new X509Name(pStrDN));
		lObjGenerador.setSubjectDN(new X509Name(pStrDN));
		// An int times the long DIA is computed as a long. For example, pIntDesde -30 sets
		// notBefore thirty days before now.
		lObjGenerador.setNotBefore(new Date(System.currentTimeMillis() + pIntDesde * DIA));
		lObjGenerador.setNotAfter(new Date(System.currentTimeMillis() + pIntHasta * DIA));
		lObjGenerador.setPublicKey(pObjClaves.getPublic());
		lObjGenerador.setSignatureAlgorithm("SHA1WithRSAEncryption");
		// The extension is marked critical, so verifiers must understand it.
		if (pIntUsos != 0) {
			lObjGenerador.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(pIntUsos));
		}
		return lObjGenerador.generate(pObjClaves.getPrivate(), "BC");
	}

	public static X509Certificate certificado(String pStrDN, KeyPair pObjClaves) throws Exception {
		// The default window starts one day back and lasts about a hundred years, so the
		// certificate is already valid now and does not expire during the tests.
		return certificado(pStrDN, pObjClaves, FIRMA_Y_CIFRADO, -1, 36500);
	}

	/** Writes a PKCS#12 file (BouncyCastle's legacy encryption) and returns its path. */
	public static String p12(File pObjDir, KeyPair pObjClaves, X509Certificate pX509, String pStrClave) throws Exception {
		KeyStore lObjAlmacen = KeyStore.getInstance("PKCS12", "BC");
		// load(null, null) initialises an empty store; setKeyEntry would fail on an unloaded
		// KeyStore.
		lObjAlmacen.load(null, null);
		// Single entry under the alias "firma". The key password is the same as the store
		// password.
		lObjAlmacen.setKeyEntry("firma", pObjClaves.getPrivate(), pStrClave.toCharArray(), new Certificate[] { pX509 });
		// createTempFile gives a unique name inside pObjDir, so several devices can sit in the
		// same folder.
		File lObjFichero = File.createTempFile("disp", ".p12", pObjDir);
		try (FileOutputStream lObjSalida = new FileOutputStream(lObjFichero)) {
			lObjAlmacen.store(lObjSalida, pStrClave.toCharArray());
		}
		return lObjFichero.getPath();
	}

	/** An RFC 3161 token (DER) over the data, from the stand-in TSA's generator. */
	public static byte[] sello(byte[] pBytDatos) throws Exception {
		// TsaLocal is started before its responder is used here, whether or not a test has already
		// started it.
		TsaLocal.iniciar(8318);
		TimeStampRequestGenerator lObjPeticion = new TimeStampRequestGenerator();
		// Asking for the certificate makes the TSA put its certificate in the token;
		// SelloTiempoTest reads it through getCertificadoTSA.
		lObjPeticion.setCertReq(true);
		// The message imprint is the SHA-1 digest of the data. The first argument is the object
		// identifier for the imprint's hash algorithm, and it must agree with that digest.
		byte[] lBytPeticion = lObjPeticion.generate("1.3.14.3.2.26", java.security.MessageDigest.getInstance("SHA1").digest(pBytDatos)).getEncoded();
		// Only the token is kept from the response, DER-encoded, so callers can write it to a .tst
		// file or feed it to SelloTiempo.
		return new TimeStampResponse(TsaLocal.responder(lBytPeticion)).getTimeStampToken().getEncoded();
	}
}
