package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;

import java.sql.Connection;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * The manager is itself a DatabaseTask, so all queued changes run through one execute call. Each
 * add method returns a DatabaseTask, and removeTask and clearTasks take queued tasks back out.
 * Creating and dropping are queued separately for tables, columns, indexes and foreign keys.
 */
public interface DatabaseTaskManager extends DatabaseTask
{

	/**
	 *	Adds a task to create a table.
	 * 
	 * @param table the TableMetaData for the table to be created.
	 */
	public DatabaseTask addCreateTableTask(TableMetaData table);
	
	/**
	 *	Adds a task to clear a table.
	 * 
	 * @param table the TableMetaData for the table to be cleared.
	 */
	public DatabaseTask addClearTableTask(TableMetaData table);
	
	/**
	 *	Adds a task to drop a table.
	 * 
	 * @param table the TableMetaData for the table to be dropped.
	 */
	public DatabaseTask addDropTableTask(TableMetaData table);
	
	/**
	 *	Adds a task to create an index on a table.
	 * 
	 * @param index	the IndexMetaData for the index to be added
	 * @param upgrade	true if this index is part of an upgrade
	 */
	public DatabaseTask addCreateIndexTask(IndexMetaData index, boolean upgrade);
	
	/**
	 *	Adds a task to create a foreign key.
	 * 
	 * @param foreignKey the ForeignKeyMetaData for the foreign key to be added.
	 */
	public DatabaseTask addCreateForeignKeyTask(ForeignKeyMetaData foreignKey);
	
	/**
	 *	Adds a task to drop an index on a table.
	 * 
	 * @param index	the IndexMetaData for the index to be dropped
	 */
	public DatabaseTask addDropIndexTask(IndexMetaData index);
	
	/**
	 *	Adds a task to create a column in a table.
	 * 
	 * @param aColumn the ColumnMetaData for the column to be added.
	 */
	public DatabaseTask addCreateColumnTask(ColumnMetaData aColumn);
	
	/**
	 *	Adds a task to add a NOT NULL constraint to a column in a table.
	 * 
	 * @param column the ColumnMetaData for the column to which the constraint will be added.
	 */
	public DatabaseTask addNullColConstraintTask(ColumnMetaData column);
	
	/**
	 *	Adds a task to rename a column in a table.
	 * 
	 * @param column the ColumnMetaData for the column to be renamed.
	 * @param newName the new name of the column
	 */
	public DatabaseTask addRenameColumnTask(ColumnMetaData column, String newName);
	
	/**
	 * Adds a task that copies data between equivalent columns.
	 * 
	 * @param sourceCol		the source column
	 * @param oldCol		the column that this one replaces
	 * 
	 * @return	the database task
	 */
	public DatabaseTask addCopyColumnDataTask(ColumnMetaData sourceCol,
			ColumnMetaData oldCol);
	
	/**
	 *	Adds a task to drop a column from a table.
	 *
	 * @param aColumn the ColumnMetaData for the column to be dropped.
	 */
	public DatabaseTask addDropColumnTask(ColumnMetaData aColumn);
	
	/**
	 *	Adds a task to drop a foreign key.
	 * 
	 * @param foreignKey the ForeignKeyMetaData for the foreign key to be dropped.
	 */
	public DatabaseTask addDropForeignKeyTask(ForeignKeyMetaData foreignKey);
	
	/**
	 *	Removes a task from the task manager.
	 *
	 *	@param aTask			the database task to remove
	 */
	public void removeTask(DatabaseTask aTask);
	
	/**
	 *	Clear all tasks in the task manager.
	 */
	public void clearTasks();
	
	/**
	 * Reads the metadata from a live connection, so driver errors surface as SQLException.
	 */
	public DatabaseMetaData getDatabaseMetaData(Connection conn) throws SQLException;
	
	/**
	 * Builds the metadata from a dom4j XML element instead of a database, so no SQLException is
	 * declared.
	 */
	public DatabaseMetaData getDatabaseMetaData(Element elem);
}
