/*
 * Exercises signing and checking round trips. A DispositivoPKI opened from a freshly written
 * PKCS#12 file signs data, and DatoPKI and MensajeFirmado check those signatures against the
 * matching Certificado. The key pair, device and certificate are built once in preparar and shared
 * by the tests. CMS structures built directly with BouncyCastle's generator show that checks
 * reject another signer, a structure with no embedded certificate, or other data. Signed messages
 * are also carried through an XML file and a base64 PKCS#7 string and read back.
 */
package gva.ideas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gva.ideas.excepciones.ExcepcionMensaje;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing and checking: DatoPKI, DispositivoPKI and MensajeFirmado.
 */
public class FirmaTest {

	/**
	 * Class-level rule: one temporary folder serves every test in the class and holds the PKCS#12
	 * files and mensaje.xml; it is removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * getBytes() uses the platform charset, but the same bytes are used for signing and for
	 * checking in one run, so the encoding does not affect the results.
	 */
	static final byte[] DATOS = "Contrato de prueba".getBytes();
	static DispositivoPKI dispositivo;
	static Certificado certificado;

	@BeforeClass
	public static void preparar() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		// The password "clave" protects the PKCS#12 file and also opens the device; the two must
		// match.
		dispositivo = new DispositivoPKI(Fixtures.p12(carpeta.getRoot(), lObjClaves, Fixtures.certificado(Fixtures.PERSONA, lObjClaves), "clave"), "clave");
		certificado = dispositivo.getCert();
	}

	@Test
	public void firmaSimpleSeCompruebaSoloConLosMismosDatos() throws Exception {
		// The signature is over DATOS only. A second DatoPKI over equal bytes must accept it and
		// one over different bytes must reject it.
		byte[] lBytFirma = new DatoPKI(DATOS).firmar(dispositivo);
		assertTrue(new DatoPKI(DATOS).comprobarIntegridadFirma(lBytFirma, certificado));
		assertTrue(new DatoPKI(DATOS).comprobarFirma(lBytFirma, certificado));
		assertFalse(new DatoPKI("Otro contrato".getBytes()).comprobarIntegridadFirma(lBytFirma, certificado));
	}

	@Test
	public void comprobarFirmaRechazaCertificadoCaducado() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		// The validity runs from 30 days ago to 1 day ago, so the certificate has already expired.
		// The signature still holds mathematically, so comprobarIntegridadFirma passes, while
		// comprobarFirma, which also looks at the certificate, fails.
		DispositivoPKI lObjCaducado = new DispositivoPKI(Fixtures.p12(carpeta.getRoot(), lObjClaves,
			Fixtures.certificado(Fixtures.PERSONA, lObjClaves, Fixtures.FIRMA_Y_CIFRADO, -30, -1), "clave"), "clave");
		byte[] lBytFirma = new DatoPKI(DATOS).firmar(lObjCaducado);
		assertTrue(new DatoPKI(DATOS).comprobarIntegridadFirma(lBytFirma, lObjCaducado.getCert()));
		assertFalse(new DatoPKI(DATOS).comprobarFirma(lBytFirma, lObjCaducado.getCert()));
	}

	@Test
	public void firmaPKCS7DeUnFlujo() throws Exception {
		// dispositivo.firmar on a stream returns PKCS#7 bytes. The static DatoPKI checks take the
		// data again as a stream, plus those bytes.
		byte[] lBytP7 = dispositivo.firmar(new ByteArrayInputStream(DATOS));
		assertTrue(DatoPKI.comprobarIntegridadFirma(new ByteArrayInputStream(DATOS), lBytP7, certificado));
		assertTrue(DatoPKI.comprobarFirma(new ByteArrayInputStream(DATOS), lBytP7, certificado));
		assertFalse(DatoPKI.comprobarIntegridadFirma(new ByteArrayInputStream("Otro".getBytes()), lBytP7, certificado));
	}

	@Test
	public void cmsDeOtroFirmanteOSinCertificadoNoSeDaPorValido() throws Exception {
		KeyPair lObjOtro = Fixtures.claves();
		X509Certificate lX509Otro = Fixtures.certificado(Fixtures.PERSONA, lObjOtro);
		// This first generator signs with an unrelated key and embeds that key's own certificate,
		// so the signer is not the one in certificado.
		CMSSignedDataGenerator lObjOtroFirmante = new CMSSignedDataGenerator();
		lObjOtroFirmante.addSigner(lObjOtro.getPrivate(), lX509Otro, CMSSignedDataGenerator.DIGEST_SHA1);
		lObjOtroFirmante.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(lX509Otro)), "BC"));
		// This second generator uses the device's real key but adds no certificates, so the PKCS#7
		// carries no certificate to match.
		CMSSignedDataGenerator lObjSinCertificado = new CMSSignedDataGenerator();
		lObjSinCertificado.addSigner(dispositivo.getClavePrivada(), certificado.toX509(), CMSSignedDataGenerator.DIGEST_SHA1);
		for (CMSSignedDataGenerator lObjGenerador : new CMSSignedDataGenerator[] { lObjOtroFirmante, lObjSinCertificado }) {
			// The false argument leaves the content out of the structure (a detached signature);
			// the checks are then given DATOS as a separate stream.
			byte[] lBytP7 = lObjGenerador.generate(new CMSProcessableByteArray(DATOS), false, "BC").getEncoded();
			assertFalse(DatoPKI.comprobarFirma(new ByteArrayInputStream(DATOS), lBytP7, certificado));
			assertFalse(DatoPKI.comprobarIntegridadFirma(new ByteArrayInputStream(DATOS), lBytP7, certificado));
		}
	}

	@Test
	public void mensajeFirmadoPorXMLyPKCS7() throws Exception {
		// componerMensajeFirmado signs with the device. The XML written by guardarXML carries the
		// data, because the reloaded message returns DATOS and passes its check.
		MensajeFirmado lObjMensaje = new DatoPKI(DATOS).componerMensajeFirmado(dispositivo);
		String lStrXML = new File(carpeta.getRoot(), "mensaje.xml").getPath();
		lObjMensaje.guardarXML(lStrXML);
		MensajeFirmado lObjLeido = new MensajeFirmado();
		lObjLeido.cargarDeXML(lStrXML);
		assertArrayEquals(DATOS, lObjLeido.getDatos());
		assertTrue(lObjLeido.comprobarIntegridadFirma());

		MensajeFirmado lObjP7 = new MensajeFirmado();
		// The PKCS#7 string from toPKCS7 keeps the certificate but not the data. getDatos must
		// raise ExcepcionMensaje with code 22 until setDatos supplies the bytes, and the check
		// then follows whichever bytes were set.
		lObjP7.cargarDeString(lObjMensaje.toPKCS7());
		assertEquals(certificado.toX509(), lObjP7.getCertificado().toX509());
		try {
			lObjP7.getDatos();
			fail("PKCS7 sin datos");
		} catch (ExcepcionMensaje e) {
			assertEquals(22, e.getCodigoError());
		}
		lObjP7.setDatos(DATOS);
		assertTrue(lObjP7.comprobarIntegridadFirma());
		lObjP7.setDatos("Otro".getBytes());
		assertFalse(lObjP7.comprobarIntegridadFirma());
	}

	@Test
	public void pkcs7DeDosFirmantesConAtributosFirmados() throws Exception {
		KeyPair lObjPersona = Fixtures.claves();
		KeyPair lObjEntidad = Fixtures.claves();
		X509Certificate lX509Persona = Fixtures.certificado(Fixtures.PERSONA, lObjPersona);
		X509Certificate lX509Entidad = Fixtures.certificado("CN=ENTIDAD DE PRUEBA, O=ENTIDAD, C=ES", lObjEntidad);
		CMSSignedDataGenerator lObjGenerador = new CMSSignedDataGenerator();
		lObjGenerador.addSigner(lObjPersona.getPrivate(), lX509Persona, CMSSignedDataGenerator.DIGEST_SHA1);
		lObjGenerador.addSigner(lObjEntidad.getPrivate(), lX509Entidad, CMSSignedDataGenerator.DIGEST_SHA1);
		lObjGenerador.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(lX509Persona, lX509Entidad)), "BC"));
		// true keeps the content inside the structure, and the generator adds signed attributes
		// for each of the two signers, so the loaded message needs no setDatos.
		byte[] lBytP7 = lObjGenerador.generate(new CMSProcessableByteArray(DATOS), true, "BC").getEncoded();

		// As in a new process, where nothing has registered BouncyCastle yet.
		Security.removeProvider("BC");
		MensajeFirmado lObjMensaje = new MensajeFirmado();
		lObjMensaje.cargarDeString(Utilidades.BytestoBase64(lBytP7));
		// comprobarIntegridadFirmas returns one result per signer. With both signers valid over
		// the embedded data, that is [true, true].
		assertEquals(Arrays.asList(true, true), lObjMensaje.comprobarIntegridadFirmas());
		// Replacing the data after loading invalidates both signatures at once.
		lObjMensaje.setDatos("Otro contrato".getBytes());
		assertEquals(Arrays.asList(false, false), lObjMensaje.comprobarIntegridadFirmas());
	}

	@Test
	public void hashesSHA1() throws Exception {
		// The expected value is computed independently with the JDK's SHA-1 digest.
		byte[] lBytEsperado = MessageDigest.getInstance("SHA-1").digest(DATOS);
		assertArrayEquals(lBytEsperado, new DatoPKI(DATOS).getSHA1Hash());
		assertArrayEquals(lBytEsperado, DatoPKI.getSHA1Hash(new ByteArrayInputStream(DATOS)));
		// getHash(Certificado) chooses the digest from the certificate's signature algorithm. For
		// both certificates here that digest is SHA-1.
		assertArrayEquals(lBytEsperado, new DatoPKI(DATOS).getHash(certificado));
		// The JDK names the algorithm "SHA1withRSA", BouncyCastle "SHA1WithRSAEncryption".
		X509Certificate lX509Jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificado.toDER()));
		// The same DER decoded by the JDK factory must still map to SHA-1 despite the different
		// algorithm name.
		assertArrayEquals(lBytEsperado, new DatoPKI(DATOS).getHash(new Certificado(lX509Jdk)));
	}
}
