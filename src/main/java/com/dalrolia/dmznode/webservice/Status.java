package com.dalrolia.dmznode.webservice;

/**
 * The status of a DMZ node as the DMZ node service reports it.
 */
public class Status implements java.io.Serializable
{
    private String status;

    public Status()
    {
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
