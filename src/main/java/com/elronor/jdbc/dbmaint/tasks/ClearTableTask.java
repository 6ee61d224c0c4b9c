package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Deletes all rows from a table after first running a nested clear for each table whose foreign keys
 * reference it.
 */
public class ClearTableTask extends AbstractDatabaseTask {
	
	//
	//	Attributes
	//
	
	// The logger
	private static final Logger logger = 
		Logger.getLogger("com.elronor.jdbc.dbmaint.tasks.ClearTableTask");
	
	// The table to clear
	private TableMetaData table;
	
	// The names of the tables being cleared along this chain of nested clears
	private Collection visited = new LinkedList();
	
	//
	//	Constructors
	//

	/**
	 * Constructor.
	 * 
	 * @param aTable	the table to clear
	 */
	public ClearTableTask(TableMetaData aTable) {
		super();
		table = aTable;
		visited.add(aTable.getName());
	}
	
	/**
	 * Constructor for a nested clear.
	 * 
	 * @param aTable	the table to clear
	 * @param aVisited	the names of the tables already being cleared
	 */
	private ClearTableTask(TableMetaData aTable, Collection aVisited) {
		this(aTable);
		visited.addAll(aVisited);
	}
	
	//
	//	Operations
	//
	
	/**
	 *	Clear the table.
	 *
	 *	@param aExecutor	the statement executor to use
	 */
	public void execute(StatementExecutor aExecutor) throws SQLException {
		logger.debug("Entered execute for table " + table.getName());
		// Tasks run in list order: the nested clears for referencing tables come first, then this
		// table's DELETE.
		Iterator it = getClearTableTasks(aExecutor).iterator();
		while (it.hasNext()) {
			DatabaseTask task = (DatabaseTask)it.next();
			task.execute(aExecutor);
			// This runs after each task in the list, not once after the loop.
			table.getOwner().removeTable(table);
		}
		logger.debug("Exit execute for table " + table.getName());
	}
	
	/**
	 *	Protected method to return all the database tasks required to 
	 *	clear this table.
	 *
	 *	@return Collection
	 */
	protected Collection getClearTableTasks(StatementExecutor aExecutor) throws SQLException {
		Collection c = new LinkedList();
		// Clear the tables whose foreign keys reference this one first
		c.addAll(getDropForeignKeyTasks());
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");	
		sql.append(formatName(aExecutor, table));
		// The DELETE has no WHERE clause, so every row is removed.
		c.add(new DDLTask(sql.toString()));
		return c;
	}
	
	/**
	 *	Protected method to return the tasks that clear the tables
	 *	holding this table's foreign key references.
	 *
	 *	@return Collection
	 */
	protected Collection getDropForeignKeyTasks() {
		Collection c = new LinkedList();
		Iterator it = table.getForeignKeyReferences().iterator();
		while (it.hasNext()) {
			ForeignKeyMetaData fk = (ForeignKeyMetaData)it.next();
			// The nested clear is for the table that holds the key, unless it is already being cleared
			TableMetaData fkTable = fk.getColumn().getTable();
			if (visited.contains(fkTable.getName())) {
				continue;
			}
			c.add(new ClearTableTask(fkTable, visited));
		}
		return c;
	}	
}
