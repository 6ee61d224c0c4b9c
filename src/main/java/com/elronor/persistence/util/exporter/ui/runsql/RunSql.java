/*
 * Runs one SQL statement typed by the user. The Run button calls runSql, which checks the shared
 * DbInfo settings, opens a fresh connection from them and executes the text. A result set has all
 * its rows loaded into the table; otherwise the update count is shown. The work is committed on
 * success and rolled back on SQLException, and the result set, statement and connection are closed
 * in every case.
 */
package com.elronor.persistence.util.exporter.ui.runsql;

import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.exporter.ui.dbinfo.DbInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * The "Run SQL" tab of the data mover: runs the statement the user types against the database
 * of the Database Info tab, shows a query's rows or an update's count, and commits.
 */
public class RunSql
{
    private static RunSql instance;

    private final JTextArea sqlText = new JTextArea(6, 60);
    private final JTable resultTable = new JTable();
    private final JLabel status = new JLabel(" ");
    private JPanel mainPanel;
    /**
     * Owner of the error dialogs; stays null until setParentFrame is called.
     */
    private JFrame parentFrame;

    public static synchronized RunSql getInstance()
    {
        if (instance == null)
        {
            instance = new RunSql();
        }
        return instance;
    }

    private RunSql()
    {
    }

    public void setParentFrame(JFrame parent)
    {
        parentFrame = parent;
    }

    public JComponent getRunSqlMainPanel()
    {
        if (mainPanel == null)
        {
            JButton run = new JButton("Run");
            run.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    runSql();
                }
            });
            JPanel top = new JPanel(new BorderLayout());
            top.add(new JScrollPane(sqlText), BorderLayout.CENTER);
            top.add(run, BorderLayout.EAST);
            // The vertical split puts the statement editor above the scrollable result table.
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(resultTable));
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(split, BorderLayout.CENTER);
            mainPanel.add(status, BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    private void runSql()
    {
        String sql = sqlText.getText().trim();
        // An empty statement returns at once without a message. Because of the short-circuit,
        // validateSettings and its dialog are reached only when there is text.
        if (sql.length() == 0 || !DbInfo.getInstance().validateSettings())
        {
            return;
        }
        // Declared outside the try so the catch and finally blocks can reach them. Any of them is
        // still null if an earlier step threw.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = DbInfo.getInstance().getConnection();
            stmt = conn.createStatement();
            // execute returns true when the first result is a result set and false when it is an
            // update count.
            if (stmt.execute(sql))
            {
                rs = stmt.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                Vector<String> columns = new Vector<String>();
                // JDBC numbers columns from 1. Labels are used so that column aliases show as
                // headers.
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    columns.add(md.getColumnLabel(i));
                }
                Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
                // All rows are read into memory before the table is shown; a query returning 3
                // rows sets the status to "3 rows".
                while (rs.next())
                {
                    Vector<Object> row = new Vector<Object>();
                    for (int i = 1; i <= columns.size(); i++)
                    {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
                resultTable.setModel(new DefaultTableModel(rows, columns));
                status.setText(rows.size() + " rows");
            }
            else
            {
                // An empty model clears the rows left by a previous query.
                resultTable.setModel(new DefaultTableModel());
                status.setText(stmt.getUpdateCount() + " rows updated");
            }
            // The commit follows both branches, so a successful update or query ends its
            // transaction before the connection is closed.
            conn.commit();
        }
        catch (SQLException e)
        {
            // Undoes any partial work before the error is shown.
            GIDBUtil.rollback(conn);
            JOptionPane.showMessageDialog(parentFrame, "Error running SQL: " + e.getMessage(), "Error running SQL",
                    JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Closed in reverse order of opening.
            GIDBUtil.close(rs);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }
}
