package com.elronor.collaboration.webservice;

/**
 * A span of dates for a message query; either end may be left open (null).
 */
public class DateRange implements java.io.Serializable {

    private java.util.Calendar beginDate;
    private java.util.Calendar endDate;

    public DateRange() {
    }

    public java.util.Calendar getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(java.util.Calendar beginDate) {
        this.beginDate = beginDate;
    }

    public java.util.Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Calendar endDate) {
        this.endDate = endDate;
    }
}
