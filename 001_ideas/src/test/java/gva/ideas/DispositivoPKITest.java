/*
 * Each test builds a fresh key pair, certificate and PKCS#12 file in a temporary folder through
 * Fixtures, then drives DispositivoPKI and DatoPKI and asserts either the result or the exact
 * error code raised.
 */
package gva.ideas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PKCS#12 device: opening, password change, certificate export and decryption.
 */
public class DispositivoPKITest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@Test
	public void claveIncorrectaYCambioDeClave() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		String lStrP12 = Fixtures.p12(carpeta.getRoot(), lObjClaves, Fixtures.certificado(Fixtures.PERSONA, lObjClaves), "clave");
		// Opening with the wrong password must fail with error code 8 rather than yield a device.
		try {
			new DispositivoPKI(lStrP12, "otra");
			fail("clave incorrecta");
		} catch (ExcepcionDispositivoPKI e) {
			assertEquals(8, e.getCodigoError());
		}
		DispositivoPKI lObjDisp = new DispositivoPKI(lStrP12, "clave");
		// Reopening the same path with the new password shows the PKCS#12 file itself was
		// rewritten.
		assertTrue(lObjDisp.cambiarPassword("clave", "nueva"));
		DispositivoPKI lObjNuevo = new DispositivoPKI(lStrP12, "nueva");

		String lStrCer = new File(carpeta.getRoot(), "firmante.cer").getPath();
		lObjNuevo.guardarCert(lStrCer);
		// The exported file must match getCertToDER byte for byte.
		assertArrayEquals(lObjNuevo.getCertToDER(), Files.readAllBytes(new File(lStrCer).toPath()));
	}

	@Test
	public void cifrarParaUnCertificadoYDescifrarConSuDispositivo() throws Exception {
		byte[] lBytDatos = "Datos reservados".getBytes();
		KeyPair lObjClaves = Fixtures.claves();
		DispositivoPKI lObjDisp = new DispositivoPKI(Fixtures.p12(carpeta.getRoot(), lObjClaves, Fixtures.certificado(Fixtures.PERSONA, lObjClaves), "clave"), "clave");
		// Round trip: the three parts of the MensajeCifrado go to descifrar in the order the
		// constructor takes them, and the plain bytes must come back unchanged.
		MensajeCifrado lObjCifrado = new DatoPKI(lBytDatos).componerMensajeCifrado(lObjDisp.getCert());
		assertArrayEquals(lBytDatos, lObjDisp.descifrar(lObjCifrado.getDatosCifrados(), lObjCifrado.getLlaveSimetrica(), lObjCifrado.getRandomData()));

		// A certificate whose key usage holds only digitalSignature; encrypting for it must be
		// refused with code 27.
		Certificado lObjSoloFirma = new Certificado(Fixtures.certificado(Fixtures.PERSONA, lObjClaves, KeyUsage.digitalSignature, -1, 365));
		try {
			new DatoPKI(lBytDatos).componerMensajeCifrado(lObjSoloFirma);
			fail("sin dataEncipherment");
		} catch (ExcepcionDatoPKI e) {
			assertEquals(27, e.getCodigoError());
		}
	}

	@Test
	public void certificadoSinKeyUsageDaErroresControlados() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		// 0 is passed where a key usage mask goes; signing, getCert and encrypting for this
		// certificate must each end in a library exception with its own code, not succeed.
		X509Certificate lX509 = Fixtures.certificado(Fixtures.PERSONA, lObjClaves, 0, -1, 365);
		DispositivoPKI lObjDisp = new DispositivoPKI(Fixtures.p12(carpeta.getRoot(), lObjClaves, lX509, "clave"), "clave");
		try {
			lObjDisp.firmar("Datos".getBytes());
			fail("sin digitalSignature");
		} catch (ExcepcionDispositivoPKI e) {
			assertEquals(17, e.getCodigoError());
		}
		try {
			lObjDisp.getCert();
			fail("sin dataEncipherment");
		} catch (ExcepcionDispositivoPKI e) {
			assertEquals(5, e.getCodigoError());
		}
		try {
			new DatoPKI("Datos".getBytes()).componerMensajeCifrado(new Certificado(lX509));
			fail("sin dataEncipherment");
		} catch (ExcepcionDatoPKI e) {
			assertEquals(27, e.getCodigoError());
		}
	}
}
