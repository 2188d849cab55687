/*
 * Accepts directories and files whose last extension matches one of the given extensions, ignoring
 * case, for use in a Swing file chooser.
 */
package common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro del selector de ficheros: directorios y ficheros con alguna de las extensiones.
 */
public class extension_file_filter extends FileFilter
{
    private String descripcion;
    /**
     * Extensions without the leading dot, such as "pdf"; the array is kept as passed in.
     */
    private String[] extensiones;


    public extension_file_filter(String descripcion, String[] extensiones)
    {
        this.descripcion = descripcion;
        this.extensiones = extensiones;
    }


    public boolean accept(File fichero)
    {
        // Directories are always accepted, so the user can move through folders.
        if(fichero.isDirectory())
        {
            return true;
        }
        String nombre = fichero.getName();
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name. The dot test
        // below stops a file named just "pdf" from matching the extension "pdf".
        String extension = nombre.substring(nombre.lastIndexOf('.') + 1);
        for(int i=0; i < extensiones.length; i++)
        {
            if(nombre.lastIndexOf('.') >= 0 && extension.equalsIgnoreCase(extensiones[i]))
            {
                return true;
            }
        }
        return false;
    }


    public String getDescription()
    {
        return descripcion;
    }
}
