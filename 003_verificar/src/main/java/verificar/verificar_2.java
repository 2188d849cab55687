/*
 * Main window of the verifier. initComponents builds a fixed-size form with placeholder texts, and
 * open() swaps in the texts from the language element once the window is shown. jButton1 opens a
 * multi-select file chooser, writes the chosen paths into jTextField1, and preparar() checks them
 * before starting a tarea thread. That thread reads the paths from jTextField1, drives
 * jProgressBar1 and disables jTextField1 and jButton1 while it runs, which is why those fields are
 * public.
 */
package verificar;

import common.extension_file_filter;
import common.funciones;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Holds the language element and the file filter built from its _extension entry; both are set in
 * the constructor before any event can use them.
 */
public class verificar_2 extends JFrame
{
    /**
     * LOGGER.
     */
    private Logger logger = Logger.getLogger(verificar_2.class);

    /**
     * JFILECHOOSER.
     */
    private JFileChooser selector_fichero = new JFileChooser();

    /**
     * JDIALOG_ACERCA_DE.
     */
    private creditos autores = new creditos(new JFrame(), true);

    /** LENGUAJE DE LA APLICACIÓN */
    private Element lenguaje;

    /** FILE FILTER */
    private FileFilter filter;


    /**
      * Constructor
      */
    public verificar_2()
    {
        // Iniciar lenguaje.
        lenguaje = funciones.iniciar_lenguaje();

        // The components must exist before the icon is set and before open() replaces their
        // placeholder texts.
        initComponents();
        this.setIconImage(funciones.iniciar_icono());

        // FILE FILTER.
        filter = new extension_file_filter(lenguaje.getChild("_extension").getText(), new String[]{lenguaje.getChild("_extension").getText()});

        // Reached only if every language lookup above found its entry; a missing child makes
        // getChild return null and getText fail.
        logger.info(lenguaje.getChild("_ventana_principal_creada_correctamente").getText());
    }


    // Variables declaration - do not modify
    public JButton jButton1;
    /**
     * Stays private because tarea never touches it, so the credits button remains usable during a
     * task.
     */
    private JButton jButton2;
    private JLabel jLabel1;
    /**
     * tarea resets its minimum, maximum and value and advances it once per processed file.
     */
    public JProgressBar jProgressBar1;
    /**
     * Holds the selected paths as one string; tarea converts it back with
     * funciones.StringToFileArray.
     */
    public JTextField jTextField1;
    // End of variables declaration


    private void initComponents()
    {
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jProgressBar1 = new JProgressBar();
        jButton2 = new JButton();

        // JFrame runs its window listeners before applying the default close operation, so close()
        // logs before the application exits.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                close(evt);
            }
            @Override
            public void windowOpened(WindowEvent evt)
            {
                open(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        // Placeholder only; open() overwrites this and the other component texts.
        jLabel1.setText("jLabel1");

        jTextField1.setText("jTextField1");

        jButton1.setText("jButton1");
        jButton1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText("jButton2");
        jButton2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jButton2ActionPerformed(evt);
            }
        });

        // Horizontally, the label and text field share a row above the progress bar, with both
        // buttons in a column on the right. Vertically, the first row aligns field, jButton1 and
        // label on their baseline, and the second row pairs the progress bar with jButton2.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 194, GroupLayout.PREFERRED_SIZE))
                .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE))
                .addGap(21, 21, 21))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(27, Short.MAX_VALUE))
        );

        // pack() sizes the frame to the preferred sizes above; with resizing disabled, that size
        // is final.
        pack();
    }


    /**
     * Método open
     */
    private void open(WindowEvent evt)
    {
        // Internacionalizar componentes.
        setTitle(lenguaje.getChild("_titulo").getText());
        jLabel1.setText(lenguaje.getChild("_etiqueta_documento").getText());
        jTextField1.setText("");
        jButton1.setText(lenguaje.getChild("_boton_documento_seleccionar").getText());
        // The bar's default range is 0 to 100, so 100 shows it full until a task resets the range.
        jProgressBar1.setValue(100);
        jButton2.setText(lenguaje.getChild("_boton_creditos").getText());
        // Agregar tooltips.
        jLabel1.setToolTipText(lenguaje.getChild("_tip_documento_seleccionar").getText());
        jTextField1.setToolTipText(lenguaje.getChild("_tip_documento_seleccionar").getText());
        jButton1.setToolTipText(lenguaje.getChild("_tip_documento_seleccionar").getText());
        jButton2.setToolTipText(lenguaje.getChild("_tip_creditos").getText());
        // Mensaje comercial.
        if(lenguaje.getChild("_mensaje_comercial_activado").getText().equals("true"))
        {
            // Shown only when the flag's text is exactly "true"; the dialog is modal, so the log
            // line below waits until it is closed.
            JOptionPane.showMessageDialog(this, lenguaje.getChild("_mensaje_comercial").getText(), lenguaje.getChild("_titulo_mensaje_informacion").getText(), JOptionPane.INFORMATION_MESSAGE);
        }
        logger.info(lenguaje.getChild("_ventana_principal_inicializada").getText());
    }


    /**
     * Método acerca de.
     */
    private void jButton2ActionPerformed(ActionEvent evt)
    {
        //Inicializar JDIALOG.
        autores.setVisible(true);
    }


    /**
     * Seleccionar documento.
     */
    private void jButton1ActionPerformed(ActionEvent evt)
    {
        // Comandos del FILE CHOOSER.
        selector_fichero.setCurrentDirectory(FileSystemView.getFileSystemView().getDefaultDirectory()); 
        // The chooser is reset on every click, so each selection starts from the default
        // directory.
        selector_fichero.setSelectedFile(FileSystemView.getFileSystemView().getDefaultDirectory());
        selector_fichero.setFileSelectionMode(JFileChooser.FILES_ONLY);
        selector_fichero.setMultiSelectionEnabled(true);
        selector_fichero.setFileFilter(filter);
        // The field is filled from getSelectedFiles; a cancelled dialog clears the earlier
        // selection, so the field is left empty.
        if(selector_fichero.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            selector_fichero.setSelectedFiles(null);
        }

        // Visualizar el resultado.
        jTextField1.setText(funciones.FileArrayToString(selector_fichero.getSelectedFiles()));
        // Comparing with the empty string returns the text's length, so any non-empty text passes;
        // for example, "a" gives 1 and starts preparar().
        if(jTextField1.getText().compareTo("") > 0)
        {
            logger.info(lenguaje.getChild("_documento_seleccionado").getText()+jTextField1.getText());
            preparar();
        }
        else
        {
            // Información sobre lo ocurrido.
            logger.info(lenguaje.getChild("_documento_no_seleccionado").getText());
        }
    }


    /**
     * Método que prepara la información para procesarla.
     */
    private void preparar()
    {
        // Declaración e inicialización de variables locales.
        int raiser = 0;
        // Left null on purpose: throwing it raises a NullPointerException, which the catch below
        // receives, and raiser then picks the message.
        Exception error = null;

        try
        {
            // Comprobar TextField ...
            raiser = 1;
            // True only for an empty field, so an empty list is reported as case 1.
            if(jTextField1.getText().compareTo("") <= 0)
            {
                throw error;
            }

            // File[] de documentos.
            raiser = 2;
            // Any exception from parsing or checking the paths, or later from creating or starting
            // the task, still has raiser 2 and is reported as a document error.
            File[] fichero = funciones.StringToFileArray(jTextField1.getText());
            if(!funciones.FileArrayIsFile(fichero))
            {
                throw error;
            }

            // Proceso de tarea.
            tarea hilo = new tarea(this);
            // run() executes on a new thread, so preparar returns at once; the count below is
            // logged while the task may still be running.
            hilo.start();
            // Información sobre lo ocurrido.
            logger.info(lenguaje.getChild("_cantidad_documentos").getText()+fichero.length);
        }
        catch(Exception e)
        {
            // raiser is set before each step that can throw, so it is never 0 here; values 1 and 2
            // are the only cases.
            switch(raiser)
            {
                case 1:
                    logger.error(lenguaje.getChild("_mensaje_lista_documentos_vacio").getText()+": "+e.toString());
                    JOptionPane.showMessageDialog(this, lenguaje.getChild("_mensaje_lista_documentos_vacio").getText(), lenguaje.getChild("_titulo_mensaje_error").getText(), JOptionPane.ERROR_MESSAGE);
                    break;

                case 2:
                    logger.error(lenguaje.getChild("_mensaje_documento_error").getText()+": "+e.toString());
                    JOptionPane.showMessageDialog(this, lenguaje.getChild("_mensaje_documento_error").getText(), lenguaje.getChild("_titulo_mensaje_error").getText(), JOptionPane.ERROR_MESSAGE);
                    break;
            }
        }
    }


    /**
     * Método cerrar ventana.
     */
    private void close(WindowEvent evt)
    {
        // Only logs; the exit itself comes from EXIT_ON_CLOSE.
        logger.info(lenguaje.getChild("_aplicacion_cerrada_correctamente").getText());
    }


    /**
     * Programa principal
     */
    public static void main(String args[])
    {
        // Aspecto.
        try
        {
            // Picks the fourth installed look and feel by position; with fewer than four
            // installed, the index error is caught below and the default look remains.
            UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[3].getClassName());
        }
        catch (Exception ex)
        {
            java.util.logging.Logger.getLogger(verificar_2.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Se lanza la ventana.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // The window is created and shown on the event dispatch thread, as invokeLater
                // guarantees.
                new verificar_2().setVisible(true);
            }
        });   
    }
}
