/*
 * Defines the read and write surface for one foreign key in the schema model: its owning database,
 * the column it sits on, its dom4j element, the referenced table and column, and its update,
 * delete and deferrability rules. The two nested classes are typed constants for those rules. Each
 * constant registers itself under both its string name and its java.sql.DatabaseMetaData code. A
 * rule can therefore be resolved either from stored text or from the integer a JDBC driver
 * reports.
 */
package com.elronor.jdbc.dbmaint.meta;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

import org.dom4j.Element;

public interface ForeignKeyMetaData
{
	public static final String FOREIGN_KEY = "ForeignKey";
	public static final String NAME = "name";
	public static final String REFERENCE_TABLE = "reference_table";
	public static final String REFERENCE_COLUMN = "reference_column";
	public static final String UPDATE_RULE = "update_rule";
	public static final String DELETE_RULE = "delete_rule";
	public static final String DEFERRABILITY_RULE = "deferrability_rule";
    
    public DatabaseMetaData getOwner();
    
    public ColumnMetaData getColumn();
    
    public Element getElement();
    
    public String getName();
    
    public String getReferenceTable();
    
    public String getReferenceColumn();
    
    public void setReferenceColumn(String referenceColumn);
    
    public ReferenceAction getUpdateRule();
    
    public ReferenceAction getDeleteRule();
    
    public void setDeleteRule(ReferenceAction deleteRule);
    
    public DeferrabilityAction getDeferrablityRule();
    
	public static class ReferenceAction extends StringConstant
	{
		/**
		 * These maps must be declared above the constants. Static fields initialise in textual
		 * order, so if the constants came first their constructors would put into maps that are
		 * still null.
		 */
		private static Hashtable constantsByStringValue = new Hashtable();
		private static Hashtable constantsByJdbcValue = new Hashtable();
		
		public static final ReferenceAction NO_ACTION = new ReferenceAction("NO_ACTION", java.sql.DatabaseMetaData.importedKeyNoAction);
		public static final ReferenceAction CASCADE = new ReferenceAction("CASCADE", java.sql.DatabaseMetaData.importedKeyCascade);
		public static final ReferenceAction SET_NULL = new ReferenceAction("SET_NULL", java.sql.DatabaseMetaData.importedKeySetNull);
		public static final ReferenceAction SET_DEFAULT = new ReferenceAction("SET_DEFAULT", java.sql.DatabaseMetaData.importedKeySetDefault);
		
		/**
		 * Each constant registers itself in both lookup maps as it is created. The int key is
		 * autoboxed, so the int lookup below finds it by Integer equality.
		 */
		private ReferenceAction(String constantValue, int jdbcValue)
		{
			super(constantValue);
			
			constantsByStringValue.put(constantValue, this);
			constantsByJdbcValue.put(jdbcValue, this);
		}
		
		public static ReferenceAction getReferenceAction(String value)
		{
			return((ReferenceAction)constantsByStringValue.get(value));
		}
		
		/**
		 * No RESTRICT constant exists, so a driver reporting importedKeyRestrict is folded into
		 * NO_ACTION before the lookup. Any other code with no matching constant returns null.
		 */
		public static ReferenceAction getReferenceAction(int jdbcValue)
		{
			if(jdbcValue == java.sql.DatabaseMetaData.importedKeyRestrict)
				jdbcValue = java.sql.DatabaseMetaData.importedKeyNoAction;
			return((ReferenceAction)constantsByJdbcValue.get(jdbcValue));
		}
	}
	
	/**
	 * Built the same way as ReferenceAction, with three constants keyed by name and by the JDBC
	 * deferrability code.
	 */
	public static class DeferrabilityAction extends StringConstant
	{
		private static Hashtable constantsByStringValue = new Hashtable();
		private static Hashtable constantsByJdbcValue = new Hashtable();
		
		public static final DeferrabilityAction INITIALLY_DEFERRED = new DeferrabilityAction("INITIALLY_DEFERRED", java.sql.DatabaseMetaData.importedKeyInitiallyDeferred);
		public static final DeferrabilityAction INITIALLY_IMMEDIATE = new DeferrabilityAction("INITIALLY_IMMEDIATE", java.sql.DatabaseMetaData.importedKeyInitiallyImmediate);
		public static final DeferrabilityAction NOT_DEFERRABLE = new DeferrabilityAction("NOT_DEFERRABLE", java.sql.DatabaseMetaData.importedKeyNotDeferrable);
		
		private DeferrabilityAction(String constantValue, int jdbcValue)
		{
			super(constantValue);
			
			constantsByStringValue.put(constantValue, this);
			constantsByJdbcValue.put(jdbcValue, this);
		}
		
		public static DeferrabilityAction getDeferrabilityAction(String value)
		{
			// A missing value is answered with null before the map is consulted. An unknown
			// non-null name also yields null.
			if(value == null)
				return(null);
			
			return((DeferrabilityAction)constantsByStringValue.get(value));
		}
		
		public static DeferrabilityAction getDeferrabilityAction(int jdbcValue)
		{
			return((DeferrabilityAction)constantsByJdbcValue.get(jdbcValue));
		}
	}
}
