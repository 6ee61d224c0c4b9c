/*
 * Wraps the Oracle dictionary so that empty strings survive a round trip: writes of "" store a
 * fixed mask instead, and reads turn that mask back into "". Plain and CLOB strings get the same
 * mapping, and the constructor also sets both embedded LOB size limits to -1.
 */
package com.elronor.persistence.providers.jpa.openjpa.dict;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.openjpa.jdbc.schema.Column;
import org.apache.openjpa.jdbc.sql.OracleDictionary;

/**
 * Custom <code>OracleDictionary</code> instance for modifying the behavior
 * of the raw SQL calls and mapping up OpenJPA-specific behaviors.
 */
public class CycloneOracleDictionary extends OracleDictionary
{
    /**
     * Stored in place of every empty string; Oracle treats an empty VARCHAR as NULL.
     */
    private static final String EMPTY_STRING_MASK = "- ";

    public CycloneOracleDictionary()
    {
        // Lift the embedded LOB size limits
        this.maxEmbeddedBlobSize = -1;
        this.maxEmbeddedClobSize = -1;
    }

    @Override
    public String getString( ResultSet rs, int column ) throws SQLException
    {
        String value = super.getString( rs, column );

        // A column that really holds "- " also reads back as "", since both look alike here.
        if ( EMPTY_STRING_MASK.equals( value ) )
        {
            value = "";
        }

        return value;
    }

    @Override
    public void setString( PreparedStatement stmnt, int idx, String val,
            Column col ) throws SQLException
    {
        // Only "" is masked; null passes through unchanged, so it is still written as null.
        if ( isEmpty( val ) )
        {
            val = EMPTY_STRING_MASK;
        }

        super.setString( stmnt, idx, val, col );
    }

    /**
     * False for null, which keeps nulls out of the mask.
     */
    private boolean isEmpty( String val )
    {
        return val != null && val.length() == 0;
    }

    @Override
    public String getClobString( ResultSet rs, int column ) throws SQLException
    {
        String value = super.getClobString( rs, column );

        // Same unmasking as getString, so text written through setClobString reads back as "".
        if ( EMPTY_STRING_MASK.equals( value ) )
        {
            value = "";
        }

        return value;
    }

    @Override
    public void setClobString( PreparedStatement stmnt, int idx, String val,
            Column col ) throws SQLException
    {
        if ( isEmpty( val ) )
        {
            val = EMPTY_STRING_MASK;
        }

        super.setClobString( stmnt, idx, val, col );
    }
}
