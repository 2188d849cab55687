/*
 * Shows an XML summary as an expandable tree. Each time the dialog is made visible, it parses
 * resumen.xml from the working directory and builds one node per element, recursively. It titles
 * the window from the root's nombre attribute and expands every row. Selecting a node puts that
 * element's text in the lower pane of a vertical split. Read or parse errors are only logged, and
 * the dialog still shows with whatever tree it had before.
 */
package verificar;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Arbol de resultados: cada vez que se muestra lee resumen.xml del directorio de trabajo. Cada nodo
 * lleva su nombre y valor; el texto del nodo seleccionado se muestra debajo.
 */
public class resultado extends JDialog
{
    private Logger logger = Logger.getLogger(resultado.class);
    /**
     * Placeholder model until setVisible(true) replaces it with the parsed tree.
     */
    private JTree arbol = new JTree(new DefaultMutableTreeNode());
    private JTextArea texto = new JTextArea();


    public resultado(Frame padre, boolean modal)
    {
        super(padre, modal);
        texto.setEditable(false);
        texto.setLineWrap(true);
        arbol.addTreeSelectionListener(evt -> {
            DefaultMutableTreeNode nodo = (DefaultMutableTreeNode) arbol.getLastSelectedPathComponent();
            // Clearing the selection gives a null node and empty text; otherwise the Element kept
            // as user object supplies its text content.
            texto.setText(nodo == null ? "" : ((Element) nodo.getUserObject()).getText());
            // Scrolls back to the start so long texts open at their first line.
            texto.setCaretPosition(0);
        });
        getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(arbol), new JScrollPane(texto)));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setPreferredSize(new Dimension(600, 500));
        setLocationByPlatform(true);
        pack();
    }


    public void setVisible(boolean visible)
    {
        if(visible)
        {
            try
            {
                Element resumen = new SAXBuilder(false).build(new File("resumen.xml")).getRootElement();
                setTitle(resumen.getAttributeValue("nombre"));
                // Replacing the model discards the old tree, so nodes are rebuilt from scratch on
                // every show.
                arbol.setModel(new javax.swing.tree.DefaultTreeModel(nodo(resumen)));
                // getRowCount grows as rows expand, so the loop also reaches rows revealed by
                // earlier expansions and ends with the whole tree open.
                for(int i=0; i < arbol.getRowCount(); i++)
                {
                    arbol.expandRow(i);
                }
            }
            catch (JDOMException e)
            {
                logger.error(e.toString());
            }
            catch (IOException e)
            {
                logger.error(e.toString());
            }
        }
        // Reached even after a failed load, so the dialog opens with the previous tree.
        super.setVisible(visible);
    }


    /**
     * Nodo del elemento y sus hijos, con la etiqueta "nombre [valor]".
     */
    private DefaultMutableTreeNode nodo(final Element elemento)
    {
        // The anonymous subclass supplies the label JTree renders: nombre="documento" with
        // valor="true" shows as documento [true], and with no valor just documento.
        DefaultMutableTreeNode nodo = new DefaultMutableTreeNode(elemento)
        {
            public String toString()
            {
                String valor = elemento.getAttributeValue("valor");
                return elemento.getAttributeValue("nombre") + (valor == null ? "" : " [" + valor + "]");
            }
        };
        // Depth follows the XML nesting; only child elements become nodes, not text or attributes.
        for(Object hijo : elemento.getChildren())
        {
            nodo.add(nodo((Element) hijo));
        }
        return nodo;
    }
}
