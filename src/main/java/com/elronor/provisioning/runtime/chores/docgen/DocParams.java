package com.elronor.provisioning.runtime.chores.docgen;

/**
 * Parameters common to the generated test documents: sender and receiver routing ids and the
 * size in kilobytes. Subclasses pick the document type and the file name extension.
 */
public abstract class DocParams
{
    String sender;
    String receiver;
    String sizeInKbytes;

    public abstract Doc getDoc();

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public void setReceiver(String receiver)
    {
        this.receiver = receiver;
    }

    public void setSizeInKbytes(String sizeInKbytes)
    {
        this.sizeInKbytes = sizeInKbytes;
    }

    /**
     * The base name, without extension, like this: TestDocument_sender_to_receiver
     */
    public String getFileName()
    {
        return "TestDocument_" + sender + "_to_" + receiver;
    }

    public String toString()
    {
        return "sender=" + sender + ", receiver=" + receiver + ", sizeInKbytes=" + sizeInKbytes;
    }
}
