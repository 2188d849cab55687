/*
 * Static helpers shared by the library: whole-file reads, lookups in a properties file on the
 * classpath, BC provider registration, Base64 and charset conversions, and DER parsing. Each
 * checked failure is wrapped in an ExcepcionUtilidades carrying a code, a description and the
 * original exception text followed by the method name.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Funciones de utilidad comunes a las clases de gva.ideas.
 */
public class Utilidades {

	/**
	 * Fichero de propiedades que se distribuye con la libreria.
	 */
	private static final String FICHERO_PROPIEDADES = "/ideas.properties";

	/**
	 * Devuelve el contenido del fichero indicado.
	 */
	public static byte[] cargarInformacion(String pStrRuta) throws ExcepcionUtilidades {

		try {
			// The whole file is read into memory in one array.
			return Files.readAllBytes(Paths.get(pStrRuta));
		} catch (IOException e) {
			ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_LEER_DISCO);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_LEER_DISCO);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarInformacion(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Devuelve el valor de una propiedad del fichero de propiedades.
	 */
	public static String obtenerValorPropiedad(String pStrPropiedad) throws ExcepcionUtilidades {

		String lStrValor = null;
		// The properties resource is read again on every call; nothing is cached.
		try (InputStream lObjEntrada = Utilidades.class.getResourceAsStream(FICHERO_PROPIEDADES)) {
			Properties lObjPropiedades = new Properties();
			lObjPropiedades.load(lObjEntrada);
			lStrValor = lObjPropiedades.getProperty(pStrPropiedad);
		} catch (IOException e) {
			ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CARGA_PROPIEDADES);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CARGA_PROPIEDADES);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " obtenerValorPropiedad(String)");
			throw lObjExcepcion;
		}
		// A key absent from the file is an error, and its name goes into the native description so
		// the missing setting can be found.
		if (lStrValor == null) {
			ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CARGA_PROPIEDADES);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CARGA_PROPIEDADES);
			lObjExcepcion.setDescripcionErrorNativo(pStrPropiedad + " obtenerValorPropiedad(String)");
			throw lObjExcepcion;
		}
		// Surrounding spaces are dropped: a value written as " abc " is returned as "abc".
		return lStrValor.trim();
	}

	/**
	 * Registra el proveedor BouncyCastle ("BC") si no lo esta ya.
	 */
	public static synchronized void insertarProveedorBouncy() {

		// Synchronized so that two threads cannot both see the provider missing and both add it;
		// addProvider places it last, so it is used where "BC" is named explicitly.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static String BytestoBase64(byte[] pBytDatos) {

		// Basic encoder, no line breaks, so its output is accepted by Base64toBytes.
		return Base64.getEncoder().encodeToString(pBytDatos);
	}

	/**
	 * Decodifica Base64; admite saltos de linea.
	 */
	public static byte[] Base64toBytes(String pStrBase64) throws ExcepcionUtilidades {

		try {
			// The MIME decoder skips line separators and other characters outside the Base64
			// alphabet; bad padding raises the IllegalArgumentException mapped below.
			return Base64.getMimeDecoder().decode(pStrBase64);
		} catch (IllegalArgumentException e) {
			ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_DECODIFICAR_BASE64);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_DECODIFICAR_BASE64);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Base64toBytes(String)");
			throw lObjExcepcion;
		}
	}

	public static String BytestoString(byte[] pBytDatos) {

		// Uses the platform default charset.
		return new String(pBytDatos);
	}

	/**
	 * Lee el objeto DER contenido en los bytes.
	 */
	public static DERObject toDER(byte[] pBytDatos) throws ExcepcionUtilidades {

		try {
			// Only the first object is read; any bytes after it are ignored.
			return new ASN1InputStream(pBytDatos).readObject();
		} catch (IOException e) {
			ExcepcionUtilidades lObjExcepcion = new ExcepcionUtilidades();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " toDER(byte[])");
			throw lObjExcepcion;
		}
	}

	/**
	 * Los bytes leidos como texto y codificados en UTF-16LE ("Unicode"), como firman el texto
	 * los firmantes de Windows.
	 */
	public static byte[] toUnicode(byte[] pBytDatos) {

		// Bytes are first decoded with the default charset, then written as UTF-16LE with no byte
		// order mark, two bytes per character: "AB" becomes 41 00 42 00.
		return new String(pBytDatos).getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * Inversa de toUnicode.
	 */
	public static byte[] fromUnicode(byte[] pBytDatos) {

		// Converts back to the default charset, so a round trip is exact only when that charset
		// can encode every character of the text.
		return new String(pBytDatos, StandardCharsets.UTF_16LE).getBytes();
	}
}
