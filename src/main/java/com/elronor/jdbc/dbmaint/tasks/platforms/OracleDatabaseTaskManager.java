/*
 * Supplies the Oracle variant of the database task manager: each add...Task method queues a nested
 * task subclass that upper-cases object names, and the table and index creation tasks build their
 * own DDL. Those two creation tasks look up the table's upper-cased name in TableSpaceNames to get
 * a size class (SMALL, MEDIUM or LARGE), then map that class through JpaPropertiesAdapter's
 * tablespace names to TABLESPACE clauses. The drop-table and drop-column tasks return
 * MyDropIndexTask from createDropIndexTask, so any index drop they create uses the Oracle DROP
 * INDEX form. Metadata is read through OracleDatabaseMetaData, from either a live connection or an
 * XML element.
 */
package com.elronor.jdbc.dbmaint.tasks.platforms;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DataTypeMap;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DynamicDataTypeMap;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.OracleDatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.ClearTableTask;
import com.elronor.jdbc.dbmaint.tasks.CreateColumnTask;
import com.elronor.jdbc.dbmaint.tasks.CreateForeignKeyTask;
import com.elronor.jdbc.dbmaint.tasks.CreateIndexTask;
import com.elronor.jdbc.dbmaint.tasks.CreateTableTask;
import com.elronor.jdbc.dbmaint.tasks.DDLTask;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTask;
import com.elronor.jdbc.dbmaint.tasks.DefaultDatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.DropColumnTask;
import com.elronor.jdbc.dbmaint.tasks.DropForeignKeyTask;
import com.elronor.jdbc.dbmaint.tasks.DropIndexTask;
import com.elronor.jdbc.dbmaint.tasks.DropTableTask;
import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;
import com.elronor.persistence.util.TableSpaceNames;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.dom4j.Element;

/**
 * This class overrides appropriate methods in order to support the
 * differences between Oracle and the other platforms.
 */
public class OracleDatabaseTaskManager extends DefaultDatabaseTaskManager {
    /**
     * Constructs an OracleDatabaseTaskManager
     */
    public OracleDatabaseTaskManager() {
        // Column types come from the data type map registered under the ORACLE key. The
        // create-table, create-column and null-constraint tasks receive it through
        // getDataTypeMap().
        super(DynamicDataTypeMap.getDynamicDataTypeMap("ORACLE"));
    }

    public DatabaseTask addCreateTableTask(TableMetaData newTable) {
        return addTask(new MyCreateTableTask(newTable, getDataTypeMap()));
    }

    public DatabaseTask addClearTableTask(TableMetaData table) {
        return addTask(new MyClearTableTask(table));
    }

    public DatabaseTask addDropTableTask(TableMetaData table) {
        return addTask(new MyDropTableTask(table));
    }

    public DatabaseTask addCreateIndexTask(IndexMetaData index, boolean pendingTable) {
        return addTask(new MyCreateIndexTask(index, pendingTable));
    }

    public DatabaseTask addCreateForeignKeyTask(ForeignKeyMetaData newKey) {
        return addTask(new MyCreateForeignKeyTask(newKey));
    }

    public DatabaseTask addDropIndexTask(IndexMetaData index) {
        return addTask(new MyDropIndexTask(index));
    }

    public DatabaseTask addCreateColumnTask(ColumnMetaData newColumn) {
        return addTask(new MyCreateColumnTask(newColumn, getDataTypeMap()));
    }

    /**
     * The queued task re-declares an existing column with ALTER TABLE ... MODIFY, so whatever
     * nullability that column's declaration carries is applied to the live column.
     */
    public DatabaseTask addNullColConstraintTask(ColumnMetaData column) {
        return addTask(new MyNullColumnConstraintTask(column, getDataTypeMap()));
    }

    public DatabaseTask addDropColumnTask(ColumnMetaData column) {
        return addTask(new MyDropColumnTask(column));
    }

    public DatabaseTask addDropForeignKeyTask(ForeignKeyMetaData key) {
        return addTask(new MyDropForeignKeyTask(key));
    }

    /**
     * Reads metadata from a live connection. The Element overload below builds the same metadata
     * type from an XML element.
     */
    public DatabaseMetaData getDatabaseMetaData(Connection c) throws SQLException {
        return new OracleDatabaseMetaData(c);
    }

    public DatabaseMetaData getDatabaseMetaData(Element e) {
        return new OracleDatabaseMetaData(e);
    }

    /**
     * Formats the specified db object name, the default behavior of Oracle is
     * to upper case the object name.
     *
     * @param objectName the objectName to format
     * @return the objectName as Oracle would name it
     */
    protected static String formatName(String objectName) {
        // Uses the default locale's case rules. For example, orderItems becomes ORDERITEMS. A null
        // name throws NullPointerException.
        return objectName.toUpperCase();
    }

    private static class MyCreateTableTask extends CreateTableTask {
        /**
         * The table is kept here because getCreateTableTasks builds the whole CREATE TABLE
         * statement from it, not only its name.
         */
        TableMetaData table;

        public MyCreateTableTask(TableMetaData newTable, DataTypeMap typeMap) {
            super(newTable, typeMap);
            this.table = newTable;
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }

        /**
         * Returns a single DDLTask holding the complete CREATE TABLE statement: column
         * declarations, an optional PRIMARY KEY clause with an optional index tablespace, and an
         * optional table tablespace.
         */
        protected Collection<DatabaseTask> getCreateTableTasks(StatementExecutor ex) throws SQLException {
            // get the table and index spaces from the table sizing.
            // if a space type is specified for the table get the
            // tablespace for table and index
            // otherwise create table in default space in oracle
            String spaceType = TableSpaceNames.getInstance().getProperty(table.getName().toUpperCase(),
                    "");
            // Both names stay null unless the size class below is recognised, and a null name
            // means the clause is left out.
            String tableSpaceNameTable = null;
            String tableSpaceNameIndex = null;

            // With no entry for the table, the lookup returns the empty default and the table goes
            // into the user's default tablespace.
            if (!StringUtil.isNullEmptyOrBlank(spaceType)) {
                HashMap tableSpaces = JpaPropertiesAdapter.getInstance().getTableSpaceNames();
                // The match ignores case, so "small" and "Small" both select the SMALL_ entries.
                // An unknown class such as "HUGE" leaves both names null.
                if (spaceType.equalsIgnoreCase("SMALL")) {
                    tableSpaceNameTable = (String) tableSpaces.get("SMALL_TABLE");
                    tableSpaceNameIndex = (String) tableSpaces.get("SMALL_INDEX");
                } else if (spaceType.equalsIgnoreCase("MEDIUM")) {
                    tableSpaceNameTable = (String) tableSpaces.get("MEDIUM_TABLE");
                    tableSpaceNameIndex = (String) tableSpaces.get("MEDIUM_INDEX");
                } else if (spaceType.equalsIgnoreCase("LARGE")) {
                    tableSpaceNameTable = (String) tableSpaces.get("LARGE_TABLE");
                    tableSpaceNameIndex = (String) tableSpaces.get("LARGE_INDEX");
                }
            }
            // Create the table. Use tableSpaceNameTable and tableSpaceNameIndex
            // in the create table sql
            Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
            // The table name goes through the Oracle formatter, so it is upper-cased.
            StringBuilder sql = new StringBuilder("CREATE TABLE ");
            sql.append(formatName(ex, table));
            sql.append("(");
            StringBuilder pk = new StringBuilder();
            // Primary key columns are collected in the order the table lists its columns, and that
            // order becomes the order of the key.
            Iterator it = table.getColumns().iterator();
            boolean first = true;
            while (it.hasNext()) {
                ColumnMetaData column = (ColumnMetaData) it.next();
                if (!first)
                    sql.append(", ");
                first = false;
                // Every column is declared here, key columns included, and declarations are
                // separated by ", ".
                sql.append(getColumnDeclaration(column, ex));
                if (column.isPrimaryKey()) {
                    if (pk.length() > 0)
                        pk.append(", ");
                    pk.append(formatName(ex, column));
                }
            }
            // A table with no primary key column gets no PRIMARY KEY clause, and therefore no
            // USING INDEX TABLESPACE either.
            if (pk.length() > 0) {
                sql.append(", ");
                sql.append("PRIMARY KEY (").append(pk.toString()).append(")");
                // The index tablespace name is appended as stored, while the table tablespace
                // below is upper-cased first.
                if (!StringUtil.isNullEmptyOrBlank(tableSpaceNameIndex))
                    sql.append(" USING INDEX TABLESPACE ").append(tableSpaceNameIndex);
            }
            // Example: with ID as the key and class SMALL mapped to ts_si and ts_st, the statement
            // is CREATE TABLE ORDERS(<ID decl>, <NAME decl>, PRIMARY KEY (ID) USING INDEX
            // TABLESPACE ts_si) TABLESPACE TS_ST.
            sql.append(")");
            if (!StringUtil.isNullEmptyOrBlank(tableSpaceNameTable))
                sql.append(" TABLESPACE ").append(tableSpaceNameTable.toUpperCase());

            c.add(new DDLTask(sql.toString()));
            return c;
        }

    }

    private static class MyClearTableTask extends ClearTableTask {
        public MyClearTableTask(TableMetaData table) {
            super(table);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }
    }

    private static class MyDropTableTask extends DropTableTask {
        public MyDropTableTask(TableMetaData oldTable) {
            super(oldTable);
        }

        protected DropIndexTask createDropIndexTask(IndexMetaData index) {
            return new MyDropIndexTask(index);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }
    }

    private static class MyCreateIndexTask extends CreateIndexTask {
        /**
         * The index is kept so that getCreateIndexTasks can read its uniqueness, table and
         * columns.
         */
        IndexMetaData index;

        public MyCreateIndexTask(IndexMetaData index, boolean pendingTable) {
            super(index, pendingTable);
            this.index = index;
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }

        /**
         * Returns one DDLTask that creates the index and can place it in the index tablespace tied
         * to the table's size class.
         */
        protected Collection<DatabaseTask> getCreateIndexTasks(StatementExecutor ex) throws SQLException {
            Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
            // Example: a unique index IX_A on ORDERS over A and B gives CREATE UNIQUE INDEX IX_A
            // ON ORDERS(A, B), with a TABLESPACE clause added when one applies.
            StringBuilder sql = new StringBuilder("CREATE");
            if (index.isUnique())
                sql.append(" UNIQUE");
            sql.append(" INDEX ");
            sql.append(formatName(ex, index));
            sql.append(" ON ");
            sql.append(formatName(ex, index.getTable()));
            sql.append("(");
            Iterator it = index.getColumns().iterator();
            boolean first = true;
            while (it.hasNext()) {
                if (!first)
                    sql.append(", ");
                first = false;
                // The index columns keep the order of index.getColumns(), which fixes the key
                // order of the index.
                sql.append(formatName(ex, (ColumnMetaData) it.next()));
            }
            sql.append(")");
            // place the index in the tablespace configured for the table's size
            String spaceType = TableSpaceNames.getInstance().getProperty(index.getTable().getName().toUpperCase(),
                    "");
            // The size class is keyed by the owning table's name, not the index name, so an index
            // follows its table's sizing. Only the _INDEX entry is used here.
            if (!StringUtil.isNullEmptyOrBlank(spaceType)) {
                HashMap tableSpaces = JpaPropertiesAdapter.getInstance().getTableSpaceNames();
                String tableSpaceName = null;
                if (spaceType.equalsIgnoreCase("SMALL"))
                    tableSpaceName = (String) tableSpaces.get("SMALL_INDEX");
                else if (spaceType.equalsIgnoreCase("MEDIUM"))
                    tableSpaceName = (String) tableSpaces.get("MEDIUM_INDEX");
                else if (spaceType.equalsIgnoreCase("LARGE"))
                    tableSpaceName = (String) tableSpaces.get("LARGE_INDEX");
                // An unknown size class, or a missing or blank mapped name, leaves the statement
                // without a TABLESPACE clause.
                if (!StringUtil.isNullEmptyOrBlank(tableSpaceName)) {
                    sql.append(" TABLESPACE ").append(tableSpaceName.toUpperCase());

                }
            }

            c.add(new DDLTask(sql.toString()));
            return c;
        }
    }

    private static class MyCreateForeignKeyTask extends CreateForeignKeyTask {
        public MyCreateForeignKeyTask(ForeignKeyMetaData newKey) {
            super(newKey);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }

    }

    private static class MyDropForeignKeyTask extends DropForeignKeyTask {

        public MyDropForeignKeyTask(ForeignKeyMetaData oldKey) {
            super(oldKey);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }
    }

    private static class MyDropIndexTask extends DropIndexTask {
        /**
         * The index is kept so that getDropIndexTasks can format its name.
         */
        private IndexMetaData index;

        public MyDropIndexTask(IndexMetaData index) {
            super(index);
            this.index = index;
        }

        /**
         * Oracle's DROP INDEX names only the index and gives no table. Example: DROP INDEX IX_A.
         */
        protected Collection<DatabaseTask> getDropIndexTasks(StatementExecutor ex) throws SQLException {
            Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
            StringBuilder sql = new StringBuilder();
            sql.append("DROP INDEX ");
            sql.append(formatName(ex, index));
            c.add(new DDLTask(sql.toString()));
            return c;
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }
    }

    private static class MyCreateColumnTask extends CreateColumnTask {
        public MyCreateColumnTask(ColumnMetaData newColumn, DataTypeMap typeMap) {
            super(newColumn, typeMap);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }

        /**
         * Delegates unchanged to the superclass. Declaring the method in this class makes it
         * callable from MyNullColumnConstraintTask in the same package.
         */
        protected String getColumnDeclaration(StatementExecutor ex) throws SQLException {
            return super.getColumnDeclaration(ex);
        }
    }

    private static class MyDropColumnTask extends DropColumnTask {
        public MyDropColumnTask(ColumnMetaData oldColumn) {
            super(oldColumn);
        }

        protected DropIndexTask createDropIndexTask(IndexMetaData index) {
            return new MyDropIndexTask(index);
        }

        protected String formatName(StatementExecutor ex, String name) throws SQLException {
            return OracleDatabaseTaskManager.formatName(name);
        }
    }

    /**
     * Implements DatabaseTask directly and runs its one statement as soon as execute is called,
     * rather than returning a collection of subtasks.
     */
    private static class MyNullColumnConstraintTask implements DatabaseTask {

        private ColumnMetaData column;

        private MyCreateColumnTask cct;

        public MyNullColumnConstraintTask(ColumnMetaData c, DataTypeMap typeMap) {
            column = c;
            // The create-column task is built only to render the column declaration with the
            // Oracle type map and name formatting. It is never executed.
            cct = new MyCreateColumnTask(column, typeMap);
        }

        public void execute(StatementExecutor ex) throws SQLException {
            String sql = "ALTER TABLE {0} MODIFY ";
            // MessageFormat places the table name, as stored in the metadata, into {0}.
            sql = MessageFormat.format(sql, column.getTable().getName());
            // Example: ORDERS with a declaration NAME VARCHAR2(10) NOT NULL gives ALTER TABLE
            // ORDERS MODIFY NAME VARCHAR2(10) NOT NULL.
            sql += cct.getColumnDeclaration(ex);
            ex.execute(sql);
        }
    }
}
