package es.accv.ideas.smime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Lectura alternativa de un multipart/signed que SMIMESigned rechaza: el contenido firmado es la
 * parte 0 tal como se escribe y la firma los bytes decodificados de la parte 1.
 */
public class SMIMESignedOld extends CMSSignedData {

	public SMIMESignedOld(MimeMultipart pObjMultipart) throws CMSException, MessagingException {

		super(new CMSProcessableByteArray(leerParte(pObjMultipart.getBodyPart(0), false)), leerParte(pObjMultipart.getBodyPart(1), true));
	}

	/**
	 * Bytes de la parte: tal como se escribe, o su contenido decodificado.
	 */
	private static byte[] leerParte(BodyPart pObjParte, boolean pBolDecodificar) throws CMSException, MessagingException {

		try {
			ByteArrayOutputStream lObjSalida = new ByteArrayOutputStream();
			if (pBolDecodificar) {
				InputStream lObjEntrada = pObjParte.getInputStream();
				lObjEntrada.transferTo(lObjSalida);
			} else {
				pObjParte.writeTo(lObjSalida);
			}
			return lObjSalida.toByteArray();
		} catch (IOException e) {
			throw new CMSException("No se ha podido leer la parte del mensaje.", e);
		}
	}
}
