/*
 * Drops one index by issuing a single DDL statement built from its metadata.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;

public class DropIndexTask extends AbstractDatabaseTask {

    private IndexMetaData indexMetaData;

    public DropIndexTask(IndexMetaData indexMetaData) {
        this.indexMetaData = indexMetaData;
    }

    public void execute(StatementExecutor executor) throws SQLException {
        for (DatabaseTask task : getDropIndexTasks(executor)) {
            task.execute(executor);
        }
    }

    /**
     * Qualifies the index with its table: table T and index IX give DROP INDEX T.IX after
     * formatName. The single statement is wrapped in a collection so that a subclass can return
     * more.
     */
    protected Collection<DatabaseTask> getDropIndexTasks(StatementExecutor executor) throws SQLException {
        Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();
        StringBuilder sql = new StringBuilder();
        sql.append("DROP INDEX ");
        sql.append(formatName(executor, indexMetaData.getTable()));
        sql.append(".");
        sql.append(formatName(executor, indexMetaData));
        c.add(new DDLTask(sql.toString()));
        return c;
    }

}
