/*
 * Error catalogue for building and reading messages, according to its texts: locating documents,
 * certificates and signatures; creating XML; recovering data, encrypted data, certificate,
 * signature, session key and timestamp; and PKCS7 conversion. Codes 1 to 23 run without gaps
 * beside their DES_ texts as instance fields. As in the sibling classes, nothing here writes them
 * into the exception, so callers pass the pair to the ExcepcionPKI setters.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las definiciones de códigos y descripciones de error.
 */

public class ExcepcionMensaje extends ExcepcionPKI{

      public final int RUTADOC_NO_VALIDA=1; public final String DES_RUTADOC_NO_VALIDA=
              "No se encuentra el documento en la ruta especificada";
      public final int CADENA_NO_VALIDA=2; public final String DES_CADENA_NO_VALIDA=
              "El Stream de Bytes que se ha pasado como argumento no es valido o no es de tipo bytes[] ";
      /**
       * INI_OBJETOS takes 3 here, the slot that ExcepcionDatoPKI gives to RUTAPUBCERT_NO_VALIDA.
       * Codes 1, 2, 4 and 5 keep the same names and meanings in both classes.
       */
      public final int INI_OBJETOS=3; public final String DES_INI_OBJETOS=
              "Se produjo un error en la inicializacion de los objetos.";
      public final int CONVERSION_NO_VALIDA=4; public final String DES_CONVERSION_NO_VALIDA=
              "La conversion a/desde formato DER no se ha podido realizar.";
      public final int CARGA_DE_FICHERO_NO_VALIDA=5; public final String
              DES_CARGA_DE_FICHERO_NO_VALIDA=
              "La carga del fichero no se ha podido realizar.";
      public final int RUTACER_NO_VALIDA=6; public final String DES_RUTACER_NO_VALIDA=
              "No se encuentra el certificado en la ruta especificada.";
      public final int RUTAFIRMA_NO_VALIDA=7; public final String DES_RUTAFIRMA_NO_VALIDA=
              "No se encuentra la firma en la ruta especificada.";
      public final int CREAR_XML=8; public final String DES_CREAR_XML=
              "No se pudo crear el fichero XML.";
      /**
       * Codes 9 to 13 each stand for one part of the message that could not be recovered, in the
       * order data, encrypted data, certificate, signature and session key.
       */
      public final int REC_DATOS=9; public final String DES_REC_DATOS=
              "No se pudo recuperar la informacion de DATOS.";
      public final int REC_DATOS_CIFRADOS=10; public final String DES_REC_DATOS_CIFRADOS=
              "No se pudo recuperar la informacion de DATOS ENCRIPTADOS.";
      public final int REC_CER=11; public final String DES_REC_CER=
              "No se pudo recuperar la informacion del CERTIFICADO.";
      public final int REC_FIRMA=12; public final String DES_REC_FIRMA=
              "No se pudo recuperar la informacion de la FIRMA.";
      public final int REC_LLAVE_SESION=13; public final String DES_REC_LLAVE_SESION=
              "No se pudo recuperar la informacion de la LLAVE DE SESION.";
      /**
       * Code 14 is for loading the timestamp token and 15 for recovering it; the two texts differ
       * only in the verb.
       */
      public final int CARGA_SELLOTIEMPO=14; public final String DES_CARGA_SELLOTIEMPO=
              "No se pudo cargar la informacion del TIME STAMP TOKEN";
      public final int REC_SELLOTIEMPO=15; public final String DES_REC_SELLOTIEMPO=
              "No se pudo recuperar la informacion del TIME STAMP TOKEN";
      public final int OPERACION_VALIDAR_FIRMA_NO_VALIDA=16; public final String
              DES_OPERACION_VALIDAR_FIRMA_NO_VALIDA=
              "Ha fallado la operacion criptografica de validar la firma digital.";
      public final int INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA=17; public final String
              DES_INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA=
                            "No se ha podido instanciar el dispositivo de encriptacion interno necesario para realizar esta operacion.";
      public final int OBJETO_NO_CARGADO=18; public final String DES_OBJETO_NO_CARGADO=
              "El objeto no se encuentra cargado. ";
      public final int ERROR_CONVERSION_PKCS7=19; public final String DES_ERROR_CONVERSION_PKCS7=
      	"No se ha podido realizar la conversion al tipo PKCS7.";
      /**
       * The text is joined from two literals at compile time into one line. It covers calls that
       * the mode in which the message was created does not allow.
       */
      public final int OPERACION_NO_PERMITIDA=20; public final String DES_OPERACION_NO_PERMITIDA=
      	"Esta operacion no esta permitida debido al modo de creacion del Mensaje (creando el objeto " +
        "a partir del origen especificado no se puede utilizar este metodo).";
      /**
       * Per its text, 21 is for a single-signature operation called on an object with several
       * signatures, and it points the caller to the plural method.
       */
      public final int OBJETO_VARIAS_FIRMAS=21; public final String DES_OBJETO_VARIAS_FIRMAS=
              "El objeto tiene varias firmas, debe usar el metodo plural para realizar la operacion.";
      public final int DATOS_NO_PRESENTES=22; public final String DES_DATOS_NO_PRESENTES=
              "No se ha podido realizar la operacion ya que los datos no se encuentran presentes.";
      public final int ERROR_CREAR_PKCS7=23; public final String DES_ERROR_CREAR_PKCS7=
              "No se ha podido contruir el objeto a partir de la infomacion del mensaje firmado.";

}
