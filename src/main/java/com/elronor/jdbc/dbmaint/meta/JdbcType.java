package com.elronor.jdbc.dbmaint.meta;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Type-safe class canonically representing database data types.  Although, the class is not a subclass of <code>java.lang.Enum</code>, since that class is only available after Java 1.5.0, it derives substantial value from the Java-enumeration pattern in that it allows clients to reference the appropriate instance directly through a static field rather than searching for the type.<br>
 * <br>
 * The common database data types can be referenced from static fields of the class, rather than by searching, in order to avoid subtle case sensitivity issues common between databases.  The types are mapped to the SQL types defined in the JDBC specification.
 */
public class JdbcType {

    /** A table mapping the names of all JdbcType instances to their JdbcType instance */
    private static Hashtable jdbcTypes = new Hashtable();
    /** A table mapping the names of JdbcType instances corresponding to databases' String types (eg. CHAR, VARCHAR) to their JdbcType instance */
    private static Hashtable stringJdbcTypes = new Hashtable();
    
    /**
     * The two Hashtables are declared above these constants, so they already exist when each
     * constructor registers itself. If they were moved below, class initialisation would fail with
     * a NullPointerException.
     */
    public static final JdbcType BIT = new JdbcType("BIT",Types.BIT);
    public static final JdbcType TINYINT = new JdbcType("TINYINT",Types.TINYINT);
    public static final JdbcType SMALLINT = new JdbcType("SMALLINT",Types.SMALLINT);
    public static final JdbcType INTEGER = new JdbcType("INTEGER",Types.INTEGER);
    public static final JdbcType BIGINT = new JdbcType("BIGINT",Types.BIGINT);
    public static final JdbcType REAL = new JdbcType("REAL",Types.REAL);
    public static final JdbcType FLOAT = new JdbcType("FLOAT",Types.FLOAT);
    public static final JdbcType DOUBLE = new JdbcType("DOUBLE",Types.DOUBLE);
    public static final JdbcType NUMERIC = new JdbcType("NUMERIC",Types.NUMERIC);
    public static final JdbcType DECIMAL = new JdbcType("DECIMAL",Types.DECIMAL);
    public static final JdbcType CHAR = new JdbcType("CHAR",Types.CHAR);
    public static final JdbcType VARCHAR = new JdbcType("VARCHAR",Types.VARCHAR);
    public static final JdbcType LONGVARCHAR = new JdbcType("LONGVARCHAR",Types.LONGVARCHAR);
    public static final JdbcType BINARY = new JdbcType("BINARY",Types.BINARY);
    public static final JdbcType VARBINARY = new JdbcType("VARBINARY",Types.VARBINARY);
    public static final JdbcType LONGVARBINARY = new JdbcType("LONGVARBINARY",Types.LONGVARBINARY);
    public static final JdbcType DATE = new JdbcType("DATE",Types.DATE);
    public static final JdbcType TIME = new JdbcType("TIME",Types.TIME);
    public static final JdbcType TIMESTAMP = new JdbcType("TIMESTAMP",Types.TIMESTAMP);
    public static final JdbcType CLOB = new JdbcType("CLOB", Types.CLOB);
    public static final JdbcType BLOB = new JdbcType("BLOB", Types.BLOB);
    public static final JdbcType ARRAY = new JdbcType("ARRAY", Types.ARRAY);
    public static final JdbcType STRUCT = new JdbcType("STRUCT", Types.STRUCT);
    public static final JdbcType DISTINCT = new JdbcType("DISTINCT", Types.DISTINCT);
    public static final JdbcType REF = new JdbcType("REF", Types.REF);
    public static final JdbcType JAVA_OBJECT = new JdbcType("JAVA_OBJECT", Types.JAVA_OBJECT);
    public static final JdbcType OTHER = new JdbcType("OTHER", Types.OTHER);

    /** The name of the type (eg. "CHAR", "VARCHAR") */
    private String name;
    
    /** The integer value of the type as specified in JDBC (eg. -1, 3, 2005) */
    private int value;
    
    /**
     * A private constructor to prevent other objects from instantiating new objects.
     *
     * @param name The name of the type (eg. "CHAR", "VARCHAR")
     * @param value The integer value of the type as specified in JDBC (eg. -1, 3, 2005)
     */
    private JdbcType(String name, int value) {
        this.name = name;
        this.value = value;
        // The name is the key, so a second instance with the same name would replace the first in
        // the lookup by name.
        jdbcTypes.put(name, this);
        // Only CHAR, VARCHAR and LONGVARCHAR go into the string table. Every other type, including
        // CLOB, is not quotable.
        if (value == Types.CHAR || value == Types.VARCHAR || value == Types.LONGVARCHAR) {
            stringJdbcTypes.put(name, this);
        }
    }
    
    /**
     * Obtain the name of this type.
     *
     * @return The name of this type
     */
    public String getName() {
        return name;
    }
    
    /**
     * Obtain the integer value of this type as specified in JDBC.
     *
     * @return The integer value of this type as specified in JDBC
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Returns the <code>JdbcType</code> object associated with <code>typeName</code> (eg. VARCHAR) or <code>null</code> if no <code>JdbcType</code> object associated with the name exists.
     *
     * @param typeName The name of the <code>JdbcType</code> object you wish to obtain
     * @return The <code>JdbcType</code> object associated with the name or <code>null</code> if no <code>JdbcType</code> object associated with the name exists
     */
    public static JdbcType getJdbcType(String typeName) {
        // The lookup is exact and case-sensitive: "VARCHAR" is found, but "varchar" returns null.
        return (JdbcType)jdbcTypes.get(typeName);
    }

    /**
     * Returns the <code>JdbcType</code> object associated with <code>typeValue</code> (eg. -1, 3, 2005) or <code>null</code> if no <code>JdbcType</code> object associated with the value exists.
     *
     * @param typeValue The value of the <code>JdbcType</code> object you wish to obtain
     * @return The <code>JdbcType</code> object associated with the value or <code>null</code> if no <code>JdbcType</code> object associated with the value exists
     */
    public static JdbcType getJdbcType(int typeValue) {
        
        // This is a linear scan. Every registered Types code is distinct, so at most one instance
        // matches. A code that is not registered here, such as Types.BOOLEAN, returns null.
        for (Iterator itr = jdbcTypes.values().iterator(); itr.hasNext(); ) {
            JdbcType jdbcType = (JdbcType)itr.next();
            if (jdbcType.getValue() == typeValue) {
                return jdbcType;
            }
        }
        
        return null;
    }
    
    /**
     * Returns <code>true</code> if the <code>JdbcType</code> object <code>jdbcType</code> is considered to be one of the packaged String types (CHAR, VARCHAR, LONGVARCHAR) in all databases.
     *
     * @param jdbcType The <code>JdbcType</code> object to test
     * @return <code>true</code> if <code>jdbcType</code> is one of the packaged String types
     */
    public static boolean isQuotable(JdbcType jdbcType) {
        boolean isAString = false;
        // The check goes by name through the string table. A null jdbcType throws
        // NullPointerException.
        if (stringJdbcTypes.get(jdbcType.getName()) != null) {
            isAString = true;
        }
        return isAString;
    }
}
