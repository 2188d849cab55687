/*
 * Gives codes and Spanish messages for time-stamp failures: DER handling, file loading, hashing
 * the data, creating and saving the stamp, getting the TSA and creating a certificate. Codes run
 * from 1 to 9 as instance fields.
 */
package gva.ideas.excepciones;

public class ExcepcionSelloTiempo extends ExcepcionPKI
{
	public final int ERROR_TRATAR_OBJETO_DER = 1;
	public final String DES_ERROR_TRATAR_OBJETO_DER ="Se ha producido un error en el tratamiento del objeto DER.";

	public final int CARGA_DE_FICHERO_NO_VALIDA = 2;
	/**
	 * ExcepcionTokenAutoridadValidacion uses the same constant name with the value 1, while here
	 * it is 2.
	 */
	public final String DES_CARGA_DE_FICHERO_NO_VALIDA = "La carga del fichero no se ha podido realizar.";

	public final int ERROR_CREAR_HASH_DATOS = 3;
	public final String DES_ERROR_CREAR_HASH_DATOS ="Se ha producido un error en la creacion del hash de los datos.";

	public final int ERROR_GUARDAR_SELLOTIEMPO = 4;
	public final String DES_ERROR_GUARDAR_SELLOTIEMPO = "Se ha producido un error al guardar el sello de tiempo a disco.";

	public final int OBJETO_NO_CARGADO = 5;
	/**
	 * Code 5 is for an operation attempted before the object has been loaded.
	 */
	public final String DES_OBJETO_NO_CARGADO = "No es posible realizar la operacion ya que el objeto no se encuentra cargado";

	public final int ERROR_CREAR_SELLOTIEMPO = 6;
	public final String DES_ERROR_CREAR_SELLOTIEMPO = "Se ha producido un error al crear el sello de tiempo";

	public final int ERROR_UTILIDADES_IDEAS = 7;
	public final String DES_ERROR_UTILIDADES_IDEAS ="Se ha producido un error al utilizar la clase utilidades.";

	public final int ERROR_CREACION_CERTIFICADO = 8;
	/**
	 * For codes 8 and 9 the message names drop the ERROR_ part (DES_CREACION_CERTIFICADO pairs
	 * with ERROR_CREACION_CERTIFICADO), so lookups by name must use these exact forms.
	 */
	public final String DES_CREACION_CERTIFICADO ="Se ha producido un error al crear el certificado.";

	public final int ERROR_OBTENCION_TIME_STAMP_AUTHORITY = 9;
	public final String DES_OBTENCION_TIME_STAMP_AUTHORITY ="Se ha producido un error al obtener la TSA.";

}
