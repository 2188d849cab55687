/*
 * Wraps one X509Certificate and exposes it in the forms the rest of the library needs: the JCA
 * object, its public key, DER bytes or a DER file, plus the holder data read from the subject
 * name. Every constructor fills the single field and nothing reassigns it afterwards, so an
 * instance is fixed once built. Parsing always goes through the BC certificate factory, and each
 * failure is reported as an ExcepcionCertificado whose code tells the failing step and whose
 * native description keeps the original exception text plus the method name.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;

/**
 * Certificado X509 de un firmante.
 */
public class Certificado {

	/**
	 * Set once by a constructor and read by every other method; toX509 hands out this same
	 * reference, and the copy constructor shares it rather than copying the certificate.
	 */
	private X509Certificate aX509Certificado;

	/**
	 * Constructor a partir de un fichero en formato DER o PEM.
	 */
	public Certificado(String pStrRutaCertificado) throws ExcepcionCertificado {

		// A read error and a parse error both end up as CARGA_DE_FICHERO_NO_VALIDA, so callers can
		// only tell them apart through the native description.
		try {
			aX509Certificado = leerCertificado(Utilidades.cargarInformacion(pStrRutaCertificado));
		} catch (ExcepcionUtilidades e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(String)");
			throw lObjExcepcion;
		} catch (CertificateException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(String)");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Constructor a partir de los bytes del certificado en formato DER.
	 */
	public Certificado(byte[] pBytCertificado) throws ExcepcionCertificado {

		// Parse failures here get IMPORTACION_CERT_NO_VALIDA instead of the file code, which lets
		// callers tell a bad byte import from a bad file load.
		try {
			aX509Certificado = leerCertificado(pBytCertificado);
		} catch (CertificateException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(byte[])");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_IMPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " Certificado(byte[])");
			throw lObjExcepcion;
		}
	}

	/**
	 * No parsing or checks: the given object is stored as is, and a null here surfaces only later
	 * as a NullPointerException from the getters.
	 */
	public Certificado(X509Certificate pX509Certificado) {

		aX509Certificado = pX509Certificado;
	}

	public Certificado(Certificado pObjCertificado) {

		aX509Certificado = pObjCertificado.toX509();
	}

	/**
	 * Lee el certificado con la CertificateFactory X.509 del proveedor BC.
	 */
	private static X509Certificate leerCertificado(byte[] pBytCertificado) throws CertificateException, NoSuchProviderException {

		// The provider must be registered before asking for the "BC" factory, otherwise
		// getInstance throws NoSuchProviderException.
		Utilidades.insertarProveedorBouncy();
		CertificateFactory lObjFactoria = CertificateFactory.getInstance("X.509", "BC");
		X509Certificate lX509Certificado = (X509Certificate) lObjFactoria.generateCertificate(new ByteArrayInputStream(pBytCertificado));
		// A null result, such as for input holding no certificate, is turned into a
		// CertificateException so it follows the same error path and code as a parse failure.
		if (lX509Certificado == null) {
			throw new CertificateException("No se ha encontrado ningun certificado.");
		}
		return lX509Certificado;
	}

	public X509Certificate toX509() {

		return aX509Certificado;
	}

	public PublicKey getClavePublica() {

		return aX509Certificado.getPublicKey();
	}

	public byte[] toDER() throws ExcepcionCertificado {

		try {
			// getEncoded returns the DER encoding of the whole certificate.
			return aX509Certificado.getEncoded();
		} catch (CertificateEncodingException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.EXPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_EXPORTACION_CERT_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " toDER()");
			throw lObjExcepcion;
		}
	}

	public void guardarEnFormatoDER(String pStrRuta) throws ExcepcionCertificado {

		// Encoding runs before the file is opened, so an encoding failure creates no file; an
		// existing file at the path is overwritten, and the stream is closed even if the write
		// fails.
		byte[] lBytDER = toDER();
		try (FileOutputStream lObjSalida = new FileOutputStream(pStrRuta)) {
			lObjSalida.write(lBytDER);
		} catch (IOException e) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_GUARDAR_A_DISCO);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_GUARDAR_A_DISCO);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarEnFormatoDER(String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Indica si la fecha actual esta dentro del periodo de validez del certificado.
	 */
	public boolean esValido() {

		Date lObjHoy = new Date();
		// Both bounds are inclusive: at exactly notBefore or notAfter the result is still true.
		// The check uses the system clock with no tolerance and returns false rather than throwing
		// as checkValidity would.
		return !lObjHoy.before(aX509Certificado.getNotBefore()) && !lObjHoy.after(aX509Certificado.getNotAfter());
	}

	/**
	 * NIF del titular: el atributo SERIALNUMBER (2.5.4.5) del sujeto.
	 */
	public String getNIF() throws ExcepcionCertificado {

		// The value is returned as written, with no check of its format: a subject with
		// SERIALNUMBER=12345678Z yields "12345678Z".
		String lStrNIF = obtenerAtributoSujeto(X509Name.SERIALNUMBER);
		if (lStrNIF == null) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_NIF);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_OBTENER_NIF);
			lObjExcepcion.setDescripcionErrorNativo("Sin SERIALNUMBER getNIF()");
			throw lObjExcepcion;
		}
		return lStrNIF;
	}

	/**
	 * Nombre del titular: el atributo GIVENNAME (2.5.4.42) del sujeto.
	 */
	public String getNombre() throws ExcepcionCertificado {

		String lStrNombre = obtenerAtributoSujeto(X509Name.GIVENNAME);
		if (lStrNombre == null) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_NOMBRE);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_OBTENER_NOMBRE);
			lObjExcepcion.setDescripcionErrorNativo("Sin GIVENNAME getNombre()");
			throw lObjExcepcion;
		}
		return lStrNombre;
	}

	/**
	 * Apellidos del titular: el atributo SURNAME (2.5.4.4) del sujeto.
	 */
	public String getApellidos() throws ExcepcionCertificado {

		String lStrApellidos = obtenerAtributoSujeto(X509Name.SURNAME);
		if (lStrApellidos == null) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_APELLIDOS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_OBTENER_APELLIDOS);
			lObjExcepcion.setDescripcionErrorNativo("Sin SURNAME getApellidos()");
			throw lObjExcepcion;
		}
		return lStrApellidos;
	}

	/**
	 * Un certificado de entidad nombra una organizacion (O) y ninguna persona (GIVENNAME).
	 */
	public boolean esCertificadoDeEntidad() {

		// For "CN=SELLO, O=ENTIDAD DE PRUEBA, SERIALNUMBER=Q1234567A, C=ES" O is present and
		// GIVENNAME absent, so the result is true; a subject with both O and GIVENNAME gives
		// false. Each of the two lookups re-reads the subject.
		return obtenerAtributoSujeto(X509Name.O) != null && obtenerAtributoSujeto(X509Name.GIVENNAME) == null;
	}

	public String getNombreEntidad() throws ExcepcionCertificado {

		String lStrEntidad = obtenerAtributoSujeto(X509Name.O);
		if (lStrEntidad == null) {
			ExcepcionCertificado lObjExcepcion = new ExcepcionCertificado();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_NOMBRE_ENTIDAD);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_OBTENER_NOMBRE_ENTIDAD);
			lObjExcepcion.setDescripcionErrorNativo("Sin O getNombreEntidad()");
			throw lObjExcepcion;
		}
		return lStrEntidad;
	}

	/**
	 * Primer valor del atributo del sujeto, o null si no esta.
	 */
	private String obtenerAtributoSujeto(DERObjectIdentifier pObjAtributo) {

		try {
			// The subject is decoded from the certificate encoding on every call; if an attribute
			// repeats, only its first value in the name is returned.
			Vector lObjValores = PrincipalUtil.getSubjectX509Principal(aX509Certificado).getValues(pObjAtributo);
			return lObjValores.isEmpty() ? null : (String) lObjValores.get(0);
		} catch (CertificateEncodingException e) {
			// An encoding failure is reported as a missing attribute, so the getters above raise
			// their "not found" codes and esCertificadoDeEntidad reads it as absence.
			return null;
		}
	}

	public String toString() {

		// Delegates to the provider's text dump of the certificate fields.
		return aX509Certificado.toString();
	}
}
