/*
 * Orders metadata profiles by name, ignoring case. Null profiles sort last, and so do profiles
 * whose name is null.
 */
package com.elronor.collaboration.messagingprofile;

import java.io.Serializable;
import java.util.Comparator;

public class MetadataProfileComparator implements Serializable, Comparator<MetadataProfile> {

 
  public MetadataProfileComparator() { }
  
  public int compare(MetadataProfile mp1, MetadataProfile mp2) {
    if ( mp1 == mp2 )  return 0;
    if ( mp1 == null )  return 1;
    if ( mp2 == null )  return -1;
    // Profiles that are equal compare as 0 even when their names differ.
    if ( mp1.equals( mp2 ) )  return 0;
    
    if ( mp1.getName() == null )  return mp2.getName() == null ? 0 : 1;
    if ( mp2.getName() == null )  return -1;
    
    return mp1.getName().compareToIgnoreCase( mp2.getName() );
  }
}
