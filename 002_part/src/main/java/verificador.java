import gva.ideas.Certificado;
import gva.ideas.DatoPKI;
import gva.ideas.SelloTiempo;
import gva.ideas.Utilidades;
import gva.ideas.excepciones.ExcepcionSelloTiempo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class verificador {

	/* args[0] = documento; args[1] = firma; args[2] = certificado;
	 * args[3] = sello
	 */
	
	public static void main (String args []) {
		
		// Exit codes are 10 for a wrong argument count, 11 for a missing document, 12 when the XML
		// cannot be written, and 5 otherwise. Exit 5 says nothing about validity, which is only
		// reported in the XML.
		int comprobar_tamano = 4;
		if (args.length != comprobar_tamano) {
			System.out.println("Los parametros que se deben encontrar son: verificador [ruta documento] [ruta firma] [ruta certificado] [ruta sello de tiempo]");
			System.out.println("");
			System.out.println("Lista de salidas de error devueltas que deberán ser tratadas:");
			System.out.println("10 (Parametros incorrectos)");
			System.out.println("11 (El documento a firmar no existe)");
			System.out.println("12 (El directorio carece de permisos para escribir por lo que no se guardara el documento xml de intercambio)");
			System.out.println("");
			System.out.println("Lista de salidas exitosas devueltas que deberán ser tratadas:");
			System.out.println("5  (Verificacion terminada)");
			System.exit(10);
		}
		
		// Comprobaremos que podemos acceder al documento original.
		if (!new File(args[0]).exists()) {
			System.exit(11);
		}
		
		String arc = args[0];
		String frm = args[1];
		String cer = args[2];
		String tst = args[3];

		// Cogemos el nombre de los archivos que trataremos.
		String nombre_arc = new File(arc).getName();
		String nombre_frm = new File(frm).getName();
		String nombre_cer = new File(cer).getName();
		String nombre_tst = new File(tst).getName();
		
		byte [] 			bytes_documento = null; 
		DatoPKI 			objeto_documento = null; 
		byte [] 			bytes_firma = null;
		Certificado 		objeto_certificado = null;
		boolean 			valor_firma = false;
		String				nif = null;
		SelloTiempo			objeto_sello = null;
		boolean				valor_sello = false; 
		String 				intercambio = "swap.xml"; //nombre del archivo xml que guardara los datos.
		Document			xml = null;
		
		// Creamos los elementos para poder escribir en el xml de intercambio
		Element documento = new Element("documento");
		Element individuo = new Element("individuo"); 
		Element firma = new Element("firma"); 
		Element certificado = new Element("certificado"); 
		Element sello = new Element("sello");
	
		// Dividimos la comprobacion de la firma y de la fecha por no eliminar
		// los datos del xml si se obtiene algun error.
		
		try {
			// Asociamos en un array de bytes la informacion del documento
			bytes_documento = Utilidades.cargarInformacion(arc);
			objeto_documento = new DatoPKI(bytes_documento);

			objeto_certificado = new Certificado(cer);
			// Obtenemos el NIF para comprobar despues el nombre de la firma.
			nif = objeto_certificado.getNIF().toString();

			bytes_firma = Utilidades.cargarInformacion(frm);
			valor_firma = objeto_documento.comprobarIntegridadFirma(bytes_firma, objeto_certificado);
		
			// Comprobaremos si la firma es valida o no y lo seteamos en la etiqueta firma.
			documento.setAttribute("nombre", nombre_arc);
			if(objeto_certificado.esCertificadoDeEntidad()) {
				individuo.setAttribute("nombre", objeto_certificado.getNombreEntidad());
			} else {
				individuo.setAttribute("nombre", objeto_certificado.getApellidos() + ", " + objeto_certificado.getNombre());
			}
			firma.setAttribute("nombre", nombre_frm);
			certificado.setAttribute("nombre", nombre_cer);
			
			documento.setText(String.valueOf(objeto_documento.getDatoPKI().length) + " bytes");
			individuo.setText(nif);
			firma.setText(Utilidades.BytestoBase64(bytes_firma));
			certificado.setText(objeto_certificado.toString());
			
			// Seteamos el resultado de la verificacion de la firma
			firma.setAttribute("valor", String.valueOf(valor_firma));
			
			// A valid signature only counts if its file is named after the document and the
			// certificate NIF, compared ignoring case. For document "a.pdf" and NIF "X" the
			// expected name is "a.pdf.X.frm". Any other name turns "true" into "error", while
			// "false" stays "false".
			if (valor_firma && !nombre_frm.toLowerCase().equals((nombre_arc + "." + nif + ".frm").toLowerCase())) {
			    // Si la firma es valida pero el nombre del archivo .frm no corresponde al documento y al NIF, se devuelve error.
				firma.setAttribute("valor", "error");
			}
			// The certificate mirrors the final signature value, so a misnamed signature file also
			// marks the certificate "error".
			certificado.setAttribute("valor", firma.getAttributeValue("valor"));
		} catch (Exception e) {
			// Any failure while loading the document, certificate or signature lands here. Names
			// are still written and the individual is "desconocido", but no element text is set.
			documento.setAttribute("nombre", nombre_arc);
			individuo.setAttribute("nombre", "desconocido");
			firma.setAttribute("nombre", nombre_frm);
			certificado.setAttribute("nombre", nombre_cer);
			
			// Establecemos el valor de la firma y del certificado a false por el error.
			firma.setAttribute("valor", "false");
			certificado.setAttribute("valor", "false");
		}
		
		try {
			// Cargamos el sello de tiempo
			objeto_sello = new SelloTiempo(tst);
			// Validamos el sello de tiempo con el documento (sin documento cargado no es valido).
			valor_sello = objeto_documento != null && objeto_documento.validarSelloTiempo(objeto_sello);
		

			sello.setAttribute("nombre", nombre_tst);
			try {
				SimpleDateFormat fecha_accv = new SimpleDateFormat("yyyyMMddHHmmss");
				// The stamp time is UTC; it is displayed in this machine's time zone.
				fecha_accv.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date fecha = fecha_accv.parse(objeto_sello.getTiempo());
				SimpleDateFormat fecha_xml = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				sello.setText("Fecha del sello de tiempo: " + fecha_xml.format(fecha) + "\n\n\n" + objeto_sello.getCertificadoTSA().toString());
		
			} catch (ParseException e) {
				sello.setText("Error en la fecha.\n\n\n" + objeto_sello.getCertificadoTSA().toString());
				// A stamp time that cannot be parsed makes the stamp invalid, even when validation
				// succeeded.
				valor_sello = false;
			}
			sello.setAttribute("valor", String.valueOf(valor_sello));
		
			
			// Same naming rule as the signature, with the ".tst" extension, e.g. "a.pdf.X.tst".
			if (valor_sello && !nombre_tst.toLowerCase().equals((nombre_arc + "." + nif + ".tst").toLowerCase())) {
			    // Si el sello es valido pero el nombre del archivo .tst no corresponde al documento y al NIF, se devuelve error.
				sello.setAttribute("valor", "error");
			}
			
		} catch (ExcepcionSelloTiempo e) {
			sello.setAttribute("nombre", nombre_tst);
			sello.setAttribute("valor", "false");
		}
		
		// Si la firma y el sello son false, el individuo es false; si ambos son true, es true; en otro caso, error.
		if (firma.getAttributeValue("valor").equals("false") && sello.getAttributeValue("valor").equals("false")) {
			individuo.setAttribute("valor", "false");
		} else if (firma.getAttributeValue("valor").equals("true") && sello.getAttributeValue("valor").equals("true")) {
			individuo.setAttribute("valor", "true");
		} else {
			individuo.setAttribute("valor", "error");
		}
		
		// The root value always equals the individual's combined value.
		documento.setAttribute("valor", individuo.getAttributeValue("valor"));
				
		// Final tree: documento holds individuo, which holds firma, certificado and sello.
		xml = new Document(documento);
 		documento.addContent(individuo);
 		individuo.addContent(firma);
 		individuo.addContent(certificado);
		individuo.addContent(sello);
   			
		// Escribir xml en fichero
		try  {
			XMLOutputter out=new XMLOutputter();
			// The file is created relative to the working directory and replaced on every run.
			FileOutputStream file = new FileOutputStream(intercambio);
			out.output(xml,file);			
			file.flush();
			file.close();
		} catch (IOException e){
			System.exit(12);
		}	
		System.exit(5);
	}
}
