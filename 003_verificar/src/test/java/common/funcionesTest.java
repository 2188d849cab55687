/*
 * Checks funciones helpers. They match file names derived from a document, take the NIF out of
 * such a name, and extract every zip in a directory before the zips are deleted. They also turn a
 * File array into a string and back.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules tarea rests on: derived-file names, unzipping, the window's file list.
 */
public class funcionesTest {

	/**
	 * A fresh temporary directory per test, deleted afterwards, so extracted files and zips don't
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Suffix after a document name: a dot, an optional letter, digits, an optional letter, a dot,
	 * then frm, cer or tst at the end. For example, .12345678z.frm matches.
	 */
	static final String DERIVADO = "\\.[a-z]?[0-9]+[a-z]?\\.(frm$|cer$|tst$)";

	@Test
	public void ficherosDerivadosYNIF() {
		// Escaping makes the name's dot and parentheses literal, which is why the variant with X
		// in place of the dot fails.
		String lStrDocumento = funciones.eliminar_posible_expresion_regular("contrato(1).pdf");
		assertTrue(funciones.es_coincidente("contrato(1).pdf.12345678z.frm", lStrDocumento + DERIVADO));
		assertFalse(funciones.es_coincidente("contrato(1)Xpdf.12345678z.frm", lStrDocumento + DERIVADO));
		// A name with no numbered suffix, or one ending in txt, is not taken as derived.
		assertFalse(funciones.es_coincidente("contrato(1).pdf", DERIVADO));
		assertFalse(funciones.es_coincidente("contrato(1).pdf.12345678z.txt", DERIVADO));
		// The NIF is the part between the document name and the final extension.
		assertEquals("12345678z", funciones.extraer_nif("contrato(1).pdf.12345678z.frm", "contrato(1).pdf"));
	}

	@Test
	public void descomprimirYBorrarLosZip() throws Exception {
		File lObjZip = carpeta.newFile("paquete.zip");
		try (ZipOutputStream lObjSalida = new ZipOutputStream(new FileOutputStream(lObjZip))) {
			lObjSalida.putNextEntry(new ZipEntry("contrato.pdf"));
			lObjSalida.write("datos".getBytes());
			// An entry in a subfolder, to check that extraction recreates the anexos directory.
			lObjSalida.putNextEntry(new ZipEntry("anexos/anexo.txt"));
			lObjSalida.write("anexo".getBytes());
		}
		String lStrDir = carpeta.getRoot().getPath();
		funciones.descomprimir_todos_los_comprimidos_del_directorio(lStrDir, ".*\\.zip$");
		// Deletion runs after extraction, so the test checks the extracted contents and the zip's
		// removal together.
		funciones.eliminar_archivos_por_extension(lStrDir, ".*\\.zip$");
		assertEquals("datos", new String(Files.readAllBytes(new File(lStrDir, "contrato.pdf").toPath())));
		assertEquals("anexo", new String(Files.readAllBytes(new File(lStrDir, "anexos/anexo.txt").toPath())));
		assertFalse(lObjZip.exists());
	}

	@Test
	public void listaDeFicheros() throws Exception {
		File[] lObjFicheros = { carpeta.newFile("a.zip"), carpeta.newFile("b.zip") };
		// The round trip through the string form must give back equal files in the same order.
		File[] lObjLeidos = funciones.StringToFileArray(funciones.FileArrayToString(lObjFicheros));
		assertArrayEquals(lObjFicheros, lObjLeidos);
		assertTrue(funciones.FileArrayIsFile(lObjLeidos));
		assertEquals(0, funciones.StringToFileArray(funciones.FileArrayToString(new File[0])).length);
		// FileArrayIsFile is false for an empty array and for one holding a directory.
		assertFalse(funciones.FileArrayIsFile(new File[0]));
		assertFalse(funciones.FileArrayIsFile(new File[] { carpeta.getRoot() }));
	}
}
