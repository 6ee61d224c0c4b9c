// EBICS replacement (no registry serves the original client library): a calendar date (year, month, day).
package de.businesslogics.bcs.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YYMMDD {

    private final long time;

    public YYMMDD(long time) {
        this.time = time;
    }

    public Date toDate() {
        return new Date(time);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}
