package com.elronor.collaboration.webservice;

/**
 * A message query: the criteria, the page to start from (1 is the first) and the page size (0 for the service's maximum).
 */
public class MessageQueryRequest implements java.io.Serializable {

    private MessageQueryInfo queryInfo;
    private int fromPage;
    private int maxResults;

    public MessageQueryRequest() {
    }

    public MessageQueryInfo getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(MessageQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    public int getFromPage() {
        return fromPage;
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
