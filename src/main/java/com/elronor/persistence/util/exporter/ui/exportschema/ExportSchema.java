package com.elronor.persistence.util.exporter.ui.exportschema;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultObjectNameGenerator;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ExportSchema implements ActionListener {

    private static ExportSchema instance = null;

    private JPanel exportSchemaMainPanal;
    private JPanel tableListPanel;
    private JButton btnLoadSchema;
    private JButton btnSelectTables;
    private JButton btnDeselectTables;
    private JButton btnExportSchemaOnly;
    private JButton btnExportSchemaAndData;
    private JFrame parentFrame;
    private JLabel lblStatus;
    private JPanel statusPanel;

    ArrayList tableList = new ArrayList();

    private static final String ACTION_COMMAND_LOAD_SCHEMA = "loadSchema";
    private static final String ACTION_COMMAND_SELECT_ALL = "selectAll";
    private static final String ACTION_COMMAND_DESELECT_ALL = "deselectAll";
    private static final String ACTION_COMMAND_EXPORT_SCHEMA_ONLY = "exportSchemaOnly";
    private static final String ACTION_COMMAND_EXPORT_SCHEMA_AND_DATA = "exportSchema&Data";

    public static synchronized ExportSchema getInstance() {
        if (instance == null) {
            instance = new ExportSchema();
        }
        return instance;
    }

    private ExportSchema() {
        $$$setupUI$$$();
        btnLoadSchema.setActionCommand(ACTION_COMMAND_LOAD_SCHEMA) ;
        btnLoadSchema.addActionListener(this);
        btnSelectTables.setActionCommand(ACTION_COMMAND_SELECT_ALL);
        btnSelectTables.addActionListener(this);
        btnDeselectTables.setActionCommand(ACTION_COMMAND_DESELECT_ALL);
        btnDeselectTables.addActionListener(this);
        btnExportSchemaOnly.setActionCommand(ACTION_COMMAND_EXPORT_SCHEMA_ONLY);
        btnExportSchemaOnly.addActionListener(this);
        btnExportSchemaAndData.setActionCommand(ACTION_COMMAND_EXPORT_SCHEMA_AND_DATA);
        btnExportSchemaAndData.addActionListener(this);

        setStatus("Export Database Schema and Data");
    }

    public void setParentFrame(JFrame parentFrame) {
        this.parentFrame = parentFrame;
    }
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(ACTION_COMMAND_LOAD_SCHEMA)) {
            getTableListing();
        } else if (event.getActionCommand().equals(ACTION_COMMAND_SELECT_ALL)) {
            setCheckBoxStatus(true);
        } else if (event.getActionCommand().equals(ACTION_COMMAND_DESELECT_ALL)) {
            setCheckBoxStatus(false);
        } else if (event.getActionCommand().equals(ACTION_COMMAND_EXPORT_SCHEMA_ONLY)) {
            exportSchemaFile();
        } else if (event.getActionCommand().equals(ACTION_COMMAND_EXPORT_SCHEMA_AND_DATA)) {
            exportSchemaFileAndData();
        }
    }

    private void setCheckBoxStatus(boolean status) {
        Iterator it = tableList.iterator();
        while (it.hasNext()) {
            ((JCheckBox)it.next()).setSelected(status);
        }
        exportSchemaMainPanal.repaint();
    }

    private void exportSchemaFile() {
        setStatus("Exporting Schema File");
        String schemaFileName = DataMoverUtil.getFileName(DbInfo.getInstance().getWorkingDir(), "schema.xml");
        FileOutputStream schemaOut = null;
        try {
            DatabaseMetaData dbmd = getTrimmedDatabaseMetaData();
            schemaOut = new FileOutputStream(schemaFileName);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dbmd.setTimestamp(calendar.getTimeInMillis());
            dbmd.formatObjectNames(new DefaultObjectNameGenerator());
            dbmd.write(schemaOut);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error in exporting schema file: " + e.getMessage(), "Error in exporting Schema File", JOptionPane.ERROR_MESSAGE);
        } finally {
            IoUtil.close(schemaOut);
        }
        setStatus("Schema File Exported");
    }

    private void exportSchemaFileAndData() {
        setStatus("Exporting Schema File");
        String schemaFileName = DataMoverUtil.getFileName(DbInfo.getInstance().getWorkingDir(), "schema.xml");
        FileOutputStream schemaOut = null;
        Connection conn = null;
        try {
            DatabaseMetaData dbmd = getTrimmedDatabaseMetaData();
            schemaOut = new FileOutputStream(schemaFileName);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dbmd.setTimestamp(calendar.getTimeInMillis());
            dbmd.formatObjectNames(new DefaultObjectNameGenerator());
            dbmd.write(schemaOut);
            setStatus("Export Schema File Complete");
            conn = DbInfo.getInstance().getConnection();
            Collection tables = dbmd.getTables();
            Iterator itTable = tables.iterator();
            JProgressBar progressBar = new JProgressBar(0,tables.size());
            statusPanel.add(progressBar, new GridConstraints(0,0,1,1,4,2,6,6,null,null,null));
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
            statusPanel.paintImmediately(0,0, statusPanel.getWidth(), statusPanel.getHeight());
            int counter = 0;
            while (itTable.hasNext()) {
                exportTable((TableMetaData)itTable.next(), conn, DbInfo.getInstance().getWorkingDir());
                progressBar.setValue(counter++);
            }
            statusPanel.remove(progressBar);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error in exporting schema file: " + e.getMessage(), "Error in exporting Schema File", JOptionPane.ERROR_MESSAGE);
        } finally {
            GIDBUtil.close(conn);
            IoUtil.close(schemaOut);
        }
        setStatus("Export Schema File and Data Completed");
    }

    private DatabaseMetaData getTrimmedDatabaseMetaData() {

        DatabaseMetaData dbmd = getDbMetaData();
        if (dbmd == null) {
            return null;
        }
        Iterator itTables = tableList.iterator();
        while (itTables.hasNext()) {
            JCheckBox checkBox = (JCheckBox)itTables.next();
            if (!checkBox.isSelected()) {
                dbmd.removeTable(dbmd.getTable(checkBox.getText()));
            }
        }
        return dbmd;
    }

    private void getTableListing() {
        setStatus("Loading Schema Information");
        if (DbInfo.getInstance().validateSettings()) {
            DatabaseMetaData dbmd = getDbMetaData();
            if (dbmd == null) {
                setStatus("Schema Information Not Loaded");
                return;
            }
            tableListPanel.removeAll();
            Collection tables = dbmd.getTables();
            Iterator itTable = tables.iterator();
            tableList = new ArrayList();
            while (itTable.hasNext()) {
                TableMetaData tbmd = (TableMetaData)itTable.next();
                tableList.add(new JCheckBox(tbmd.getName()));
            }
            JCheckBox[] tableArray = (JCheckBox[])tableList.toArray(new JCheckBox[0]);
            CheckBoxList checkBoxList =  new CheckBoxList();
            checkBoxList.setListData(tableArray);
            tableListPanel.add(checkBoxList);
            btnDeselectTables.setEnabled(true);
            btnExportSchemaAndData.setEnabled(true);
            btnExportSchemaOnly.setEnabled(true);
            btnSelectTables.setEnabled(true);
            parentFrame.repaint();
        }
        setStatus("Schema Information Loaded");
    }

    private DatabaseMetaData getDbMetaData() {
        Connection conn = null;
        DatabaseMetaData dbmd = null;
        try {
            conn = DbInfo.getInstance().getConnection();
            DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(conn).getTaskManager();
            dbmd = mgr.getDatabaseMetaData(conn);
        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(null, "Error in getting Table Data: " + sqle.getMessage(), "Error in getting Table Data", JOptionPane.ERROR_MESSAGE);
            return dbmd;
        } finally {
            GIDBUtil.close(conn);
        }
        return dbmd;
    }

    private void exportTable(TableMetaData tmd, Connection connection, String directory) {
         setStatus("Exporting Table Data For Table: " + tmd.getName());
        String fileName = DataMoverUtil.getFileName(directory, tmd.getName() +".dat");
        OutputStream dataOut = null;
        PreparedStatement stmt = null;
        ResultSet results = null;

        try {
             dataOut = new FileOutputStream(fileName);
            ObjectOutputStream oos = new ObjectOutputStream(dataOut);

            if (tmd.getSchemaName() != null) {
                stmt = connection.prepareStatement("SELECT * FROM " + tmd.getSchemaName() + "." + tmd.getName());
            } else {
                stmt = connection.prepareStatement("SELECT * FROM " + tmd.getName());
            }
            results = stmt.executeQuery();
            Collection columns = tmd.getColumns();
            while (results.next()) {
                ArrayList rowData = new ArrayList();
                Iterator itColumn = columns.iterator();
                while (itColumn.hasNext()) {
                    Object object = results.getObject(((ColumnMetaData)itColumn.next()).getName());
                    // LOB values are driver objects; copy their contents so the row can be serialized
                    if (object != null) {
                        if (object.getClass().getName().toLowerCase().indexOf("clob") > 1) {
                            object = convertClob(object);
                        } else if (object.getClass().getName().toLowerCase().indexOf("blob") > 1) {
                            object = convertBlob(object);
                        }
                    }
                       rowData.add(object);
                }
                  oos.writeObject(rowData);
                  oos.reset();
            }
            oos.close();


        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(null, "Error in reading data from database for table -" + tmd.getName() + ": " + sqle.getMessage(), "Error in reading data from database", JOptionPane.ERROR_MESSAGE);
           return;
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(null, "Error in opening Output file for table -" + tmd.getName() + ": " + fnfe.getMessage(), "Error in opening Output file", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "Error in writing data to output file for table -" + tmd.getName() + ": " + ioe.getMessage(), "Error in writing data to output file", JOptionPane.ERROR_MESSAGE);
            return;
        } finally {
            IoUtil.close(dataOut);
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
        }
    }

    private Object convertClob(Object object) throws SQLException{
        return ((Clob)object).getSubString(1, ((Long)(((Clob)object).length())).intValue());
    }
    private byte[] convertBlob(Object object) throws SQLException{
        Blob blob =  (Blob)object;
        return blob.getBytes(1, (int)blob.length());
    }

    private void setStatus(String status) {
        lblStatus.setText(status);
        lblStatus.paintImmediately(0,0,lblStatus.getWidth(), lblStatus.getHeight());
    }

    public JPanel getExportSchemaMainPanal() {
        return exportSchemaMainPanal;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        exportSchemaMainPanal = new JPanel();
        exportSchemaMainPanal.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JSplitPane splitPane1 = new JSplitPane();
        splitPane1.setContinuousLayout(false);
        splitPane1.setDividerLocation(75);
        splitPane1.setEnabled(false);
        splitPane1.setOneTouchExpandable(false);
        splitPane1.setOrientation(0);
        exportSchemaMainPanal.add(splitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, new Dimension(200, 400), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        splitPane1.setRightComponent(panel1);
        final JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setHorizontalScrollBarPolicy(31);
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        tableListPanel = new JPanel();
        scrollPane1.setViewportView(tableListPanel);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 4, new Insets(10, 0, 10, 0), -1, -1));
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
        btnExportSchemaOnly = new JButton();
        btnExportSchemaOnly.setEnabled(false);
        btnExportSchemaOnly.setText("Export Schema Only");
        panel2.add(btnExportSchemaOnly, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        btnExportSchemaAndData = new JButton();
        btnExportSchemaAndData.setEnabled(false);
        btnExportSchemaAndData.setText("Export Schema And Data");
        panel2.add(btnExportSchemaAndData, new GridConstraints(1, 2, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statusPanel = new JPanel();
        statusPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 10, 0, 10), -1, -1));
        exportSchemaMainPanal.add(statusPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 3, null, null, null, 0, false));
        lblStatus = new JLabel();
        lblStatus.setText("");
        statusPanel.add(lblStatus, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return exportSchemaMainPanal;
    }
}
