/*
 * Factory for XMLDoc that adds the .xml extension to the shared base file name.
 */
package com.elronor.provisioning.runtime.chores.docgen;

public class XMLDocParams extends DocParams
{
    public Doc getDoc()
    {
        return new XMLDoc(this);
    }
    
    public String getFileName()
    {
         return super.getFileName() + ".xml";
    }
}
