/*
 * Cluster message that copies a routing id's value and type into strings and, when executed, asks
 * the party manager to remove the matching cache entry.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

public class RemovePartyFromCacheMessage extends com.dalrolia.cluster.messaging.Message
{
  private String routingId;
  private String routingIdType;
  
  public RemovePartyFromCacheMessage(RoutingId routingId)
  {
    this.routingId = routingId.getId();
    this.routingIdType = routingId.getType();
  }
  
  public void execute()
  {
    PartyManagerFactory.getPartyManager().removeFromCache(routingId, routingIdType);
  }
}
