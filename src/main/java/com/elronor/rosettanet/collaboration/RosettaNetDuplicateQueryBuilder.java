/*
 * Narrows the base duplicate-message query for RosettaNet. Beyond the MessageTrackingId metadata
 * and the process type and version given to the parent, a match must also have a CustomData row
 * named PipInstanceId holding this message's PipInstanceId value.
 */
package com.elronor.rosettanet.collaboration;

import com.elronor.collaboration.DuplicateQueryBuilder;
import com.elronor.collaboration.Message;

import java.util.List;

public class RosettaNetDuplicateQueryBuilder
    extends DuplicateQueryBuilder
{
    public RosettaNetDuplicateQueryBuilder( Message message, RosettaNet bp )
    {
        super( message, message.getMetadata( "MessageTrackingId" ),
                bp.getType(), bp.getVersion() );
    }

    @Override
    protected void appendFrom( StringBuffer sb )
    {
        super.appendFrom( sb );
        sb.append( ", CustomData c" );
    }

    @Override
    protected void appendWhere( StringBuffer sb )
    {
        super.appendWhere( sb );
        // Joins alias c to the message alias m of the base query. The two placeholders take the
        // last two values added in buildParameterList, so their order must stay paired.
        sb.append( " AND m.OID=c.MessageOID" );
        sb.append( " AND c.Name=?" );
        sb.append( " AND c.DataValue=?" );
    }

    @Override
    protected List buildParameterList()
    {
        List list = super.buildParameterList();
        list.add( "PipInstanceId" );
        list.add( getMessage().getMetadata( "PipInstanceId" ) );
        return list;
    }
}
