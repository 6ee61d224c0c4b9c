package com.elronor.persistence.util.exporter.ui.importschema;

import com.elronor.jdbc.dbmaint.DocumentUtils;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.exporter.DataMoverUtil;
import com.elronor.persistence.util.exporter.ui.dbinfo.DbInfo;
import com.elronor.persistence.util.exporter.ui.util.CheckBoxList;
import com.elronor.util.io.IoUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ImportSchema implements ActionListener {
    private static ImportSchema instance = null;
    private JPanel importSchemaMainPanal;
    private JPanel tableListPanel;
    private JButton btnLoadSchema;
    private JButton btnSelectTables;
    private JButton btnDeselectTables;
    private JButton btnImportSchemaOnly;
    private JButton btnImportDataOnly;
    private JButton btnImportSchemaAndData;
    private JFrame parentFrame;
    private JLabel lblStatus;
    ArrayList tableList = new ArrayList();

    private static final String ACTION_COMMAND_LOAD_SCHEMA = "loadSchema";
    private static final String ACTION_COMMAND_SELECT_ALL = "selectAll";
    private static final String ACTION_COMMAND_DESELECT_ALL = "deselectAll";
    private static final String ACTION_COMMAND_IMPORT_SCHEMA_ONLY = "importSchemaOnly";
    private static final String ACTION_COMMAND_IMPORT_SCHEMA_AND_DATA = "importSchema&Data";
    private static final String ACTION_COMMAND_IMPORT_DATA_ONLY = "importDataOnly";
    // the driver stays registered, so that the tabs connect again after an import
    private static final String DERBY_SHUTDOWN_URL = "jdbc:derby:;shutdown=true;deregister=false";

    // Literal value to represent an empty string value.  Oracle JDBC
    // treats an empty string as a null
    private static final String ORACLE_EMPTY_STRING_MASK = "- ";

    public static synchronized ImportSchema getInstance() {
        if (instance == null) {
            instance = new ImportSchema();
        }
        return instance;
    }

    private ImportSchema() {
        $$$setupUI$$$();
        btnLoadSchema.setActionCommand(ACTION_COMMAND_LOAD_SCHEMA);
        btnLoadSchema.addActionListener(this);
        btnSelectTables.setActionCommand(ACTION_COMMAND_SELECT_ALL);
        btnSelectTables.addActionListener(this);
        btnDeselectTables.setActionCommand(ACTION_COMMAND_DESELECT_ALL);
        btnDeselectTables.addActionListener(this);
        btnImportSchemaOnly.setActionCommand(ACTION_COMMAND_IMPORT_SCHEMA_ONLY);
        btnImportSchemaOnly.addActionListener(this);
        btnImportDataOnly.setActionCommand(ACTION_COMMAND_IMPORT_DATA_ONLY);
        btnImportDataOnly.addActionListener(this);
        btnImportSchemaAndData.setActionCommand(ACTION_COMMAND_IMPORT_SCHEMA_AND_DATA);
        btnImportSchemaAndData.addActionListener(this);
        setStatus("Import Database Schema and Data");
    }

    public void setParentFrame (JFrame parentFrame){
        this.parentFrame = parentFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(ACTION_COMMAND_LOAD_SCHEMA)) {
            getTableListing();
        } else if (e.getActionCommand().equals(ACTION_COMMAND_SELECT_ALL)) {
            setCheckBoxStatus(true);
        } else if (e.getActionCommand().equals(ACTION_COMMAND_DESELECT_ALL)) {
            setCheckBoxStatus(false);
        } else if (e.getActionCommand().equals(ACTION_COMMAND_IMPORT_SCHEMA_ONLY)) {
            importSchemaFile();
        } else if (e.getActionCommand().equals(ACTION_COMMAND_IMPORT_DATA_ONLY)) {
            importFileData();
        } else if (e.getActionCommand().equals(ACTION_COMMAND_IMPORT_SCHEMA_AND_DATA)) {
            importSchemaFileAndData();
        }
    }

    private void setCheckBoxStatus(boolean status) {
        for (Object obj : tableList) {
            ((JCheckBox) obj).setSelected(status);
        }
        this.importSchemaMainPanal.repaint();
    }

    private void importSchemaFile() {
        setStatus("Importing Schema File");
        FileOutputStream schemaOut = null;
        Connection conn = null;
        try {
            DatabaseMetaData dbmd = getTrimmedDatabaseMetaData();
            conn = DbInfo.getInstance().getConnection();
            DatabaseTaskManager mgrTarget = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            for (Object obj : dbmd.getTables()) {
                TableMetaData table = (TableMetaData) obj;
                mgrTarget.addCreateTableTask(table);
                for (Object obj2 : table.getIndices()) {
                    mgrTarget.addCreateIndexTask((IndexMetaData) obj2, false);
                }
            }
            mgrTarget.execute(new JdbcStatementExecutor(conn));
            conn.commit();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null,
                    "Error in importing schema file: " + e.getMessage(),
                    "Error in importing Schema File",
                    JOptionPane.ERROR_MESSAGE);
            setStatus("Schema File Import Failed");
            return;
        } finally {
            IoUtil.close(schemaOut);
            GIDBUtil.close(conn);
            if (DbInfo.getInstance().getDatabaseType().equals("Derby")) {
                shutdownDerbyDatabase();
            }
        }
        setStatus("Schema File Imported");
    }

    private void importSchemaFileAndData() {
        setStatus("Importing Schema File");
        FileOutputStream schemaOut = null;
        Connection conn = null;
        try {
            DatabaseMetaData dbmd = getTrimmedDatabaseMetaData();
            conn = DbInfo.getInstance().getConnection();
            DatabaseTaskManager mgrTarget = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            boolean isOracle = DatabasePlatform.isOracle(conn);
            for (Object obj : dbmd.getTables()) {
                TableMetaData table = (TableMetaData) obj;
                mgrTarget.addCreateTableTask(table);
                for (Object obj2 : table.getIndices()) {
                    mgrTarget.addCreateIndexTask((IndexMetaData) obj2, false);
                }
            }
            mgrTarget.execute(new JdbcStatementExecutor(conn));
            conn.commit();
            setStatus("Schema Created");
            for (Object obj : dbmd.getTables()) {
                importTableData((TableMetaData) obj, conn, isOracle);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null,
                    "Error in importing schema file: " + e.getMessage(),
                    "Error in importing Schema File",
                    JOptionPane.ERROR_MESSAGE);
            setStatus("Import Schema File and Data Failed");
            return;
        } finally {
            IoUtil.close(schemaOut);
            GIDBUtil.close(conn);
            if (DbInfo.getInstance().getDatabaseType().equals("Derby")) {
                shutdownDerbyDatabase();
            }
        }
        setStatus("Import Schema File and Data Completed");
    }

    private void importFileData() {
        setStatus("Importing Schema File");
        FileOutputStream schemaOut = null;
        Connection conn = null;
        try {
            DatabaseMetaData dbmd = getTrimmedDatabaseMetaData();
            conn = DbInfo.getInstance().getConnection();
            boolean isOracle = DatabasePlatform.isOracle(conn);
            for (Object obj : dbmd.getTables()) {
                importTableData((TableMetaData) obj, conn, isOracle);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null,
                    "Error in importing data file: " + e.getMessage(),
                    "Error in importing data File",
                    JOptionPane.ERROR_MESSAGE);
            setStatus("Import File Data Failed");
            return;
        } finally {
            IoUtil.close(schemaOut);
            GIDBUtil.close(conn);
            if (DbInfo.getInstance().getDatabaseType().equals("Derby")) {
                shutdownDerbyDatabase();
            }
        }
        setStatus("Import File Data Completed");
    }

    private DatabaseMetaData getTrimmedDatabaseMetaData() {
        DatabaseMetaData dbmd = getDbMetaData();
        if (dbmd == null) return null;
        for (Object obj : tableList) {
            JCheckBox checkBox = (JCheckBox) obj;
            if (!checkBox.isSelected()) {
                dbmd.removeTable(
                        dbmd.getTable(checkBox.getText()));
            }
        }
        return dbmd;
    }

    private void getTableListing() {
        setStatus("Loading Schema Information");

        if (DbInfo.getInstance().validateSettings()) {
            // the error has already been reported when the schema could not be read
            DatabaseMetaData dbmd = getDbMetaData();
            if (dbmd == null) {
                return;
            }
            tableListPanel.removeAll();
            Collection tables = dbmd.getTables();
            Iterator itTable = tables.iterator();
            tableList = new ArrayList();
            while (itTable.hasNext()) {
                TableMetaData tbmd = (TableMetaData) itTable.next();
                tableList.add(new JCheckBox(tbmd.getName()));
            }
            JCheckBox[] tableArray = (JCheckBox[]) tableList.toArray(new JCheckBox[tableList.size()]);
            CheckBoxList checkBoxList = new CheckBoxList();
            checkBoxList.setListData(tableArray);
            tableListPanel.add(checkBoxList);
            btnDeselectTables.setEnabled(true);
            btnImportSchemaAndData.setEnabled(true);
            btnImportSchemaOnly.setEnabled(true);
            btnImportDataOnly.setEnabled(true);
            btnSelectTables.setEnabled(true);
            parentFrame.repaint();
        }

        setStatus("Schema Information Loaded");
    }

    private DatabaseMetaData getDbMetaData() {
        Connection conn = null;
        DatabaseMetaData dbmd = null;
        String schemaFileName =
                DataMoverUtil.getFileName(
                        DbInfo.getInstance().getWorkingDir(), "schema.xml");
        InputStream schemaFile = null;
        try {
            conn = DbInfo.getInstance().getConnection();
            DatabaseTaskManager mgrTarget = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            dbmd = mgrTarget.getDatabaseMetaData(
                    DocumentUtils.loadDocument(new File(schemaFileName)).getRootElement());
        } catch (Exception e) {
            GIDBUtil.rollback(conn);
            JOptionPane.showMessageDialog(
                    null,
                    "Error in reading schema from working directory: " + e.getMessage(),
                    "Error in reading schema from working directory",
                    JOptionPane.ERROR_MESSAGE);
            return dbmd;
        } finally {
            IoUtil.close(schemaFile);
            GIDBUtil.close(conn);
        }
        return dbmd;
    }

    private void setStatus(String status) {
        lblStatus.setText(status);
        lblStatus.paintImmediately(0, 0, lblStatus.getWidth(), lblStatus.getHeight());
    }

    public JPanel getImportSchemaMainPanal() {
        return importSchemaMainPanal;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"}, justification = "Limited/No Risk.  External Utility Code.")
    private void importTableData(TableMetaData table,
                                 Connection connection,
                                 boolean isOracle) throws Exception {
        setStatus("Importing Data for Table: " + table.getName());
        String fileName =
                DataMoverUtil.getFileName(DbInfo.getInstance().getWorkingDir(), table.getName() + ".dat");

        FileInputStream inFile = new FileInputStream(fileName);
        PreparedStatement stmt = null;

        try {
            ObjectInputStream ois = new ObjectInputStream(inFile);
            int rowCount = 0;
            try {
                while (true) {
                    ArrayList ar = (ArrayList) ois.readObject();
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append(table.getName()).append(" VALUES (");

                    for (int i = 0; i < ar.size(); i++) {
                        if (ar.get(i) == null) {
                            sql.append((i == 0) ? "NULL " : ",NULL ");
                        } else {
                            sql.append((i == 0) ? "? " : ",? ");
                        }
                    }

                    sql.append(")");
                    stmt = connection.prepareStatement(sql.toString());
                    int paramNum = 1;

                    for (Object obj : ar) {
                        if (obj != null) {
                            if (obj.getClass().getName().equals(String.class.getName())) {
                                String value = (String) obj;
                                if (value.equals("") && isOracle) {
                                    stmt.setObject(paramNum, ORACLE_EMPTY_STRING_MASK);
                                } else {
                                    stmt.setObject(paramNum, obj);
                                }
                            } else {
                                stmt.setObject(paramNum, obj);
                            }
                            paramNum++;
                        }
                    }

                    stmt.execute();
                    GIDBUtil.close(stmt);

                    if (++rowCount == 100) {
                        connection.commit();
                        rowCount = 0;
                    }
                }
            } catch (EOFException e) {
                connection.commit();
                IoUtil.close(ois);
            }
        } finally {
            GIDBUtil.close(stmt);
            IoUtil.close(inFile);
        }

        setStatus("Completed Importing Data for Table: " + table.getName());
    }

    private void shutdownDerbyDatabase() {
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(DERBY_SHUTDOWN_URL);
        }
        catch (SQLException sqle) {
            // on shutdown an SQLException is thrown but ignored
            return;
        }
        finally {
            GIDBUtil.close(conn);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        importSchemaMainPanal = new JPanel();
        importSchemaMainPanal.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JSplitPane splitPane1 = new JSplitPane();
        splitPane1.setContinuousLayout(false);
        splitPane1.setDividerLocation(75);
        splitPane1.setEnabled(false);
        splitPane1.setOneTouchExpandable(false);
        splitPane1.setOrientation(0);
        importSchemaMainPanal.add(splitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 400), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        splitPane1.setRightComponent(panel1);
        final JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setHorizontalScrollBarPolicy(31);
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        tableListPanel = new JPanel();
        scrollPane1.setViewportView(tableListPanel);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 5, new Insets(10, 0, 10, 0), -1, -1));
        splitPane1.setLeftComponent(panel2);
        btnLoadSchema = new JButton();
        btnLoadSchema.setText("Load Schema");
        panel2.add(btnLoadSchema, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnSelectTables = new JButton();
        btnSelectTables.setEnabled(false);
        btnSelectTables.setText("Select All Tables");
        panel2.add(btnSelectTables, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnDeselectTables = new JButton();
        btnDeselectTables.setEnabled(false);
        btnDeselectTables.setText("Deselect All Tables");
        panel2.add(btnDeselectTables, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnImportSchemaOnly = new JButton();
        btnImportSchemaOnly.setEnabled(false);
        btnImportSchemaOnly.setText("Import Schema Only");
        panel2.add(btnImportSchemaOnly, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnImportSchemaAndData = new JButton();
        btnImportSchemaAndData.setEnabled(false);
        btnImportSchemaAndData.setText("Import Schema And Data");
        panel2.add(btnImportSchemaAndData, new GridConstraints(1, 2, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnImportDataOnly = new JButton();
        btnImportDataOnly.setEnabled(false);
        btnImportDataOnly.setText("Import Data Only");
        panel2.add(btnImportDataOnly, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 10, 0, 0), -1, -1));
        importSchemaMainPanal.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblStatus = new JLabel();
        lblStatus.setText("");
        panel3.add(lblStatus, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return importSchemaMainPanal;
    }
}
