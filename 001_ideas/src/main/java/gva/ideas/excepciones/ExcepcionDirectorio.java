/*
 * Error catalogue for LDAP directory access: codes 1 to 5 with DES_ texts, plus the inherited 0.
 * The class holds values only; they are read through an instance and passed by callers to the
 * ExcepcionPKI setters.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las definiciones de códigos y descripciones de error.
 */

public class ExcepcionDirectorio extends ExcepcionPKI {



	  /**FIELD: DIRECTORIO**/
      public final int CONEXION_DIRECTORIO_INCORRECTA = 1; public final String
    		  DES_CONEXION_DIRECTORIO_INCORRECTA="No se ha podido conectar con el directorio LDAP.";
      public final int CERTIFICADO_NO_ENCONTRADO_EN_DIRECTORIO = 2; public final String
    		  DES_CERTIFICADO_NO_ENCONTRADO_EN_DIRECTORIO="No se ha encontrado el certificado en el directorio LDAP.";
      public final int DN_NO_VALIDO=3; public final String DES_DN_NO_VALIDO="El DN suministrado como parametro no es valido.";
      public final int OBTENCION_CRL_NO_VALIDA=4; public final String DES_OBTENCION_CRL_NO_VALIDA=
              "No se ha podido cargar la CRL del directorio LDAP.";
      /**
       * The text contains an embedded \n, so when printed, the second sentence, about which
       * constructor to use, starts on a new line.
       */
      public final int ERROR_PARAMETRO_POLITICA=5; public final String DES_ERROR_PARAMETRO_POLITICA=
              "Este metodo no recibe como parametro una ruta de un fichero de Politica XML. \n " +
              "Utilice este Constructor con una URL valida de un directorio LDAP, o utilice el Constructor de la clase sin parametros.";
}
