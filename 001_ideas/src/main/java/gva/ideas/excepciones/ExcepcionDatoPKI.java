/*
 * Error catalogue for data-level PKI operations, as its texts show: document and certificate
 * paths, DER conversion, key usage, private keys, the internal cipher engine, LDAP lookups,
 * signing, encryption and hashing. Codes run from 0 to 28 without gaps, each beside a DES_ text,
 * as public final instance fields read through an instance. Like its siblings, it holds values
 * only; the thrown exception carries a code and text once a caller passes them to the setters
 * inherited from ExcepcionPKI.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las definiciones de códigos y descripciones de error.
 */

    public class ExcepcionDatoPKI extends ExcepcionPKI {

      /**
       * OK shares the value 0 with the inherited FUNCIONALIDAD_NO_IMPLEMENTADA, and a new instance
       * already reports 0 from getCodigoError. So a 0 read from an ExcepcionDatoPKI cannot by
       * itself tell success from an unimplemented feature or a code that was never set.
       */
      public final int OK=0; public final String DES_OK=
              "Resultado de la operacion correcto";
      /**
       * RUTADOC_NO_VALIDA, CADENA_NO_VALIDA, CONVERSION_NO_VALIDA and CARGA_DE_FICHERO_NO_VALIDA
       * hold 1, 2, 4 and 5 both here and in ExcepcionMensaje. The last of these is 1 in
       * ExcepcionCertificado.
       */
      public final int RUTADOC_NO_VALIDA=1; public final String DES_RUTADOC_NO_VALIDA=
              "No se encuentra el documento en la ruta especificada";
      public final int CADENA_NO_VALIDA=2; public final String DES_CADENA_NO_VALIDA=
              "El Stream de Bytes que se ha pasado como argumento no es valido o no es de tipo 'bytes[]' ";
      /**
       * Its text matches DES_RUTADOC_NO_VALIDA except for the final period, so the two cases are
       * told apart by code (1 versus 3), not by message.
       */
      public final int RUTAPUBCERT_NO_VALIDA=3; public final String DES_RUTAPUBCERT_NO_VALIDA=
              "No se encuentra el documento en la ruta especificada.";
      public final int CONVERSION_NO_VALIDA=4; public final String DES_CONVERSION_NO_VALIDA=
              "La conversion a/desde formato DER no se ha podido realizar.";
      public final int CARGA_DE_FICHERO_NO_VALIDA=5; public final String
              DES_CARGA_DE_FICHERO_NO_VALIDA="La carga del fichero no se ha podido realizar.";
      public final int KEYUSAGE_DE_FIRMA_DIGITAL_NO_ACEPTADO=6; public final String
              DES_KEYUSAGE_DE_FIRMA_DIGITAL_NO_ACEPTADO=
              "No se ha podido instanciar un objeto de tipo 'uso de clave' de firma digital.";
      public final int OBTENCION_CERT_FIRMA_DIGITAL_NO_VALIDO=7; public final String
              DES_OBTENCION_CERT_FIRMA_DIGITAL_NO_VALIDO=
              "La importacion del certificado valido para firma digital no se ha podido realizar.";
      public final int KEYUSAGE_CIFRADO_NO_ACEPTADO=8; public final String
              DES_KEYUSAGE_CIFRADO_NO_ACEPTADO=
              "No se ha podido instanciar un objeto de tipo 'uso de clave' de Cifrado.";
      public final int OBTENCION_CERT_CIFRADO_NO_VALIDO=9; public final String
              DES_OBTENCION_CERT_CIFRADO_NO_VALIDO=
              "La importacion del certificado valido para cifrado no se ha podido realizar.";
      /**
       * This text and DES_GUARDAR_BYTES_NO_VALIDA both begin with a space, which shows if a caller
       * puts other text in front of them.
       */
      public final int EXPORTACION_CERT_NO_VALIDA=10; public final String
              DES_EXPORTACION_CERT_NO_VALIDA=
              " No se ha podido exportar el certificado a la ruta especificada.";
      public final int GUARDAR_BYTES_NO_VALIDA=11; public final String
              DES_GUARDAR_BYTES_NO_VALIDA=" No se ha podido guardar en la ruta especificada.";
      public final int IMPOSIBLE_OBTENER_CLAVE_PRIVADA=12; public final String
              DES_IMPOSIBLE_OBTENER_CLAVE_PRIVADA = "No se ha podido extraer la clave privada del certificado.";
      public final int CARGA_FICHERO_POLITICA_NO_VALIDA=13; public final String
              DES_CARGA_FICHERO_POLITICA_NO_VALIDA="No se ha podido cargar de disco el fichero XML con la politica.";
      public final int INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA=14; public final String
              DES_INSTANCIA_DE_MOTOR_ENCRIPTACION_NO_ACEPTADA=
              "No se ha podido instaciar el soporte de cifrado interno necesario para realizar esta operacion.";
      public final int CONEXION_MOTOR_ENCRIPTACION_INCORRECTA=15; public final String
              DES_CONEXION_MOTOR_ENCRIPTACION_INCORRECTA =
              "No se ha podido abrir el dispositivo de cifrado interno necesario para realizar esta operacion.";
      public final int DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA=16; public final String
              DES_DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA=
              "No se ha podido cerrar el el dispositivo de cifrado interno necesario para realizar esta operacion.";
      /**
       * Same text as DES_CONEXION_DIRECTORIO_INCORRECTA in ExcepcionDirectorio, but there the code
       * is 1, not 17.
       */
      public final int CONEXION_LDAP_INCORRECTA=17; public final String
              DES_CONEXION_LDAP_INCORRECTA=
              "No se ha podido conectar con el directorio LDAP.";
      public final int CERTIFICADO_NO_ENCONTRADO_EN_LDAP=18; public final String
              DES_CERTIFICADO_NO_ENCONTRADO_EN_LDAP=
              "No se ha encontrado el elemento en el directorio LDAP.";
      public final int OPERACION_FIRMA_NO_VALIDA=19; public final String DES_OPERACION_FIRMA_NO_VALIDA=
                        "Ha fallado la operacion criptografica de firma digital.";
      /**
       * Per the texts, 20 here is about extracting a DN from a certificate, whereas DN_NO_VALIDO
       * (3) in ExcepcionDirectorio is about a DN passed in as a parameter.
       */
      public final int DN_NO_VALIDO=20; public final String DES_DN_NO_VALIDO=
 		         "No se ha podido extraer el DN del certificado.";
      public final int OBTENCION_CRL_NO_VALIDA=21; public final String DES_OBTENCION_CRL_NO_VALIDA=
 		              "No se ha podido cargar la CRL del directorio LDAP.";
      public final int OPERACION_VALIDAR_FIRMA_NO_VALIDA=22; public final String
              DES_OPERACION_VALIDAR_FIRMA_NO_VALIDA=
              "Ha fallado la operacion criptografica de validar la firma digital.";
      public final int OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA=23; public final String
              DES_OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA=
              "Ha fallado la operacion criptografica de verificar el certificado.";
      public final int OPERACION_CIFRADO_NO_VALIDA=24; public final String
              DES_OPERACION_CIFRADO_NO_VALIDA=
              "Ha fallado la operacion criptografica de cifrado.";
      public final int OPERACION_DESCIFRADO_NO_VALIDA=25; public final String
              DES_OPERACION_DESCIFRADO_NO_VALIDA=
              "Ha fallado la operacion criptografica de descifrado.";
      /**
       * Per its text, 26 is for a byte array of length 0. It is a separate case from
       * CADENA_NO_VALIDA (2), whose text covers an argument that is invalid or not of type byte[].
       */
      public final int DATOS_VACIOS=26;  public final String DES_DATOS_VACIOS=
              "Los datos suministrados como parametro no son correctos (longitud de byte[] = 0).";
      public final int USO_CIFRADO_NO_VALIDO=27;  public final String DES_USO_CIFRADO_NO_VALIDO=
              "El certificado no posee el uso de cifrado de datos requerido.";
      /**
       * Hash failures have their own code, 28, separate from the signing (19) and signature
       * validation (22) failures above.
       */
      public final int ERROR_REALIZAR_HASH=28;  public final String DES_ERROR_REALIZAR_HASH=
              "Ha fallado la operacion de realizar el Hash de los datos.";

    }
