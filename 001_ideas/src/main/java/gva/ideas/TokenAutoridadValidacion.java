package gva.ideas;

import com.sun.mail.util.BASE64DecoderStream;
import javax.mail.util.SharedByteArrayInputStream;

import es.accv.ideas.smime.SMIMESignedOld;

import gva.ideas.excepciones.ExcepcionSelloTiempo;
import gva.ideas.excepciones.ExcepcionTokenAutoridadValidacion;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.ocsp.OCSPResp;

/**
 * Clase de trabajo con Autoridades de Validacion
 * Obtencion de:
 * 	Certificado de Autoridad de Validacion
 *  Certificado de Usuario
 *  Certificado TSA
 *  
 * Validacion de la firma del token de la Autoridad de Validación
 * Comprobacion de Token OCSP
 * Comprobacion de la Firma del Usuario
 */
public class TokenAutoridadValidacion{
	
	/** Mensaje Recibido en MIME */
	private MimeMessage aObjMensaje;
	
	/** Mensaje con la Firma del usuario */
	private MensajeFirmado aObjMensajeFirmado;
	
    /** Repuesta del OCSP */
	private byte aBytesOCSP[];
	
	/** Token de Sello de Tiempo */
	private byte aBytesTSS[];
	
	/**
	 * Constructor de la clase
	 * Obtiene el mensaje a partir de un fichero
	 * @param  pStrRutaFichero - Ruta absoluta del fichero
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public TokenAutoridadValidacion(String pStrRutaFichero) throws ExcepcionTokenAutoridadValidacion {
		try {
			byte lBytDatos[] = Utilidades.cargarInformacion(pStrRutaFichero);
			inicializarToken(lBytDatos);
		}
		catch (ExcepcionUtilidades e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			throw lObjExcepcion;
		}		
	}

	/**
	 * Constructor de la clase
	 * Obtiene los datos a partir de un esquema en bytes del mensaje a validar
	 * @param  pBytToken - Token
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public TokenAutoridadValidacion(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
		inicializarToken(pBytToken);
	}

	/**
	 * Inicializar el token de acuerdo al mensaje que se le pasa
	 * @param  pBytToken - Token
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	private void inicializarToken(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
		try {
			Utilidades.insertarProveedorBouncy();
		    Properties lObjPropiedades = new Properties();
		    // Creamos la sesion
	        Session lObjSesion = Session.getDefaultInstance(lObjPropiedades, null);
	        // Creamos el MimeMessage
	        aObjMensaje = new MimeMessage(lObjSesion, new ByteArrayInputStream(pBytToken));
			MimeMultipart lObjMultiPartMensaje = (MimeMultipart) aObjMensaje.getContent();
			SMIMESigned lObjSignedMsg = new SMIMESigned(lObjMultiPartMensaje);
			MimeBodyPart lObjBodyPart = lObjSignedMsg.getContent();
			Multipart lObjMultiPart = (Multipart) lObjBodyPart.getContent();

			// Extraigo la firma del usuario
	        MimeBodyPart lObjPartFirma = (MimeBodyPart) lObjMultiPart.getBodyPart(0);
	        SharedByteArrayInputStream lObjSBAIS = (SharedByteArrayInputStream) lObjPartFirma.getContent();
	        byte[] lBytesFirma = leerInputStream(lObjSBAIS);
	        String lStrP7Firma = Utilidades.BytestoString(lBytesFirma);
	        aObjMensajeFirmado = new MensajeFirmado();
	        aObjMensajeFirmado.cargarDeString(lStrP7Firma);

	        // Bajo el OCSP a un byte[]
	        MimeBodyPart lObjPartOCSP = (MimeBodyPart) lObjMultiPart.getBodyPart(1);
	        BASE64DecoderStream lObjOCSPDS = (BASE64DecoderStream) lObjPartOCSP.getContent();
	        aBytesOCSP = leerInputStream(lObjOCSPDS);
	        // Se construye la respuesta solo para comprobar que es valida
	        new OCSPResp(aBytesOCSP);
	        
	        // Bajo el sello tst a un byte[]
	        MimeBodyPart lObjPartTSS = (MimeBodyPart) lObjMultiPart.getBodyPart(2);
	        BASE64DecoderStream lObjTSS = (BASE64DecoderStream) lObjPartTSS.getContent();
	        aBytesTSS = leerInputStream(lObjTSS);
		}
		catch (Exception e) {
			e.printStackTrace();
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_MIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto MIME.");
			throw lObjExcepcion;
		}
	}
	
	/**
	 * Realiza la validacion de un mensaje cargado a partir de un fichero
	 * @param  pStrRutaFichero - Ruta absoluta del fichero
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public boolean validar(String pStrRutaFichero) throws ExcepcionTokenAutoridadValidacion {
		boolean lBolRes = false;
		try {
			byte lBytDatos[] = Utilidades.cargarInformacion(pStrRutaFichero);
			lBolRes = validar(lBytDatos);
		}
		catch (ExcepcionUtilidades e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			throw lObjExcepcion;
		}		
		return lBolRes;
	}
	
	/**
	 * Realiza la validacion de un mensaje pasado en un array de bytes
	 * @param  pBytToken - Token con el mensaje
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public boolean validar(byte[] pBytToken) throws ExcepcionTokenAutoridadValidacion {
	    boolean lBolRes = false;
		try {
		    Properties lObjPropiedades = new Properties();
		    // Creamos la sesion
	        Session lObjSesion = Session.getDefaultInstance(lObjPropiedades, null);
	        // Creamos el MimeMessage
	        aObjMensaje = new MimeMessage(lObjSesion, new ByteArrayInputStream(pBytToken));
	        // La firma del usuario, el OCSP y el sello tambien pasan a ser los de este token
	        inicializarToken(pBytToken);
	        lBolRes = verify();
		} 
		catch (MessagingException e) {
			e.printStackTrace();
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_MIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto MIME.");
			throw lObjExcepcion;			
		}
	    return lBolRes;
	}
	
	/**
	 * Realiza la validacion el mensaje recibido por el constructor
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public boolean validar() throws ExcepcionTokenAutoridadValidacion {
	    boolean lBolRes = false;
	    if (aObjMensaje != null) {
	    	lBolRes = verify();
	    }
	    else {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_INICIALIZADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra inicializado.");
			throw lObjExcepcion;	    	
	    }
	    return lBolRes;
	}

	/**
	 * Verifica el mensaje 
	 * @return devuelve false si no se decodificado correctamente, true en caso contrario
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	private boolean verify() throws ExcepcionTokenAutoridadValidacion {
	    boolean lBolRes = false;
		try {
		    // Extrae el Multipart
			MimeMultipart mmp = (MimeMultipart) aObjMensaje.getContent();
		    // Verifica la firma
		    lBolRes = verifySignedMultipart(mmp);
		} 
		catch (Exception e) {
			e.printStackTrace();
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_SMIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto SMIME.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " verify(byte)");
			throw lObjExcepcion;
		}	    
	    return lBolRes;
	}  

	/**
	 * Verifica la firma del token con el primer firmante
	 * @return devuelve false si no se decodificado correctamente, true en caso contrario
	 * @throws CMSException
	 */
	private boolean verify_smime(CMSSignedData signature) throws CMSException {
		boolean bRet = false;
		try {
		    CertStore certs = null;
			try {
		    	certs = signature.getCertificatesAndCRLs("Collection", "BC");
		    } 
			catch (CMSException e) {
		    	e.printStackTrace();
		        return false;
		    }

			SignerInformationStore   signers = signature.getSignerInfos();
			Collection           c = signers.getSigners();
			Iterator             it = c.iterator();
			if (it.hasNext()) {
				SignerInformation   signer = (SignerInformation)it.next();
				Collection          certCollection = null;
			    try {
			        certCollection = certs.getCertificates(signer.getSID());
			    } 
			    catch (CertStoreException e) {
			    	e.printStackTrace();
			        return false;
			    }
			    Iterator           certIt = certCollection.iterator();
			    X509Certificate    cert = (X509Certificate)certIt.next();
			    if (signer.verify(cert.getPublicKey(), "BC")) {
			    	bRet = true;
			    }
			}
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return bRet;
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
			return bRet;
		}
		return bRet;
	}

	/**
	 * Valida si un token  S/MIME es válido con el contenido
	 * @param multipart segmento de mensajes MIME
	 * @return devuelve false si no se decodificado correctamente, true en caso contrario
	 * @throws CMSException
	 */
	private boolean verifySignedMultipart(MimeMultipart multipart) throws CMSException, MessagingException {
	    boolean isValidSignature = false;

	    try {
	    	// Un modo:
	        // Mail-aware-library Bouncycastle
	    	CMSSignedData signedMessage = new SMIMESigned(multipart);
	        isValidSignature = verify_smime(signedMessage);
	    } 
	    catch (CMSException e) {
	        // Otro modo:
	        // Basic-Java-Mail-library Bouncycastle
	    	CMSSignedData signedMessage = new SMIMESignedOld(multipart);
	        isValidSignature = verify_smime(signedMessage);
	    }
	    return isValidSignature;
	}

	/**
	 * Obtiene el certificado de la autoridad de validación
	 * @return Certificado
	 * @throws ExcepcionTokenAutoridadValidacion
	 */
	public Certificado getCertificadoAutoridadValidacion() throws ExcepcionTokenAutoridadValidacion {
    	try {
    		if (aObjMensaje == null) {
    			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
    			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_INICIALIZADO);
    			lObjExcepcion.setDescripcionError("El objeto no se encuentra inicializado.");
    			throw lObjExcepcion;
    		}
    		SMIMESigned lObjSMIME = new SMIMESigned((MimeMultipart)aObjMensaje.getContent());
            SignerInformationStore lObjSigners = lObjSMIME.getSignerInfos();
            Collection lObjColSigners = lObjSigners.getSigners();
            Iterator it = lObjColSigners.iterator();
            CertStore lObjCerts = lObjSMIME.getCertificatesAndCRLs("Collection", "BC");
            // Solo se toma el primer firmante
            SignerInformation lObjSigner = (SignerInformation)it.next();
            Collection lObjColCerts = lObjCerts.getCertificates(lObjSigner.getSID());
            Iterator certIt = lObjColCerts.iterator();
            X509Certificate lX509Cert = (X509Certificate) certIt.next();
            Certificado lObjCertificado = new Certificado(lX509Cert);
            return lObjCertificado;
    	} 
    	catch (MessagingException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_MIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto MIME.");
			throw lObjExcepcion;    		
    	}
    	catch (IOException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_SMIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto SMIME.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoAutoridadValidacion()");
			throw lObjExcepcion;    		
    	}
		catch (CMSException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_OBJETO_SMIME);
			lObjExcepcion.setDescripcionError("Ha fallado la creacion del objeto SMIME.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoAutoridadValidacion()");
			throw lObjExcepcion;						
		}
		catch (NoSuchProviderException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_CERTIFICADO);
			lObjExcepcion.setDescripcionError("Ha fallado la obtencion del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoAutoridadValidacion()");
			throw lObjExcepcion;			
		}
		catch (NoSuchAlgorithmException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_CERTIFICADO);
			lObjExcepcion.setDescripcionError("Ha fallado la obtencion del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoAutoridadValidacion()");
			throw lObjExcepcion;
		} 
		catch (CertStoreException e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_CERTIFICADO);
			lObjExcepcion.setDescripcionError("Ha fallado la obtencion del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificadoAutoridadValidacion()");
			throw lObjExcepcion;
		}
    }
    
    /**
     * Comprueba el contenido de un InputStream y lo convierte a byte[]
     * @return byte[] con los contenidos del InputStream
     * @throws ExcepcionTokenAutoridadValidacion
     */
    private byte[] leerInputStream(InputStream pObjInputStream) throws ExcepcionTokenAutoridadValidacion {
    	try {
    		byte[] abRet = pObjInputStream.readAllBytes();
    		return abRet;
    	}
    	catch (Exception e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_LEER_DATOS);
			lObjExcepcion.setDescripcionError("No se han podido leer los datos.");
			throw lObjExcepcion;
    	}
    }
    
    /**
     * Realiza la comprobación del mensaje/datos firmado por el usuario.
	 * @param  pBytesContenido - Datos a comprobar
     * @return boolean - Resultado de la comprobacion
     * @throws ExcepcionTokenAutoridadValidacion
     */
    public boolean comprobarIntegridadFirmaUsuario(byte[] pBytesContenido) throws ExcepcionTokenAutoridadValidacion {
    	try {
	    	aObjMensajeFirmado.setDatos(pBytesContenido);
	    	return aObjMensajeFirmado.comprobarIntegridadFirma();
    	}
    	catch (Exception e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_COMPROBAR_FIRMA_USUARIO);
			lObjExcepcion.setDescripcionError("No se han podido comprobar la Firma Digital del Usuario.");
			throw lObjExcepcion;
    	}
    }

	/**
     * Obtiene el certificado de usuario
     * @return Certificado
     * @throws ExcepcionTokenAutoridadValidacion
     */
    public Certificado getCertificadoUsuario() throws ExcepcionTokenAutoridadValidacion {
    	try {
    		return aObjMensajeFirmado.getCertificado();
    	}
    	catch (Exception e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_CERTIFICADO);
			lObjExcepcion.setDescripcionError("Ha fallado la obtencion del certificado.");
			throw lObjExcepcion;
    	}
    }
    
    /**
     * Comprueba el estado de la respuesta del OCSP
     * @return int - Estado del certificado en la respuesta: 0 bueno, 1 revocado, 2 desconocido (2 tambien si la respuesta no tiene el formato esperado)
     * @throws ExcepcionTokenAutoridadValidacion
     */
    public int comprobarTokenOCSP() throws ExcepcionTokenAutoridadValidacion {
    	try {
			ASN1Sequence lObjDERSequence = (DERSequence) Utilidades.toDER(aBytesOCSP);
			if (lObjDERSequence.size() < 2) {
				return 2;
			}
			DERObject lObjDERObject = (DERObject) lObjDERSequence.getObjectAt(1);
			if (lObjDERObject instanceof DERTaggedObject) {
				// responseBytes -> BasicOCSPResponse -> primera SingleResponse -> certStatus
				ResponseBytes lObjResponseBytes = ResponseBytes.getInstance((DERTaggedObject)lObjDERObject, true);
				BasicOCSPResponse lObjBasica = BasicOCSPResponse.getInstance(Utilidades.toDER(lObjResponseBytes.getResponse().getOctets()));
				CertStatus lObjCertStatus = SingleResponse.getInstance(lObjBasica.getTbsResponseData().getResponses().getObjectAt(0)).getCertStatus();
				int lIntStatus = lObjCertStatus.getTagNo();
				return lIntStatus;
			}
			else {
				return 2;				
			}
    	}
    	catch (Exception e){
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_COMPROBAR_TOKEN_OCSP);
			lObjExcepcion.setDescripcionError("No se han podido comprobar la respuesta OCSP del certificado del usuario.");
			throw lObjExcepcion;
		}
    }
	
	/**
     * Obtiene la hora del sello de tiempo
     * @return Hora del sello de tiempo con formato de fecha
     * @throws ExcepcionSelloTiempo
     */
	public String getHoraSelloTiempo() throws ExcepcionSelloTiempo {
		SelloTiempo lObjSelloTiempo = new SelloTiempo(aBytesTSS);
		return lObjSelloTiempo.getTiempo();
  	}
	
	/**
     * Obtiene el certificado del TSA
     * @return Certificado
     * @throws ExcepcionTokenAutoridadValidacion
     */
    public Certificado getCertificadoTSA() throws ExcepcionTokenAutoridadValidacion {
    	try {
    		CMSSignedData lObjCMS = new CMSSignedData(aBytesTSS);
			CertStore certs = lObjCMS.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = lObjCMS.getSignerInfos();
	        Collection           	c = signers.getSigners();
	        Iterator             	it = c.iterator();
	        SignerInformation   	signer = (SignerInformation) it.next();
	        Collection          	certCollection = certs.getCertificates(signer.getSID());
	        Iterator                certIt = certCollection.iterator();
	        X509Certificate 		lObjTSACert = (X509Certificate)certIt.next();

	        Certificado 			lObjCertificadoTSA = new Certificado(lObjTSACert);
    		return lObjCertificadoTSA;
    	}
    	catch (Exception e) {
			ExcepcionTokenAutoridadValidacion lObjExcepcion = new ExcepcionTokenAutoridadValidacion();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_OBTENER_CERTIFICADO);
			lObjExcepcion.setDescripcionError("Ha fallado la obtencion del certificado.");
			throw lObjExcepcion;
    	}
    }	
}
