package gva.ideas;

import gva.ideas.excepciones.ExcepcionCertificado;
import gva.ideas.excepciones.ExcepcionMensaje;
import gva.ideas.excepciones.ExcepcionUtilidades;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Clase con la que se gestionan los mensajes firmados digitalmente con la clave privada de un Certificado X509v3.
 * <p>El objeto puede funcionar de dos modos basicos diferenciados por su forma de creacion.
 * <ol>
 * <li> El objeto se crea utilizando la informacion basica del mensaje firmado (Datos, Firma y certificado) o un fichero XML que la contiene.
 * Podremos consultar los Bytes de cada uno de los elementos y generar un fichero XML o PKCS7 con ellos.</li>
 * <li> El objeto se crea utilizando un PKCS7 (cadena en Base64 o fichero), en cuyo caso la informacion se obtiene del propio PKCS7,
 * que puede contener varias firmas.</li>
 * </ol>
 * </p>
 */
public class MensajeFirmado {
	/** Identificador para indicar que se trata de un objeto PKCS7.
	 * <br> <b>Uso: </b>Para saber si el objeto contiene un mensaje en formato PKCS7.
	 */
	public final int PKCS7 = 1;
	/** Identificador para indicar que se trata de un objeto XML.
	 * <br> <b>Uso: </b>Para saber si el objeto contiene un mensaje en formato XML.
	 */
	public final int XML = 2;

	/** Instancia a un objeto Certificado con el certificado utilizado para la firma del mensaje.
	 *  <br> <b>Uso: </b>Para almacenar la copia del certificado utilizado para la firma del mensaje.
	 *  <br> <b>Valor por defecto: </b>null.
	 */
	private Certificado aObjCertificado;
	/** Array de bytes con los datos del mensaje contenidos sin la firma.
	 *  <br> <b>Uso: </b>Para almacenar la parte de datos del mensaje.
	 *  <br> <b>Valor por defecto: </b>null.
	 */
	private byte[] aBytDatos;
	/** Array de bytes con la parte de firma del Mensaje.
	 *  <br> <b>Uso: </b>Para almacenar la parte de firma del mensaje.
	 *  <br> <b>Valor por defecto: </b>null.
	 */
	private byte[] aBytFirma;
	/** Entero con la indicacion de la procedencia del mensaje.
	 *  <br> <b>Uso: </b>Para indicar el origen del Mensaje (si se crea a partir de un XML o de un PKCS7).
	 *  <br> <b>Valor por defecto: </b>0.
	 */
	private int aIntOrigen;
	/** Booleano que indica si se ha inicializado el objeto.
	 *  <br> <b>Uso: </b>Para saber si se ha inicializado algun objeto.
	 *  <br> <b>Valor por defecto: </b>false.
	 */
	private boolean aBolInicializado = false;
	/** Array de bytes con codigo del PKCS7 si se cre&oacute; partiendo de un String con info en PKCS7.
	 *  <br> <b>Uso: </b>Para almacenar el c&oacute;digo PKCS7.
	 *  <br> <b>Valor por defecto: </b>null.
	 */
	private byte[] aBytPKCS7;
	/** Actua como objeto principal con el que realizar todas las operaciones.
	 *  <br> <b>Uso: </b>Para almacenar el objeto con el que se trabaja.Sobre todo si el origen es una instancia a un objeto XML.
	 *  <br> <b>Valor por defecto: </b>null.
	 */
	private Document aObjDoc;
	/** Numero de firmas incluidas en el mensaje.
	 * Sobre todo &uacute;til cuando la entrada es un String en PKCS7.
	 *  <br> <b>Uso: </b>Para almacenar el valor del n&uacute;mero de firmas.
	 *  <br> <b>Valor por defecto: </b>1.
	 */
	private int aIntNumFirmas = 1;
	/**
	 * Signed content as handed to BC, after fromUnicode. It is null for detached messages.
	 */
	private CMSProcessableByteArray aCMSBytDatos;
	/**
	 * Parsed PKCS7 used to read signatures. It is set in cargarDeString and replaced by cargaCMS.
	 */
	private CMSSignedData aCMSDatosFirmados;

	/** Crea el objeto a partir de los Bytes contenidos en sus diferentes partes, el Certificado utilizado para la firma del mensaje, el array de bytes con la informacion del mensaje firmado y el array de bytes
	 * con los datos a firmar.
	 * <br> <b>Uso: </b>Cuando se crear&aacute; el Objeto a partir de la informaci&oacute;n relativa a los datos, la firma y el Certificado de un Mensaje Firmado.
	 * @param pBytDatos Array de bytes con la parte de datos a firmar dentro del mensaje.
	 * @param pBytFirma Array de bytes con la parte de firma digital dentro del mensaje.
	 * @param pObjCertificado Instancia a la clase Certificado con la informaci&oacute;n del certificado utilizado para firmar.
	 * @throws ExcepcionMensaje Si ocurre algun error inesperado en la construcci&oacute;n del mensaje a partir de los elementos facilitados.
	 */
	public void cargarDeElementos(byte[] pBytDatos, byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionMensaje {
		// Builds the same DOM layout that cargarDeXML reads: a MENSAJE_FIRMADO root with DATOS,
		// CERTIFICADO and FIRMA, each holding Base64 in CUERPO.
		try {
			DocumentBuilderFactory lObjDBF = DocumentBuilderFactory.newInstance();
			DocumentBuilder lObjDB;
			try {
				lObjDB = lObjDBF.newDocumentBuilder();
			}catch(ParserConfigurationException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
				lObjExcepcion.setDescripcionError("Se produjo un error en la inicializacion de los objetos.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeElementos(byte[] ,byte[] ,Certificado)");
				throw lObjExcepcion;
			}
			aObjDoc = lObjDB.newDocument();
			// Creamos los elementos que conforman el arbol XML
			// Elemento de tipo raiz
			Element lObjRaiz = aObjDoc.createElement("MENSAJE_FIRMADO");
			aObjDoc.appendChild(lObjRaiz);

			Element lObjNodoDatos = aObjDoc.createElement("DATOS");
			// Insertamos el nodo en el arbol XML
			lObjRaiz.appendChild(lObjNodoDatos);
			String lStrDatos = Utilidades.BytestoBase64(pBytDatos);
			lObjNodoDatos.setAttribute("CUERPO", lStrDatos);

			Element lObjNodoCertificado = aObjDoc.createElement("CERTIFICADO");
			// Insertamos el nodo en el arbol XML
			lObjRaiz.appendChild(lObjNodoCertificado);
			String lStrCertificado = Utilidades.BytestoBase64(pObjCertificado.toDER());
			lObjNodoCertificado.setAttribute("CUERPO", lStrCertificado);

			Element lObjNodoFirma = aObjDoc.createElement("FIRMA");
			// Insertamos el nodo en el arbol XML
			lObjRaiz.appendChild(lObjNodoFirma);
			String lStrFirma = Utilidades.BytestoBase64(pBytFirma);
			lObjNodoFirma.setAttribute("CUERPO", lStrFirma);

			// The arrays are kept by reference, so later changes by the caller show up in getDatos
			// and verification but not in the Base64 attributes already in the DOM.
			aBytDatos = pBytDatos;
			aBytFirma = pBytFirma;
			// Copia del certificado recibido
			aObjCertificado = new Certificado(pObjCertificado);
			// Marked as XML origin, so guardarXML is allowed and toPKCS7 builds a new detached
			// PKCS7 from the signature and certificate.
			aIntOrigen = XML;
			aIntNumFirmas = 1;
			aBolInicializado = true;
		} catch(ExcepcionCertificado e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la informacion del CERTIFICADO.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificado()");
			throw lObjExcepcion;
		}
	}

	/** Crea el mensaje a partir de la informaci&oacute;n contenida en el fichero XML pasado como par&aacute;metro.
	 * <br> <b>Uso: </b>Para crear el Objeto a partir de un fichero XML que contiene un mensaje firmado con un Certificado.
	 * @param pStrRutaXML Nombre y ruta del fichero a cargar.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la carga del XML o se detecta alguna incompatibilidad.
	 */
	public void cargarDeXML(String pStrRutaXML) throws ExcepcionMensaje {
		try {
			DocumentBuilderFactory lObjDBF = DocumentBuilderFactory.newInstance();
			// No se resuelven entidades ni DTD externos
			lObjDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			lObjDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			lObjDBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder lObjDB = lObjDBF.newDocumentBuilder();
			aObjDoc = lObjDB.newDocument();
			File lObjXML = new File(pStrRutaXML);
			// The DOM parsed here is kept, and guardarXML writes it back as read.
			aObjDoc = lObjDB.parse(lObjXML);
			// Elements are found by tag name anywhere in the tree, so their order in the file does
			// not matter. Only the first of each is read, and a missing element makes item(0)
			// return null.
			NodeList lColNodos = aObjDoc.getElementsByTagName("DATOS");
			Element lObjElemento = (Element)lColNodos.item(0);
			String lStrDatos = lObjElemento.getAttribute("CUERPO");
			aBytDatos = Utilidades.Base64toBytes(lStrDatos);
			lColNodos = aObjDoc.getElementsByTagName("FIRMA");
			lObjElemento = (Element)lColNodos.item(0);
			String lStrFirma = lObjElemento.getAttribute("CUERPO");
			aBytFirma = Utilidades.Base64toBytes(lStrFirma);
			lColNodos = aObjDoc.getElementsByTagName("CERTIFICADO");
			lObjElemento = (Element)lColNodos.item(0);
			String lStrCertificado = lObjElemento.getAttribute("CUERPO");
			byte[] lBytCertificado = Utilidades.Base64toBytes(lStrCertificado);
			aObjCertificado = new Certificado(lBytCertificado);
			aIntNumFirmas = 1;
			aIntOrigen = XML;
			aBolInicializado = true;
		} catch (ParserConfigurationException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
			lObjExcepcion.setDescripcionError("Se produjo un error en la inicializacion de los objetos.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeXML(String)");
			throw lObjExcepcion;
		}catch(SAXException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (ExcepcionCertificado e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.REC_CER);
			lObjExcepcion.setDescripcionError("No se pudo recuperar la informacion del CERTIFICADO.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeXML(String)");
			throw lObjExcepcion;
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONVERSION_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La conversion a/desde formato DER no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeXML(String)");
			throw lObjExcepcion;
		}
	}

	/** Crea el objeto a partir de la informaci&oacute;n contenida en el String con formato PKCS7 que se desea cargar.
	 * <br> <b>Uso: </b>Para crear el Objeto a partir de un fichero que contiene un mensaje en formato PKCS7 que se carga como String.
	 * @param pStrBase64 Cadena con el String en formato Base64 que contiene el mensaje.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la carga del String o se detecta alguna incompatibilidad.
	 */
	public void cargarDeString(String pStrBase64) throws ExcepcionMensaje {
		// Set before parsing, so a failed load still leaves the origin as PKCS7.
		aIntOrigen = PKCS7;

		try {
			aBytPKCS7 = Utilidades.Base64toBytes(pStrBase64);
			DERObject lObjDER = Utilidades.toDER(aBytPKCS7);
			ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);
			aCMSDatosFirmados = new CMSSignedData(aBytPKCS7);
			SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());
			ContentInfo lObjContent = lObjSignedData.getContentInfo();
			if (lObjContent.getContent() != null) {
				byte[] lBytDatosUnicode = ((ASN1OctetString)(lObjContent.getContent())).getOctets();
				aBytDatos = lBytDatosUnicode;
			} else {
				// When content is absent, aBytDatos is null, so getDatos and both verification
				// methods fail with code 22 until setDatos is called.
				aBytDatos = null;
			}
			ASN1Set lObjSet = lObjSignedData.getSignerInfos();
			// The number of SignerInfos decides whether getFirma, getCertificado and
			// comprobarIntegridadFirma work or throw code 21.
			aIntNumFirmas = lObjSet.size();
			// Si hay mas de una firma se devolvera null y el certificado se debe de recuperar mediante el metodo especifico.
			if (aIntNumFirmas==1)
			{
				// Registers the BC provider, which obtenerCertificadoPKCS7 names when it reads the
				// certificate store.
				Utilidades.insertarProveedorBouncy();
				aObjCertificado = this.obtenerCertificadoPKCS7(aBytPKCS7);
			}
			aBolInicializado = true;
			// Runs after aBolInicializado is set. It rebuilds aCMSDatosFirmados, which getFirma()
			// uses for the single signature.
			cargaCMS(aBytPKCS7);
		} catch(ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CONVERSION_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La conversion a/desde formato DER no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (NoSuchAlgorithmException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (NoSuchProviderException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (CertStoreException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeString(String)");
			throw lObjExcepcion;
		} catch (CMSException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDeString(String)");
			throw lObjExcepcion;
		}
	}

	/** Crea el objeto a partir del fichero que contiene el PKCS7 con todos los datos.
	 * <br> <b>Uso: </b>Cuando se lea la informaci&oacute;n de un Mensaje Firmado guardado en un fichero en formato PKCS7 (Base64).
	 * @param pStrRutaPKCS7 Cadena con el nombre y la ruta del fichero PKCS7 que se va a leer/cargar.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la carga del fichero PKCS7 o se detecta alguna incompatibilidad.
	 */
	public void cargarDePKCS7(String pStrRutaPKCS7) throws ExcepcionMensaje {
		try {
			byte[] lBytDatos = Utilidades.cargarInformacion(pStrRutaPKCS7);
			// Uses the platform default charset. Base64 text is ASCII, so any ASCII-compatible
			// default gives the same string.
			String lStrDatos64 = new String(lBytDatos);
			// An ExcepcionMensaje from cargarDeString passes through with its own code; only file
			// read errors become code 5.
			cargarDeString(lStrDatos64);
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.CARGA_DE_FICHERO_NO_VALIDA);
			lObjExcepcion.setDescripcionError("La carga del fichero no se ha podido realizar.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " cargarDePKCS7(String)");
			throw lObjExcepcion;
		}
	}

	/** Recupera el array de bytes de la firma contenida dentro del mensaje firmado.
	 * <br> <b>Uso: </b>Cuando se quiera recuperar la firma (array de bytes) de un Mensaje para su uso independiente.
	 * @return Devuelve el array de bytes con la firma contenida dentro del mensaje.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error al recuperar la firma o si se detecta alguna incompatibilidad.
	 */
	public byte[] getFirma() throws ExcepcionMensaje {
		if (aBolInicializado) {
			// An XML-loaded message has one signature held as stored bytes. A PKCS7 with one
			// signer reads it from aCMSDatosFirmados.
			if (aIntOrigen == XML)
				return aBytFirma;
			else if (aIntNumFirmas == 1)
				return obtenerFirmaPKCS7();
			else {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_VARIAS_FIRMAS);
				lObjExcepcion.setDescripcionError("El objeto tiene varias firmas, debe usar el metodo plural para realizar la operacion.");
				lObjExcepcion.setDescripcionErrorNativo("Objeto con varias firmas getFirma()");
				throw lObjExcepcion;
			}
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getFirma()");
			throw lObjExcepcion;
		}
	}

	/** Recupera el Objeto Certificado contenido dentro del mensaje firmado.
	 * <br> <b>Uso: </b>Cuando se quiera recuperar el Certificado contenido dentro de un Mensaje firmado.
	 * @return Devuelve el Objeto con la instancia de la clase Certificado contenido dentro del mensaje.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error al recuperar el Certificado o si se detecta alguna incompatibilidad.
	 */
	public Certificado getCertificado() throws ExcepcionMensaje {
		if (aBolInicializado) {
			if (aIntNumFirmas == 1)
				return aObjCertificado;
			else {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_VARIAS_FIRMAS);
				lObjExcepcion.setDescripcionError("El objeto tiene varias firmas, debe usar el metodo plural para realizar la operacion.");
				lObjExcepcion.setDescripcionErrorNativo("Objeto con varias firmas getCertificado()");
				throw lObjExcepcion;
			}
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getCertificado()");
			throw lObjExcepcion;
		}
	}

	/** Recupera los Objetos Certificados contenido dentro del mensaje firmado.
	 * <br> <b>Uso: </b>Cuando se quiera recuperar los Certificados contenidos dentro de un Mensaje firmado.
	 * @return Devuelve un Vector con los Objetos de la clase Certificado contenidos dentro del mensaje en el orden en el que aparecen las firmas.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error al recuperar los Certificados o si se detecta alguna incompatibilidad.
	 */
	public Vector getCertificados() throws ExcepcionMensaje {
		Vector lObjCerts = new Vector();
		
		try {
			if (aBolInicializado) {
				// XML-loaded objects keep the default count of 1 and always take this branch.
				if (aIntNumFirmas == 1) {
					lObjCerts.addElement(aObjCertificado);
				} else {
					DERObject lObjDER = Utilidades.toDER(aBytPKCS7);
					ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);
					SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());
					
					ASN1Set lObjInfos = lObjSignedData.getSignerInfos();
					
					ArrayList lListCerts = new ArrayList();
					
					// Certificates are read straight from the ASN.1 structure rather than through
					// a CertStore, so no provider is named here.
					Enumeration lObjEnum = ASN1Set.getInstance(lObjSignedData.getCertificates()).getObjects();
					while(lObjEnum.hasMoreElements())
					{
						lListCerts.add(new X509CertificateObject(X509CertificateStructure.getInstance(lObjEnum.nextElement())));
					}
					
					// Signers are matched to embedded certificates by serial number only. The
					// first certificate with an equal serial wins, and a signer without one adds
					// nothing, so the vector can be shorter than aIntNumFirmas.
					for(int i=0;i<aIntNumFirmas;i++)
					{
						SignerInfo lObjSigner = SignerInfo.getInstance(lObjInfos.getObjectAt(i));
						IssuerAndSerialNumber lObjIssuer = lObjSigner.getIssuerAndSerialNumber();
						
						BigInteger lObjSN = lObjIssuer.getCertificateSerialNumber().getValue();
		
						for (Iterator it = lListCerts.iterator(); it.hasNext();)
						{
							X509Certificate lObjCert = (X509Certificate)it.next();
							if (lObjSN.equals(lObjCert.getSerialNumber()))
							{
								lObjCerts.addElement(new Certificado(lObjCert));
								break;
							}
						}
					}
				}
			} else {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
				lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
				lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getCertificados()");
				throw lObjExcepcion;
			}
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " getCertificados()");
			throw lObjExcepcion;
		} catch (CertificateParsingException cpEx) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CONVERSION_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido realizar la conversion al tipo PKCS7.");
			lObjExcepcion.setDescripcionErrorNativo(cpEx.toString() + " getCertificados()");
			throw lObjExcepcion;
		}
		return lObjCerts;
	}

	/** Recupera el array de bytes con los datos contenidos dentro del mensaje firmado.
	 * <br> <b>Uso: </b>Cuando se quieran recuperar los datos (array de bytes) de un Mensaje Firmado.
	 * @return array de bytes con la informacion de datos firmada contenida dentro del mensaje.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error al recuperar los datos del mensaje o si se detecta alguna incompatibilidad.
	 */
	public byte[] getDatos() throws ExcepcionMensaje {
		if (aBolInicializado) {
			// Only a PKCS7 origin checks for absent data. For XML origin the stored array is
			// returned even when setDatos put null there.
			if (aIntOrigen == PKCS7 && aBytDatos == null) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
				lObjExcepcion.setDescripcionError("No se ha podido realizar la operacion ya que los datos no se encuentran presentes.");
				lObjExcepcion.setDescripcionErrorNativo("Los datos no estn presentes getDatos()");
				throw lObjExcepcion;
			} else
				return aBytDatos;
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado getDatos()");
			throw lObjExcepcion;
		}
	}

	/** Modifica el array de bytes con los datos contenidos dentro del mensaje firmado.
	 * <br> <b>Uso: </b>Cuando se quiera cambiar el array de datos dentro de un mensaje.
	 * @param pBytDatos Array de bytes con la informacion que se quiere a&ntilde;adir al array de datos firmado.
	 */
	public void setDatos(byte[] pBytDatos) {
		// Stores the array by reference. It changes what getDatos and the verification methods
		// use, but not the DOM written by guardarXML or the PKCS7 bytes returned by toPKCS7.
		aBytDatos = pBytDatos;
	}

	/** Realiza una verificaci&oacute;n del mensaje con el fin de saber si la firma es o no v&aacute;lida.
	 * <br> <b>Uso: </b>Cuando se quiera comprobar que la firma se adecua a los datos contenidos en el mensaje firmado y por tanto no se han alterado.
	 * <p><b>Nota: </b> Si el mensaje se ha generado a partir de un PKCS7 solo puede tener una firma; en caso contrario se debe usar
	 *  comprobarIntegridadFirmas().</p>
	 * @return Booleano que indica si la firma del mensaje se ha podido comprobar con los datos especificados.
	 * @throws ExcepcionMensaje Si ocurre algun error en la comprobaci&oacute;n o se detecta alguna incompatibilidad entre el objeto y la operaci&oacute;n solicitada.
	 */
	public boolean comprobarIntegridadFirma() throws ExcepcionMensaje {
		boolean lBolRes = false;
		if (aBolInicializado) {

			try {
				if (aIntOrigen == PKCS7) {
					if (aBytDatos == null) {
						ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
						lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
						lObjExcepcion.setDescripcionError("No se ha podido realizar la operacion ya que los datos no se encuentran presentes.");
						lObjExcepcion.setDescripcionErrorNativo("Los datos no estn presentes comprobarIntegridadFirma()");
						throw lObjExcepcion;
					} else {
						// The content octets are checked first after toUnicode and, only if that
						// fails, as stored.
						byte[] lBytDatos = Utilidades.toUnicode(aBytDatos);
						if (aIntNumFirmas != 1) {
							ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
							lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_VARIAS_FIRMAS);
							lObjExcepcion.setDescripcionError("El objeto tiene varias firmas, debe usar el metodo plural para realizar la operacion.");
							lObjExcepcion.setDescripcionErrorNativo("Objeto con varias firmas comprobarIntegridadFirma()");
							throw lObjExcepcion;
						} else {
							// With exactly one signer the vector from validarFirmaCMS has one
							// entry.
							lBolRes = ((Boolean) validarFirmaCMS(aBytPKCS7, lBytDatos).get(0)).booleanValue();
							if (lBolRes == false) {
								// Se reintenta con los datos sin convertir a Unicode
								lBolRes = ((Boolean) validarFirmaCMS(aBytPKCS7, aBytDatos).get(0)).booleanValue();
							}
						}
					}
				} else {
					PublicKey lObjPubKey = aObjCertificado.getClavePublica();
					// The algorithm name comes from configuration and must be a JCA Signature name
					// that fits the certificate's key type. The whole of aBytDatos is verified
					// against aBytFirma.
					String lStrAlg = Utilidades
							.obtenerValorPropiedad("ALGORITMO_FIRMA");
					Signature lObjFirma = Signature.getInstance(lStrAlg);
					lObjFirma.initVerify(lObjPubKey);
					lObjFirma.update(aBytDatos, 0, aBytDatos.length);
					lBolRes = lObjFirma.verify(aBytFirma);
				}
				return lBolRes;
			} catch (CertStoreException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (CMSException e) {
				e.printStackTrace();
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchProviderException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (NoSuchAlgorithmException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (InvalidKeyException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (SignatureException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			} catch (ExcepcionUtilidades e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirma()");
				throw lObjExcepcion;
			}
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado comprobarIntegridadFirma()");
			throw lObjExcepcion;
		}
	}

	/** Realiza una verificaci&oacute;n del mensaje con el fin de saber si cada firma es o no v&aacute;lida y crea un Vector con el orden adecuado.
	 * <br> <b>Uso: </b>Cuando se quiera comprobar que la firma se adecua a los datos contenidos en el mensaje firmado y por tanto no se han alterado.
	 * @return Vector con tantos objetos como firmas hay en el mensaje que ha evaluado. El orden del vector es el mismo orden en el que las firmas aparecen en el mensaje.
	 * @throws ExcepcionMensaje Si ocurre algun error en la comprobaci&oacute;n o se detecta alguna incompatibilidad entre el objeto y la operaci&oacute;n solicitada.
	 */
	public Vector comprobarIntegridadFirmas() throws ExcepcionMensaje {
		Vector lObjRes = new Vector();
		boolean lBolRes = false;
		if (aBolInicializado) {
			try {
				if (aIntOrigen == PKCS7) {
					if (aBytDatos == null) {
						ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
						lObjExcepcion.setCodigoError(lObjExcepcion.DATOS_NO_PRESENTES);
						lObjExcepcion.setDescripcionError("No se ha podido realizar la operacion ya que los datos no se encuentran presentes.");
						lObjExcepcion.setDescripcionErrorNativo("Los datos no estan presentes comprobarIntegridadFirma()");
						throw lObjExcepcion;
					} else {
						byte[] lBytDatos = Utilidades.toUnicode(aBytDatos);
						lObjRes = validarFirmaCMS(aBytPKCS7,lBytDatos);
						// A retry only happens when no signer verified against the Unicode form.
						// If any one did, that vector is returned as is, and the other signers are
						// not checked again with the raw bytes.
						for (int i=0;i<lObjRes.size();i++)
						{
							if (((Boolean)lObjRes.get(i)).booleanValue()==true)
								lBolRes = true;
						}
						if (lBolRes==false)
						{
							// Se reintenta con los datos sin convertir a Unicode
							lObjRes = validarFirmaCMS(aBytPKCS7,aBytDatos);
						}
					}
				} else {
					PublicKey lObjPubKey = aObjCertificado.getClavePublica();
					String lStrAlg = Utilidades
							.obtenerValorPropiedad("ALGORITMO_FIRMA");
					Signature lObjFirma = Signature.getInstance(lStrAlg);
					lObjFirma.initVerify(lObjPubKey);
					lObjFirma.update(aBytDatos, 0, aBytDatos.length);
					lBolRes = lObjFirma.verify(aBytFirma);
					// An XML origin yields a one-element vector.
					lObjRes.addElement(new Boolean(lBolRes));
				}
			} catch (CertStoreException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (CMSException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (NoSuchProviderException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (NoSuchAlgorithmException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (InvalidKeyException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (SignatureException e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			} catch (ExcepcionUtilidades e) {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_VALIDAR_FIRMA_NO_VALIDA);
				lObjExcepcion.setDescripcionError("Ha fallado la operacion criptografica de validar la firma digital.");
				lObjExcepcion.setDescripcionErrorNativo(e.toString() + " comprobarIntegridadFirmas()");
				throw lObjExcepcion;
			}
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado comprobarIntegridadFirmas()");
			throw lObjExcepcion;
		}
		return lObjRes;
	}
	
	/** Guarda en un fichero de tipo XML el contenido del mensaje.
	 * <br> <b>Uso: </b>Cuando sea necesario tener una copia en XML del mensaje que hemos cargado.
	 * @param pStrRutaFichero Nombre y ruta del fichero en el que dejar el mensaje contenido en el objeto.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la creaci&oacute;n del XML o se detecta alguna incompatibilidad.
	 */
	public void guardarXML(String pStrRutaFichero) throws ExcepcionMensaje {
		if (aBolInicializado) {
			// Only an XML origin has a DOM to write; a PKCS7 origin throws code 20.
			if (aIntOrigen == XML) {
				File lObjFichero = new File(pStrRutaFichero);
				TransformerFactory lObjTFactory = TransformerFactory.newInstance();
				Transformer lObjTransformer;
				try {
					// A default Transformer copies the DOM to the file unchanged.
					lObjTransformer = lObjTFactory.newTransformer();
					DOMSource lObjOrigen = new DOMSource(aObjDoc);
					StreamResult lObjDestino = new StreamResult(lObjFichero);
					lObjTransformer.transform(lObjOrigen, lObjDestino);
				} catch (TransformerConfigurationException e) {
					ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
					lObjExcepcion.setCodigoError(lObjExcepcion.INI_OBJETOS);
					lObjExcepcion.setDescripcionError("Se produjo un error en la inicializacion de los objetos.");
					lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarXML(String)");
					throw lObjExcepcion;
				} catch (TransformerException e) {
					ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
					lObjExcepcion.setCodigoError(lObjExcepcion.CREAR_XML);
					lObjExcepcion.setDescripcionError("No se pudo crear el fichero XML.");
					lObjExcepcion.setDescripcionErrorNativo(e.toString() + " guardarXML(String)");
					throw lObjExcepcion;
				}
			} else {
				ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
				lObjExcepcion.setCodigoError(lObjExcepcion.OPERACION_NO_PERMITIDA);
				lObjExcepcion.setDescripcionError("Esta operacion no esta permitida debido al modo de creacion del Mensaje (creando el objeto a partir del origen especificado no se puede utilizar este metodo).");
				lObjExcepcion.setDescripcionErrorNativo("Operacin no permitida guardarXML(String)");
				throw lObjExcepcion;
			}
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado guardarXML(String)");
			throw lObjExcepcion;
		}
	}

	/** Crea el PKCS7 con los datos del objeto cargado.
	 * <br> <b>Uso: </b>Cuando se quiera crear un PKCS7 a partir de un Objeto que contenga la firma y el certificado.
	 * <p><b>Nota: </b> Si el objeto se ha cargado mediante un PKCS7 se devolver&aacute; el material original del objeto.</p>
	 * @return String con el byte[] del PKCS7 codificado en Base64.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la creaci&oacute;n del PKCS7 o se detecta alguna incompatibilidad.
	 */
	public String toPKCS7() throws ExcepcionMensaje {
		if (aBolInicializado) {
			String lStrBase64 = "";
			if (aIntOrigen == PKCS7) {
				// Returns the bytes as loaded; changes made with setDatos do not show up here.
				lStrBase64 = Utilidades.BytestoBase64(aBytPKCS7);
			} else {
				// Built on each call and not stored. The result holds the signature and
				// certificate but no data.
				byte[] lBytP7 = crearPKCS7();
				lStrBase64 = Utilidades.BytestoBase64(lBytP7);
			}

			return lStrBase64;
		} else {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.OBJETO_NO_CARGADO);
			lObjExcepcion.setDescripcionError("El objeto no se encuentra cargado. ");
			lObjExcepcion.setDescripcionErrorNativo("Objeto no cargado toPKCS7()");
			throw lObjExcepcion;
		}
	}

	/** Genera un objeto PKCS7 con la firma y el certificado especificados.
	 * <br> <b>Uso: </b>Para crear un PKCS7 a partir de una firma digital y un certificado asociado a la misma (sin datos).
	 * @param pBytFirma Firma digital en byte[] para incluir en el Mensaje firmado.
	 * @param pObjCertificado Certificado para incluir en el Mensaje firmado.
	 * @return byte [] con el c&oacute;digo PKCS7.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la creaci&oacute;n del PKCS7 o se detecta alguna incompatibilidad.
	 */
	public static byte[] crearPKCS7(byte[] pBytFirma, Certificado pObjCertificado) throws ExcepcionMensaje {
		try {
			X509Certificate lObjX509 = pObjCertificado.toX509();
			ASN1EncodableVector lObjVector = new ASN1EncodableVector();
			// The ALGORITMO_SHA1 property must hold a dotted OID string. Here the identifier has
			// no parameters, while the SignerInfo copy below carries an explicit NULL, so the two
			// encodings differ.
			AlgorithmIdentifier lObjAlgID = new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1")), null);
			lObjVector.add(lObjAlgID);
			DERSet lObjSetAlg = new DERSet(lObjVector);

			// This SEQUENCE holds only the PKCS #7 data content type with no content, so the built
			// message is detached. It carries the signature and the certificate but not the signed
			// bytes, and loading it back with cargarDeString leaves the data absent.
			DERSequence lObjSeq = new DERSequence(new DERObjectIdentifier("1.2.840.113549.1.7.1"));
			lObjVector = new ASN1EncodableVector();
			// The certificate's DER is parsed back into an ASN.1 object so it is placed in the SET
			// unchanged.
			ASN1InputStream lObjStream = new ASN1InputStream(new ByteArrayInputStream(lObjX509.getEncoded()));
			lObjVector.add(lObjStream.readObject());
			DERSet lObjSetCert = new DERSet(lObjVector);

			// SignerInfo fields must keep this order: version, issuerAndSerialNumber,
			// digestAlgorithm, digestEncryptionAlgorithm, encryptedDigest. No authenticated
			// attributes are added, so the signature passed in has to be over the plain digest of
			// the data.
			ASN1EncodableVector lObjInfo = new ASN1EncodableVector();
			// Version 1 goes with identifying the signer by issuer and serial number.
			lObjInfo.add(new DERInteger(1));

			ASN1InputStream lObjDerIN = new ASN1InputStream(new ByteArrayInputStream(lObjX509.getTBSCertificate()));
			ASN1Sequence lObjSeqAux = (ASN1Sequence) lObjDerIN.readObject();
			// El emisor ocupa la posicion 3 si el TBSCertificate incluye la version explicita (etiquetada), si no la 2
			DERObject lObjDER = (DERObject) lObjSeqAux.getObjectAt((lObjSeqAux.getObjectAt(0) instanceof DERTaggedObject) ? 3 : 2);

			// Readers of the PKCS7 use issuer name plus serial number to pick this signer's
			// certificate out of the certificates field.
			IssuerAndSerialNumber lObjIssuer = new IssuerAndSerialNumber(new X509Name((ASN1Sequence) lObjDER), new DERInteger(lObjX509.getSerialNumber()));

			lObjInfo.add(lObjIssuer);
			lObjInfo.add(new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_SHA1")),new DERNull()));
			lObjInfo.add(new AlgorithmIdentifier(new DERObjectIdentifier(Utilidades.obtenerValorPropiedad("ALGORITMO_RSA")),new DERNull()));
			// encryptedDigest holds the signature bytes exactly as given; they are not checked
			// against the certificate here.
			lObjInfo.add(new DEROctetString(pBytFirma));


			ASN1EncodableVector lObjFinal = new ASN1EncodableVector();
			// SignedData version 1, then digestAlgorithms, contentInfo, certificates and
			// signerInfos, in that order.
			lObjFinal.add(new DERInteger(1));
			lObjFinal.add(lObjSetAlg);
			lObjFinal.add(lObjSeq);
			// In SignedData, certificates is an implicitly tagged [0] field, so the tag replaces
			// the SET tag instead of wrapping it. Explicit tagging here would no longer match the
			// SignedData layout.
			lObjFinal.add(new DERTaggedObject(false, 0, lObjSetCert));
			lObjFinal.add(new DERSet(new DERSequence(lObjInfo)));

			lObjVector = new ASN1EncodableVector();
			// The outer ContentInfo uses the PKCS #7 signedData content type, and its content must
			// sit inside an explicit [0] tag.
			lObjVector.add(new DERObjectIdentifier("1.2.840.113549.1.7.2"));
			lObjVector.add(new DERTaggedObject(0, new DERSequence(lObjFinal)));

			ByteArrayOutputStream lObjOut = new ByteArrayOutputStream();
			DEROutputStream lDerOut = new DEROutputStream(lObjOut);
			// Written through DEROutputStream so the result is DER-encoded; close only flushes
			// into the in-memory buffer.
			lDerOut.writeObject(new DERSequence(lObjVector));
			lDerOut.close();

			return lObjOut.toByteArray();
		} catch (ExcepcionUtilidades e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomacion del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " crearPKCS7()");
			throw lObjExcepcion;
		} catch (IOException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomacion del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " crearPKCS7()");
			throw lObjExcepcion;
		} catch (CertificateEncodingException e) {
			ExcepcionMensaje lObjExcepcion = new ExcepcionMensaje();
			lObjExcepcion.setCodigoError(lObjExcepcion.ERROR_CREAR_PKCS7);
			lObjExcepcion.setDescripcionError("No se ha podido contruir el objeto a partir de la infomacion del mensaje firmado.");
			lObjExcepcion.setDescripcionErrorNativo(e.toString() + " crearPKCS7()");
			throw lObjExcepcion;
		}
	}

	/** Genera un objeto PKCS7 con la firma y el certificado que contiene el objeto.
	 * @return byte [] con el c&oacute;digo PKCS7.
	 * @throws ExcepcionMensaje Si se produce alg&uacute;n error en la creaci&oacute;n del PKCS7 o se detecta alguna incompatibilidad.
	 */
	private byte[] crearPKCS7() throws ExcepcionMensaje {
		// Only reached for XML origin, where getFirma returns the stored signature bytes.
		return crearPKCS7(getFirma(), aObjCertificado);
	}

	/** Recupera la informaci&oacute;n del certificado que se utiliza para firmar el mensaje si la informaci&oacute;n original es un PKCS7.
	 * <p>Se obtiene el certificado del primer firmante encontrado en el PKCS7.</p>
	 * @param pBytPKCS7 Array de bytes que contiene el mensaje PKCS7 que queremos estudiar.
	 * @return Objeto que contiene la informacion del certificado del primer firmante, o null si no hay firmantes.
	 * @throws NoSuchProviderException Si el proveedor de seguridad no se ha registrado.
	 * @throws NoSuchAlgorithmException Si el tipo de almacen de certificados no esta disponible.
	 * @throws CertStoreException Si falla la recuperacion de los certificados del almacen.
	 * @throws CMSException Si el PKCS7 no se puede interpretar.
	 */
	private Certificado obtenerCertificadoPKCS7(byte[] pBytPKCS7) throws NoSuchProviderException,NoSuchAlgorithmException,CMSException,CertStoreException {
		Certificado lObjCertificado = null;

		CMSSignedData s = new CMSSignedData(pBytPKCS7);
		CertStore certs = s.getCertificatesAndCRLs("Collection","BC");
		SignerInformationStore  signers = s.getSignerInfos();
		Collection                  c = signers.getSigners();
		Iterator                    it = c.iterator();

		// Only the first signer is used; cargarDeString calls this only when there is exactly one.
		if (it.hasNext())
		{
			SignerInformation   signer = (SignerInformation)it.next();
			Collection          certCollection = certs.getCertificates(signer.getSID());
			Iterator            certIt = certCollection.iterator();
			// If the store has no certificate for this signer, next() throws
			// NoSuchElementException.
			X509Certificate     cert = (X509Certificate)certIt.next();
			lObjCertificado = new Certificado(cert);

		}
		return lObjCertificado;
	}

	/** Recupera la firma digital del mensaje PKCS7 en su array de bytes.
	 * <br> <b>Uso: </b>Para obtener la firma de un array de bytes que contiene un mensaje en formato PKCS7.
	 * <p><b>Nota: </b> Si el objeto se ha cargado a partir de un XML utilizar el m&eacute;todo getFirma() en su lugar.</p>
	 * @return Array de bytes que contiene la firma digital.
	 */
	private byte[] obtenerFirmaPKCS7()
	{
		// Stays null when the message has no signers.
		byte[] lBytFirma = null;

		SignerInformationStore  signers = aCMSDatosFirmados.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator  it = c.iterator();

		if (it.hasNext())
		{
			SignerInformation   signer = (SignerInformation)it.next();
			lBytFirma = signer.getSignature();
		}
		return lBytFirma;
	}
	
	/**
	 * Rebuilds aCMSDatosFirmados from the raw PKCS7 bytes, attaching the embedded content
	 * converted with fromUnicode when present.
	 */
	private void cargaCMS(byte[] pObjCad) throws ExcepcionUtilidades, CMSException {
		DERObject lObjDER = Utilidades.toDER(pObjCad);
		ContentInfo lObjPKCS7 = ContentInfo.getInstance(lObjDER);
		SignedData lObjSignedData = SignedData.getInstance(lObjPKCS7.getContent());
		ContentInfo lObjContent = lObjSignedData.getContentInfo();
		// When content is embedded it goes through fromUnicode and becomes the signed content;
		// otherwise the message is treated as detached.
		if (lObjContent.getContent() != null) {
			byte[] lBytDatosUnicode = ((ASN1OctetString) lObjContent.getContent()).getOctets();
			aCMSBytDatos = new CMSProcessableByteArray(Utilidades.fromUnicode(lBytDatosUnicode));
			// This replaces the object built in cargarDeString, and obtenerFirmaPKCS7 reads the
			// signature from it.
			aCMSDatosFirmados = new CMSSignedData(aCMSBytDatos,pObjCad);
		} else {
			aCMSBytDatos = null;
			aCMSDatosFirmados = new CMSSignedData(pObjCad);
		}
	}
	
	/**
	 * Verifies every signer of pObjPKCS7 against pObjDatos and returns one Boolean per signer. A
	 * content hash mismatch counts as false instead of throwing.
	 */
	private Vector validarFirmaCMS(byte[] pObjPKCS7, byte[] pObjDatos) throws NoSuchAlgorithmException,NoSuchProviderException,CMSException,CertStoreException {
		boolean lBolValido = true;
		boolean res = true;
		
		Vector valido = new Vector();

		// Registers the BC provider, which the certificate store and the verification below name.
		Utilidades.insertarProveedorBouncy();

		// Passing the bytes here makes them the signed content, so verification hashes pObjDatos
		// rather than any content embedded in pObjPKCS7. This is what lets callers try both
		// encodings of the same data.
		CMSProcessableByteArray lObjCMSBytDatos = new CMSProcessableByteArray(pObjDatos);
		CMSSignedData lObjCMSTmp = new CMSSignedData(lObjCMSBytDatos, pObjPKCS7);
		CertStore certs = lObjCMSTmp.getCertificatesAndCRLs("Collection", "BC");

		// verify signature(s)
		SignerInformationStore signers = lObjCMSTmp.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator it = c.iterator();

		// Adds one Boolean per signer, in the order getSigners() returns them. Any CMSException
		// other than the content hash mismatch ends the loop and reaches the caller.
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			Collection certCollection = certs.getCertificates(signer.getSID());
			Iterator certIt = certCollection.iterator();
			// Takes the first certificate matching the signer identifier; if the message carries
			// none, next() throws NoSuchElementException.
			X509Certificate cert = (X509Certificate) certIt
					.next();
			try {
				// Only the signature is checked, against this certificate's public key, through
				// the BC provider.
				res = signer.verify(cert.getPublicKey(), "BC");
				lBolValido = lBolValido && res;
				valido.add(new Boolean(res));
			} catch(CMSException e) {
				// Un hash de contenido distinto al de los atributos firmados se considera firma no valida
				if (e.getCause() != null && e.getCause().getClass().getName().equalsIgnoreCase("java.security.SignatureException") && e.getMessage() != null && e.getMessage().indexOf("content hash found in signed attributes different") > -1)
				{
					lBolValido = false;
					valido.add(new Boolean(false));
				} else
					throw e;
			}
		}
		return valido;
	}
}
