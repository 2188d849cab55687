/*
 * Gives codes and Spanish messages for helper failures: disk writes and reads, the environment
 * variable that holds the XML policy location, Base64 decoding, loading properties and DER
 * handling. Codes run from 1 to 6 as instance fields.
 */
package gva.ideas.excepciones;

public class ExcepcionUtilidades extends ExcepcionPKI
{
	//	Tabla de excepciones

	public final int ERROR_ESCRIBIR_DISCO = 1;
	public final String DES_ERROR_ESCRIBIR_DISCO = "No se ha podido escribir la informacion a disco.";

	public final int ERROR_LEER_DISCO = 2;
	public final String DES_ERROR_LEER_DISCO = "No se ha podido leer la informacion de disco.";

	public final int ERROR_LEER_VARIABLE_ENTORNO = 3;
	public final String DES_ERROR_LEER_VARIABLE_ENTORNO = "No se ha podido leer la variable de entorno donde reside la politica XML.";

	public final int ERROR_DECODIFICAR_BASE64 = 4;
	public final String DES_ERROR_DECODIFICAR_BASE64 = "No se ha podido convertir a bytes el string indicado.";

	public final int ERROR_CARGA_PROPIEDADES = 5;
	public final String DES_ERROR_CARGA_PROPIEDADES = "No se ha podido leer la informacion del fichero de propiedades.";

	public final int ERROR_TRATAR_OBJETO_DER = 6;
	/**
	 * Same text as code 1 in ExcepcionSelloTiempo, but it is code 6 here, so the number alone does
	 * not identify the failure.
	 */
	public final String DES_ERROR_TRATAR_OBJETO_DER = "Se ha producido un error en el tratamiento del objeto DER.";
}
