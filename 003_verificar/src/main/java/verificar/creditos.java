/*
 * Builds a dialog whose title and read-only text, shown with a 12-pixel margin, come from the
 * _creditos_titulo and _creditos_texto children of the element funciones.iniciar_lenguaje returns.
 */
package verificar;

import common.funciones;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
 * Dialogo de creditos; se cierra con el boton de la ventana.
 */
public class creditos extends JDialog
{
    public creditos(Frame padre, boolean modal)
    {
        super(padre, modal);
        Element lenguaje = funciones.iniciar_lenguaje();
        // If either child is missing, JDOM's getChild returns null and the constructor throws here
        // or on the next line.
        setTitle(lenguaje.getChild("_creditos_titulo").getText());
        JTextArea texto = new JTextArea(lenguaje.getChild("_creditos_texto").getText());
        texto.setEditable(false);
        texto.setMargin(new java.awt.Insets(12, 12, 12, 12));
        getContentPane().add(texto);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setLocationByPlatform(true);
        pack();
    }
}
