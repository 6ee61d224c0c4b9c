package com.elronor.persistence.util;


import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UI to export a database catalog in an XML format to either standard output or a file.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "exit is valid, this is a command line tool.")
public class CatalogExporterUi extends JFrame
{
    /**
     * Main panel.
     */
    private MainPanel mainPanel;

    /**
     * Window width.
     */
    private static final int WIDTH = 500;

    /**
     * Window height.
     */
    private static final int HEIGHT = 450;

    /**
     * Constructor.
     */
    public CatalogExporterUi()
    {
        super("Catalog Exporter");
        try
        {
            // set the look-and-feel to windows
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // place this frame dead center in the screen
        Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        // This centers the window. For example, on a 1920 by 1080 screen, leftPad is (1920 - 500)
        // / 2 = 710 and topPad is (1080 - 450) / 2 = 315.
        int topPad = (int) ((screenDimension.getHeight() - (double) HEIGHT) / 2);
        int leftPad = (int) ((screenDimension.getWidth() - (double) WIDTH) / 2);
        setBounds(leftPad, topPad, WIDTH, HEIGHT);

        // add the components
        mainPanel = new MainPanel();
        try
        {
            // The catalog list comes from a connection to the default catalog, made with the same
            // system properties as the export.
            mainPanel.setCatalogs(getCatalogs());
        }
        catch (Exception e)
        {
            // error
            e.printStackTrace();
            // The frame is shown before the error dialog so the dialog has a visible parent. The
            // application then exits with -1, because without catalogs there is nothing to export.
            setVisible(true);
            displayError(e.toString());
            System.exit(-1);
        }
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // add the window listener
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                doClose();
            }
        });
    }

    /**
     * Export the data as a schema XML file.
     */
    private void doExport()
    {
        OutputStream os = null;
        boolean closeStream = false;

        try
        {
            // get the catalog that was chosen by the user
            String catalog = mainPanel.getSelectedCatalog();

            // create the exporter class
            CatalogExporter exporter = new CatalogExporter();
            os = checkOutputStream();

            if (null == os)
            {
                return;
            }

            // Standard output must stay open. Only streams this method opened are closed in the
            // finally block.
            closeStream = os != System.out;

            // run the export
            exporter.execute(catalog, os);
            
            // build the result message
            StringBuilder msg = new StringBuilder();
            // These details are set whenever the export call returns normally. If it throws, this
            // line is never reached.
            ExportDetails details = exporter.getExportDetails();
            
            List<String> errors = details.getErrors();
            
            // display errors...
            if (errors.isEmpty())
            {
                msg.append("*** Successfully exported schema for catalog '");
                msg.append(catalog);
                msg.append("'.");
            }
            else
            {
                msg.append(" *** ERRORS...");
                for (String error : errors)
                {
                    msg.append('\n');
                    msg.append(error);
                }
            }
            
            // display warnings...
            List<String> warnings = details.getWarnings();
            
            if (warnings.isEmpty())
            {
                msg.append("\n*** No Warnings");
            }
            else
            {
                msg.append(" *** WARNINGS...");
                for (String warning : warnings)
                {
                    msg.append('\n');
                    msg.append(warning);
                }
            }
            
            // Errors take precedence over warnings in choosing the dialog type, while the message
            // still lists both.
            if (!errors.isEmpty())
            {
                displayError(msg.toString());
            }
            else if (!warnings.isEmpty())
            {
                displayWarning(msg.toString());
            }
            else
            {
                displayInformation(msg.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            displayError(e.toString());
        }
        finally
        {
            // close streams
            try
            {
                if (os != null && closeStream)
                {
                    os.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Export the data as DDL statements for the given platform.
     */
    private void doExportAsSchema(String platform)
    {
        OutputStream os = null;
        boolean closeStream = false;

        try
        {
            // get the catalog that was chosen by the use
            String catalog = mainPanel.getSelectedCatalog();

            // create the exporter class
            CatalogExporter exporter = new CatalogExporter();
            os = checkOutputStream();

            if (null == os)
            {
                return;
            }

            closeStream = os != System.out;

            // run the export
            exporter.exportAsSchema(catalog, platform, os);
            // print a success message
            displayInformation("Successfully exported schema for catalog '" + catalog + "'.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            displayError(e.toString());
        }
        finally
        {
            // close streams
            try
            {
                if (os != null && closeStream)
                {
                    os.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the output; if the file already exists, the user is asked whether to overwrite it.
     * 
     * @return The output stream, or null if the file must not be written.
     * @throws FileNotFoundException
     *             If the file location is invalid.
     */
    private OutputStream checkOutputStream() throws FileNotFoundException
    {
        File file = mainPanel.getOutputFile();
        // The typed text is compared case-insensitively, so "STDOUT" also selects standard output
        // instead of a file named that.
        if (file.toString().equalsIgnoreCase("stdout"))
        {
            return System.out;
        }

        // if the file exists, prompt for overwrite
        if (file.exists())
        {
            // Declining the overwrite returns null, and both export methods then stop without
            // writing anything.
            if (!getResponse("File " + file + " already exits.  Do you wish to overwrite?"))
            {
                return null;
            }
        }
        // This check only applies to an existing file. For a new file, any problem with the path
        // surfaces as FileNotFoundException from the constructor below.
        if (file.exists() && !file.canWrite())
        {
            displayError("File " + file + " is read only.");
            return null;
        }

        // return an output stream
        return new FileOutputStream(file);
    }

    /**
     * Application is closing.
     */
    private void doClose()
    {
        // Both the window close and the Cancel button end the whole process, not just this frame.
        System.exit(0);
    }

    /**
     * Displays an error message.
     * 
     * @param message
     *            The message to display.
     */
    private void displayError(String message)
    {
        JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog(this, getTitle());
        dialog.show();
    }

    /**
     * Displays an information message.
     * 
     * @param message
     *            The message to display.
     */
    private void displayInformation(String message)
    {
        JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(this, getTitle());
        dialog.show();
    }
    
    /** 
     * Displays an warning message
     * 
     * @param message the message to display
     */
    private void displayWarning(String message)
    {
        JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
        JDialog dialog = pane.createDialog(this, getTitle());
        dialog.show();
    }

    /**
     * Displays a question for the first argument.
     * 
     * @param question
     *            The question asked.
     * @return True if the user selected 'yes', false if the user selected no or closed the dialog.
     */
    private boolean getResponse(String question)
    {
        JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
        JDialog dialog = pane.createDialog(this, getTitle());
        dialog.setVisible(true);
        // The dialog is modal, so setVisible blocks until the user answers. A null value means the
        // dialog was closed without a choice and counts as "no".
        Object rcObject = pane.getValue();
        if (rcObject == null)
        {
            return false;
        }

        int rc = ((Integer) rcObject).intValue();
        // A value of 0 is JOptionPane.YES_OPTION.
        return rc == 0;
    }

    /**
     * Uses a <code>CatalogExporter</code> to extract the catalogs.
     * 
     * @throws Exception
     *             If a database error occurs.
     */
    private String[] getCatalogs() throws Exception
    {
        Connection c = CatalogExporter.createConnection(null);
        String[] catalogs = getCatalogs(c);
        c.close();

        return catalogs;
    }

    /**
     * Retrieves the list of catalogs.
     * 
     * @param connection
     *            A valid database connection.
     * @return The catalog as a string array.
     * @throws SQLException
     *             If an SQL error occurs.
     */
    private String[] getCatalogs(Connection connection) throws SQLException
    {
        DatabaseMetaData dbmd = connection.getMetaData();
        ResultSet rs = dbmd.getCatalogs();
        Collection<String> catalogs = new LinkedList<String>();
        while (rs.next())
        {
            // TABLE_CAT is the column name JDBC defines for the catalog name in getCatalogs
            // results.
            catalogs.add(rs.getString("TABLE_CAT"));
        }
        rs.close();
        return catalogs.toArray(new String[catalogs.size()]);
    }

    /**
     * Main panel.
     */
    private class MainPanel extends JPanel
    {
        /**
         * Defines the export type as a database schema.
         */
        private static final String EXPORT_TYPE_XML = "Schema XML";

        /**
         * The catalogs.
         */
        private JList catalogs;

        /**
         * The file name.
         */
        private JTextPane txtFileName;

        /**
         * Browse button.
         */
        private JButton btnBrowse;

        /**
         * Export button.
         */
        private JButton btnOk;

        /**
         * Cancel button.
         */
        private JButton btnCancel;

        /**
         * The export type.
         */
        private JComboBox cmbExportType;

        /**
         * File browser bound to the file name and browse button.
         */
        private JFileChooser fileChooser;

        /**
         * Constructor.
         */
        public MainPanel()
        {
            super(new BorderLayout(5, 5));

            catalogs = new JList();
            txtFileName = new JTextPane();
            btnBrowse = new JButton("...");
            btnOk = new JButton("Export");
            btnCancel = new JButton("Cancel");
            cmbExportType = new JComboBox();

            // add the catalog conditions
            add(new JLabel("Select Master Catalog:"), BorderLayout.NORTH);
            JScrollPane scrollPane = new JScrollPane(catalogs);
            add(scrollPane, BorderLayout.CENTER);

            catalogs.setModel(new DefaultListModel());
            catalogs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // setup the listener for catalog selection
            catalogs.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    handleStateChange();
                }
            });

            // add the option panel
            JPanel panel = new JPanel(new BorderLayout(5, 5));

            // add the export type
            JPanel pnlExport = new JPanel(new BorderLayout(5, 5));
            pnlExport.add(new JLabel("Export Type:"), BorderLayout.WEST);
            pnlExport.add(cmbExportType, BorderLayout.CENTER);
            cmbExportType.setBorder(BorderFactory.createEtchedBorder());
            cmbExportType.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleStateChange();
                }
            });
            cmbExportType.addItem(EXPORT_TYPE_XML);
            // These labels are passed unchanged to DatabasePlatform.getDatabasePlatform, so each
            // one must match a platform name it accepts.
            cmbExportType.addItem("Microsoft SQL Server");
            cmbExportType.addItem("Oracle");
            cmbExportType.addItem("QDB2/NT");
            cmbExportType.addItem("Apache Derby");
            panel.add(pnlExport, BorderLayout.NORTH);

            // add the file name fields
            JPanel pnlFile = new JPanel(new BorderLayout(5, 5));
            pnlFile.add(new JLabel("Output File:"), BorderLayout.WEST);
            pnlFile.add(txtFileName, BorderLayout.CENTER);
            txtFileName.setBorder(BorderFactory.createEtchedBorder());
            txtFileName.addCaretListener(new CaretListener()
            {
                public void caretUpdate(CaretEvent e)
                {
                    // The caret listener fires on every edit, so the Export button tracks the file
                    // name as it is typed.
                    handleStateChange();
                }
            });
            pnlFile.add(btnBrowse, BorderLayout.EAST);

            // add to panel
            panel.add(pnlFile, BorderLayout.CENTER);

            // add the action panel
            JPanel pnlActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
            pnlActions.add(btnOk);
            btnOk.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Index 0 is the "Schema XML" item and routes to the XML export. Every other
                    // item's text is passed on as the platform name, so the order of the items
                    // matters.
                    if (cmbExportType.getSelectedIndex() == 0)
                    {
                        doExport();
                    }
                    else
                    {
                        doExportAsSchema(cmbExportType.getSelectedItem().toString());
                    }
                }
            });
            pnlActions.add(btnCancel);
            btnCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    doClose();
                }
            });

            // add to panel
            panel.add(pnlActions, BorderLayout.SOUTH);

            // add the options panel
            add(panel, BorderLayout.SOUTH);

            // add file chooser dialog
            fileChooser = new JFileChooser(System.getProperty("user.dir"));

            // add action listener
            btnBrowse.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // show the save dialog
                    int rc = fileChooser.showSaveDialog(MainPanel.this);

                    // check type of selection
                    if (rc == JFileChooser.APPROVE_OPTION)
                    {
                        // Choosing a file only fills in the text field. The overwrite check
                        // happens when Export is pressed.
                        txtFileName.setText(fileChooser.getSelectedFile().toString());
                    }
                }
            });
        }

        /**
         * Changes the state of the button states.
         */
        private void handleStateChange()
        {
            // Export is enabled only when a catalog is selected and the file name is not blank.
            // Whitespace alone counts as blank.
            if (catalogs.getSelectedValue() == null)
            {
                btnOk.setEnabled(false);
                return;
            }
            
            String text = txtFileName.getText();
            if (text == null || text.trim().length() == 0)
            {
                btnOk.setEnabled(false);
                return;
            }

            btnOk.setEnabled(true);
        }

        /**
         * Sets the catalogs for this panel.
         * 
         * @param catalogs
         *            The catalogs to be used.
         */
        public void setCatalogs(String[] catalogs)
        {
            // Replacing the list clears the selection, so Export starts disabled until a new
            // choice is made.
            btnOk.setEnabled(false);
            DefaultListModel model = (DefaultListModel) this.catalogs.getModel();
            model.clear();
            for (String catalog : catalogs)
            {
                model.addElement(catalog);
            }
        }

        /**
         * Returns the selected catalog or NULL if no catalog is selected.
         * 
         * @return The selected catalog.
         */
        public String getSelectedCatalog()
        {
            return (String) catalogs.getSelectedValue();
        }

        /**
         * Gets the file to receive the output.
         * 
         * @return The location of the output file.
         */
        public File getOutputFile()
        {
            // The text is used as typed. A relative name resolves against the working directory,
            // and "stdout" is intercepted by checkOutputStream.
            return new File(txtFileName.getText());
        }
    }

    /**
     * Main entry point.
     * 
     * @param args
     *            The standard args.
     */
    public static void main(String[] args)
    {
        CatalogExporterUi frame = new CatalogExporterUi();
        frame.setVisible(true);
    }

}
