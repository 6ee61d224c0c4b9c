/*
 * Date subclass that adds only constructors, including one copying another Date's time.
 */
package com.elronor.alerts;

import java.util.Date;

public class SentinelTime extends Date {
    public SentinelTime() {
    }

    public SentinelTime(final long date) {
        super(date);
    }

    public SentinelTime(final Date date) {
        super(date.getTime());
    }
}
