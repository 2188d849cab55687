package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDatoPKI;
import gva.ideas.excepciones.ExcepcionDirectorio;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionPKI;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Esta clase implementa la abstraccion de los Datos PKI.
 */
public class DatoPKI {
	
	/**
	 * Componente privado que almacena el objeto propiamente dicho.
	 */
	private byte[] aBytDatos = null;

	/**
	 * Constructor a partir de un fichero.
	 */
	public DatoPKI(String pStrRutaDatos) throws ExcepcionUtilidades, ExcepcionDatoPKI {
	
		byte[] lBytDatos = Utilidades.cargarInformacion(pStrRutaDatos);

		if ( lBytDatos.length == 0 ) {
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();

			lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_VACIOS);
			lObjExcepcion.setDescripcionError(
				"Los datos suministrados como parametro no son correctos " +
				"(longitud de byte[] = 0)."
			);

			throw lObjExcepcion;
			
		}

		aBytDatos = lBytDatos;
	}
	
	/**
	 * Constructor a partir de un byte[].
	 */	
	public DatoPKI( byte[] pBytCadena ) throws ExcepcionDatoPKI {

		if ( pBytCadena.length == 0 ) {
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();

			lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_VACIOS);
			lObjExcepcion.setDescripcionError(
				"Los datos suministrados como parametro no son correctos " +
				"(longitud de byte[] = 0)."
			);

			throw lObjExcepcion;
				
		}

		aBytDatos = pBytCadena;
	}

	/**
	 * Devuelve el byte[] propiamente dicho.
	 */
	public byte[] getDatoPKI() {

		return aBytDatos;

	}

	/**
	 * Devuelve una cadena con los bytes contenidos en aBytDatos.
	 */
    public String toString() {

    	String lStrDatos = new String(aBytDatos);

		return lStrDatos;

    }

	/**
	 * Comprueba la integridad de la firma asociada a este DatoPKI con el
	 * certificado asociado al firmante que se pasa como parametro.
	 * 
	 * @param pBytFirma -> Byte[] que representa la firma desprendida
	 * 						asociada al DatoPKI.
	 * @param pObjCertificado -> Objeto Certificado del firmante.
	 * @return -> Boolean que indica si la comprobacion es correcta (true)
	 * 				o no (false).
	 */
	public boolean comprobarIntegridadFirma(byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionDatoPKI, ExcepcionPoliticaPKI {
	
	boolean lBolRes = false;

		try {
			String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
			PublicKey lObjPubKey = pObjCertificado.getClavePublica();
			Signature lObjFirma = 
				Signature.getInstance(lStrAlg);
							
			lObjFirma.initVerify(lObjPubKey);
			lObjFirma.update(aBytDatos, 0, aBytDatos.length);
			lBolRes = lObjFirma.verify(pBytFirma);
			
		} catch (NoSuchAlgorithmException e) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(byte[],Certificado)");
				
			throw lObjExcepcion;
			
		} catch (InvalidKeyException e) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(byte[],Certificado)");
				
			throw lObjExcepcion;
			
		} catch (SignatureException e) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(byte[],Certificado)");
				
			throw lObjExcepcion;
			
		} catch (ExcepcionUtilidades e) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(byte[],Certificado)");
				
			throw lObjExcepcion;
			
		}
		
		return lBolRes;
	}

	/**
	 * Comprueba la integridad de la firma contenida en el CMS firmado. Si la
	 * firma no es un CMS, se verifica como firma simple con la clave publica
	 * del certificado.
	 * 
	 * @param pIStrData -> Stream que contiene los datos firmados.
	 * @param pBytFirma -> Byte[] que representa la firma desprendida
	 * 						asociada al DatoPKI.
	 * @param pObjCertificado -> Objeto Certificado del firmante.
	 * @return -> Boolean que indica si la comprobacion es correcta (true)
	 * 				o no (false).
	 */
	public static boolean comprobarIntegridadFirma(InputStream pIStrData, byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionDatoPKI {
		
		try {

			CMSSignedDataParser cms = null;

			try {

				CMSTypedStream cmstyp = new CMSTypedStream(pIStrData);
				cms = new CMSSignedDataParser(cmstyp, pBytFirma);	

			} catch (CMSException e1) {

				String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
				PublicKey lObjPubKey = pObjCertificado.getClavePublica();
				Signature lObjFirma = Signature.getInstance(lStrAlg);
				lObjFirma.initVerify(lObjPubKey);

				byte buffer[] = new byte[128];
				int n=0;

				while (true) {

					n = pIStrData.read(buffer);

					if (n < 0) {
						break;
					}

					lObjFirma.update(buffer,0,n);

				}

				boolean lBolRes = lObjFirma.verify(pBytFirma);

				return lBolRes;
			}

			X509Certificate lX509Firmante = pObjCertificado.toX509();
			boolean lBolFirmanteEncontrado = false;
	
			cms.getSignedContent().drain();		

			CertStore certs = cms.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = cms.getSignerInfos();

			Collection c = signers.getSigners();

			Iterator it = c.iterator();

			int size = c.size();
			int verified = 0;

			while (it.hasNext()) {

				SignerInformation signer = (SignerInformation)it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());

				Iterator certIt = certCollection.iterator();

				// Sin el certificado del firmante en el CMS su firma no se puede comprobar.
				if (!certIt.hasNext()) {
					continue;
				}

				X509Certificate cert = (X509Certificate)certIt.next();

				if (signer.verify(cert.getPublicKey(), "BC")) {
					verified++;

					if (cert.equals(lX509Firmante)) {
						lBolFirmanteEncontrado = true;
					}
				}

			} //while							

			if (verified == size && lBolFirmanteEncontrado) {
				return true;
			} else {
				return false;
			}

		} catch (NoSuchAlgorithmException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream, byte[],Certificado)");

			throw lObjExcepcion;

		} catch (InvalidKeyException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (SignatureException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (ExcepcionUtilidades e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (CertStoreException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (NoSuchProviderException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (CMSException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		} catch (IOException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarIntegridadFirma(InputStream,byte[],Certificado)");

			throw lObjExcepcion;

		}

	}

	/**
	 * Comprueba la firma asociada al DatoPKI. Se comprueba la integridad de
	 * la propia firma asi como la validez del certificado en el momento
	 * de la comprobacion.
	 * 
	 * @param pBytFirma -> Byte[] que representa la firma desprendida
	 * 						asociada al DatoPKI.
	 * @param pObjCert -> Objeto Certificado del firmante.
	 * @return -> Boolean que indica si la comprobacion es correcta (true)
	 * 				o no (false).
	 */
	public boolean comprobarFirma(byte[] pBytFirma, Certificado pObjCert) throws ExcepcionPoliticaPKI, ExcepcionDatoPKI, ExcepcionDirectorio, ExcepcionCertificado {
	
	boolean lBolRes = false;
	boolean lBolResultado = false;

		lBolRes = this.comprobarIntegridadFirma(pBytFirma, pObjCert);

		if (lBolRes)
			lBolResultado = pObjCert.esValido();

		return lBolResultado;

	}

	/**
	 * Comprueba la firma contenida en el CMS firmado, incluida la validez de
	 * los certificados de los firmantes. Si la firma no es un CMS, se verifica
	 * como firma simple con el certificado recibido.
	 * 
	 * @param pIStrData -> Stream que contiene los datos firmados.
	 * @param pBytFirma -> Byte[] que representa la firma desprendida
	 * 						asociada al DatoPKI.
	 * @param pObjCertificado -> Objeto Certificado del firmante.
	 * @return -> Boolean que indica si la comprobacion es correcta (true)
	 * 				o no (false).
	 */
	public static boolean comprobarFirma(InputStream pIStrData, byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionPoliticaPKI, ExcepcionDatoPKI, ExcepcionDirectorio, ExcepcionCertificado {

		boolean lBolRes = false;
		boolean lBolResultado = false;
	
		try {

			CMSSignedDataParser cms = null;

			try {

				CMSTypedStream cmstyp = new CMSTypedStream(pIStrData);
				cms = new CMSSignedDataParser(cmstyp, pBytFirma);	

			} catch (CMSException e1) {

				String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
				PublicKey lObjPubKey = pObjCertificado.getClavePublica();
				Signature lObjFirma = Signature.getInstance(lStrAlg);
				lObjFirma.initVerify(lObjPubKey);

				byte buffer[] = new byte[128];
				int n=0;

				while (true) {

					n = pIStrData.read(buffer);

					if (n < 0) {
						break;
					}

					lObjFirma.update(buffer,0,n);

				}

				lBolRes = lObjFirma.verify(pBytFirma);
				
				if (lBolRes) {

					lBolResultado = pObjCertificado.esValido();
				
				}

				return lBolResultado;
			}

			X509Certificate lX509Firmante = pObjCertificado.toX509();
			boolean lBolFirmanteEncontrado = false;
	
			cms.getSignedContent().drain();		

			CertStore certs = cms.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = cms.getSignerInfos();

			Collection c = signers.getSigners();

			Iterator it = c.iterator();

			int size = c.size();
			int verified = 0;

			while (it.hasNext()) {

				SignerInformation signer = (SignerInformation)it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());

				Iterator certIt = certCollection.iterator();

				// Sin el certificado del firmante en el CMS su firma no se puede comprobar.
				if (!certIt.hasNext()) {
					continue;
				}

				X509Certificate cert = (X509Certificate)certIt.next();

				if (signer.verify(cert.getPublicKey(), "BC")) {
				
					Certificado certificado = new Certificado(cert);
				
					if (certificado.esValido()) {
						verified++;

						if (cert.equals(lX509Firmante)) {
							lBolFirmanteEncontrado = true;
						}
					}

				}

			} //while							

			if (verified == size && lBolFirmanteEncontrado) {
				return true;
			} else {
				return false;
			}

		} catch (NoSuchAlgorithmException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (InvalidKeyException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (SignatureException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (ExcepcionUtilidades e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (CertStoreException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (NoSuchProviderException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (CMSException e) {

			e.printStackTrace();
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		} catch (IOException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de validar la " + 
				"firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" comprobarFirma(InputStream, byte[], Certificado)");

			throw lObjExcepcion;

		}

	}
	
	/**
	*	Comprueba la integridad de la firma asociada al propio objeto con
	*	el certificado asociado al firmante que se pasa como parametro.
	*	El parametro pStrRutaPolitica no se utiliza.
	*/
	public boolean comprobarIntegridadFirma(
		byte[] pObjFirma, Certificado pObjCert, String pStrRutaPolitica) 
		throws ExcepcionDatoPKI, ExcepcionPoliticaPKI {

		return this.comprobarIntegridadFirma(pObjFirma, pObjCert);
		
	}
	
	/**
	 * Crea un objeto de la clase MensajeFirmado.
	 * 
	 * @param pObjDispositivoPKI -> Objeto DispositivoPKI con el que se firma
	 *			el mensaje.
	 * @return -> MensajeFirmado creado.
	 */
	public MensajeFirmado componerMensajeFirmado(DispositivoPKI pObjDispositivoPKI)	throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI, ExcepcionMensaje { 
		
		byte[] lBytFirma = pObjDispositivoPKI.firmar(aBytDatos);

		// Crear el objeto MensajeFirmado.
		MensajeFirmado lObjMensajeFirma = new MensajeFirmado();
		lObjMensajeFirma.cargarDeElementos(aBytDatos, lBytFirma, 
			pObjDispositivoPKI.getCert());
			
		return	lObjMensajeFirma;

	}

	/**
	 *	Crea un objeto de la clase MensajeCifrado.
	 *
	 *	Los datos se cifran con una clave simetrica generada al efecto, que
	 *	se encapsula con la clave publica del certificado.
	 *
	 * @param pObjCert -> Objeto Certificado para obtener la clave
	 *			publica.
	 * @return -> MensajeCifrado creado.
	 */
	public MensajeCifrado componerMensajeCifrado(Certificado pObjCert) throws ExcepcionMensaje, ExcepcionDatoPKI, ExcepcionPoliticaPKI {
		
		// Comprobar que el certificado posee el KeyUsage adecuado.
		X509Certificate lObjCert = pObjCert.toX509();
		boolean lObjKeyUsages[] = lObjCert.getKeyUsage();
		
		// Comprobando el bit 4 del key usage.
		if (lObjKeyUsages == null || !lObjKeyUsages[3]) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.USO_CIFRADO_NO_VALIDO);
			lObjExcepcion.setDescripcionError(
				"El certificado no posee el uso de cifrado de datos " +
				"requerido.");
				
			throw lObjExcepcion;
			
		}
		
		// Cifrar el contenido.
		try {
			
				String lStrAlg = Utilidades.obtenerValorPropiedad(
					"ALGORITMO_CREAR_LLAVE");
				KeyGenerator lObjKeyGenerator = KeyGenerator.getInstance(
					lStrAlg);
				SecretKey lObjLlaveDES = lObjKeyGenerator.generateKey();

				String lStrAlgCifrado = Utilidades.obtenerValorPropiedad(
					"ALGORITMO_CIFRADO");
				Cipher lObjCipher = Cipher.getInstance(lStrAlgCifrado);
				lObjCipher.init(Cipher.ENCRYPT_MODE, lObjLlaveDES);
				byte[] lBytDatosCifrados = lObjCipher.doFinal(aBytDatos);
				byte[] lBytRandom = lObjCipher.getIV();

				PublicKey lObjPubKey = pObjCert.getClavePublica();
				String lStrAlgWrap = Utilidades.obtenerValorPropiedad(
					"ALGORITMO_ENCAPSULACION");
				Cipher lObjWrapper = Cipher.getInstance(lStrAlgWrap);
				lObjWrapper.init(Cipher.WRAP_MODE, lObjPubKey);
			
				byte[] lObjWrappedKey = lObjWrapper.wrap(lObjLlaveDES);

				MensajeCifrado lObjMensajeCifrado = new MensajeCifrado(
					lBytDatosCifrados, lObjWrappedKey, lBytRandom);

			return lObjMensajeCifrado;
			
		} catch (NoSuchAlgorithmException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		} catch (NoSuchPaddingException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		} catch (InvalidKeyException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		} catch (IllegalBlockSizeException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		} catch (BadPaddingException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		} catch (ExcepcionUtilidades e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_CIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion criptografica de cifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" componerMensajeCifrado(Certificado)");

			throw lObjExcepcion;
			
		}

	}


	/**
	 * Firma los datos almacenados con el DispositivoPKI pasado como
	 * parametro.
	 * 
	 * @param pObjDispositivoPKI -> Objeto DispositivoPKI con el que se firma
	 *			el mensaje.
	 * @return -> byte[] que contiene la firma propiamente dicha.
	 */
	public byte[] firmar(DispositivoPKI pObjDispositivoPKI)	throws ExcepcionPKI { 

		byte[] lBytFirma = pObjDispositivoPKI.firmar(aBytDatos);

		return lBytFirma;

	}

	/**
	 * Obtiene un SelloTiempo para los datos almacenados.
	 * 
	 * @return -> SelloTiempo asociado a los datos almacenados.
	 */
	public SelloTiempo sellar() throws ExcepcionSelloTiempo { 

		SelloTiempo lObjSello = new SelloTiempo();
		lObjSello.sellar(aBytDatos);
		return lObjSello;
	}

	/**
	 * Obtiene un SelloTiempo para los datos almacenados de la direccion
	 * indicada.
	 * 
	 * @return -> SelloTiempo que recoje el SelloTiempo obtenido de pStrUrl y que
	 * 				se asocia a los datos almacenados.
	 */
	public SelloTiempo sellar(String pStrUrl) throws ExcepcionSelloTiempo { 

		SelloTiempo lObjSello = new SelloTiempo();
		lObjSello.sellar(aBytDatos, pStrUrl);
		return lObjSello;
	}

	/**
	 * Valida un SelloTiempo contra los datos almacenados.
	 * 
	 * @param pObjSelloTiempo -> SelloTiempo asociado.
	 * @return -> Boolean que indica si el SelloTiempo es valido para los datos. 
	 */
	public boolean validarSelloTiempo(SelloTiempo pObjSelloTiempo) throws ExcepcionSelloTiempo {

		return pObjSelloTiempo.validar(aBytDatos);

	}

	/**
	 * Calcula el SHA-1 de los datos almacenados.
	 * @return -> byte[] correspondiente al hash de los datos almacenados.
	 */
	public byte[] getSHA1Hash() throws ExcepcionDatoPKI {

		MessageDigest lObjHashMaker;
		byte[] lBytHash = null; 

		try {

			lObjHashMaker = MessageDigest.getInstance("SHA1");
			lBytHash = lObjHashMaker.digest(aBytDatos);

			return lBytHash;

		} catch (NoSuchAlgorithmException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" getSHA1Hash()");
				
			throw lObjExcepcion;

		}
	}

	/**
	 * Calcula el SHA-1 del InputStream pasado como parámetro.
	 * 
	 * @param inputStream -> InputStream a calcular el SHA-1.
	 * 
	 * @return -> byte[] correspondiente al hash.
	 */
	public static byte[] getSHA1Hash(InputStream inputStream) throws ExcepcionDatoPKI {

		Utilidades.insertarProveedorBouncy();

		try {

			MessageDigest md = MessageDigest.getInstance("SHA1", "BC");			
			DigestInputStream dis = new DigestInputStream(inputStream, md);
			
			byte buffer[] = new byte[1024];
			int n=0;

			while (true) {
			
				n = dis.read(buffer);
			
			        if (n < 0) {

					break;

			        }
			        
			}

			dis.on(false);

			return dis.getMessageDigest().digest();

		} catch (NoSuchAlgorithmException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" getSHA1Hash(InputStream)");

			throw lObjExcepcion;

		} catch (NoSuchProviderException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" getSHA1Hash(InputStream)");

			throw lObjExcepcion;

		} catch (IOException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() +
				" getSHA1Hash(InputStream)");

			throw lObjExcepcion;

		}

	}

	/**
	 * Calcula el hash de los datos utilizando el algoritmo de resumen de la
	 * firma del certificado que se pasa como parametro.
	 * @param pObjCert -> Certificado del que se toma el algoritmo.
	 * @return -> byte[] correspondiente al hash asociado a los datos calculado
	 *			  utilizando el algoritmo adecuado.
	 */
	public byte[] getHash(Certificado pObjCert) throws ExcepcionDatoPKI {
		
		MessageDigest lObjHashMaker;
		byte[] lBytHash = null;
		
		try {
		
			// Obtiene el certificado X509.
			X509Certificate lX509Cert = pObjCert.toX509();

			String lStrAlg = lX509Cert.getSigAlgName();
			lStrAlg = lStrAlg.substring(0, lStrAlg.toUpperCase().indexOf("WITH"));

			Utilidades.insertarProveedorBouncy();
			lObjHashMaker = MessageDigest.getInstance(lStrAlg, "BC");
			lBytHash = lObjHashMaker.digest(aBytDatos);

			return lBytHash;
			
		} catch (NoSuchProviderException e) {

			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" getHash(Certificado)");

			throw lObjExcepcion;
			
		} catch (NoSuchAlgorithmException e) {
			
			ExcepcionDatoPKI lObjExcepcion = new ExcepcionDatoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_REALIZAR_HASH);
			lObjExcepcion.setDescripcionError(
				"Ha fallado la operacion de realizar el Hash de los datos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + 
				" getHash(Certificado)");
				
			throw lObjExcepcion;
			
		}
	}

}
