/*
 * Holds the connection settings that the data mover's tabs share. A single lazily created instance
 * owns the Swing fields and builds their form on first request. It checks that the needed fields
 * are filled in and turns their trimmed values into a JDBC connection. Other tabs call
 * validateSettings before getConnection, so the user is told what is missing instead of getting a
 * driver error.
 */
package com.elronor.persistence.util.exporter.ui.dbinfo;

import com.elronor.persistence.util.exporter.DataMover;
import com.elronor.persistence.util.exporter.DataMoverException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The "Database Info" tab of the data mover: the database to work on (type, host, port, name,
 * schema, user and password) and the working directory for schema and data files.
 */
public class DbInfo
{
    /**
     * Created on the first getInstance call and kept for the life of the class, so every caller
     * reads the same field values.
     */
    private static DbInfo instance;

    /**
     * The list holds DataMover's database type constants. JComboBox selects the first item, Derby,
     * at start, and Derby is the only type that needs no host or port.
     */
    private final JComboBox databaseType = new JComboBox(new String[] {DataMover.DERBY_DB, DataMover.ORACLE_DB,
            DataMover.MSSQLSERVER_DB, DataMover.DB2_DB, DataMover.MYSQL_DB, DataMover.SYBASE_DB});
    private final JTextField host = new JTextField();
    private final JTextField port = new JTextField();
    private final JTextField databaseName = new JTextField();
    private final JTextField schema = new JTextField();
    private final JTextField userName = new JTextField();
    private final JPasswordField password = new JPasswordField();
    /**
     * Starts as "." so the working directory passes validation unless the user clears it.
     */
    private final JTextField workingDir = new JTextField(".");
    /**
     * Built lazily by getDbInfoMainPanel and null until then; in that case validation dialogs open
     * without a parent component.
     */
    private JPanel mainPanel;

    /**
     * Synchronized so that two threads calling at once cannot create two instances with separate
     * field sets.
     */
    public static synchronized DbInfo getInstance()
    {
        if (instance == null)
        {
            instance = new DbInfo();
        }
        return instance;
    }

    private DbInfo()
    {
    }

    public JComponent getDbInfoMainPanel()
    {
        if (mainPanel == null)
        {
            // Zero rows and two columns let the grid grow by one row for each addField call, a
            // label and its field with 5-pixel gaps. The call order below is therefore the order
            // on screen.
            JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
            addField(fields, "Database type", databaseType);
            addField(fields, "Host", host);
            addField(fields, "Port", port);
            addField(fields, "Database name", databaseName);
            addField(fields, "Schema", schema);
            addField(fields, "User name", userName);
            addField(fields, "Password", password);
            addField(fields, "Working directory", workingDir);
            mainPanel = new JPanel(new BorderLayout());
            // Placed at NORTH so the rows keep their preferred height instead of stretching over
            // the tab.
            mainPanel.add(fields, BorderLayout.NORTH);
        }
        return mainPanel;
    }

    private static void addField(JPanel panel, String label, JComponent field)
    {
        panel.add(new JLabel(label));
        panel.add(field);
    }

    public String getDatabaseType()
    {
        return (String) databaseType.getSelectedItem();
    }

    public String getWorkingDir()
    {
        return workingDir.getText().trim();
    }

    /**
     * Tells the user what is missing.
     * @return true if the settings are complete enough to connect
     */
    public boolean validateSettings()
    {
        StringBuilder missing = new StringBuilder();
        // Collects every missing entry before showing one dialog, each on its own indented line.
        // For example, Oracle with host and port set but an empty name and user gives two lines.
        if (databaseName.getText().trim().length() == 0)
        {
            missing.append("\n  Database name");
        }
        // Derby is checked without host or port, so those two fields count as missing only for the
        // other types.
        if (!DataMover.DERBY_DB.equals(getDatabaseType()))
        {
            if (host.getText().trim().length() == 0)
            {
                missing.append("\n  Host");
            }
            if (port.getText().trim().length() == 0)
            {
                missing.append("\n  Port");
            }
        }
        if (userName.getText().trim().length() == 0)
        {
            missing.append("\n  User name");
        }
        if (getWorkingDir().length() == 0)
        {
            missing.append("\n  Working directory");
        }
        if (missing.length() > 0)
        {
            JOptionPane.showMessageDialog(mainPanel, "Please enter on the Database Info tab:" + missing,
                    "Incomplete database information", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Opens a connection (auto-commit off) to the database of the current settings.
     */
    public Connection getConnection() throws SQLException
    {
        // An empty schema is passed on as null, not as an empty string.
        String schemaName = schema.getText().trim();
        try
        {
            // Each call makes a new DataMover with empty properties and opens a new connection,
            // which the caller must close.
            return new DataMover(new Properties()).getConnection(getDatabaseType(),
                    schemaName.length() == 0 ? null : schemaName, databaseName.getText().trim(),
                    host.getText().trim(), port.getText().trim(), userName.getText().trim(),
                    new String(password.getPassword()));
        }
        catch (DataMoverException e)
        {
            // Rewrapping keeps the message and the cause, so callers deal only with SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }
}
