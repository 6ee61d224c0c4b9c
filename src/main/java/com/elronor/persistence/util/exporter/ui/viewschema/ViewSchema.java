/*
 * A singleton Swing panel that shows a database schema as a tree. The constructor builds the
 * components and registers the instance as the button's listener, so a click reaches
 * actionPerformed and then loadSchema. loadSchema checks the DbInfo settings and reads the
 * metadata through the platform's task manager, closing the connection afterwards. It then builds
 * a "Tables" tree in which each table has "Columns" and "Indexes" branches, and puts that tree in
 * the lower half of the split pane. setParentFrame must be called before the first load, because
 * loadSchema repaints that frame.
 */
package com.elronor.persistence.util.exporter.ui.viewschema;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.exporter.ui.dbinfo.DbInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Simple class to read the database meta data and display to a tree view.
 */
public class ViewSchema implements ActionListener {
    /**
     * Creates the single instance on first use; being synchronized, two threads calling at once
     * still get the same object.
     */
    public static synchronized ViewSchema getInstance() {
        if (instance == null) {
            instance = new ViewSchema();
        }
        return instance;
    }

    private ViewSchema() {
        // Must run first, since the statements below use btnViewSchema and splitPane, which are
        // only created here.
        $$$setupUI$$$();
        btnViewSchema.setActionCommand(ACTION_COMMAND_LOAD_SCHEMA);
        btnViewSchema.addActionListener(this);
        // Leaves the lower pane empty until a schema has been loaded.
        splitPane.setBottomComponent(null);
    }

    /**
     * Stores the frame that loadSchema repaints once the tree is in place.
     */
    public void setParentFrame(JFrame parent) {
        parentFrame = parent;
    }

    public void actionPerformed(ActionEvent ae) {
        // Only the load command is handled; the constructor set it on the button, so any other
        // command is ignored.
        if (ae.getActionCommand().equals(ACTION_COMMAND_LOAD_SCHEMA)) {
            loadSchema();
        }
    }

    public JPanel getViewSchemaMainPanel() {
        return viewSchemaMainPanel;
    }

    private void loadSchema() {
        // When the settings fail validation, nothing is built and any tree already shown stays.
        if (DbInfo.getInstance().validateSettings()) {
            DatabaseMetaData dbmd = getDbMetaData();
            // the error has already been reported to the user
            if (dbmd == null) {
                return;
            }
            DefaultMutableTreeNode topNode = new DefaultMutableTreeNode("Tables");
            // Tables are added in the order the metadata gives them. For example, a table with two
            // columns and one index gets a "Columns" node with two column nodes of five leaves
            // each, and an "Indexes" node with one index node.
            Iterator itTables = dbmd.getTables().iterator();

            while (itTables.hasNext()) {
                TableMetaData tableMd = (TableMetaData) itTables.next();
                DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(tableMd.getName());
                tableNode.add(getColumns(tableMd));
                tableNode.add(getIndexes(tableMd));

                topNode.add(tableNode);
            }

            // A new tree is built on every click, so the view reflects the schema as it is at that
            // moment.
            JTree schemaTree = new JTree(topNode);
            // Shows an expand handle on the "Tables" root so it can be collapsed.
            schemaTree.setShowsRootHandles(true);
            JScrollPane treeView = new JScrollPane(schemaTree);

            // Replacing the bottom component drops any tree from an earlier load.
            splitPane.setBottomComponent(treeView);
            parentFrame.repaint();
        }
    }

    /**
     * Gives each column five leaves in a fixed order: type, size, default, nullability, primary
     * key. Values are joined to their labels by string concatenation, so a null default appears as
     * "Default Value: null".
     */
    private DefaultMutableTreeNode getColumns(TableMetaData tableMd) {
        DefaultMutableTreeNode columnNode = new DefaultMutableTreeNode("Columns");
        Iterator itColumns = tableMd.getColumns().iterator();

        while (itColumns.hasNext()) {
            ColumnMetaData columnMd = (ColumnMetaData) itColumns.next();
            DefaultMutableTreeNode singleColumnNode = new DefaultMutableTreeNode(columnMd.getName());
            DefaultMutableTreeNode columnType = new DefaultMutableTreeNode("Type: " + columnMd.getJdbcType().getName());
            DefaultMutableTreeNode columnSize = new DefaultMutableTreeNode("Size: " + columnMd.getSize());
            DefaultMutableTreeNode columnDefault = new DefaultMutableTreeNode("Default Value: " + columnMd.getDefaultValue());
            DefaultMutableTreeNode columnAllowNull = new DefaultMutableTreeNode("Allow Null: " + columnMd.isNullable());
            DefaultMutableTreeNode columnIsPrimaryKey = new DefaultMutableTreeNode("Primary Key Column: " + columnMd.isPrimaryKey());

            singleColumnNode.add(columnType);
            singleColumnNode.add(columnSize);
            singleColumnNode.add(columnDefault);
            singleColumnNode.add(columnAllowNull);
            singleColumnNode.add(columnIsPrimaryKey);

            columnNode.add(singleColumnNode);
        }

        return columnNode;
    }

    private DefaultMutableTreeNode getIndexes(TableMetaData tableMd) {
        DefaultMutableTreeNode indexNode = new DefaultMutableTreeNode("Indexes");
        // Each index node gets an "Indexed Columns" child that lists column names in the order the
        // index metadata returns them, followed by a "Unique" leaf.
        Iterator itIndexes = tableMd.getIndices().iterator();

        while (itIndexes.hasNext()) {
            IndexMetaData indexMd = (IndexMetaData) itIndexes.next();
            DefaultMutableTreeNode singleIndexNode = new DefaultMutableTreeNode(indexMd.getName());
            DefaultMutableTreeNode indexColumns = new DefaultMutableTreeNode("Indexed Columns");
            Iterator itIndexedColumns = indexMd.getColumns().iterator();
            while (itIndexedColumns.hasNext()) {
                ColumnMetaData indexColumnData = (ColumnMetaData) itIndexedColumns.next();
                indexColumns.add(new DefaultMutableTreeNode(indexColumnData.getName()));
            }

            DefaultMutableTreeNode indexUnique = new DefaultMutableTreeNode("Unique: " + indexMd.isUnique());

            singleIndexNode.add(indexColumns);
            singleIndexNode.add(indexUnique);

            indexNode.add(singleIndexNode);
        }

        return indexNode;
    }

    /**
     * Returns null after an SQLException; by then the error has been shown in a modal dialog,
     * which is why the caller just returns.
     */
    private DatabaseMetaData getDbMetaData() {
        Connection conn = null;
        DatabaseMetaData dbmd = null;
        try {
            conn = DbInfo.getInstance().getConnection();
            DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            dbmd = mgr.getDatabaseMetaData(conn);
        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(null,
                    "Error in getting Table Data: " + sqle.getMessage(),
                    "Error in getting Table Data",
                    JOptionPane.ERROR_MESSAGE);
        }
        finally {
            // Runs whether the read succeeded or failed, so the connection is closed before the
            // metadata is used to build the tree.
            GIDBUtil.close(conn);
        }
        return dbmd;
    }
    //Variables Declaration

    private static ViewSchema instance;
    private JButton btnViewSchema;
    private JPanel viewSchemaMainPanel;
    /**
     * Links the button to the branch in actionPerformed; the two must match for a click to load
     * anything.
     */
    private final static String ACTION_COMMAND_LOAD_SCHEMA = "loadSchema";
    private JFrame parentFrame;
    private JSplitPane splitPane;


    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        viewSchemaMainPanel = new JPanel();
        viewSchemaMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        splitPane = new JSplitPane();
        splitPane.setContinuousLayout(true);
        // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the "left" component is the top pane
        // holding the button, and the divider starts 44 pixels down.
        splitPane.setDividerLocation(44);
        splitPane.setOrientation(0);
        viewSchemaMainPanel.add(splitPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0, false));
        JPanel panel1 = new JPanel();
        // The 10-pixel top and bottom insets keep the button off the pane edges.
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(10, 0, 10, 0), -1, -1));
        splitPane.setLeftComponent(panel1);
        btnViewSchema = new JButton();
        btnViewSchema.setText("View Schema");
        panel1.add(btnViewSchema, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel as getViewSchemaMainPanel.
        return viewSchemaMainPanel;
    }

}
