/*
 * Drives the verificar_2 window end to end through the Swing event thread. It checks the
 * translated button texts and the credits dialog, a cancelled file choice, and the verification of
 * a signed zip. Private fields and the preparar method are reached by reflection. The test thread
 * polls every 200 ms for windows to appear and relies on JUnit timeouts to stop a wait that never
 * ends. The package test builds a zip holding a document, its SHA1withRSA signature, a certificate
 * and a time-stamp from Fixtures, then reads resumen.xml once the result dialog shows.
 */
package verificar;

import static org.junit.Assert.assertEquals;

import common.funciones;
import gva.ideas.Fixtures;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window opened with the texts of lenguaje.xml, its credits, and the whole job: a zip
 * picked in the window, verified by tarea through verificador.jar, shown in resultado. Runs in target/, which the build lays out as the window's working directory.
 */
public class verificar_2Test {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Adds one entry; the next putNextEntry or the stream's close ends it.
	 */
	void entrada(ZipOutputStream pObjZip, String pStrNombre, byte[] pBytDatos) throws Exception {
		pObjZip.putNextEntry(new ZipEntry(pStrNombre));
		pObjZip.write(pBytDatos);
	}

	/** Waits for a showing window of the given class. */
	Window esperarVentana(Class pObjClase) throws Exception {
		// Has no limit of its own; the calling test's timeout ends it.
		while (true) {
			for (Window lObjW : Window.getWindows()) {
				// Checks isShowing rather than mere presence, since a dialog that is only hidden
				// stays listed by Window.getWindows.
				if (pObjClase.isInstance(lObjW) && lObjW.isShowing()) {
					return lObjW;
				}
			}
			Thread.sleep(200);
		}
	}

	@Test(timeout = 60000)
	public void abrirLaVentanaYLosCreditos() throws Exception {
		// Expected texts come from funciones.iniciar_lenguaje.
		Element lObjLenguaje = funciones.iniciar_lenguaje();
		final verificar_2 lObjVentana = new verificar_2();
		// invokeAndWait returns once setVisible has run, but the window's opened handlers may
		// still be pending, hence the polling below.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				lObjVentana.setVisible(true);
			}
		});
		// jButton2 is private, so it is read by reflection, while jButton1 is accessed directly.
		Field lObjCampo = verificar_2.class.getDeclaredField("jButton2");
		lObjCampo.setAccessible(true);
		final JButton lObjCreditos = (JButton) lObjCampo.get(lObjVentana);
		// windowOpened sets the credits button's text after the title and the other button's.
		while (!lObjCreditos.getText().equals(lObjLenguaje.getChildText("_boton_creditos"))) {
			Thread.sleep(200);
		}
		assertEquals(lObjLenguaje.getChildText("_titulo"), lObjVentana.getTitle());
		assertEquals(lObjLenguaje.getChildText("_boton_documento_seleccionar"), lObjVentana.jButton1.getText());

		// invokeLater keeps the test thread free in case the click opens a modal dialog and blocks
		// the event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				lObjCreditos.doClick();
			}
		});
		Window lObjDialogo = esperarVentana(creditos.class);
		assertEquals(lObjLenguaje.getChildText("_creditos_titulo"), ((creditos) lObjDialogo).getTitle());
		// Component 0 of the content pane is the JTextArea that creditos adds.
		assertEquals(lObjLenguaje.getChildText("_creditos_texto"), ((JTextArea) ((creditos) lObjDialogo).getContentPane().getComponent(0)).getText());
		lObjDialogo.setVisible(false);
		// Disposing frees the window so later tests don't find it.
		lObjVentana.dispose();
	}

	@Test(timeout = 60000)
	public void cancelarLaSeleccionNoVuelveAVerificar() throws Exception {
		final verificar_2 lObjVentana = new verificar_2();
		Field lObjCampo = verificar_2.class.getDeclaredField("selector_fichero");
		lObjCampo.setAccessible(true);
		final JFileChooser lObjSelector = (JFileChooser) lObjCampo.get(lObjVentana);
		// A package picked with an earlier click.
		lObjSelector.setSelectedFiles(new File[] { new File(carpeta.getRoot(), "anterior.zip") });
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The click opens the chooser; invokeLater lets the test thread go on and wait for
				// it.
				lObjVentana.jButton1.doClick();
			}
		});
		while (!lObjSelector.isShowing()) {
			Thread.sleep(200);
		}
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Ends the chooser's dialog so the click's handler can resume.
				lObjSelector.cancelSelection();
			}
		});
		// Lets the click's handler finish.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("", lObjVentana.jTextField1.getText());
		lObjVentana.dispose();
	}

	@Test(timeout = 120000)
	public void verificarUnPaquete() throws Exception {
		// The content only needs to start like a PDF; the signature covers these exact bytes.
		byte[] lBytDatos = "%PDF-1.4 contrato de prueba".getBytes();
		KeyPair lObjClaves = Fixtures.claves();
		Signature lObjFirma = Signature.getInstance("SHA1withRSA");
		lObjFirma.initSign(lObjClaves.getPrivate());
		lObjFirma.update(lBytDatos);
		File lObjZip = new File(carpeta.getRoot(), "paquete.zip");
		try (ZipOutputStream lObjSalida = new ZipOutputStream(new FileOutputStream(lObjZip))) {
			entrada(lObjSalida, "contrato.pdf", lBytDatos);
			// Entry names follow document name, dot, NIF, dot, extension, the derived-file pattern
			// that funcionesTest checks.
			entrada(lObjSalida, "contrato.pdf.12345678z.frm", lObjFirma.sign());
			entrada(lObjSalida, "contrato.pdf.12345678z.cer", Fixtures.certificado(Fixtures.PERSONA, lObjClaves).getEncoded());
			entrada(lObjSalida, "contrato.pdf.12345678z.tst", Fixtures.sello(lBytDatos));
		}

		verificar_2 lObjVentana = new verificar_2();
		// Sets the path as if it had been chosen, skipping the chooser.
		lObjVentana.jTextField1.setText(lObjZip.getAbsolutePath());
		Method lObjPreparar = verificar_2.class.getDeclaredMethod("preparar");
		lObjPreparar.setAccessible(true);
		// The test then polls for the result dialog rather than assuming this call finished the
		// job.
		lObjPreparar.invoke(lObjVentana);

		Window lObjArbol = esperarVentana(resultado.class);
		// Read once the dialog shows, by the same relative path, so from the working directory.
		Element lObjResumen = new SAXBuilder().build(new File("resumen.xml")).getRootElement();
		lObjArbol.setVisible(false);

		Element lObjDocumento = lObjResumen.getChild("documento");
		assertEquals("contrato.pdf", lObjDocumento.getAttributeValue("nombre"));
		// valor is compared as the string true.
		assertEquals("true", lObjDocumento.getAttributeValue("valor"));
		assertEquals(1, lObjDocumento.getChildren("individuo").size());
		// The lower-case NIF from the file names comes back upper-cased in the individuo element.
		assertEquals("12345678Z", lObjDocumento.getChild("individuo").getText());
		lObjVentana.dispose();
	}
}
