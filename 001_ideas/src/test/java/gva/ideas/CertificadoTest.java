/*
 * Builds certificates in memory with Fixtures and checks the subject attribute getters, entity
 * detection, the validity check and the error raised for a missing NIF.
 */
package gva.ideas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gva.ideas.excepciones.ExcepcionCertificado;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Who a certificate names: a person, an entity, or no NIF.
 */
public class CertificadoTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@Test
	public void certificadoDePersonaDesdeFichero() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		File lObjCer = new File(carpeta.getRoot(), "persona.cer");
		// Written as DER to a temporary file so that the path constructor and its read-and-parse
		// path are exercised.
		Files.write(lObjCer.toPath(), Fixtures.certificado(Fixtures.PERSONA, lObjClaves).getEncoded());
		Certificado lObjCert = new Certificado(lObjCer.getPath());
		assertEquals("12345678Z", lObjCert.getNIF());
		assertEquals("NOMBRE", lObjCert.getNombre());
		assertEquals("APELLIDOS", lObjCert.getApellidos());
		assertFalse(lObjCert.esCertificadoDeEntidad());
		// Holds only while the fixture's validity period covers the current time.
		assertTrue(lObjCert.esValido());
	}

	@Test
	public void certificadoDeEntidadYSinNIF() throws Exception {
		KeyPair lObjClaves = Fixtures.claves();
		Certificado lObjEntidad = new Certificado(Fixtures.certificado("CN=SELLO, O=ENTIDAD DE PRUEBA, SERIALNUMBER=Q1234567A, C=ES", lObjClaves).getEncoded());
		assertTrue(lObjEntidad.esCertificadoDeEntidad());
		assertEquals("ENTIDAD DE PRUEBA", lObjEntidad.getNombreEntidad());
		try {
			// Built from an X509Certificate, whose constructor cannot fail, so the expected
			// exception can only come from getNIF finding no SERIALNUMBER.
			new Certificado(Fixtures.certificado("CN=SIN NIF, C=ES", lObjClaves)).getNIF();
			fail("sin SERIALNUMBER");
		} catch (ExcepcionCertificado e) {
			assertEquals(11, e.getCodigoError());
		}
	}
}
