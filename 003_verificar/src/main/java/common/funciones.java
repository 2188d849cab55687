/*
 * Static helpers for the verifier application. They load the language XML and the window icon from
 * the classpath, and join a file array into one File.pathSeparator-separated string or split it
 * back. Others work on a working directory: create it, copy files in, unpack matching zips, delete
 * matching files or the whole tree. Name matching uses a regular expression searched anywhere in
 * the name; eliminar_posible_expresion_regular turns a literal name into such an expression.
 * extraer_nif cuts the NIF out of a file name built from a document name.
 */
package common;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Funciones de utilidad general de la aplicacion.
 */
public class funciones
{
    /**
     * LOGGER.
     */
    private static Logger logger = Logger.getLogger(funciones.class);


    /**
     * Elemento raiz del fichero de lenguaje.
     */
    public static Element iniciar_lenguaje()
    {
        try
        {
            // Built without DTD validation. Checked parse and read errors are rethrown unchecked,
            // so callers need no try block.
            return new SAXBuilder(false).build(funciones.class.getResource("/lenguaje.xml")).getRootElement();
        }
        catch (JDOMException e)
        {
            throw new IllegalStateException(e);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Icono de la ventana.
     */
    public static Image iniciar_icono()
    {
        // The AWT toolkit returns the image at once and loads its pixels later.
        return Toolkit.getDefaultToolkit().getImage(funciones.class.getResource("/icono.png"));
    }


    /**
     * Rutas absolutas separadas por File.pathSeparator ("" si no hay ninguna).
     */
    public static String FileArrayToString(File[] fichero)
    {
        StringBuilder texto = new StringBuilder();
        // A null array is treated like an empty one and gives "".
        for(int i=0; fichero != null && i < fichero.length; i++)
        {
            // The separator goes only between entries: {a, b} gives "/d/a:/d/b" where the
            // separator is ':'.
            if(i > 0)
            {
                texto.append(File.pathSeparator);
            }
            texto.append(fichero[i].getAbsolutePath());
        }
        return texto.toString();
    }


    /**
     * Inversa de FileArrayToString.
     */
    public static File[] StringToFileArray(String texto)
    {
        // Needed because "".split(...) returns one empty string, which would become a single
        // File("").
        if(texto.isEmpty())
        {
            return new File[0];
        }
        // The separator is quoted so it splits as a literal character, not as a regular
        // expression.
        String[] ruta = texto.split(Pattern.quote(File.pathSeparator));
        File[] fichero = new File[ruta.length];
        for(int i=0; i < ruta.length; i++)
        {
            fichero[i] = new File(ruta[i]);
        }
        return fichero;
    }


    /**
     * Hay al menos un fichero y todos existen.
     */
    public static boolean FileArrayIsFile(File[] fichero)
    {
        // Starts false for an empty array; after that, one entry that is not an existing file
        // turns the result false for good.
        boolean valor = fichero.length > 0;
        for(int i=0; i < fichero.length; i++)
        {
            valor = valor && fichero[i].isFile();
        }
        return valor;
    }


    /**
     * Nombre a partir de los milisegundos actuales.
     */
    public static String aleatorio_milisegundos()
    {
        // Two calls in the same millisecond return the same name.
        return String.valueOf(System.currentTimeMillis());
    }


    /**
     * Crea el directorio y devuelve su ruta.
     */
    public static String crear_directorio(String padre, String nombre)
    {
        File directorio = new File(padre, nombre);
        // The result of mkdirs is not checked; the path is returned either way.
        directorio.mkdirs();
        return directorio.getPath();
    }


    public static void copiar_ficheros_a_directorio(File[] fichero, String destino)
    {
        for(int i=0; i < fichero.length; i++)
        {
            try
            {
                // The copy keeps the source's name and overwrites any file of that name in
                // destino. A failure is logged and the loop moves on to the next file.
                Files.copy(fichero[i].toPath(), new File(destino, fichero[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                logger.error(fichero[i] + ": " + e.toString());
            }
        }
    }


    /**
     * Extrae en el directorio cada zip del directorio cuyo nombre coincide con la expresion.
     */
    public static void descomprimir_todos_los_comprimidos_del_directorio(String directorio, String expresion)
    {
        File[] fichero = new File(directorio).listFiles();
        for(int i=0; i < fichero.length; i++)
        {
            if(fichero[i].isFile() && es_coincidente(fichero[i].getName(), expresion))
            {
                try (ZipInputStream zip = new ZipInputStream(new FileInputStream(fichero[i])))
                {
                    // Each entry is written in turn: directories are created, and a file's parent
                    // folders are made first. Files.copy reads the stream only up to the end of
                    // the current entry.
                    for(ZipEntry entrada = zip.getNextEntry(); entrada != null; entrada = zip.getNextEntry())
                    {
                        File destino = new File(directorio, entrada.getName());
                        if(entrada.isDirectory())
                        {
                            destino.mkdirs();
                        }
                        else
                        {
                            destino.getParentFile().mkdirs();
                            Files.copy(zip, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                catch (IOException e)
                {
                    logger.error(fichero[i] + ": " + e.toString());
                }
            }
        }
    }


    /**
     * Borra los ficheros del directorio cuyo nombre coincide con la expresion.
     */
    public static void eliminar_archivos_por_extension(String directorio, String expresion)
    {
        File[] fichero = new File(directorio).listFiles();
        for(int i=0; i < fichero.length; i++)
        {
            if(fichero[i].isFile() && es_coincidente(fichero[i].getName(), expresion))
            {
                // The result of delete is not checked.
                fichero[i].delete();
            }
        }
    }


    /**
     * Borra el directorio con su contenido.
     */
    public static void borrar_directorio(String directorio)
    {
        File[] fichero = new File(directorio).listFiles();
        for(int i=0; fichero != null && i < fichero.length; i++)
        {
            if(fichero[i].isDirectory())
            {
                // Subdirectories are emptied first, because File.delete only removes empty
                // directories. The loop condition treats a null listing (not a directory) as
                // empty.
                borrar_directorio(fichero[i].getPath());
            }
            fichero[i].delete();
        }
        new File(directorio).delete();
    }


    public static void eliminar_fichero(String ruta)
    {
        new File(ruta).delete();
    }


    /**
     * La expresion se encuentra en el texto.
     */
    public static boolean es_coincidente(String texto, String expresion)
    {
        // find() matches anywhere in the text. "zip" matches "a.zip.bak"; only "\.zip$" limits the
        // match to the end.
        return Pattern.compile(expresion).matcher(texto).find();
    }


    /**
     * El texto como expresion que coincide literalmente.
     */
    public static String eliminar_posible_expresion_regular(String texto)
    {
        // For example, "a.pdf" becomes "\Qa.pdf\E", so its dot only matches a dot.
        return Pattern.quote(texto);
    }


    /**
     * El NIF de un fichero derivado: "contrato.pdf.12345678z.frm" de "contrato.pdf" da "12345678z".
     */
    public static String extraer_nif(String derivado, String documento)
    {
        // With "contrato.pdf" (length 12), the substring starts at index 13, after the dot
        // following the document name. It ends at the last dot, index 22, which gives "12345678z".
        // derivado must start with documento plus one separator character.
        return derivado.substring(documento.length() + 1, derivado.lastIndexOf('.'));
    }


    /**
     * Control de acceso (licencia). No hay servidor de licencias, asi que siempre se deniega.
     */
    public static boolean control_de_acceso(String ruta, String nif, String titulo, String serial)
    {
        return false;
    }
}
