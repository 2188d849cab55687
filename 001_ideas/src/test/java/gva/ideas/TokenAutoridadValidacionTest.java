/*
 * Builds a validation authority's reply and checks that TokenAutoridadValidacion reads it back.
 * The user's base64 PKCS#7 over DATOS, an OCSP response signed with the authority's key and a time
 * stamp over the same data become three MIME parts. That multipart is signed as S/MIME by the
 * authority and written out as a whole MIME message. Tests load it from a file or from bytes,
 * validate the authority's signature, check the user's signature against the data, read the OCSP
 * status code and compare the stamp fields. componerToken can rebuild the reply with another
 * certificate status.
 */
package gva.ideas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gva.ideas.excepciones.ExcepcionTokenAutoridadValidacion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A validation authority's reply: S/MIME signed by the authority, holding the user's PKCS#7, an
 * OCSP response and a time stamp.
 */
public class TokenAutoridadValidacionTest {

	@ClassRule
	public static TemporaryFolder carpeta = new TemporaryFolder();

	static final byte[] DATOS = "Contrato validado".getBytes();
	/**
	 * Shared fields set once in preparar. componerToken reads usuario, autoridad, sello, p7 and
	 * clavesAutoridad, so it can only run after preparar has filled them.
	 */
	static X509Certificate usuario;
	static X509Certificate autoridad;
	static byte[] sello;
	static byte[] token;
	static String p7;
	static KeyPair clavesAutoridad;

	@BeforeClass
	public static void preparar() throws Exception {
		KeyPair lObjClavesUsuario = Fixtures.claves();
		usuario = Fixtures.certificado(Fixtures.PERSONA, lObjClavesUsuario);
		DispositivoPKI lObjDisp = new DispositivoPKI(Fixtures.p12(carpeta.getRoot(), lObjClavesUsuario, usuario, "clave"), "clave");
		// Stored as base64 text, so it can travel in a 7bit MIME part.
		p7 = Utilidades.BytestoBase64(lObjDisp.firmar(new ByteArrayInputStream(DATOS)));
		clavesAutoridad = Fixtures.claves();
		autoridad = Fixtures.certificado("CN=AUTORIDAD DE VALIDACION, O=PRUEBAS, C=ES", clavesAutoridad);
		sello = Fixtures.sello(DATOS);
		token = componerToken(CertificateStatus.GOOD);
	}

	/** The authority's reply, whose OCSP response gives pObjEstado for the user's certificate. */
	static byte[] componerToken(CertificateStatus pObjEstado) throws Exception {
		// The responder is identified by the authority's public key.
		BasicOCSPRespGenerator lObjOCSP = new BasicOCSPRespGenerator(clavesAutoridad.getPublic());
		// The user certificate also stands as its own issuer in the CertificateID, since it is
		// self-signed.
		lObjOCSP.addResponse(new CertificateID(CertificateID.HASH_SHA1, usuario, usuario.getSerialNumber(), "BC"), pObjEstado);
		// The basic response, signed by the authority with no certificate chain (null), is wrapped
		// in a SUCCESSFUL OCSP response.
		byte[] lBytOCSP = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
			lObjOCSP.generate("SHA1WITHRSA", clavesAutoridad.getPrivate(), null, new Date(), "BC")).getEncoded();

		MimeMultipart lObjPartes = new MimeMultipart();
		// Part order: the user's signature, then the OCSP response, then the time stamp.
		lObjPartes.addBodyPart(parte(p7.getBytes(), "application/pkcs7-signature", "7bit"));
		lObjPartes.addBodyPart(parte(lBytOCSP, "application/ocsp-response", "base64"));
		lObjPartes.addBodyPart(parte(sello, "application/timestamp-reply", "base64"));
		MimeBodyPart lObjContenido = new MimeBodyPart();
		lObjContenido.setContent(lObjPartes);

		SMIMESignedGenerator lObjGenerador = new SMIMESignedGenerator();
		lObjGenerador.addSigner(clavesAutoridad.getPrivate(), autoridad, SMIMESignedGenerator.DIGEST_SHA1);
		lObjGenerador.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(autoridad)), "BC"));
		// The generator returns a multipart holding the content part and the authority's detached
		// signature over it.
		MimeMultipart lObjFirmado = lObjGenerador.generate(lObjContenido, "BC");
		MimeMessage lObjMensaje = new MimeMessage(Session.getDefaultInstance(new Properties()));
		// The multipart's own content type is reused, so the boundary in the header matches the
		// body; saveChanges must run before writeTo to update the message headers.
		lObjMensaje.setContent(lObjFirmado, lObjFirmado.getContentType());
		lObjMensaje.saveChanges();
		ByteArrayOutputStream lObjSalida = new ByteArrayOutputStream();
		lObjMensaje.writeTo(lObjSalida);
		return lObjSalida.toByteArray();
	}

	static MimeBodyPart parte(byte[] pBytDatos, String pStrTipo, String pStrCodificacion) throws Exception {
		MimeBodyPart lObjParte = new MimeBodyPart();
		lObjParte.setDataHandler(new DataHandler(new ByteArrayDataSource(pBytDatos, pStrTipo)));
		// The headers are set explicitly after the data handler. The transfer encoding fixes how
		// each part's bytes are written: 7bit for the base64 text, base64 for the binary parts.
		lObjParte.setHeader("Content-Type", pStrTipo);
		lObjParte.setHeader("Content-Transfer-Encoding", pStrCodificacion);
		return lObjParte;
	}

	@Test
	public void tokenDesdeFichero() throws Exception {
		File lObjFichero = new File(carpeta.getRoot(), "token.eml");
		Files.write(lObjFichero.toPath(), token);
		TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(lObjFichero.getPath());
		assertTrue(lObjToken.validar());
		assertEquals(autoridad, lObjToken.getCertificadoAutoridadValidacion().toX509());
		assertEquals(usuario, lObjToken.getCertificadoUsuario().toX509());
		assertTrue(lObjToken.comprobarIntegridadFirmaUsuario(DATOS));
		assertFalse(lObjToken.comprobarIntegridadFirmaUsuario("Otro contrato".getBytes()));
		// The GOOD status built in preparar is expected to be reported as 0.
		assertEquals(0, lObjToken.comprobarTokenOCSP());
		SelloTiempo lObjSello = new SelloTiempo(sello);
		// The stamp read out of the reply must match one built directly from the same token bytes.
		assertEquals(lObjSello.getTiempo(), lObjToken.getHoraSelloTiempo());
		assertEquals(lObjSello.getCertificadoTSA().toX509(), lObjToken.getCertificadoTSA().toX509());
	}

	@Test
	public void ocspDeUnCertificadoRevocado() throws Exception {
		TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(componerToken(new RevokedStatus(new Date(), CRLReason.keyCompromise)));
		// A revoked status is expected to be reported as 1.
		assertEquals(1, lObjToken.comprobarTokenOCSP());
	}

	@Test
	public void contenidoAlteradoNoValida() throws Exception {
		TokenAutoridadValidacion lObjToken = new TokenAutoridadValidacion(token);
		// validar(byte[]) validates the bytes it is given; the original reply passes.
		assertTrue(lObjToken.validar(token));
		byte[] lBytAlterado = token.clone();
		// "application/" has 12 characters, so the index lands on the 'o' of the first
		// "ocsp-response". The change turns it into "Xcsp-response" inside the signed content.
		int lIntPos = new String(lBytAlterado, "ISO-8859-1").indexOf("application/ocsp-response") + 12;
		lBytAlterado[lIntPos] = (byte) 'X';
		boolean lBolValido;
		// An exception from the altered reply counts as a rejection, the same as a false result.
		try {
			lBolValido = lObjToken.validar(lBytAlterado);
		} catch (ExcepcionTokenAutoridadValidacion e) {
			lBolValido = false;
		}
		assertFalse(lBolValido);
	}
}
