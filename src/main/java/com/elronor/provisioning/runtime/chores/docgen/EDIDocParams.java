/*
 * Holds the EDI-specific settings on top of the shared DocParams fields and acts as the factory
 * for EDIDoc, which reads these package-private fields directly. Setting inputFileTemplate
 * switches EDIDoc from generated output to template rewriting.
 */
package com.elronor.provisioning.runtime.chores.docgen;

import java.io.File;

public class EDIDocParams extends DocParams
{
    /**
     * EDIDoc zero-pads this to nine chars for the document, while getFileName uses it unpadded.
     */
    String startingControlId;
    //if rather than generating an EDI document we use a given file
    //to get stuff from
    String inputTemplate;
    /**
     * When non-null, EDIDoc reads and rewrites this file instead of generating content.
     */
    File inputFileTemplate;

    public String getStartingControlId()
    {
        return startingControlId;
    }
    
    public void setStartingControlId(String startingControlId)
    {
        this.startingControlId = startingControlId;
    }

    public String getInputTemplate()
    {
        return inputTemplate;
    }

    public void setInputTemplate(String inputTemplate)
    {
        this.inputTemplate = inputTemplate;
    }

    public File getInputFileTemplate()
    {
        return inputFileTemplate;
    }

    public void setInputFileTemplate(File inputFileTemplate)
    {
        this.inputFileTemplate = inputFileTemplate;
    }

    /**
     * Each call returns a new EDIDoc, so its header alternation starts over with ST_HEADER_A.
     */
    public Doc getDoc()
    {
        return new EDIDoc(this);
    }
    
    public String getFileName()
    {
        // Example: if the base name is "doc" and the control id is "42", the result is
        // "doc_42.edi".
        return super.getFileName() + "_" + getStartingControlId() + ".edi";
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append(", startingControlId=").append(startingControlId);
        // Optional fields appear in the text only when set.
        if (inputTemplate != null)
            buf.append(", inputTemplate=").append(inputTemplate);
        if (inputFileTemplate != null)
            buf.append(", inputFileTemplate=").append(inputFileTemplate);
        
        return buf.toString();
    }
}
