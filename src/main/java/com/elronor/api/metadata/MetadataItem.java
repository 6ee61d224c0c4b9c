/*
 * A named metadata entry whose name and string value are both settable.
 */
package com.elronor.api.metadata;

public interface MetadataItem  {

    public String getName();
    public void setName(String name);

    public String getValue();
    public void setValue(String value);
    
}
