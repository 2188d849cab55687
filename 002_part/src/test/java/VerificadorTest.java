/*
 * Runs target/verificador.jar as a separate java process in a temporary working directory and
 * checks its exit code and the swap.xml report it leaves there. Before each test, preparar writes
 * a document, a raw SHA1withRSA signature over it, the signer's DER certificate and an RFC 3161
 * token. The last three are named after the document plus a lowercase NIF. Tests then alter or
 * empty the document, rename the signature or drop arguments, and read the verdicts from the
 * report's valor attributes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gva.ideas.Fixtures;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * verificador.jar run as its users run it: a separate process in a working directory.
 */
public class VerificadorTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	File documento;
	File firma;
	File certificado;
	File sello;

	/** contrato.pdf signed by NIF 12345678Z, with its .frm, .cer and .tst. */
	@Before
	public void preparar() throws Exception {
		byte[] lBytDatos = "%PDF-1.4 contrato de prueba".getBytes();
		KeyPair lObjClaves = Fixtures.claves();
		documento = new File(carpeta.getRoot(), "contrato.pdf");
		firma = new File(carpeta.getRoot(), "contrato.pdf.12345678z.frm");
		certificado = new File(carpeta.getRoot(), "contrato.pdf.12345678z.cer");
		sello = new File(carpeta.getRoot(), "contrato.pdf.12345678z.tst");
		// A plain signature, not PKCS#7: the .frm file holds only the raw signature bytes.
		Signature lObjFirma = Signature.getInstance("SHA1withRSA");
		lObjFirma.initSign(lObjClaves.getPrivate());
		lObjFirma.update(lBytDatos);
		Files.write(documento.toPath(), lBytDatos);
		Files.write(firma.toPath(), lObjFirma.sign());
		Files.write(certificado.toPath(), Fixtures.certificado(Fixtures.PERSONA, lObjClaves).getEncoded());
		Files.write(sello.toPath(), Fixtures.sello(lBytDatos));
	}

	Process ejecutar(String... pStrArgs) throws Exception {
		// Four fixed leading entries (java, the time-zone flag, -jar and the jar path); the
		// caller's arguments are copied in from index 4 on.
		String[] lStrOrden = new String[pStrArgs.length + 4];
		lStrOrden[0] = "java";
		lStrOrden[1] = "-Duser.timezone=UTC";
		lStrOrden[2] = "-jar";
		// Resolved against the test JVM's working directory and made absolute, because the child
		// process runs in carpeta.
		lStrOrden[3] = new File("target/verificador.jar").getAbsolutePath();
		System.arraycopy(pStrArgs, 0, lStrOrden, 4, pStrArgs.length);
		// stderr is merged into stdout, so usage text can be read from one stream. waitFor comes
		// before exitValue, which would throw while the process is still running.
		Process lObjProceso = new ProcessBuilder(lStrOrden).directory(carpeta.getRoot()).redirectErrorStream(true).start();
		lObjProceso.waitFor();
		return lObjProceso;
	}

	Element verificar(File pObjFirma) throws Exception {
		// Exit code 5 is expected both when every check passes and when the signature or stamp
		// fails (documentoAlterado, documentoVacio). The report is read from the child's working
		// directory.
		assertEquals(5, ejecutar(documento.getPath(), pObjFirma.getPath(), certificado.getPath(), sello.getPath()).exitValue());
		return new SAXBuilder().build(new File(carpeta.getRoot(), "swap.xml")).getRootElement();
	}

	@Test
	public void conjuntoCorrecto() throws Exception {
		Element lObjDocumento = verificar(firma);
		Element lObjIndividuo = lObjDocumento.getChild("individuo");
		assertEquals("true", lObjDocumento.getAttributeValue("valor"));
		assertEquals("true", lObjIndividuo.getAttributeValue("valor"));
		// The displayed name is built as "SURNAME, GIVENNAME" from the certificate's DN.
		assertEquals("APELLIDOS, NOMBRE", lObjIndividuo.getAttributeValue("nombre"));
		// Reported in upper case although the file names use "12345678z".
		assertEquals("12345678Z", lObjIndividuo.getText());
		assertEquals("true", lObjIndividuo.getChild("firma").getAttributeValue("valor"));
		assertEquals("true", lObjIndividuo.getChild("certificado").getAttributeValue("valor"));
		assertEquals("true", lObjIndividuo.getChild("sello").getAttributeValue("valor"));
		// The stamp's time is shown in the zone the jar runs in: UTC.
		SimpleDateFormat lObjFormato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		lObjFormato.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date lObjTiempo = new TimeStampToken(new CMSSignedData(Files.readAllBytes(sello.toPath()))).getTimeStampInfo().getGenTime();
		assertTrue(lObjIndividuo.getChildText("sello").startsWith("Fecha del sello de tiempo: " + lObjFormato.format(lObjTiempo)));
	}

	@Test
	public void firmaConOtroNombre() throws Exception {
		// "otra.frm" does not follow the document-name plus NIF pattern, so the signature's
		// verdict is "error" and the person's verdict becomes "error" too.
		File lObjOtra = new File(carpeta.getRoot(), "otra.frm");
		Files.copy(firma.toPath(), lObjOtra.toPath());
		Element lObjIndividuo = verificar(lObjOtra).getChild("individuo");
		assertEquals("error", lObjIndividuo.getChild("firma").getAttributeValue("valor"));
		assertEquals("error", lObjIndividuo.getAttributeValue("valor"));
	}

	@Test
	public void documentoAlterado() throws Exception {
		// The signature and the stamp were both computed over the original bytes, so both must now
		// report false.
		Files.write(documento.toPath(), "%PDF-1.4 contrato alterado".getBytes());
		Element lObjIndividuo = verificar(firma).getChild("individuo");
		assertEquals("false", lObjIndividuo.getChild("firma").getAttributeValue("valor"));
		assertEquals("false", lObjIndividuo.getChild("sello").getAttributeValue("valor"));
	}

	@Test
	public void documentoVacio() throws Exception {
		// An empty document fails the signature and the stamp, and the document-level verdict is
		// false as well.
		Files.write(documento.toPath(), new byte[0]);
		Element lObjDocumento = verificar(firma);
		assertEquals("false", lObjDocumento.getAttributeValue("valor"));
		assertEquals("false", lObjDocumento.getChild("individuo").getChild("firma").getAttributeValue("valor"));
		assertEquals("false", lObjDocumento.getChild("individuo").getChild("sello").getAttributeValue("valor"));
	}

	@Test
	public void argumentosYDocumentoAusente() throws Exception {
		// A missing document ends with exit code 11. Only three arguments ends with 10 and prints
		// the usage line.
		assertEquals(11, ejecutar("no-existe.pdf", firma.getPath(), certificado.getPath(), sello.getPath()).exitValue());
		Process lObjProceso = ejecutar(documento.getPath(), firma.getPath(), certificado.getPath());
		assertEquals(10, lObjProceso.exitValue());
		assertTrue(new String(lObjProceso.getInputStream().readAllBytes()).contains("verificador [ruta documento]"));
	}
}
