/*
 * A serializable bean for one state a message passed through, holding its name, backup file name,
 * content size, transition time and exchange point URL. The public no-argument constructor and a
 * getter and setter pair for each field let it be filled field by field after construction.
 */
package com.elronor.collaboration.webservice;

/**
 * One state a message went through, as the message query service returns it.
 */
public class RemoteMessageState implements java.io.Serializable {

    private String name;
    private String backupFilename;
    /**
     * Stays 0 until setContentSize is called.
     */
    private long contentSize;
    /**
     * The setter stores this same Calendar object and the getter returns it, so a later change to
     * that object changes this state's time too.
     */
    private java.util.Calendar transitionTime;
    private String exchangePointUrl;

    public RemoteMessageState() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackupFilename() {
        return backupFilename;
    }

    public void setBackupFilename(String backupFilename) {
        this.backupFilename = backupFilename;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public java.util.Calendar getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(java.util.Calendar transitionTime) {
        this.transitionTime = transitionTime;
    }

    public String getExchangePointUrl() {
        return exchangePointUrl;
    }

    public void setExchangePointUrl(String exchangePointUrl) {
        this.exchangePointUrl = exchangePointUrl;
    }
}
