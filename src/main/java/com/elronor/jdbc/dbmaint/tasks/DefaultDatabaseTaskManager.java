/*
 * Collects schema changes as an ordered list of tasks and runs them later against one
 * StatementExecutor. Each add method builds a task from metadata, appends it through addTask and
 * returns it, so the caller keeps a handle it can pass to removeTask. execute walks the list in
 * insertion order and stops at the first SQLException, and the statements already issued stay
 * issued. The list is not emptied afterwards, so a second call repeats every task unless
 * clearTasks is called first. The DataTypeMap given at construction is shared by the table and
 * column creation tasks, and getDatabaseMetaData builds metadata either from a live connection or
 * from a dom4j catalog element.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataTypeMap;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DefaultDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class DefaultDatabaseTaskManager implements DatabaseTaskManager {

    /**
     * Insertion order is execution order, and duplicates are allowed, so adding the same task
     * twice runs it twice.
     */
    private List<DatabaseTask> tasks = new LinkedList<DatabaseTask>();
    private DataTypeMap dataTypeMap;

    /**
     * Falls back to DefaultDataTypeMap when no type mapping is supplied.
     */
    public DefaultDatabaseTaskManager() {
        this(new DefaultDataTypeMap());
    }

    public DefaultDatabaseTaskManager(DataTypeMap dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public DataTypeMap getDataTypeMap() {
        return dataTypeMap;
    }

    public DatabaseTask addCreateTableTask(TableMetaData tableMetaData) {
        return addTask(new CreateTableTask(tableMetaData, dataTypeMap));
    }

    public DatabaseTask addClearTableTask(TableMetaData tableMetaData) {
        return addTask(new ClearTableTask(tableMetaData));
    }

    public DatabaseTask addDropTableTask(TableMetaData tableMetaData) {
        return addTask(new DropTableTask(tableMetaData));
    }

    public DatabaseTask addCreateIndexTask(IndexMetaData indexMetaData, boolean upgrade) {
        return addTask(new CreateIndexTask(indexMetaData, upgrade));
    }

    public DatabaseTask addCreateForeignKeyTask(ForeignKeyMetaData foreignKeyMetaData) {
        return addTask(new CreateForeignKeyTask(foreignKeyMetaData));
    }

    public DatabaseTask addDropIndexTask(IndexMetaData indexMetaData) {
        return addTask(new DropIndexTask(indexMetaData));
    }

    public DatabaseTask addCreateColumnTask(ColumnMetaData columnMetaData) {
        return addTask(new CreateColumnTask(columnMetaData, dataTypeMap));
    }

    public DatabaseTask addNullColConstraintTask(ColumnMetaData columnMetaData){
        return addTask(new NullColumnConstraintTask(columnMetaData));
    }

    public DatabaseTask addRenameColumnTask(ColumnMetaData columnMetaData, String newColumnName) {
        return addTask(new RenameColumnTask(columnMetaData, newColumnName));
    }

    public DatabaseTask addCopyColumnDataTask(ColumnMetaData sourceColumn, ColumnMetaData targetColumn) {
        return addTask(new CopyColumnDataTask(sourceColumn, targetColumn));
    }

    public DatabaseTask addDropColumnTask(ColumnMetaData columnMetaData) {
        return addTask(new DropColumnTask(columnMetaData));
    }

    public DatabaseTask addDropForeignKeyTask(ForeignKeyMetaData foreignKeyMetaData) {
        return addTask(new DropForeignKeyTask(foreignKeyMetaData));
    }

    /**
     * List.remove matches by equals and removes only the first occurrence; a task that is not in
     * the list is ignored.
     */
    public void removeTask(DatabaseTask task) {
        tasks.remove(task);
    }

    public void clearTasks() {
        tasks.clear();
    }

    public void execute(StatementExecutor executor) throws SQLException {
        for (DatabaseTask task : tasks) {
            task.execute(executor);
        }
    }

    public DatabaseMetaData getDatabaseMetaData(Connection connection)
            throws SQLException {
        return new DefaultDatabaseMetaData(connection);
    }

    public DatabaseMetaData getDatabaseMetaData(Element catalogElement) {
        return new DefaultDatabaseMetaData(catalogElement);
    }


    /**
     * Every add method funnels through here, so a subclass can override this one method to
     * intercept all tasks; the same instance is returned so the caller can later remove it.
     */
    protected DatabaseTask addTask(DatabaseTask task) {
        tasks.add(task);
        return task;
    }

    /**
     * Names are inserted as given, without formatName, so table ORDERS, column QTY and new name
     * AMOUNT give ALTER TABLE ORDERS RENAME COLUMN QTY TO AMOUNT.
     */
    private static class RenameColumnTask implements DatabaseTask {

        private ColumnMetaData column;
        private String newColumnName;

        public RenameColumnTask(ColumnMetaData column, String newColumnName) {
            this.column = column;
            this.newColumnName = newColumnName;
        }

        public void execute(StatementExecutor executor) throws SQLException {
            String sql = "ALTER TABLE {0} RENAME COLUMN {1} TO {2}";
            sql = MessageFormat.format(sql, column.getTable().getName(),
                    column.getName(), newColumnName);
            executor.execute(sql);
        }
    }

    /**
     * Issues an UPDATE with no WHERE clause, so every row's target column takes that row's source
     * column value.
     */
    private static class CopyColumnDataTask implements DatabaseTask {

        private ColumnMetaData sourceColumn;
        private ColumnMetaData targetColumn;

        public CopyColumnDataTask(ColumnMetaData sourceColumn, ColumnMetaData targetColumn) {
            this.sourceColumn = sourceColumn;
            this.targetColumn = targetColumn;
        }

        public void execute(StatementExecutor executor) throws SQLException {
            // The same-table check runs at execute time, not in the constructor, and compares
            // names case-insensitively; a mismatch throws IllegalArgumentException before any SQL
            // is sent.
            if (! sourceColumn.getTable().getName().equalsIgnoreCase(targetColumn.getTable().getName())) {
                throw new IllegalArgumentException("CopyColumnDataTask must be used on columns in the SAME table.");
            }
            String sql = "UPDATE {0} SET {1} = {2}";
            sql = MessageFormat.format(sql, sourceColumn.getTable().getName(),
                    targetColumn.getName(), sourceColumn.getName());
            executor.execute(sql);
        }
    }

    /**
     * Not static because its constructor reads the enclosing manager's dataTypeMap to build the
     * CreateColumnTask that supplies the text after ALTER COLUMN.
     */
    private class NullColumnConstraintTask implements DatabaseTask {

        private ColumnMetaData column;
        private CreateColumnTask cct;

        public NullColumnConstraintTask(ColumnMetaData column) {
            this.column = column;
            cct = new CreateColumnTask(column, dataTypeMap);
        }

        public void execute(StatementExecutor executor) throws SQLException {
            String sql = "ALTER TABLE {0} ALTER COLUMN ";
            sql = MessageFormat.format(sql, column.getTable().getName());
            // The declaration needs the executor, so it can only be built here, not in the
            // constructor.
            sql += cct.getColumnDeclaration(executor);
            executor.execute(sql);
        }
    }
}
