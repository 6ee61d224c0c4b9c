// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): an
// X.400 date and time, YYMMDD HHMMSS and a GMT deviation +|-HHMM.
package com.dalrolia.x435api;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime implements Serializable {
    private final String date;
    private final String time;
    private final String gmtDev;

    public DateTime(String date, String time, String gmtDev) throws X435ApiException {
        if (date == null || !date.matches("\\d\\d(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])")) {
            throw new X435ApiException("Invalid date (YYMMDD): " + date);
        }
        if (time == null || !time.matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d")) {
            throw new X435ApiException("Invalid time (HHMMSS): " + time);
        }
        if (gmtDev == null || !gmtDev.matches("[+-]([01]\\d|2[0-3])[0-5]\\d")) {
            throw new X435ApiException("Invalid GMT deviation (+|-HHMM): " + gmtDev);
        }
        this.date = date;
        this.time = time;
        this.gmtDev = gmtDev;
    }

    public static DateTime now() {
        String[] parts = new SimpleDateFormat("yyMMdd HHmmss Z").format(new Date()).split(" ");
        try {
            return new DateTime(parts[0], parts[1], parts[2]);
        } catch (X435ApiException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getGmtDev() {
        return gmtDev;
    }

    public String toString() {
        return date + " " + time + " " + gmtDev;
    }
}
