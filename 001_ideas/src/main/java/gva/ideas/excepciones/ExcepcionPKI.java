/*
 * Base checked exception for the catalogue classes. It keeps a numeric code, a description and a
 * native description, each read and replaced only through its getter and setter, and it defines
 * code 0, which every subclass inherits.
 */
package gva.ideas.excepciones;

/**
 * Esta clase contiene las accesores y mutadores de códigos y descripciones de error.
 */


public abstract class ExcepcionPKI extends Exception {

    /**
     * FIELD: GENERAL
     */
    private String aStrDescripcionError;
    private int aIntCodError;
    private String aStrDescripcionErrorNativo;

    public final int FUNCIONALIDAD_NO_IMPLEMENTADA = 0; public final String
              DES_FUNCIONALIDAD_NO_IMPLEMENTADA =
              "Esta funcionalidad no esta disponible en esta version del API.";

    public ExcepcionPKI()
    {
        // A new instance reports code 0, the value of FUNCIONALIDAD_NO_IMPLEMENTADA, until
        // setCodigoError is called. The native description stays null until it is set.
        this.aIntCodError = 0;
        this.aStrDescripcionError = new StringBuffer("Se ha producido la siguiente excepcion :: ").append(this.getMessage()).toString();

    }

    public String getDescripcionError() { return this.aStrDescripcionError; }
    public void setDescripcionError(String pStrDescripcionError)
    {   this.aStrDescripcionError = pStrDescripcionError; }

    public int getCodigoError() { return this.aIntCodError; }
    public void setCodigoError(int pIntCodError)
        {   this.aIntCodError = pIntCodError; }

    public String getDescripcionErrorNativo() { return this.aStrDescripcionErrorNativo; }
    public void setDescripcionErrorNativo(String pStrDescripcionErrorNativo)
    {   this.aStrDescripcionErrorNativo = pStrDescripcionErrorNativo; }


}
