/*
 * Checks RFC 3161 stamping through SelloTiempo and DatoPKI. A token loaded from a .tst file and
 * one obtained live with DatoPKI.sellar must validate only against the stamped data, report their
 * generation time as a UTC yyyyMMddHHmmss string, and expose the TSA's certificate. The TSA is
 * started once for the class, before any test. Error paths check the codes raised when nothing
 * listens at the TSA address and when no stamp is loaded.
 */
package gva.ideas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gva.ideas.excepciones.ExcepcionSelloTiempo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TsaLocal;

/**
 * RFC 3161 time stamps: read from a .tst file, and asked of the stand-in TSA named by DIRECCION_TSS.
 */
public class SelloTiempoTest {

	/**
	 * Instance rule, so each test gets its own folder.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	static final byte[] DATOS = "Contrato de prueba".getBytes();

	@BeforeClass
	public static void iniciarTSA() throws Exception {
		TsaLocal.iniciar(8318);
	}

	@Test
	public void selloDesdeFichero() throws Exception {
		byte[] lBytToken = Fixtures.sello(DATOS);
		File lObjTst = new File(carpeta.getRoot(), "contrato.tst");
		Files.write(lObjTst.toPath(), lBytToken);
		SelloTiempo lObjSello = new SelloTiempo(lObjTst.getPath());
		assertTrue(new DatoPKI(DATOS).validarSelloTiempo(lObjSello));
		assertFalse(new DatoPKI("Otro contrato".getBytes()).validarSelloTiempo(lObjSello));

		// The expected time is formatted in UTC, so the comparison does not depend on the JVM's
		// default zone.
		SimpleDateFormat lObjFormato = new SimpleDateFormat("yyyyMMddHHmmss");
		lObjFormato.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(lObjFormato.format(new TimeStampToken(new CMSSignedData(lBytToken)).getTimeStampInfo().getGenTime()), lObjSello.getTiempo());
		assertEquals(TsaLocal.getCertificado(), lObjSello.getCertificadoTSA().toX509());
	}

	@Test
	public void sellarContraLaTSA() throws Exception {
		// sellar() with no address relies on the TSA that iniciarTSA started.
		SelloTiempo lObjSello = new DatoPKI(DATOS).sellar();
		assertTrue(new DatoPKI(DATOS).validarSelloTiempo(lObjSello));
		assertFalse(new DatoPKI("Otro contrato".getBytes()).validarSelloTiempo(lObjSello));
		SimpleDateFormat lObjFormato = new SimpleDateFormat("yyyyMMddHHmmss");
		lObjFormato.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The stamp's time must be within five minutes (300000 ms) of the local clock, in either
		// direction.
		long lIntDiferencia = System.currentTimeMillis() - lObjFormato.parse(lObjSello.getTiempo()).getTime();
		assertTrue(Math.abs(lIntDiferencia) < 5 * 60000L);
		assertEquals(TsaLocal.getCertificado(), lObjSello.getCertificadoTSA().toX509());
	}

	@Test
	public void sellarSinTSAyConsultarSinSello() throws Exception {
		int lIntPuerto;
		// Binding to port 0 gets a free port, and the socket is closed at once, so nothing listens
		// there when sellar connects. The expected code is 6.
		try (ServerSocket lObjLibre = new ServerSocket(0)) {
			lIntPuerto = lObjLibre.getLocalPort();
		}
		try {
			new DatoPKI(DATOS).sellar("http://localhost:" + lIntPuerto + "/tsa");
			fail("nadie escucha");
		} catch (ExcepcionSelloTiempo e) {
			assertEquals(6, e.getCodigoError());
		}
		try {
			// A SelloTiempo built with no token raises code 5 when its time is asked for.
			new SelloTiempo().getTiempo();
			fail("sin sello");
		} catch (ExcepcionSelloTiempo e) {
			assertEquals(5, e.getCodigoError());
		}
	}
}
