/*
 * Error catalogue for certificate operations: each failure is an int code paired with a Spanish
 * text in the matching DES_ field. The pairs are public final instance fields, so they are read
 * through an ExcepcionCertificado instance. Nothing in this class stores either value in the
 * exception's state; a caller passes them to setCodigoError and setDescripcionError, inherited
 * from ExcepcionPKI. Codes are unique only within this class and start at 1, because 0 is the
 * inherited FUNCIONALIDAD_NO_IMPLEMENTADA.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las definiciones de códigos y descripciones de error.
 */

public class ExcepcionCertificado extends ExcepcionPKI
{
    /**
     * Numbering restarts at 1 separately from the sibling classes. Code 1 means a file load failed
     * here, but an invalid document path in ExcepcionDatoPKI, so a code has meaning only together
     * with the class that carries it.
     */
    public final int CARGA_DE_FICHERO_NO_VALIDA = 1;
    public final String DES_CARGA_DE_FICHERO_NO_VALIDA =
            "La carga del fichero no se ha podido realizar.";
    /**
     * This has the same name and text as CARGA_FICHERO_POLITICA_NO_VALIDA in ExcepcionDatoPKI,
     * where the value is 13, so the number must be read against the class that is thrown.
     */
    public final int CARGA_FICHERO_POLITICA_NO_VALIDA = 2;
    public final String DES_CARGA_FICHERO_POLITICA_NO_VALIDA =
            "No se ha podido cargar de disco el fichero XML con la politica.";
    public final int OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA = 3;
    public final String
            DES_OPERACION_VERIFICAR_CERTIFICADO_NO_VALIDA =
            "Ha fallado la operacion criptografica de verificar el certificado.";
    public final int IMPORTACION_CERT_NO_VALIDA = 4;
    public final String DES_IMPORTACION_CERT_NO_VALIDA =
            "Ha fallado la importacion desde el fichero en formato DER del certificado.";
    public final int OPERACION_AUTOFIRMADO_NO_VALIDA = 5;
    public final String DES_OPERACION_AUTOFIRMADO_NO_VALIDA =
            "Ha fallado la comprobacion de si el certificado esta autofirmado.";
    public final int ERROR_OBTENER_EMAIL = 6;
    public final String DES_ERROR_OBTENER_EMAIL =
            "No se ha podido obtener el email del certificado.";

    public final int EXPORTACION_CERT_NO_VALIDA = 7;
    public final String DES_EXPORTACION_CERT_NO_VALIDA =
            "Ha fallado la exportacion del certificado a formato DER.";
    public final int ERROR_GUARDAR_A_DISCO = 8;
    public final String DES_ERROR_GUARDAR_A_DISCO =
            "No se ha podido guardar a disco el certificado.";
    public final int ERROR_COMPROBAR_EMISOR = 9;
    public final String DES_ERROR_COMPROBAR_EMISOR =
            "No se ha podido comprobar la autenticidad del emisor del certificado.";
    /**
     * This is kept apart from ERROR_OBTENER_NIF (11). Per its text, 10 covers asking for the NIF
     * of a certificate of the Aplicacion type, while 11 covers any other failure to read it.
     */
    public final int ERROR_OBTENER_NIF_APLICACION = 10;
    public final String DES_ERROR_OBTENER_NIF_APLICACION =
            "Se ha intentado obtener el NIF de un Certificado de tipo Aplicacion.";
    public final int ERROR_OBTENER_NIF = 11;
    public final String DES_ERROR_OBTENER_NIF =
            "No se ha podido obtener el NIF del Certificado.";
    public final int ERROR_OBTENER_TIPO = 12;
    public final String DES_ERROR_OBTENER_TIPO =
            "No se ha podido obtener el tipo del Certificado.";
    /**
     * No field in this class uses 13: the sequence goes from ERROR_OBTENER_TIPO at 12 straight to
     * 14, so 13 maps to no description here.
     */
    public final int ERROR_OBTENER_CDP = 14;
    public final String DES_ERROR_OBTENER_CDP =
            "No se ha podido obtener el CRL Distribution Point del Certificado.";

     public final int ERROR_BOUNCY_INCOMPATIBLE = 15;
    public final String DES_BOUNCY_INCOMPATIBLE =
            "Version incompatible de BouncyCastle (recomendada : v135).";

    /**
     * Per its text, 16 covers a property requested from a certificate that does not carry it, as
     * distinct from the specific read failures 17 to 23 below.
     */
    public final int ERROR_TIPO_CERTIFICADO_INCOMPATIBLE = 16;
    public final String DES_ERROR_TIPO_CERTIFICADO_INCOMPATIBLE =
            "El certificado no es compatible con la propiedad solicitada.";
    public final int ERROR_OBTENER_NOMBRE = 17;
    public final String DES_ERROR_OBTENER_NOMBRE =
            "No se ha podido obtener el nombre del suscriptor del certificado.";
    public final int ERROR_OBTENER_APELLIDOS = 18;
    public final String DES_ERROR_OBTENER_APELLIDOS =
            "No se han podido obtener los apellidos del suscriptor del certificado.";
    public final int ERROR_OBTENER_APELLIDO = 19;
    public final String DES_ERROR_OBTENER_APELLIDO =
            "No se ha podido obtener el apellido del suscriptor del certificado.";
    public final int ERROR_OBTENER_CIF = 20;
    public final String DES_ERROR_OBTENER_CIF =
            "No se ha podido obtener el cif de la entidad suscriptora del certificado.";
    public final int ERROR_OBTENER_NOMBRE_ENTIDAD = 21;
    public final String DES_ERROR_OBTENER_NOMBRE_ENTIDAD =
            "No se ha podido obtener el nombre de la entidad suscriptora del certificado.";
    public final int ERROR_OBTENER_CARGO = 22;
    public final String DES_ERROR_OBTENER_CARGO =
            "No se ha podido obtener el cargo del suscriptor del certificado.";
    public final int ERROR_OBTENER_NIP = 23;
    public final String DES_ERROR_OBTENER_NIP =
            "No se ha podido obtener el numero de identificacion personal del suscriptor del certificado.";
}
