package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Adds a named constraint tying one local column to one column of the referenced table.
 */
public class CreateForeignKeyTask extends AbstractDatabaseTask {
	
	//
	//	Attributes
	//
	
	// The foreign key to add
	private ForeignKeyMetaData foreignKey;
	
	//
	//	Constructors
	//

	/**
	 * Constructor.
	 * 
	 * @param aForeignKey	the foreign key to add
	 */
	public CreateForeignKeyTask(ForeignKeyMetaData aForeignKey) {
		super();
		foreignKey = aForeignKey;
	}
	
	//
	//	Operations
	//
	
	/**
	 *	Execute the create foreign key task.
	 *
	 *	@param aExecutor	the statement executor to use
	 */
	public void execute(StatementExecutor aExecutor) throws SQLException {
		Iterator it = getAddForeignKeyTasks(aExecutor).iterator();
		while (it.hasNext()) {
			DatabaseTask task = (DatabaseTask)it.next();
			task.execute(aExecutor);
		}
	}
	
	/**
	 *	Protected method to return all database tasks required to 
	 *	add this foreign key to the database.
	 *
	 *	@return Collection
	 */
	protected Collection getAddForeignKeyTasks(StatementExecutor aExecutor) throws SQLException {
		Collection c = new LinkedList();
	
		StringBuffer sql;
		
		// ALTER TABLE foreign key
		sql = new StringBuffer("ALTER TABLE ");
		// The constrained table is the table that owns the key's local column.
		sql.append(formatTableName(aExecutor, foreignKey.getColumn().getTable().getName()));
		sql.append(" ADD CONSTRAINT ");
		sql.append(formatForeignKeyName(aExecutor, foreignKey.getName()));
		sql.append(" FOREIGN KEY ");
		sql.append("(");
		sql.append(formatColumnName(aExecutor, foreignKey.getColumn().getName()));
		sql.append(")");
		sql.append(" REFERENCES ");
		// The referenced table and column are held as plain names and are quoted the same way as
		// the local ones.
		sql.append(formatTableName(aExecutor, foreignKey.getReferenceTable()));
		sql.append("(");
		sql.append(formatColumnName(aExecutor, foreignKey.getReferenceColumn()));
		sql.append(")");
		// A NO_ACTION rule is left out entirely, and any other rule is written with its getValue
		// text. When both rules are NO_ACTION, the statement ends at the closing parenthesis of
		// REFERENCES.
		if (!foreignKey.getUpdateRule().equals(ForeignKeyMetaData.ReferenceAction.NO_ACTION)) {
			sql.append(" ON UPDATE ");
			sql.append(foreignKey.getUpdateRule().getValue());
		}
		if (!foreignKey.getDeleteRule().equals(ForeignKeyMetaData.ReferenceAction.NO_ACTION)) {
			sql.append(" ON DELETE ");
			sql.append(foreignKey.getDeleteRule().getValue());
		}		

		c.add(new DDLTask(sql.toString()));
	
		return c;
	}
	
}
