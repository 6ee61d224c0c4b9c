/*
 * Adjusts Derby null binding so that a parameter given the generic OTHER type is bound as null
 * using the type the statement reports.
 */
package com.elronor.persistence.providers.jpa.openjpa.dict;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.openjpa.jdbc.schema.Column;
import org.apache.openjpa.jdbc.sql.DerbyDictionary;

/**
 * Custom dictionary for Derby with Interchange.
 */
public class InterchangeDerbyDictionary extends DerbyDictionary
{
    @Override
    public void setNull( PreparedStatement stmnt, int idx, int colType,
            Column col ) throws SQLException
    {
        // Any other type code goes straight to the superclass unchanged.
        if ( colType == Types.OTHER )
        {
            // Asks the prepared statement's parameter metadata for the declared type at this
            // index.
            colType = stmnt.getParameterMetaData().getParameterType( idx );
        }
        super.setNull( stmnt, idx, colType, col );
    }
}
