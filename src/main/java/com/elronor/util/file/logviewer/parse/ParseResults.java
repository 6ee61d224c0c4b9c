/*
 * Collects one parsed file's entries in insertion order. It also keeps the distinct levels,
 * categories and threads seen, and the earliest and latest timestamps. Parser adds the entries one
 * by one, and ParserManager reads the sets and the range to update its filters.
 */
package com.elronor.util.file.logviewer.parse;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ParseResults {
    private LinkedList allLineData = new LinkedList();
    private HashSet levels = new HashSet();
    private HashSet categories = new HashSet();
    private HashSet threads = new HashSet();
    private Date start;
    private Date end;

    public void add(LineData lineData) {
        allLineData.add(lineData);
        levels.add(lineData.getLevel());
        categories.add(lineData.getCategory());
        threads.add(lineData.getThread());

        // start and end stay null until the first add, so an empty file leaves both null.
        if (start == null || start.compareTo(lineData.getDate()) > 0) {
        	start = lineData.getDate();
        }

        if (end == null || end.compareTo(lineData.getDate()) < 0) {
        	end = lineData.getDate();
        }
    }

    public Collection getLineData() {
        return allLineData;
    }

    public Set getCategories() {
        return categories;
    }

    public Set getLevels() {
        return levels;
    }

    public Set getThreads() {
        return threads;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
