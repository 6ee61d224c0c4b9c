package com.elronor.collaboration.webservice;

/**
 * One page of message query results and the number of pages the whole result takes.
 */
public class MessageQueryResponse implements java.io.Serializable {

    private RemoteMessage[] messages;
    private int pageCount;

    public MessageQueryResponse() {
    }

    public RemoteMessage[] getMessages() {
        return messages;
    }

    public void setMessages(RemoteMessage[] messages) {
        this.messages = messages;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
