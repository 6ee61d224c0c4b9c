/*
 * Supplies the SQL Server variant of the task manager: it reads metadata through
 * SqlServerDatabaseMetaData and overrides only column renames and column drops. Dropping a column
 * first queries the catalog for default constraints bound to that column and queues a DROP
 * CONSTRAINT for each, ahead of the inherited drop tasks. Renaming calls the sp_rename stored
 * procedure directly when the task executes.
 */
package com.elronor.jdbc.dbmaint.tasks.platforms;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.DynamicDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.SqlServerDatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.DDLTask;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTask;
import com.elronor.jdbc.dbmaint.tasks.DefaultDatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.DropColumnTask;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.Element;

public class SqlServerDatabaseTaskManager extends DefaultDatabaseTaskManager {
    public SqlServerDatabaseTaskManager() {
        // Column types come from the data type map registered under the MS_SQL_SERVER key.
        super(DynamicDataTypeMap.getDynamicDataTypeMap("MS_SQL_SERVER"));
    }

    public DatabaseMetaData getDatabaseMetaData(Connection c) throws SQLException {
        return new SqlServerDatabaseMetaData(c);
    }

    public DatabaseMetaData getDatabaseMetaData(Element e) {
        return new SqlServerDatabaseMetaData(e);
    }

    public DatabaseTask addRenameColumnTask(ColumnMetaData oldColumn, String newName) {
        return addTask(new MyRenameColumnTask(oldColumn, newName));
    }

    public DatabaseTask addDropColumnTask(ColumnMetaData column) {
        return addTask(new MyDropColumnTask(column));
    }

    private static class MyDropColumnTask extends DropColumnTask {
        /**
         * This catalog query is used for major version 8 and earlier, and it reads the column's
         * default object from syscolumns.
         */
        private static final String SELECT_DEF_CONSTRAINT_8_0 = "SELECT object_name(cdefault) FROM syscolumns "
                + "WHERE object_name(id) = ? AND name = ?";
        /**
         * This query is used for major versions above 8. It finds defaults by their parent table
         * and column in sys.default_constraints.
         */
        private static final String SELECT_DEF_CONSTRAINT_9_0 = "SELECT name FROM sys.default_constraints "
                + "WHERE object_name(parent_object_id) = ? AND "
                + "col_name(parent_object_id, parent_column_id) = ?";
        private static final String DROP_DEF_CONSTRAINT = "ALTER TABLE {0} DROP CONSTRAINT {1}";

        private ColumnMetaData column;

        public MyDropColumnTask(ColumnMetaData oldColumn) {
            super(oldColumn);
            this.column = oldColumn;
        }

        /**
         * The catalog is queried when this method runs, not when the returned tasks execute. The
         * constraint drops come first in the list.
         */
        protected Collection getDropColumnTasks(StatementExecutor ex) throws SQLException {
            ArrayList<DatabaseTask> tasks = new ArrayList<DatabaseTask>();
            Connection conn = ex.getConnection();
            // The server's major version decides which of the two catalog queries is prepared.
            DatabasePlatform dbPlatform = DatabasePlatform.getDatabasePlatform(conn);
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // default constraints must be dropped before the column itself
                if (dbPlatform.getMajorVersion() <= 8)
                    ps = conn.prepareStatement(SELECT_DEF_CONSTRAINT_8_0);
                else
                    ps = conn.prepareStatement(SELECT_DEF_CONSTRAINT_9_0);
                // The names are bound as parameters and compared with object_name and col_name
                // results, so they must match the names the catalog stores.
                ps.setString(1, column.getTable().getName());
                ps.setString(2, column.getName());
                rs = ps.executeQuery();
                // Each returned row yields at most one drop task. When no rows come back, only the
                // inherited tasks are returned.
                while (rs.next()) {
                    String constraintName = rs.getString(1);
                    // A row whose name is null or blank produces no task.
                    if (!StringUtil.isNullEmptyOrBlank(constraintName)) {
                        // Example: table ORDERS with constraint DF_ORDERS_NAME gives ALTER TABLE
                        // ORDERS DROP CONSTRAINT DF_ORDERS_NAME.
                        String dropSql = MessageFormat.format(DROP_DEF_CONSTRAINT,
                                column.getTable().getName(), constraintName);
                        tasks.add(new DDLTask(dropSql));
                    }
                }
            } finally {
                // The result set is closed before its statement, and both are closed even when the
                // query throws.
                GIDBUtil.close(rs);
                GIDBUtil.close(ps);
            }
            // The inherited column-drop tasks are appended last, after every constraint drop.
            tasks.addAll(super.getDropColumnTasks(ex));
            return tasks;
        }
    }

    private static class MyRenameColumnTask implements DatabaseTask {
        private ColumnMetaData column;
        private String newColumnName;

        public MyRenameColumnTask(ColumnMetaData oldColumn, String newName) {
            this.column = oldColumn;
            this.newColumnName = newName;
        }

        public void execute(StatementExecutor ex) throws SQLException {
            CallableStatement callStmt = null;
            try {
                // The third sp_rename argument, 'COLUMN', tells the procedure that the first
                // argument names a column.
                callStmt = ex.getConnection().prepareCall("{call sp_rename(?, ?, 'COLUMN')}");
                // The column is bracket-quoted inside the table-qualified name. Example: table
                // ORDERS, column NAME gives ORDERS.[NAME].
                callStmt.setString(1, column.getTable().getName() + ".[" + column.getName() + "]");
                callStmt.setString(2, newColumnName);
                callStmt.execute();
            } finally {
                // The callable statement is closed even if the rename fails.
                GIDBUtil.close(callStmt);
            }
        }
    }
}
