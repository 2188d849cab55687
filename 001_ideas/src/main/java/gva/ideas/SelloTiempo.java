/*
 * Holds at most one RFC 3161 token, got either by parsing an existing DER token or file, or by
 * asking a TSA over HTTP for a SHA-1 based stamp of some data. validar, getTiempo and
 * getCertificadoTSA read that token and first call comprobarCargado, so on an instance built empty
 * they fail with OBJETO_NO_CARGADO until a sellar call succeeds. The field is assigned only after
 * a load or request has fully succeeded, so a failed call leaves any earlier token in place. Every
 * path that sets the token registers the BC provider first, which the readers rely on when they
 * name "BC".
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TimeZone;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Sello de tiempo RFC 3161 (TimeStampToken) asociado a unos datos.
 */
public class SelloTiempo {

	/**
	 * Null until cargar or a successful sellar; replaced, never cleared, by later successful
	 * calls.
	 */
	private TimeStampToken aObjToken;

	/**
	 * Leaves the token unset; sellar must succeed before any reader is called.
	 */
	public SelloTiempo() {
	}

	/**
	 * Constructor a partir del token en formato DER (un CMS SignedData).
	 */
	public SelloTiempo(byte[] pBytSello) throws ExcepcionSelloTiempo {

		// Parse errors keep the ERROR_TRATAR_OBJETO_DER code set by cargar.
		cargar(pBytSello);
	}

	/**
	 * Constructor a partir de un fichero .tst con el token.
	 */
	public SelloTiempo(String pStrRutaSello) throws ExcepcionSelloTiempo {

		try {
			// Only a file read failure is remapped here; a parse failure thrown by cargar passes
			// through unchanged with its own code.
			cargar(Utilidades.cargarInformacion(pStrRutaSello));
		} catch (ExcepcionUtilidades e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " SelloTiempo(String)");
			throw lObjExcepcion;
		}
	}

	private void cargar(byte[] pBytSello) throws ExcepcionSelloTiempo {

		try {
			// TimeStampToken accepts only a SignedData whose content is a timestamp info; CMS,
			// timestamp and I/O failures all collapse into ERROR_TRATAR_OBJETO_DER.
			Utilidades.insertarProveedorBouncy();
			aObjToken = new TimeStampToken(new CMSSignedData(pBytSello));
		} catch (CMSException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargar(byte[])");
			throw lObjExcepcion;
		} catch (TSPException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargar(byte[])");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_TRATAR_OBJETO_DER);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargar(byte[])");
			throw lObjExcepcion;
		}
	}

	/**
	 * Pide el sello de los datos a la TSA de la propiedad DIRECCION_TSS.
	 */
	public void sellar(byte[] pBytDatos) throws ExcepcionSelloTiempo {

		try {
			// A missing or unreadable DIRECCION_TSS becomes ERROR_UTILIDADES_IDEAS; errors from
			// the two-argument sellar pass through with their own codes.
			sellar(pBytDatos, Utilidades.obtenerValorPropiedad("DIRECCION_TSS"));
		} catch (ExcepcionUtilidades e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_UTILIDADES_IDEAS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_UTILIDADES_IDEAS);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " sellar(byte[])");
			throw lObjExcepcion;
		}
	}

	/**
	 * Pide el sello de los datos a la TSA de pStrUrl (RFC 3161 sobre HTTP) y guarda el token
	 * de la respuesta, validada contra la peticion.
	 */
	public void sellar(byte[] pBytDatos, String pStrUrl) throws ExcepcionSelloTiempo {

		byte[] lBytHash = null;
		String lStrAlg = null;
		try {
			// The request pairs the algorithm identifier read from ALGORITMO_SHA1 with a 20-byte
			// SHA-1 digest of the data; only the digest, never the data, is sent.
			lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1");
			lBytHash = MessageDigest.getInstance("SHA1").digest(pBytDatos);
		} catch (NoSuchAlgorithmException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " sellar(byte[],String)");
			throw lObjExcepcion;
		} catch (ExcepcionUtilidades e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_UTILIDADES_IDEAS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_UTILIDADES_IDEAS);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " sellar(byte[],String)");
			throw lObjExcepcion;
		}

		try {
			TimeStampRequestGenerator lObjGenerador = new TimeStampRequestGenerator();
			// Asks the TSA to put its certificate in the token, which getCertificadoTSA and
			// validar later look up by the signer id.
			lObjGenerador.setCertReq(true);
			// A random 64-bit nonce, a value from 0 to 2^64-1; validate rejects a response whose
			// nonce differs, tying the answer to this request.
			TimeStampRequest lObjPeticion = lObjGenerador.generate(lStrAlg, lBytHash, new BigInteger(64, new SecureRandom()));
			byte[] lBytPeticion = lObjPeticion.getEncoded();

			HttpURLConnection lObjConexion = (HttpURLConnection) new URL(pStrUrl).openConnection();
			// Output must be enabled before getOutputStream so the DER request can be sent as the
			// POST body.
			lObjConexion.setDoOutput(true);
			lObjConexion.setRequestMethod("POST");
			lObjConexion.setRequestProperty("Content-Type", "application/timestamp-query");
			// Closing the output stream completes the body before the response is read;
			// getInputStream throws IOException on an HTTP error status, which lands in
			// ERROR_CREAR_SELLOTIEMPO.
			try (OutputStream lObjSalida = lObjConexion.getOutputStream()) {
				lObjSalida.write(lBytPeticion);
			}
			TimeStampResponse lObjRespuesta;
			try (InputStream lObjEntrada = lObjConexion.getInputStream()) {
				lObjRespuesta = new TimeStampResponse(lObjEntrada);
			}
			// Checks the response against the request; a rejected request can carry no token, so
			// the null check that follows reports the TSA status text instead.
			lObjRespuesta.validate(lObjPeticion);
			if (lObjRespuesta.getTimeStampToken() == null) {
				throw new TSPException("Respuesta sin sello: " + lObjRespuesta.getStatusString());
			}
			// Registered before the token is stored because validar and getCertificadoTSA name
			// provider BC without registering it themselves.
			Utilidades.insertarProveedorBouncy();
			aObjToken = lObjRespuesta.getTimeStampToken();
		} catch (IOException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CREAR_SELLOTIEMPO);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " sellar(byte[],String)");
			throw lObjExcepcion;
		} catch (TSPException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_SELLOTIEMPO);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CREAR_SELLOTIEMPO);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " sellar(byte[],String)");
			throw lObjExcepcion;
		}
	}

	/**
	 * Indica si el sello corresponde a los datos (su huella es el hash de los datos con el
	 * algoritmo del sello) y su firma se verifica con el certificado de la TSA que contiene.
	 */
	public boolean validar(byte[] pBytDatos) throws ExcepcionSelloTiempo {

		comprobarCargado();
		try {
			// The digest algorithm comes from the token's own imprint, not fixed to SHA-1, so
			// tokens loaded from elsewhere with another digest are also checked; a mismatch
			// returns false before any signature work.
			MessageDigest lObjHash = MessageDigest.getInstance(aObjToken.getTimeStampInfo().getMessageImprintAlgOID(), "BC");
			if (!Arrays.equals(lObjHash.digest(pBytDatos), aObjToken.getTimeStampInfo().getMessageImprintDigest())) {
				return false;
			}
			// Signature and certificate problems give false, but a token lacking the TSA
			// certificate makes getCertificadoTSA throw, and that exception leaves validar
			// uncaught.
			aObjToken.validate(getCertificadoTSA().toX509(), "BC");
			return true;
		} catch (TSPException e) {
			return false;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " validar(byte[])");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_ERROR_CREAR_HASH_DATOS);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " validar(byte[])");
			throw lObjExcepcion;
		}
	}

	/**
	 * Hora del sello (genTime) en UTC con el formato yyyyMMddHHmmss.
	 */
	public String getTiempo() throws ExcepcionSelloTiempo {

		comprobarCargado();
		// A new formatter per call, since SimpleDateFormat is not thread-safe; the result is
		// always 14 digits in UTC whatever the JVM zone, and milliseconds are dropped.
		SimpleDateFormat lObjFormato = new SimpleDateFormat("yyyyMMddHHmmss");
		lObjFormato.setTimeZone(TimeZone.getTimeZone("UTC"));
		return lObjFormato.format(aObjToken.getTimeStampInfo().getGenTime());
	}

	/**
	 * Certificado de la TSA contenido en el sello.
	 */
	public Certificado getCertificadoTSA() throws ExcepcionSelloTiempo {

		comprobarCargado();
		try {
			// Only certificates matching the token's signer id are selected, so other chain
			// certificates carried in the token are ignored; the first match is returned.
			CertStore lObjCerts = aObjToken.getCertificatesAndCRLs("Collection", "BC");
			Iterator lObjIt = lObjCerts.getCertificates(aObjToken.getSID()).iterator();
			if (!lObjIt.hasNext()) {
				// An empty match is raised as CertStoreException so it shares
				// ERROR_OBTENCION_TIME_STAMP_AUTHORITY with the provider and CMS failures below.
				throw new CertStoreException("El sello no contiene el certificado de la TSA.");
			}
			return new Certificado((X509Certificate) lObjIt.next());
		} catch (NoSuchAlgorithmException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoTSA()");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoTSA()");
			throw lObjExcepcion;
		} catch (CMSException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoTSA()");
			throw lObjExcepcion;
		} catch (CertStoreException e) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_OBTENCION_TIME_STAMP_AUTHORITY);
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoTSA()");
			throw lObjExcepcion;
		}
	}

	private void comprobarCargado() throws ExcepcionSelloTiempo {

		// Common guard for the three readers.
		if (aObjToken == null) {
			ExcepcionSelloTiempo lObjExcepcion = new ExcepcionSelloTiempo();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError(lObjExcepcion.DES_OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionErrorNativo("Sello no cargado");
			throw lObjExcepcion;
		}
	}
}
