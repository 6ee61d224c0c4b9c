/*
 * Builds and shows the main window of a data moving tool: a frame holding one tabbed pane whose
 * five tabs are panels taken from shared single instances for database info, schema viewing, SQL
 * running, export and import. The constructor builds the base panel and tabbed pane, tries to load
 * the default file registry, fills the tabs, then sizes, centres and shows the window, so creating
 * the object is enough to launch the UI.
 */
package com.elronor.persistence.util.exporter.ui;

import com.elronor.persistence.util.exporter.ui.dbinfo.DbInfo;
import com.elronor.persistence.util.exporter.ui.exportschema.ExportSchema;
import com.elronor.persistence.util.exporter.ui.importschema.ImportSchema;
import com.elronor.persistence.util.exporter.ui.runsql.RunSql;
import com.elronor.persistence.util.exporter.ui.viewschema.ViewSchema;
import com.elronor.util.file.FileRegistry;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * User interface class for data mover utility
 *
 */
public class DataMoverUI extends JFrame
{
    private JTabbedPane tabbedPane;
    private JPanel basePanel;

    /**
     * Creates the data mover window
     */
    public DataMoverUI()
    {
        super("Cyclone Data Mover");
        // The layout must exist before initComponents runs, since that method adds tabs to
        // tabbedPane and would otherwise find it null.
        $$$setupUI$$$();

        // initialize FileRegistry using default file
        try
        {
            // A failure here is swallowed, so the window still opens with no registry loaded.
            FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        }
        catch (FileRegistry.InitializationException e)
        {
            // Cannot initialize a default file registry. Ignore exception.
        }

        initComponents();

        // pack sizes the frame from the preferred size of basePanel's only cell (800 by 600), so
        // it runs after the content pane is set.
        pack();            

        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);

        setVisible(true);
    }

    private void initComponents()
    {
        setDefaultLookAndFeelDecorated(true);

        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Each tool gets this frame as its parent before its panel is fetched; DbInfo is not given
        // one here.
        ExportSchema.getInstance().setParentFrame(this);
        ViewSchema.getInstance().setParentFrame(this);
        RunSql.getInstance().setParentFrame(this);
        ImportSchema.getInstance().setParentFrame(this);
        
        // initialize individual panels
        JComponent dbInfoPanel = DbInfo.getInstance().getDbInfoMainPanel();
        JComponent dbExportPanel = ExportSchema.getInstance().getExportSchemaMainPanal();
        JComponent dbViewSchemaPanel = ViewSchema.getInstance().getViewSchemaMainPanel();
        JComponent dbRunSqlPanel = RunSql.getInstance().getRunSqlMainPanel();
        JComponent dbImportPanel = ImportSchema.getInstance().getImportSchemaMainPanal();

        // add components to the tabbed pane
        tabbedPane.addTab("Database Info", null, dbInfoPanel,
                  "Database connection infomation");

        tabbedPane.addTab("View Schema", null, dbViewSchemaPanel,
                  "View Database Schema");

        tabbedPane.addTab("Run SQL", null, dbRunSqlPanel,
                  "Run SQL Statements");

        tabbedPane.addTab("Export Database", null, dbExportPanel,
                  "Export Schema and Data From Database");

        tabbedPane.addTab("Import Database", null, dbImportPanel,
                  "Import Schema and Data From Files");

        // Scrolling layout keeps all tabs on one row, with arrows, when the window is too narrow.
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        setContentPane(basePanel);
    }                                        

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // launch gui mode
        new DataMoverUI();
    }

    private void $$$setupUI$$$()
    {
        basePanel = new JPanel();
        basePanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1));
        tabbedPane = new JTabbedPane();
        // A single cell that fills both ways, with a minimum of 400 by 300 and a preferred size of
        // 800 by 600.
        basePanel.add(tabbedPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(400, 300), new Dimension(800, 600), null, 0, false));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return basePanel;
    }

}
