/*
 * Error catalogue for cryptographic devices, which its texts describe as .p12 files or smart
 * cards. The codes cover opening and closing them, PIN and password handling, exporting and
 * saving, and signing or decrypting with their keys. Codes 1 to 18 follow without gaps beside
 * their DES_ texts. The class sets nothing on the exception itself, so a caller passes the chosen
 * pair to the setters inherited from ExcepcionPKI.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las definiciones de códigos y descripciones de error.
 */

public class ExcepcionDispositivoPKI extends ExcepcionPKI
{

    /**
     * FIELD: DISPOSITIVO
     *
     * Device error codes for .p12 files and smart cards, per the texts below. As in the other code
     * classes, the values are instance fields and unique only here. Names shared with
     * ExcepcionDatoPKI carry other numbers: CONVERSION_NO_VALIDA is 3 here and 4 there, and
     * EXPORTACION_CERT_NO_VALIDA is 6 here and 10 there.
     */
    public final int FICHERO_NO_EXISTE = 1;
    public final String DES_FICHERO_NO_EXISTE =
            "El fichero seleccionado para cargar el dispositivo no existe.";
    public final int NO_SE_PUEDE_ABRIR_DISPOSITIVO = 2;
    public final String DES_NO_SE_PUEDE_ABRIR_DISPOSITIVO =
            "El fichero seleccionado para cargar el dispositivo no existe.";

    public final int CONVERSION_NO_VALIDA = 3;
    public final String DES_CONVERSION_NO_VALIDA =
            "La conversion a/desde formato DER no se ha podido realizar.";

    public final int OBTENCION_CERT_FIRMA_NO_VALIDO = 4;
    public final String DES_OBTENCION_CERT_FIRMA_NO_VALIDO =
             "La importacion del certificado valido para firma digital no se ha podido realizar.";
    public final int OBTENCION_CERT_CIFRADO_NO_VALIDO = 5;
    public final String DES_OBTENCION_CERT_CIFRADO_NO_VALIDO =
            "La importacion del certificado valido para cifrado no se ha podido realizar.";
    public final int EXPORTACION_CERT_NO_VALIDA = 6;
    public final String DES_EXPORTACION_CERT_NO_VALIDA =
             "No se ha podido exportar el certificado a la ruta especificada.";
    public final int IMPOSIBLE_OBTENER_CLAVE_PRIVADA = 7;
    public final String DES_IMPOSIBLE_OBTENER_CLAVE_PRIVADA =
            "No se ha podido extraer la clave privada del certificado.";
    /**
     * Despite the engine-style names, per their texts 8 and 9 describe opening and closing the
     * device itself. The same names in ExcepcionDatoPKI, 15 and 16, refer to the internal cipher
     * engine.
     */
    public final int CONEXION_MOTOR_ENCRIPTACION_INCORRECTA = 8;
    public final String DES_CONEXION_MOTOR_ENCRIPTACION_INCORRECTA =
            "No se ha podido abrir el dispositivo (fichero .p12  tarjeta inteligente).";
    public final int DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA = 9;
    public final String DES_DESCONEXION_MOTOR_ENCRIPTACION_INCORRECTA =
            "No se ha podido cerrar el dispositivo (fichero .p12  tarjeta inteligente).";
    public final int OPERACION_FIRMA_NO_VALIDA = 10;
    public final String DES_OPERACION_FIRMA_NO_VALIDA =
            "Ha fallado la operacion criptografica de firma digital.";
    public final int OPERACION_DESCIFRADO_NO_VALIDA = 11;
    public final String DES_OPERACION_DESCIFRADO_NO_VALIDA =
            "Ha fallado la operacion criptografica de descifrado.";
    /**
     * PIN_BLOQUEADO (12) and ERROR_CAMBIO_PASSWORD (13) are the only credential codes here. A
     * blocked PIN is its own case, not folded into the open failures 2 or 8.
     */
    public final int PIN_BLOQUEADO = 12;
    public final String DES_PIN_BLOQUEADO =
            "El PIN de la tarjeta ha sido bloqueado.";
    public final int ERROR_CAMBIO_PASSWORD = 13;
    public final String DES_ERROR_CAMBIO_PASSWORD =
            "No se ha podido realizar el cambio de password de la SmartCard.";
    public final int ERROR_SALVAR_DISCO = 14;
    public final String DES_ERROR_SALVAR_DISCO =
            "No se ha podido escribir el fichero en disco.";
    /**
     * Per its text, 15 is for a byte[] of length 0; ExcepcionDatoPKI reports the same condition as
     * 26.
     */
    public final int DATOS_VACIOS = 15;
    public final String DES_DATOS_VACIOS =
            "Los datos suministrados como parmetro no son correctos (longitud de byte[] = 0).";
    /**
     * Per its text, 16 rejects a certificate not accepted for use with this API. It is separate
     * from the usage checks 17 and 18 that follow.
     */
    public final int CA_NO_VALIDA = 16;
    public final String DES_CA_NO_VALIDA =
            "El Certificado Digital que intenta utilizar no es valido para ser utilizado con el API IDEAS.";

    public final int USO_FIRMA_NO_VALIDO = 17;
    public final String DES_USO_FIRMA_NO_VALIDO =
            "El Dispositivo no permite su uso para la firma digital.";
    /**
     * Encryption usage is 18 here but USO_CIFRADO_NO_VALIDO is 27 in ExcepcionDatoPKI, which has
     * no signing-usage counterpart to 17.
     */
    public final int USO_CIFRADO_NO_VALIDO = 18;
    public final String DES_USO_CIFRADO_NO_VALIDO =
            "El Dispositivo no permite su uso para el cifrado de datos.";



}
