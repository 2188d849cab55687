package verificar;

import static org.junit.Assert.assertEquals;

import gva.ideas.Fixtures;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The whole job: a zip picked in the window, verified by tarea through verificador.jar, shown in
 * resultado. Runs in target/, which the build lays out as the window's working directory.
 */
public class verificar_2Test {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	void entrada(ZipOutputStream pObjZip, String pStrNombre, byte[] pBytDatos) throws Exception {
		pObjZip.putNextEntry(new ZipEntry(pStrNombre));
		pObjZip.write(pBytDatos);
	}

	@Test(timeout = 120000)
	public void verificarUnPaquete() throws Exception {
		byte[] lBytDatos = "%PDF-1.4 contrato de prueba".getBytes();
		KeyPair lObjClaves = Fixtures.claves();
		Signature lObjFirma = Signature.getInstance("SHA1withRSA");
		lObjFirma.initSign(lObjClaves.getPrivate());
		lObjFirma.update(lBytDatos);
		File lObjZip = new File(carpeta.getRoot(), "paquete.zip");
		try (ZipOutputStream lObjSalida = new ZipOutputStream(new FileOutputStream(lObjZip))) {
			entrada(lObjSalida, "contrato.pdf", lBytDatos);
			entrada(lObjSalida, "contrato.pdf.12345678z.frm", lObjFirma.sign());
			entrada(lObjSalida, "contrato.pdf.12345678z.cer", Fixtures.certificado(Fixtures.PERSONA, lObjClaves).getEncoded());
			entrada(lObjSalida, "contrato.pdf.12345678z.tst", Fixtures.sello(lBytDatos));
		}

		verificar_2 lObjVentana = new verificar_2();
		lObjVentana.jTextField1.setText(lObjZip.getAbsolutePath());
		Method lObjPreparar = verificar_2.class.getDeclaredMethod("preparar");
		lObjPreparar.setAccessible(true);
		lObjPreparar.invoke(lObjVentana);

		Window lObjArbol = null;
		while (lObjArbol == null) {
			Thread.sleep(200);
			for (Window lObjW : Window.getWindows()) {
				if (lObjW instanceof resultado && lObjW.isShowing()) {
					lObjArbol = lObjW;
				}
			}
		}
		Element lObjResumen = new SAXBuilder().build(new File("resumen.xml")).getRootElement();
		lObjArbol.setVisible(false);

		Element lObjDocumento = lObjResumen.getChild("documento");
		assertEquals("contrato.pdf", lObjDocumento.getAttributeValue("nombre"));
		assertEquals("true", lObjDocumento.getAttributeValue("valor"));
		assertEquals(1, lObjDocumento.getChildren("individuo").size());
		assertEquals("12345678Z", lObjDocumento.getChild("individuo").getText());
		lObjVentana.dispose();
	}
}
