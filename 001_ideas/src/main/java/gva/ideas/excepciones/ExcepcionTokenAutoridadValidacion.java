/*
 * Gives codes and Spanish messages for checking a validation-authority token: loading the file,
 * building MIME and S/MIME objects, getting and validating the signer certificate, and checking
 * the user's signature, the OCSP reply and the time stamp. Codes run from 1 to 10 as instance
 * fields.
 */
package gva.ideas.excepciones;

public class ExcepcionTokenAutoridadValidacion extends ExcepcionPKI
{
	// Tabla de excepciones

	public final int CARGA_DE_FICHERO_NO_VALIDA = 1;
	public final String DES_CARGA_DE_FICHERO_NO_VALIDA = "La carga del fichero no se ha podido realizar.";

	public final int ERROR_CREAR_OBJETO_MIME = 2;
	public final String DES_ERROR_CREAR_OBJETO_MIME = "Ha fallado la creacion del objeto MIME.";

	public final int ERROR_CREAR_OBJETO_SMIME = 3;
	public final String DES_ERROR_CREAR_OBJETO_SMIME = "Ha fallado la creacion del objeto SMIME.";

	public final int ERROR_OBTENER_CERTIFICADO = 4;
	public final String DES_ERROR_OBTENER_CERTIFICADO = "Ha fallado la obtencion del certificado.";

	public final int CERTIFICADO_NO_VALIDO = 5;
	public final String DES_CERTIFICADO_NO_VALIDO = "El certificado del firmante no ha sido validado.";

	public final int OBJETO_NO_INICIALIZADO = 6;
	/**
	 * Code 6 is for calls made before the object has been set up.
	 */
	public final String DES_OBJETO_NO_INICIALIZADO = "El objeto no se encuentra inicializado.";

	public final int ERROR_LEER_DATOS = 7;
	public final String DES_ERROR_LEER_DATOS = "No se han podido leer los datos.";

	public final int ERROR_COMPROBAR_FIRMA_USUARIO = 8;
	public final String DES_ERROR_COMPROBAR_FIRMA_USUARIO = "No se han podido comprobar la Firma Digital del Usuario.";

	public final int ERROR_COMPROBAR_TOKEN_OCSP = 9;
	/**
	 * Codes 8 to 10 match the three later checks in turn: the user's signature, the OCSP response
	 * and reading the time stamp.
	 */
	public final String DES_ERROR_COMPROBAR_TOKEN_OCSP = "No se han podido comprobar la respuesta OCSP del certificado del usuario.";

	public final int ERROR_OBTENER_HORA_SELLADO = 10;
	public final String DES_ERROR_OBTENER_HORA_SELLADO = "No se han podido leer el Sello de Tiempo.";

}
