/*
 * Opens a PKCS12 key store from a file through the Bouncy Castle provider and then signs data,
 * decrypts data and exports the certificate, all with the single entry chosen when the store is
 * loaded. Each constructor stores the path and password and then calls inicializarPKCS, so every
 * other method can assume the store is loaded and an alias is chosen. Signing and decrypting read
 * their algorithm names from Utilidades properties, and both first check the certificate's
 * KeyUsage bits through getCertFirmaToX509 or getCertCifradoToX509. cambiarPassword rewrites the
 * file under the new password and then reloads it with inicializarPKCS. Every failure is rethrown
 * as an ExcepcionDispositivoPKI with an error code and a description.
 */
package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionDispositivoPKI;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionPoliticaPKI;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
* Clase que nos proporcina la conexion al PKCS12
* En esta clase se implementa la clase que da soporte al Certificado o 
* PKCS12
*/
public class DispositivoPKI{
	
	/**
	 * Key store loaded by inicializarPKCS; it is replaced on each reload and read by every key and
	 * certificate method.
	 */
	private KeyStore aObjKeyStore;
	/**
	 * Password used both to open the store and to recover the private key, so the key entry must
	 * be protected with the same password; cambiarPassword replaces it.
	 */
	private String aStrPassword;
	/**
	 * Path of the PKCS12 file; inicializarPKCS reads it and cambiarPassword overwrites it.
	 */
	private String aStrRutaPKCS = "";
	/**
	 * Alias of the only entry that is used: the last one the store enumerates. It stays null if
	 * the first load finds no aliases.
	 */
	private String aStrAlias;

	/**
	* Constructor
	*
	* @param  pStrRutaPKCS    Es la ruta donde se encuentra localizado. 
	* @param  pStrPassword  Es el password para poder acceder al certificado 
	* @throws				ExcepcionDispositivoPKI
	*/
	public DispositivoPKI(String pStrRutaPKCS, String pStrPassword) 
	throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI {
		
    
		// The path and password must be set before inicializarPKCS runs, because it reads both
		// fields.
		aStrPassword = pStrPassword ;
		aStrRutaPKCS = pStrRutaPKCS ;
		
		inicializarPKCS();
			
		
	}
	
	/**
	* Constructor
	*
	* @param  pStrRutaPKCS    Es la ruta donde se encuentra localizado. 
	* @param  pStrPassword  Es el password para poder acceder al certificado
	* @param  pStrPolitica  Es la politica de certificacion (no se utiliza)
	* @throws				ExcepcionDispositivoPKI
	*/
	public DispositivoPKI(String pStrRutaPKCS, String pStrPassword, String pStrPolitica) 
	throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI {
		
		
		// pStrPolitica is not stored or read; this constructor behaves like the two-argument one.
		aStrPassword = pStrPassword ;
		aStrRutaPKCS = pStrRutaPKCS ;        
		
		inicializarPKCS();
		 
	}
    
    /**
     * Loads the file into aObjKeyStore and selects aStrAlias; the constructors call it and
     * cambiarPassword calls it again. A reload replaces the store object, but aStrAlias keeps its
     * previous value when the new store has no aliases.
     */
    private void inicializarPKCS()throws ExcepcionDispositivoPKI {
    	
    	try{
			
			// The "BC" provider must be registered before KeyStore.getInstance asks for it by
			// name; otherwise that call throws NoSuchProviderException.
			Utilidades.insertarProveedorBouncy();
			
			File lObjFile = new File(aStrRutaPKCS);
			FileInputStream lObjInput = new FileInputStream(lObjFile);
			try{
				// A null aStrPassword would throw NullPointerException at toCharArray here, and
				// that is not among the exceptions caught below.
				aObjKeyStore = KeyStore.getInstance("PKCS12", "BC");
				aObjKeyStore.load(lObjInput,aStrPassword.toCharArray());
			}finally{
				// The stream is closed in finally, so a failed load from a bad password or a
				// corrupt file does not leave the file open.
				lObjInput.close();
			}
			
			// Se queda con el ultimo alias del almacen
			Enumeration lObjEnum = aObjKeyStore.aliases();
			// Every alias overwrites the previous one, so a store with three entries ends on the
			// third as the enumeration returns them.
			while(lObjEnum.hasMoreElements()){
				aStrAlias = (String)lObjEnum.nextElement(); 
			}
		
		}catch(FileNotFoundException e){
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own error code; unlike the other branches, it sets no native description.
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.FICHERO_NO_EXISTE);
			lObjExcepcion
				.setDescripcionError("El fichero seleccionado para cargar el dispositivo no existe.");		
			throw lObjExcepcion;
		}catch(NoSuchProviderException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONEXION_MOTOR_ENCRIPTACION_INCORRECTA);
			lObjExcepcion.setDescripcionError(
				"No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente)."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" inicializarPKCS()");		
			throw lObjExcepcion;
		}catch(KeyStoreException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONEXION_MOTOR_ENCRIPTACION_INCORRECTA);
			lObjExcepcion.setDescripcionError(
				"No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente)."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" inicializarPKCS()");		
			throw lObjExcepcion;
		}catch(NoSuchAlgorithmException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONEXION_MOTOR_ENCRIPTACION_INCORRECTA);
			lObjExcepcion.setDescripcionError(
				"No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente)."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" inicializarPKCS()");		
			throw lObjExcepcion;
		}catch(IOException e){
			// KeyStore.load reports a wrong password as an IOException, so a bad password ends up
			// here with CONEXION_MOTOR_ENCRIPTACION_INCORRECTA and not with its own code.
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONEXION_MOTOR_ENCRIPTACION_INCORRECTA);
			lObjExcepcion.setDescripcionError(
				"No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente)."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" inicializarPKCS()");		
			throw lObjExcepcion;
		}catch(CertificateException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONEXION_MOTOR_ENCRIPTACION_INCORRECTA);
			lObjExcepcion.setDescripcionError(
				"No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente)."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" inicializarPKCS()");		
			throw lObjExcepcion;
			
		}
	
    }

	
	/**
	* 
	* Metodo encargado de realizar la firma de unos datos 
	* @param  pBytDatos		Son los datos a los cuales se les realiza la firma
	* @return 					Array de byte con la firma de los datos
	* @throws	ExcepcionDispositivoPKI	
	*/
	public byte[] firmar(byte[] pBytDatos) throws ExcepcionDispositivoPKI, ExcepcionPoliticaPKI
	{
		try{
			// The result is discarded; the call only serves as a check that throws when the
			// certificate is missing or lacks the digitalSignature bit.
			getCertFirmaToX509();
		
			// The algorithm name comes from the ALGORITMO_FIRMA property, so it must match the
			// private key's type or initSign fails with InvalidKeyException.
			String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
			Signature lObjFirma = Signature.getInstance(lStrAlg);
			
			PrivateKey lObjPrivKey = getClavePrivada();
					
			lObjFirma.initSign(lObjPrivKey);			
			// A null pBytDatos throws NullPointerException here, which reaches the caller
			// unwrapped. An empty array is signed normally.
			lObjFirma.update(pBytDatos, 0, pBytDatos.length);
			// Returns the raw signature bytes with no PKCS7 wrapping, unlike the InputStream
			// overload.
			byte[] lBytFirma = lObjFirma.sign();
			
			return lBytFirma;
		
		}catch(NoSuchAlgorithmException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(byte[])");
			throw lObjExcepcion;
		}catch(InvalidKeyException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(byte[])");
			throw lObjExcepcion;
		}catch(SignatureException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(byte[])");
			throw lObjExcepcion;
		}catch(ExcepcionUtilidades e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(byte[])");
			throw lObjExcepcion;
		}catch (ExcepcionDispositivoPKI e) {
			// Any ExcepcionDispositivoPKI from the try block ends up here: the key usage check or
			// a failure in getClavePrivada. Both are reported as USO_FIRMA_NO_VALIDO, and the
			// original code and description are lost.
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.USO_FIRMA_NO_VALIDO);
			lObjExcepcion.setDescripcionError("El Dispositivo no permite su uso para la firma digital.");
			
			throw lObjExcepcion;
		}
	}

	/**
	* 
	* Metodo encargado de realizar la firma de un flujo de datos 
	* @param  pStreamDatos		Es el flujo con los datos que queremos firmar
	* @return 					Array de byte con la firma en formato PKCS7
	* @throws	ExcepcionDispositivoPKI	
	*/
	public byte[] firmar(InputStream pStreamDatos) throws ExcepcionDispositivoPKI, ExcepcionPoliticaPKI
	{
		byte [] lBytFirma = null;
		try{
			// Unlike firmar(byte[]), this overload does not check the digitalSignature bit before
			// signing.
			String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_FIRMA");
			Signature sign  = Signature.getInstance(lStrAlg);	
			sign.initSign(getClavePrivada());
			// The stream is read in 1024-byte chunks, so its length is limited only by the stream
			// and not by memory.
			byte[] buffer = new byte [1024];
			int n;
			// The loop ends only when read returns -1; a zero-byte read passes a zero length to
			// update, which adds nothing. The stream is left open, so closing it is the caller's
			// job.
			while ((n=pStreamDatos.read(buffer))>=0){
				sign.update(buffer,0,n);
			}
			byte [] firma = sign.sign();
			// The raw signature and the certificate chosen by getCert are packed into a PKCS7
			// structure by MensajeFirmado, so this overload returns a different format from
			// firmar(byte[]).
			lBytFirma = MensajeFirmado.crearPKCS7(firma, getCert());
			return lBytFirma;
		}catch(InvalidKeyException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");
			throw lObjExcepcion;
		} catch (NoSuchAlgorithmException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");
			throw lObjExcepcion;
		}catch(IOException e){
			// Any read error on the caller's stream is reported with the FICHERO_NO_EXISTE code
			// and the "file does not exist" description.
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.FICHERO_NO_EXISTE);
			lObjExcepcion
				.setDescripcionError("El fichero seleccionado para cargar el dispositivo no existe.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");			
			throw lObjExcepcion;
		}catch(SignatureException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");
			throw lObjExcepcion;
		}catch(ExcepcionMensaje e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");
			throw lObjExcepcion;
		}catch(ExcepcionUtilidades e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_FIRMA_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de firma digital.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" firmar(InputStream, String)");
			throw lObjExcepcion;
		}
		
	}

	
	public PrivateKey getClavePrivada() throws ExcepcionDispositivoPKI{
		
		try {

			// getKey returns null when the alias has no key entry, and that null is returned as it
			// is; callers then fail inside initSign or Cipher.init.
			PrivateKey lObjPrivKey = (PrivateKey) aObjKeyStore.getKey(aStrAlias, aStrPassword.toCharArray());

			return lObjPrivKey;

		}catch(UnrecoverableKeyException e1){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPOSIBLE_OBTENER_CLAVE_PRIVADA);
			lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e1.toString()+" getClavePrivada()");
			throw lObjExcepcion;
		}catch(KeyStoreException e2){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPOSIBLE_OBTENER_CLAVE_PRIVADA);
			lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e2.toString()+" getClavePrivada()");
			throw lObjExcepcion;
		}catch(NoSuchAlgorithmException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.IMPOSIBLE_OBTENER_CLAVE_PRIVADA);
			lObjExcepcion.setDescripcionError("No se ha podido extraer la clave privada del certificado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getClavePrivada()");
			throw lObjExcepcion;
		}

	}
	
	/**
	* 
	* Metodo encargado de obtener el certificado contenido en el fichero PKCS12 
	* @return 					Certificado
	* @throws	ExcepcionDispositivoPKI	
	*/
	public Certificado getCert() throws ExcepcionDispositivoPKI
	{
		
		// Wraps whichever certificate getCertToX509 accepts, so a certificate that allows only
		// encryption is still returned here; guardarCert and firmar(InputStream) depend on this.
		X509Certificate lObjCert = getCertToX509();
		Certificado lObjCertificado = new Certificado(lObjCert);
		
		return lObjCertificado;
	}

	/**
	* 
	* Metodo encargado de obtener el certificado contenido en el fichero PKCS12 
	* @return 					Array de bytes con el certificado
	* @throws	ExcepcionDispositivoPKI	
	*/
	public byte[] getCertToDER() throws ExcepcionDispositivoPKI
	{	
		try{

			// The same selection as getCert, so the DER bytes belong to the signing certificate
			// when its digitalSignature bit is set, and otherwise to the encryption certificate.
			X509Certificate lX509Certificado = getCertToX509();
			Certificado lObjCertificado = new Certificado(lX509Certificado);

			byte[] Cert_DER_Encoded = lObjCertificado.toDER();
			return Cert_DER_Encoded;
		}catch(ExcepcionCertificado e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONVERSION_NO_VALIDA);
			// Only ExcepcionCertificado from toDER is mapped here; an ExcepcionDispositivoPKI from
			// getCertToX509 reaches the caller unchanged.
			lObjExcepcion.setDescripcionError("La conversion a/desde formato DER no se ha podido realizar.");
			throw lObjExcepcion;
		}
		
	}

	/**
	* 
	* Metodo encargado de obtener el certificado contenido en el fichero PKCS12 
	* Si el certificado contiene el KeyUsage de uso para firma, se usara para la 
	* exportacion del mismo. En caso contrario se exportara el certificado utilizado
	* para cifrar. 
	* @return 					Certificado con sun clave publica
	* @throws	ExcepcionDispositivoPKI	
	*/
	public X509Certificate getCertToX509() throws ExcepcionDispositivoPKI
	{
		try{
			// Both paths read the same alias, so there is only one certificate. The choice only
			// decides which KeyUsage bit must be set for it to be accepted.
			return getCertFirmaToX509();
		}catch (ExcepcionDispositivoPKI e){
			// If this check also fails, its OBTENCION_CERT_CIFRADO_NO_VALIDO exception reaches the
			// caller, so a certificate with neither bit set reports the encryption error.
			return getCertCifradoToX509();
		}
	}

	/**
	* 
	* Metodo encargado de obtener el certificado contenido en el fichero PKCS12 
	* @return 					Certificado con sun clave publica
	* @throws	ExcepcionDispositivoPKI	
	*/
	public X509Certificate getCertFirmaToX509() throws ExcepcionDispositivoPKI
	{
		X509Certificate lObjCertificado = null;

		try{
			lObjCertificado = (X509Certificate)aObjKeyStore.getCertificate(aStrAlias);

			// KeyUsage[0]: digitalSignature; sin certificado o sin KeyUsage no se admite
			boolean [] lObjKeyUsages = (lObjCertificado == null) ? null : lObjCertificado.getKeyUsage();			
			// The same exception type is thrown for a missing certificate and for a cleared bit,
			// so callers cannot tell these cases apart.
			if(lObjKeyUsages == null || lObjKeyUsages[0] == false){
				ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBTENCION_CERT_FIRMA_NO_VALIDO);
				lObjExcepcion.setDescripcionError(
					"La importacion del certificado valido para firma digital no se ha podido realizar."
					);
				lObjExcepcion.setDescripcionErrorNativo(
					"Uso de firma digital no permitido getCertFirmaToX509()"
					);		
				throw lObjExcepcion;
			}

		}catch(KeyStoreException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();	
			lObjExcepcion.setCodigoError(lObjExcepcion.OBTENCION_CERT_FIRMA_NO_VALIDO);
			lObjExcepcion.setDescripcionError(
				"La importacion del certificado valido para firma digital no se ha podido realizar."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getCertFirmaToX509()");
			throw lObjExcepcion;
		}

		// Reached only when the certificate exists and bit 0 is true, so it is never null here.
		return lObjCertificado;
	}

	/**
	* 
	* Metodo encargado de obtener el certificado contenido en el fichero PKCS12 
	* @return 					Certificado con sun clave publica
	* @throws	ExcepcionDispositivoPKI	
	*/
	public X509Certificate getCertCifradoToX509() throws ExcepcionDispositivoPKI
	{	
		X509Certificate lObjCertificado = null;

		try{
			lObjCertificado = (X509Certificate)aObjKeyStore.getCertificate(aStrAlias);

			// KeyUsage[3]: dataEncipherment; sin certificado o sin KeyUsage no se admite
			boolean [] lObjKeyUsages = (lObjCertificado == null) ? null : lObjCertificado.getKeyUsage();			
			// Same rule as the signing check, but on bit 3; a certificate whose bit 0 is set and
			// bit 3 is not fails here.
			if(lObjKeyUsages == null || lObjKeyUsages[3] == false){
				ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();	
				lObjExcepcion.setCodigoError(lObjExcepcion.OBTENCION_CERT_CIFRADO_NO_VALIDO);
				lObjExcepcion.setDescripcionError(
					"La importacion del certificado valido para cifrado no se ha podido realizar."
					);
				lObjExcepcion.setDescripcionErrorNativo(
					"Uso de cifrado de datos no permitido getCertCifradoToX509()"
					);		
				throw lObjExcepcion;
			}

		}catch(KeyStoreException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBTENCION_CERT_CIFRADO_NO_VALIDO);
			lObjExcepcion.setDescripcionError(
				"La importacion del certificado valido para cifrado no se ha podido realizar."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" getCertCifradoToX509()");
			throw lObjExcepcion;
		}

		return lObjCertificado;
	}
	

	/**
	 * 
	 * Metodo encargado del descifrado de datos cifrados con una clave simetrica encapsulada
	 * @param	pBytDatosCifrados 	en array de byte donde se encuentran los datos cifrados
	 * @param	pBytLlaveSimetrica 	en array de byte donde se encuentra la clave simetrica
	 * @param	pBytRandomData 		en array de byte donde se encuentra el campo IvParameterSpec 
	 * @return  pBytDatos 			en array de byte donde se encuentra la informacion descifrada
	 * @throws	ExcepcionDispositivoPKI	
	 */
	public byte[] descifrar(byte[] pBytDatosCifrados, byte[] pBytLlaveSimetrica, 
		byte[] pBytRandomData) throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI{
		

		//Metodo getCertCifradoToX509 comprueba si se puede usar el certificado para el cifrado
		try{
			// Only the bit 3 check is needed, so the returned certificate is discarded. Any
			// failure is replaced by USO_CIFRADO_NO_VALIDO.
			getCertCifradoToX509();
		}catch(ExcepcionDispositivoPKI e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.USO_CIFRADO_NO_VALIDO);
			lObjExcepcion.setDescripcionError(
				"El Dispositivo no permite su uso para el cifrado de datos."
				);
			throw lObjExcepcion;
			
		}
		
		try{
			// Three properties must agree with how the data was encrypted: the wrapping cipher,
			// the algorithm name of the wrapped key and the cipher for the data.
			String lStrAlgWrap = Utilidades.obtenerValorPropiedad("ALGORITMO_ENCAPSULACION");

			Cipher lObjWrapper = Cipher.getInstance(lStrAlgWrap);	
			
			String lStrAlg = Utilidades.obtenerValorPropiedad("ALGORITMO_CREAR_LLAVE");
			
			
			PrivateKey lObjPrivKey = getClavePrivada();

			lObjWrapper.init(Cipher.UNWRAP_MODE, lObjPrivKey);
			// Unwraps the symmetric key with the private key. ALGORITMO_CREAR_LLAVE only names the
			// algorithm of the key being rebuilt, so a wrong name fails later at init or doFinal.
			Key lObjUnWrappedKey = lObjWrapper.unwrap(pBytLlaveSimetrica, lStrAlg, Cipher.SECRET_KEY);	
		
			String lStrAlgCifrado = Utilidades.obtenerValorPropiedad("ALGORITMO_CIFRADO");

			Cipher lObjCipher = Cipher.getInstance(lStrAlgCifrado);
			// pBytRandomData is used directly as the IV; its length must be what the configured
			// cipher expects, or init throws InvalidAlgorithmParameterException.
			lObjCipher.init(Cipher.DECRYPT_MODE, lObjUnWrappedKey, new IvParameterSpec(pBytRandomData)); 

			// A wrong key or corrupt data usually shows up here as BadPaddingException when the
			// cipher uses padding. All cases give OPERACION_DESCIFRADO_NO_VALIDA.
			byte[] lBytDatos = lObjCipher.doFinal(pBytDatosCifrados);

			return lBytDatos;

		}catch(NoSuchPaddingException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
		}catch(NoSuchAlgorithmException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
		}catch(InvalidKeyException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
		}catch(BadPaddingException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
		}catch(IllegalBlockSizeException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
		}catch(InvalidAlgorithmParameterException e){
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
        }catch(ExcepcionUtilidades e){
	    	ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
	    	lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_DESCIFRADO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de descifrado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" descifrar(byte[], byte[], byte[])");
			throw lObjExcepcion;
        }
	}

	/**
	 * 
	 * Cambiar el password de acceso al certificado 
	 * Es responsabilidad exclusiva de la aplicacion mostrar la ventana de introduccion del password
	 * @param pStrAntiguoPassword 	es el password antiguo 
	 * @param pStrNuevoPassword 	es el password nuevo
	 * @return pBolRes 				el resultado del cambio de passwd True o False
	 * @throws	ExcepcionDispositivoPKI	
	 */
	public boolean cambiarPassword(String pStrAntiguoPassword, String pStrNuevoPassword) 
	throws ExcepcionPoliticaPKI, ExcepcionDispositivoPKI	{
    
        boolean lBolRes = false;
        try{
        	// The old password is compared with the one held in memory, not with the file. A null
        	// pStrAntiguoPassword throws NullPointerException, which is not caught here.
        	if(pStrAntiguoPassword.equals(aStrPassword)){

        		File lObjFile = new File(aStrRutaPKCS);
        	
				// El PKCS12 se genera en memoria: si store falla, el fichero sigue intacto
				ByteArrayOutputStream lObjPKCS = new ByteArrayOutputStream();
				// The in-memory store is saved under the new password; the file on disk is not
				// touched until this has succeeded.
				aObjKeyStore.store(lObjPKCS, pStrNuevoPassword.toCharArray());
        		FileOutputStream lObjOut = new FileOutputStream(lObjFile);	
				try{
					// Writes the whole new store in one call and closes the stream in finally,
					// even when the write fails.
					lObjOut.write(lObjPKCS.toByteArray());
				}finally{
					lObjOut.close();
				}

			  	//Se carga el nuevo PKCS12
				aStrPassword = pStrNuevoPassword;
            	// The password field is updated before the reload, because inicializarPKCS opens
            	// the file with aStrPassword. A reload failure propagates as its own
            	// ExcepcionDispositivoPKI after the file has been rewritten.
            	inicializarPKCS();
            	lBolRes = true;
            }else{
            	// A mismatched old password only yields false; nothing is written and no exception
            	// is thrown.
            	lBolRes = false;
            }

        }catch(FileNotFoundException e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CAMBIO_PASSWORD);
			lObjExcepcion.setDescripcionError(
				"No se ha podido realizar el cambio de password de la SmartCard."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" cambiarPassword(String, String)");
			throw lObjExcepcion;
        }catch(CertificateException e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CAMBIO_PASSWORD);
			lObjExcepcion.setDescripcionError(
				"No se ha podido realizar el cambio de password de la SmartCard."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" cambiarPassword(String, String)");
			throw lObjExcepcion;
        }catch(NoSuchAlgorithmException e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CAMBIO_PASSWORD);
			lObjExcepcion.setDescripcionError(
				"No se ha podido realizar el cambio de password de la SmartCard."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" cambiarPassword(String, String)");
			throw lObjExcepcion;
        }catch(IOException e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CAMBIO_PASSWORD);
			lObjExcepcion.setDescripcionError(
				"No se ha podido realizar el cambio de password de la SmartCard."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" cambiarPassword(String, String)");
			throw lObjExcepcion;
        }catch(KeyStoreException e){
		
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CAMBIO_PASSWORD);
			lObjExcepcion.setDescripcionError(
				"No se ha podido realizar el cambio de password de la SmartCard."
				);
			lObjExcepcion.setDescripcionErrorNativo(e.toString()+" cambiarPassword(String, String)");
			throw lObjExcepcion;
        }
		// True only when the file was rewritten and reloaded with the new password.
		return lBolRes;
	}

	/**
	 * 
	 * Guardar el certificado del PKCS en disco en formato DER
	 * @param pStrRutaCert es ruta y nombre del fichero donde guardar el certificado
	 * @throws	ExcepcionDispositivoPKI	
	 */
	
	public void guardarCert(String pStrRutaCert) throws ExcepcionDispositivoPKI{
	
		try{
		    
			// Saves the same certificate getCert selects, so an encryption-only certificate is
			// saved too.
			Certificado lObjCert = getCert();
			lObjCert.guardarEnFormatoDER(pStrRutaCert);

		}catch(ExcepcionCertificado e){
			// Only ExcepcionCertificado is mapped to ERROR_SALVAR_DISCO; an
			// ExcepcionDispositivoPKI from getCert reaches the caller unchanged.
			ExcepcionDispositivoPKI lObjExcepcion = new ExcepcionDispositivoPKI();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_SALVAR_DISCO);
			lObjExcepcion
				.setDescripcionError("No se ha podido escribir el fichero en disco.");
			throw lObjExcepcion;
		}
	
	}

}
