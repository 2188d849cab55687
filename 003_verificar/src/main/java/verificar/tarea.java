package verificar;

import common.funciones;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Background task that copies the selected files into a new directory beside the first one,
 * unpacks archives, runs the external verifier once per document and NIF, writes resumen.xml and
 * reports the outcome.
 */
class tarea extends Thread
{
    /**
     * LOGGER.
     */
    private Logger logger = Logger.getLogger(tarea.class);
    /**
     * CONTADOR.
     */
    private int contador = 1;
    /**
     * XML_INTERCAMBIO.
     */
    private String xml_intercambio = "swap.xml";
    /**
     * XML_RESUMEN.
     */
    private String xml_resumen = "resumen.xml";
    /**
     * EXTENSION_ZIP.
     */
    private String _EXTENSION_ZIP;
    /**
     * ARCHIVOS_DERIVADOS_DE_LA_FIRMA.
     */
    private String _ARCHIVOS_DERIVADOS_DE_LA_FIRMA;
    /**
     * ARBOL.
     */
    private resultado arbol = new resultado(new JFrame(), true);
    /**
     * Ventana principal.
     */
    private verificar_2 ventana;
    /**
     * Documento y sus firmas, certificados y sellos.
     */
    private File[] documento;
    /**
     * Barra de progreso.
     */
    private JProgressBar barra;
    /**
     * Document.
     */
    private Document doc;
    /**
     * Lenguaje.
     */
    private Element lenguaje;


    /**
     * Constructor de la tarea.
     */
    public tarea(verificar_2 ventana_principal)
    {
        // Iniciar lenguaje.
        lenguaje = funciones.iniciar_lenguaje();
        ventana = ventana_principal;
        // The file list is read from the window's text field when the task is built, so later
        // edits to the field do not affect this task.
        documento = funciones.StringToFileArray(ventana.jTextField1.getText());
        barra = ventana.jProgressBar1;
        // With an extension of "zip" this gives ".*\\.zip$", i.e. any name ending in ".zip". The
        // extension text goes into the pattern unescaped.
        _EXTENSION_ZIP =".*\\."+lenguaje.getChild("_extension").getText()+"$";
        // Matches the suffix of a signature, certificate or timestamp file, e.g. ".a123b.frm" in
        // "contrato.pdf.a123b.frm": an optional lowercase letter, one or more digits, an optional
        // lowercase letter, then frm, cer or tst at the end.
        _ARCHIVOS_DERIVADOS_DE_LA_FIRMA = "\\.[a-z]?[0-9]+[a-z]?\\.(frm$|cer$|tst$)";
        logger.info(lenguaje.getChild("_tarea_iniciada_correctamente").getText());
    }


    /**
     * Acción de hilo de la clase.
     */
    public void run()
    {
        // Order matters. Archives are unpacked and then deleted before the directory is listed, so
        // verificar sees only documents and their derived files. The directory is removed before
        // the report, so resumen.xml and swap.xml are kept outside it.
        boolean encontrado_error;

        // Deshabilitar componentes de ventana.
        habilitar_componentes_de_ventana(false);

        // Inicializar barra de progreso.
        barra.setMinimum(0);
        // verificar resets the maximum to the number of files in the working directory, which can
        // differ once archives are unpacked.
        barra.setMaximum(documento.length);
        barra.setValue(0);

        // Declaración e inicialización de variables.
        String directorio_trabajo;
        // Needs at least one selected file. The working directory is created in the folder of the
        // first one.
        String directorio = documento[0].getParent();

        /* Funciones de utilidad general. */

        // Crear directorio de proceso de datos de la tarea.
        directorio_trabajo = funciones.crear_directorio(directorio, funciones.aleatorio_milisegundos());

        // Copiar el documento y sus firmas del directorio original al directorio de proceso de datos de la tarea.
        funciones.copiar_ficheros_a_directorio(documento, directorio_trabajo);

        // Descomprimir los documentos para procesarlos como si no se hubieran comprimido.
        funciones.descomprimir_todos_los_comprimidos_del_directorio(directorio_trabajo, _EXTENSION_ZIP);

        // Borrar todos los archivos ZIP porque ya no se necesitan.
        funciones.eliminar_archivos_por_extension(directorio_trabajo, _EXTENSION_ZIP);

        // Verificación.
        encontrado_error = verificar(new File(directorio_trabajo).listFiles());

        // Borrar directorio de proceso de datos de la tarea.
        funciones.borrar_directorio(directorio_trabajo);

        // Hacer que salga el 100% de la barra independientemente del resultado.
        barra.setValue(barra.getMaximum());

        // Informe.
        informe(encontrado_error);

        // Habilitar componentes de ventana.
        habilitar_componentes_de_ventana(true);
    }


    /**
     * Método verificar.
     *
     * @param archivo
     * @return
     */
    private boolean verificar(File[] archivo)
    {
        // Declaración e inicialización de variables locales.
        String nif = null;
        String arc = null;
        String frm = null;
        String cer = null;
        String tst = null;
        String nif_actual = null;


        // Ordenar archivos (firmas, certificados y sellos quedan tras su documento).
        Arrays.sort(archivo);

        // Inicializar barra de progreso.
        ventana.jProgressBar1.setMinimum(0);
        // Overrides the maximum set in run, with one step per listed file, derived files included.
        ventana.jProgressBar1.setMaximum(archivo.length);
        ventana.jProgressBar1.setValue(0);

        // Flag de error.
        boolean encontrado_error = false;

        // Root of resumen.xml. It gets one "documento" child per file that is not a signature,
        // certificate or timestamp.
        Element resumen = new Element("resumen");
        resumen.setAttribute("nombre", lenguaje.getChild("_nombre_raiz_del_arbol").getText());
        Element resultado = null;

        // Borrar resumen si existe.
        funciones.eliminar_fichero(xml_resumen);

        // Bucle for de verificación de firmas.
        for(int i=0; i < archivo.length && encontrado_error==false; i++)
        {
            // Si es diferente a firma...
            if (!funciones.es_coincidente(archivo[i].getName(), _ARCHIVOS_DERIVADOS_DE_LA_FIRMA))
            {
                /* INICIALIZAR NODO.
                 *
                 * Creo un nodo por cada archivo que se procesa para luego agruparlos todos
                 * en el nodo resumen. */
                // Generar parte por archivo.
                Element seccion = new Element("documento");
                // The section is added to the summary even when no derived file matches.
                seccion.setAttribute("nombre", archivo[i].getName());
                // Size of the copy in the working directory, e.g. "2048 bytes".
                seccion.setText(String.valueOf(archivo[i].length()) + " bytes");

                // Proceso de verificación (con su parte como argumento)
                nif_actual = null;
                // Every file is scanned again for each document, so the cost grows with the square
                // of the file count.
                for(int j=0; j<archivo.length; j++)
                {
                    // A derived file belongs to this document when its name starts with the
                    // document's name and the rest matches the derived-file suffix. Directories
                    // are skipped.
                    if(archivo[j].isFile() == true &&
                       archivo[j].getName().startsWith(archivo[i].getName()) == true &&
                       funciones.es_coincidente(archivo[j].getName(), funciones.eliminar_posible_expresion_regular(archivo[i].getName())+_ARCHIVOS_DERIVADOS_DE_LA_FIRMA) == true
                    )
                    {
                        // Obtener nif actual.
                        nif = funciones.extraer_nif(archivo[j].getName(), archivo[i].getName());
                        // Sorting puts the frm, cer and tst files sharing a NIF next to each
                        // other, so the verifier runs once per NIF rather than once per file.
                        // nif_actual is reset for every document.
                        if(nif.equals(nif_actual)!=true)
                        {
                            // Actualizar nif actual.
                            nif_actual = nif;

                            // 1. Obtener con los nuevos nombres el documento y sus firmas, certificados y sellos.
                            arc = archivo[i].getAbsoluteFile().toString();
                            // All three paths are built from the document's absolute path and the
                            // NIF, whichever of them was actually found. For example, "/w/a.pdf"
                            // with "a1" gives "/w/a.pdf.a1.frm".
                            frm = arc + "." + nif + ".frm";
                            cer = arc + "." + nif + ".cer";
                            tst = arc + "." + nif + ".tst";

                            logger.info(arc+lenguaje.getChild("_tarea_preparada").getText()+frm+", "+cer+", "+tst);

                            // Eliminar archivo XML de intercambio.
                            funciones.eliminar_fichero(xml_intercambio);

                            // AQUÍ SE PROCESA EL FICHERO.
                            if(proceso_de_verificacion(arc, frm, cer, tst, seccion, resultado))
                            {
                                // This ends the outer loop after the current document, so later
                                // documents are neither verified nor added. resumen.xml is still
                                // written with what was gathered.
                                encontrado_error = true;
                            }
                        }
                    }
                }

                // Agregar el nodo a la parte que corresponda.
                resumen.addContent(seccion);
            }

            // Actualizar valores de barra de progreso.
            barra.setValue(i+1);
        }

        // Eliminar archivo XML de intercambio.
        funciones.eliminar_fichero(xml_intercambio);

        // Insertar todos los elementos y guardar el archivo XML definitivo.
        insertar_elementos_y_guardar_xml(resumen);

        // true when any verifier run returned something other than 5.
        return encontrado_error;
    }


    /**
     * Método insertar elementos y guardar xml.
     *
     * @param resumen Elemento principal de todo el documento XML.
     */
    private void insertar_elementos_y_guardar_xml(Element resumen)
    {
        FileOutputStream file;
        XMLOutputter out;

        // Generar documento.
        Document xml = new Document(resumen);

        try {
            out = new XMLOutputter(); // Generador de XML.
            // resumen.xml is written to the process working directory, not the temporary one, so
            // it survives borrar_directorio in run.
            file = new FileOutputStream(xml_resumen); // Fichero destino.
            out.output(xml, file); // Generar archivo (escribir).
            file.flush(); // Vaciar buffer de impresión.
            file.close(); // Cerrar.
        } catch (IOException e) {
            logger.error(lenguaje.getChild("_acceso_xml_intercambio_incorrecto").getText() + ": " + e.toString());
            // If the summary cannot be written, the whole application ends with status 12.
            System.exit(12);
        }
    }


    /**
     * Método que ejecuta el verificador externo sobre un documento y su firma, certificado y sello.
     * 
     * @return if true, error. if false, not error.
     */
    private boolean proceso_de_verificacion(String arc, String frm, String cer, String tst, Element seccion, Element resultado)
    {
        // Valor de salida del verificador.
        int salida = 0;

        // 2. Ejecutar las firmas, certificados y sellos.
        try
        {
            Runtime r = Runtime.getRuntime();
            // The Java executable and verificador.jar are resolved against the process working
            // directory. Arguments go in the order document, signature, certificate, timestamp.
            String cmd = "java142"+File.separator+"bin"+File.separator+"java.exe -jar verificador.jar \""+arc+"\" \""+frm+"\" \""+cer+"\" \""+tst+"\"";
            // Ejecución del proceso.
            Process proceso = r.exec(cmd);
            // Esperar a que el proceso finalice.
            proceso.waitFor();
            // Obtener valor de salida.
            salida = proceso.exitValue();
        }
        catch (Exception e)
        {
            // If the verifier cannot be started or waited for, the application ends with status 1.
            logger.error(lenguaje.getChild("_verificador_incorrecto").getText()+": "+e.toString());
            // Mensaje de Java.
            JOptionPane.showMessageDialog(ventana, lenguaje.getChild("_verificador_incorrecto").getText(), lenguaje.getChild("_titulo_mensaje_error").getText(), JOptionPane.ERROR_MESSAGE);
            // Terminar completamente la aplicación y todos los hilos.
            System.exit(1);
        }

        // 3. Resultado de la ejecución de las firmas, certificados y sellos.
        boolean encontrado_error;

        // Aquí termina el proceso.
        if(salida != 5)
        {
            // Exit code 5 is the only success value. Any other code selects the message
            // "_verificador_error_" plus the code, e.g. 3 gives "_verificador_error_3". The dialog
            // blocks this thread until it is closed.
            System.out.println(salida);
            logger.error(lenguaje.getChild("_verificador_error_"+salida).getText());
            // Mensaje de Java.
            JOptionPane.showMessageDialog(ventana, lenguaje.getChild("_verificador_error_"+salida).getText(), lenguaje.getChild("_titulo_mensaje_error").getText(), JOptionPane.ERROR_MESSAGE);
            encontrado_error = true;
        }
        else
        {
            // 4. Leer los archivos xml de la comunicación de los datos.
            logger.info(arc+lenguaje.getChild("_tarea_finalizada").getText()+frm+", "+cer+", "+tst);
            // Reached only on exit code 5. Reads the swap.xml written by the verifier.
            resultado = intercambio();
            seccion.addContent(resultado);
            // Combinar el valor del individuo con el valor de la sección.
            if(seccion.getAttributeValue("valor") != null)
            {
                // The section keeps the worst outcome. "true" takes the new value, "error" gives
                // way only to "false", and "false" never changes. For example, true, error, true
                // ends as "error", and adding a false ends as "false".
                if(seccion.getAttributeValue("valor").equals("true"))
                {
                    seccion.setAttribute("valor", resultado.getAttributeValue("valor"));
                }
                // Si la sección tiene error y el resultado es falso, poner falso.
                if(seccion.getAttributeValue("valor").equals("error") && resultado.getAttributeValue("valor").equals("false"))
                {
                    seccion.setAttribute("valor", resultado.getAttributeValue("valor"));
                }
            }
            else
            {
                // The first NIF of the document sets the value directly.
                seccion.setAttribute("valor", resultado.getAttributeValue("valor"));
            }
            encontrado_error = false;
        }

        return encontrado_error;
    }


    /**
     * Método intercambio.
     *
     * @return [element] en un elemento XML.
     */
    private Element intercambio()
    {
        // Copies the "individuo" node of swap.xml and its firma, certificado and sello children
        // into new elements. Each of them must be present with nombre and valor attributes.
        Element elemento = null;
        Element i = new Element("individuo");
        Element f = new Element("firma");
        Element c = new Element("certificado");
        Element s = new Element("sello");

        /* Leer elementos y añadirlos al árbol de resultados. */
        try
        {
            SAXBuilder builder = new SAXBuilder(false);
            // The relative name resolves against the process working directory. Validation is off.
            doc = builder.build(xml_intercambio);
            elemento = doc.getRootElement();
        }
        catch (JDOMException e)
        {
            logger.error(lenguaje.getChild("_error_formato_intercambio").getText()+": "+e.toString());
        }
        catch (IOException e)
        {
            logger.error(lenguaje.getChild("_error_acceso_intercambio").getText()+": "+e.toString());
        }

        // Generación de nodos resultado de la verificación de las firmas, certificados y sellos.
        i.setAttribute("nombre", elemento.getChild("individuo").getAttributeValue("nombre"));
        i.setAttribute("valor", elemento.getChild("individuo").getAttributeValue("valor"));
        i.setText(elemento.getChild("individuo").getText());

        f.setAttribute("nombre", elemento.getChild("individuo").getChild("firma").getAttributeValue("nombre"));
        f.setAttribute("valor", elemento.getChild("individuo").getChild("firma").getAttributeValue("valor"));
        f.setText(elemento.getChild("individuo").getChild("firma").getText());

        c.setAttribute("nombre", elemento.getChild("individuo").getChild("certificado").getAttributeValue("nombre"));
        c.setAttribute("valor", elemento.getChild("individuo").getChild("certificado").getAttributeValue("valor"));
        c.setText(elemento.getChild("individuo").getChild("certificado").getText());

        s.setAttribute("nombre", elemento.getChild("individuo").getChild("sello").getAttributeValue("nombre"));
        s.setAttribute("valor", elemento.getChild("individuo").getChild("sello").getAttributeValue("valor"));
        s.setText(elemento.getChild("individuo").getChild("sello").getText());

        // Añadir elementos.
        i.addContent(f);
        i.addContent(c);
        i.addContent(s);
        // Appends the running counter to the name, e.g. "n" becomes "n 3". "desconocido" is
        // replaced by the localized label, with no space before the number.
        if(i.getAttributeValue("nombre").equals("desconocido"))
          i.setAttribute("nombre", lenguaje.getChild("_desconocido").getText()+String.valueOf(contador));
        else
          i.setAttribute("nombre", i.getAttributeValue("nombre")+" "+String.valueOf(contador));
        // contador belongs to the task and starts at 1, so numbering runs across all documents of
        // one task.
        contador += 1;

        return i;
    }


    /**
     * Método control de acceso.
     *
     * @param nif
     */
    private void control_de_acceso(String nif)
    {
        /* Control de acceso. */

        if(funciones.control_de_acceso("", nif, lenguaje.getChild("_titulo").getText(), lenguaje.getChild("_serial").getText()))
        {
            // Seguir.
            logger.info(lenguaje.getChild("_control_satisfactorio").getText());
        }
        else
        {
            // No seguir.
            logger.info(lenguaje.getChild("_control_insatisfactorio").getText());
        }
    }


    /**
     * Método informe.
     */
    private void informe(boolean encontrado_error)
    {
        // Both the error dialog and the modal tree dialog block this thread, so run re-enables the
        // controls only after they close.
        if(encontrado_error == true)
        {
            logger.error(lenguaje.getChild("_proceso_incorrecto").getText());
            JOptionPane.showMessageDialog(ventana, lenguaje.getChild("_proceso_incorrecto").getText(), lenguaje.getChild("_titulo_mensaje_error").getText(), JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            Toolkit.getDefaultToolkit().beep();
            logger.info(lenguaje.getChild("_proceso_correcto").getText());
            // arbol was built modal, so this call returns only when the dialog is closed.
            arbol.setVisible(true);
        }
    }


    /**
     * Método que se encarga de activar/desactivar los componentes de la ventana.
     */
    private void habilitar_componentes_de_ventana(boolean valor)
    {
        // Only the field and the select button are toggled, so a second task cannot start while
        // one runs. The credits button stays usable.
        ventana.jTextField1.setEnabled(valor);
        ventana.jButton1.setEnabled(valor);
    }
}
