import gva.ideas.DatoPKI;
import gva.ideas.DispositivoPKI;
import gva.ideas.MensajeFirmado;

/**
 * Ejemplo de la libreria: firma un documento con un PKCS#12, comprueba la firma y lleva un
 * MensajeFirmado a PKCS#7 y de vuelta.
 * Uso: java -cp "001_ideas/target/001_ideas-1.0.jar:001_ideas/target/lib/*" 001_ideas/ejemplo/Ejemplo.java fichero.p12 clave documento
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {

		DispositivoPKI lObjDispositivo = new DispositivoPKI(args[0], args[1]);
		DatoPKI lObjDato = new DatoPKI(args[2]);

		byte[] lBytFirma = lObjDato.firmar(lObjDispositivo);
		System.out.println("Firma comprobada: " + lObjDato.comprobarFirma(lBytFirma, lObjDispositivo.getCert()));

		MensajeFirmado lObjMensaje = new MensajeFirmado();
		lObjMensaje.cargarDeString(lObjDato.componerMensajeFirmado(lObjDispositivo).toPKCS7());
		lObjMensaje.setDatos(lObjDato.getDatoPKI());
		System.out.println("PKCS#7 de " + lObjMensaje.getCertificado().toX509().getSubjectX500Principal()
			+ " comprobado: " + lObjMensaje.comprobarIntegridadFirma());
	}
}
