/*
 * Drops a column together with the indices and foreign keys that involve it. getDropColumnTasks
 * assembles the index drops, then the foreign key drops, then the ALTER TABLE statement, and
 * execute runs them in that order, so dependent objects go before the column. The protected
 * factory and clause methods let a subclass change the statements without touching that ordering.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class DropColumnTask extends AbstractDatabaseTask {

    private ColumnMetaData column;

    public DropColumnTask(ColumnMetaData column) {
        this.column = column;
    }

    public void execute(StatementExecutor executor) throws SQLException {
        Iterator it = getDropColumnTasks(executor).iterator();
        while (it.hasNext()) {
            DatabaseTask task = (DatabaseTask) it.next();
            task.execute(executor);
        }
    }

    /**
     * Example: column PRICE in table ITEM with one index and no foreign keys yields a
     * DropIndexTask followed by ALTER TABLE ITEM DROP COLUMN plus the formatted column name.
     */
    protected Collection getDropColumnTasks(StatementExecutor executor) throws SQLException {
        Collection c = new LinkedList();

        c.addAll(getDropRelatedIndicesTasks());
        c.addAll(getDropForeignKeyTasks());

        StringBuffer sql = new StringBuffer("ALTER TABLE ");
        // The table name is appended raw, while the column name goes through formatName.
        sql.append(column.getTable().getName());
        sql.append(' ').append(getDropColumnClause()).append(' ');
        sql.append(formatName(executor, column));
        c.add(new DDLTask(sql.toString()));

        return c;
    }

    protected String getDropColumnClause() {
        return "DROP COLUMN";
    }

    protected Collection getDropRelatedIndicesTasks() {
        Collection c = new LinkedList();
        Iterator it = column.getIndices().iterator();
        while (it.hasNext()) {
            c.add(createDropIndexTask((IndexMetaData) it.next()));
        }
        return c;
    }

    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
        return new DropIndexTask(index);
    }

    /**
     * Covers both sides: keys elsewhere that reference this column, and this column's own key when
     * getForeignKey is non-null.
     */
    protected Collection getDropForeignKeyTasks() {
        Collection c = new LinkedList();

        Iterator it = column.getForeignKeyReferences().iterator();
        while (it.hasNext()) {
            c.add(createDropForeignKeyTask((ForeignKeyMetaData) it.next()));
        }

        ForeignKeyMetaData fk = column.getForeignKey();
        if (fk != null) {
            c.add(createDropForeignKeyTask(fk));
        }

        return c;
    }

    protected DropForeignKeyTask createDropForeignKeyTask(ForeignKeyMetaData fk) {
        return new DropForeignKeyTask(fk);
    }

}
