/*
 * Drops a table after first dropping its indices and each foreign key tied to it, and removes the
 * table from its owner's metadata. getDropTableTasks fixes the order: index drops, then foreign
 * keys pointing at the table, then the table's own foreign keys, then DROP TABLE with the
 * formatted name. The protected factory methods let a subclass change the dependent drop tasks.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class DropTableTask extends AbstractDatabaseTask {

    private static final Logger logger =
            Logger.getLogger("com.elronor.jdbc.dbmaint.tasks.DropTableTask");
    private TableMetaData table;

    public DropTableTask(TableMetaData table) {
        this.table = table;
    }

    public void execute(StatementExecutor executor) throws SQLException {
        logger.debug("Entered execute for table " + table.getName());
        Iterator it = getDropTableTasks(executor).iterator();
        while (it.hasNext()) {
            DatabaseTask task = (DatabaseTask) it.next();
            task.execute(executor);
            // Runs after each task in the list, not only after DROP TABLE; a SQLException from any
            // task skips this line for that task and ends the loop.
            table.getOwner().removeTable(table);
        }
        logger.debug("Exit execute for table " + table.getName());
    }

    /**
     * Example: a table with two indices and one foreign key of its own, referenced by no other
     * table, yields four tasks, and DROP TABLE comes last.
     */
    protected Collection getDropTableTasks(StatementExecutor executor) throws SQLException {
        Collection c = new LinkedList();

        c.addAll(getDropRelatedIndicesTasks());
        c.addAll(getDropForeignKeyTasks());

        StringBuffer sql = new StringBuffer();
        sql.append("DROP TABLE ");
        sql.append(formatName(executor, table));
        c.add(new DDLTask(sql.toString()));

        return c;
    }

    protected Collection getDropRelatedIndicesTasks() {
        Collection c = new LinkedList();
        Iterator it = table.getIndices().iterator();
        while (it.hasNext()) {
            c.add(createDropIndexTask((IndexMetaData) it.next()));
        }
        return c;
    }

    protected DropIndexTask createDropIndexTask(IndexMetaData index) {
        return new DropIndexTask(index);
    }

    /**
     * Referencing keys are dropped before the table's own keys, and both go through
     * createDropForeignKeyTask, whose DropForeignKeyTask also clears each key from its column's
     * metadata.
     */
    protected Collection getDropForeignKeyTasks() {
        Collection c = new LinkedList();

        Iterator it = table.getForeignKeyReferences().iterator();
        while (it.hasNext()) {
            c.add(createDropForeignKeyTask((ForeignKeyMetaData) it.next()));
        }

        it = table.getForeignKeys().iterator();
        while (it.hasNext()) {
            c.add(createDropForeignKeyTask((ForeignKeyMetaData) it.next()));
        }

        return c;
    }

    protected DropForeignKeyTask createDropForeignKeyTask(ForeignKeyMetaData fk) {
        return new DropForeignKeyTask(fk);
    }
}
