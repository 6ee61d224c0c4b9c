/*
 * Drops one foreign key with ALTER TABLE, the formatted table, DROP and the formatted key name,
 * then clears the key from the owning column's metadata.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class DropForeignKeyTask extends AbstractDatabaseTask {

    private ForeignKeyMetaData foreignKey;

    public DropForeignKeyTask(ForeignKeyMetaData foreignKey) {
        this.foreignKey = foreignKey;
    }

    public void execute(StatementExecutor executor) throws SQLException {
        Iterator it = getDropForeignKeyTasks(executor).iterator();
        while (it.hasNext()) {
            DatabaseTask task = (DatabaseTask) it.next();
            task.execute(executor);
            // Runs only after the statement has succeeded; if execute throws, the column keeps its
            // key in memory.
            foreignKey.getColumn().removeForeignKey();
        }
    }

    /**
     * The table comes from the key's column, so the statement targets the table that holds the
     * constraint.
     */
    protected Collection getDropForeignKeyTasks(StatementExecutor executor) throws SQLException {
        Collection c = new LinkedList();
        StringBuffer sql = new StringBuffer("ALTER TABLE ");
        sql.append(formatName(executor, foreignKey.getColumn().getTable()));
        sql.append(" DROP ");
        sql.append(formatName(executor, foreignKey));
        c.add(new DDLTask(sql.toString()));
        return c;
    }
}
