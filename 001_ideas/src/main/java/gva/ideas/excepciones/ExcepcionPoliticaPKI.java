/*
 * Pairs each failure that can happen while reading, checking or building a PKI policy with an int
 * code and a Spanish message, as ERROR_x and DES_ERROR_x fields. Codes run from 1 to 20 with no
 * gaps or repeats inside the class, and each message sits right after its code, so a handler can
 * map a code to its text by name. The fields are instance members, not static, so they are read
 * through an object of this class.
 */
package gva.ideas.excepciones;

public class ExcepcionPoliticaPKI extends ExcepcionPKI
{
	// Tabla de excepciones

	public final int ERROR_INSTANCIAR_POLITICA = 1;
	/**
	 * Every sibling class in this package also starts at 1, so a code identifies a failure only
	 * together with the class that defines it.
	 */
	public final String DES_ERROR_INSTANCIAR_POLITICA = "No se ha podido crear una instancia de la politica.";

	public final int ERROR_LEER_DISCO = 2;
	/**
	 * ExcepcionUtilidades also declares ERROR_LEER_DISCO as 2, but with a message about generic
	 * disk data, so take the code and the text from the same class.
	 */
	public final String DES_ERROR_LEER_DISCO = "No se ha podido leer la politica.";

	public final int ERROR_LEER_ALGORITMO_FIRMA = 3;
	/**
	 * Codes 3, 4 and 8 cover reading the signature, encryption and key-wrapping algorithm entries
	 * of the policy, while 17 to 19 cover adding their default lists.
	 */
	public final String DES_ERROR_LEER_ALGORITMO_FIRMA = "No se ha podido leer de la politica el Algoritmo de Firma Digital.";

	public final int ERROR_LEER_ALGORITMO_ENCRIPTACION = 4;
	public final String DES_ERROR_LEER_ALGORITMO_ENCRIPTACION = "No se ha podido leer de la politica el Algoritmo de Encriptacion.";

	public final int ERROR_LEER_DIRECCION_DIRECTORIO = 5;
	/**
	 * Codes 5 to 7 each cover one remote service address (LDAP, OCSP and TSS), and code 20 covers
	 * adding all three at once.
	 */
	public final String DES_ERROR_LEER_DIRECCION_DIRECTORIO = "No se ha podido leer de la politica la direccion del LDAP.";

	public final int ERROR_LEER_DIRECCION_OCSP = 6;
	public final String DES_ERROR_LEER_DIRECCION_OCSP = "No se ha podido leer de la politica la direccion del OCSP.";

	public final int ERROR_LEER_DIRECCION_TSS = 7;
	public final String DES_ERROR_LEER_DIRECCION_TSS = "No se ha podido leer de la politica la direccion del TimeStamp Server.";

	public final int ERROR_LEER_ALGORITMO_ENCAPSULACION = 8;
	public final String DES_ERROR_LEER_ALGORITMO_ENCAPSULACION = "No se ha podido leer de la politica el Algoritmo de Encapsulacion.";

	public final int ERROR_COMPROBAR_VALIDEZ_EMISOR = 9;
	/**
	 * Both parts are string literals, so the joined value is still a compile-time constant and
	 * behaves like the single-literal messages.
	 */
	public final String DES_ERROR_COMPROBAR_VALIDEZ_EMISOR = "No se ha podido comprobar la validez " +
				"del emisor del certificado contra la politica.";

	public final int ERROR_COMPROBAR_FIRMA_POLITICA = 10;
	/**
	 * Code 10 covers a failed check of the policy file's own signature, unlike 9, which checks a
	 * certificate issuer against the policy.
	 */
	public final String DES_ERROR_COMPROBAR_FIRMA_POLITICA = "No se ha validado la firma del fichero de Politica.";

	public final int ERROR_CREAR_INFO_ADMINISTRATIVA = 11;
	/**
	 * Codes 11 to 14 cover building parts of a policy rather than reading one, and a new entry
	 * should take 21, the next free number, to keep the codes unique here.
	 */
	public final String DES_ERROR_CREAR_INFO_ADMINISTRATIVA = "Se ha producido un error al crear la informacion administrativa de la politica.";

	public final int ERROR_CREAR_DESCRIPCION_POLITICA = 12;
	public final String DES_ERROR_CREAR_DESCRIPCION_POLITICA = "Se ha producido un error al crear la descripcion de la politica.";

	public final int ERROR_CREAR_REGLAS_ADMINISTRACION = 13;
	public final String DES_ERROR_CREAR_REGLAS_ADMINISTRACION = "Se ha producido un error al crear las reglas administrativas de la politica.";

	public final int ERROR_CREAR_PERFILES_CLAVE = 14;
	public final String DES_ERROR_CREAR_PERFILES_CLAVE = "Se ha producido un error al crear los perfiles de clave.";

	public final int ERROR_ANADIR_REGLA_USO_SERVICIO_SEGURIDAD = 15;
	public final String DES_ERROR_ANADIR_REGLA_USO_SERVICIO_SEGURIDAD = "Se ha producido un error al anadir una regla " +
		"generica de uso de servicio de seguridad.";

	public final int ERROR_ANADIR_REGLA_AUDITORIA = 16;
	public final String DES_ERROR_ANADIR_REGLA_AUDITORIA = "Se ha producido un error al anadir una regla de Auditora.";

	public final int ERROR_ANADIR_ALGS_FIRMA = 17;
	public final String DES_ERROR_ANADIR_ALGS_FIRMA = "Se ha producido un error al anadir " +
		"los algoritmos de firma digital por defecto.";

	public final int ERROR_ANADIR_ALGS_KEYWRAPPING = 18;
	public final String DES_ERROR_ANADIR_ALGS_KEYWRAPPING = "Se ha producido un error al anadir " +
		"los algoritmos espefificos de encapsulacion de llave.";

	public final int ERROR_ANADIR_ALGS_ENCRIPTACION = 19;
	public final String DES_ERROR_ANADIR_ALGS_ENCRIPTACION = "Se ha producido un error al anadir " +
		"los algoritmos de encriptacion por defecto.";

	public final int ERROR_ANADIR_INFO_LOCALIZADORES_REMOTOS_SERVICIOS = 20;
	public final String DES_ERROR_ANADIR_INFO_LOCALIZADORES_REMOTOS_SERVICIOS = "Se ha producido un error al anadir " +
		"las direcciones de los localizadores remotos de servicios (LDAP, OCSP y TSS).";

}
