/*
 * Gives codes and Spanish messages for failures while building, signing and sending an S/MIME
 * mail, including adding recipients, setting the subject and body, attaching files and finding
 * encryption certificates. Each ERROR_x int from 1 to 11 is followed by its DES_ERROR_x text, and
 * both are instance members read through an object.
 */
package gva.ideas.excepciones;

public class ExcepcionSMIME extends ExcepcionPKI
{

	// Tabla de excepciones

	public final int ERROR_ANADIR_TO = 1;
	/**
	 * TO, CC and BCC get separate codes, 1 to 3, so a handler can tell which recipient list
	 * failed.
	 */
	public final String DES_ERROR_ANADIR_TO = "Se ha producido un error al anadir un destinatario de tipo 'PARA' (TO)";

	public final int ERROR_ANADIR_CC = 2;
	public final String DES_ERROR_ANADIR_CC = "Se ha producido un error al anadir un destinatario de tipo 'COPIA' (CC)";

	public final int ERROR_ANADIR_BCC = 3;
	public final String DES_ERROR_ANADIR_BCC = "Se ha producido un error al anadir un destinatario de tipo 'COPIA OCULTA' (BCC)";

	public final int ERROR_ESTABLECER_ASUNTO = 4;
	public final String DES_ERROR_ESTABLECER_ASUNTO = "Se ha producido un error al establecer el asunto del mensaje.";

	public final int ERROR_ESTABLECER_MENSAJE = 5;
	public final String DES_ERROR_ESTABLECER_MENSAJE = "Se ha producido un error al establecer el cuerpo del mensaje.";

	public final int ERROR_FIRMAR = 6;
	public final String DES_ERROR_FIRMAR = "Se ha producido un error al firmar.";

	public final int ERROR_ENVIAR = 7;
	public final String DES_ERROR_ENVIAR = "Se ha producido un error al enviar el mensaje, compruebe que la configuracion es correcta.";

	public final int ERROR_CREAR_SMIME = 8;
	public final String DES_ERROR_CREAR_SMIME = "Se ha producido un error al crear el objeto SMIME.";

	public final int ERROR_ANADIR_ANEXO = 9;
	/**
	 * Code 9 reports a bad attachment path rather than a generic attachment failure.
	 */
	public final String DES_ERROR_ANADIR_ANEXO = "La ruta del fichero seleccionado como anexo no es correcta.";

	public final int ERROR_FORMATO_MENSAJE = 10;
	public final String DES_ERROR_FORMATO_MENSAJE = "El formato especificado para el mensaje no es valido.";

	public final int ERROR_CERTIFICADOS = 11;
	/**
	 * Code 11 applies when an encryption certificate is missing for at least one recipient.
	 */
	public final String DES_ERROR_CERTIFICADOS = "No se han encontrado certificados de cifrado para todos los destinatarios.";

}
