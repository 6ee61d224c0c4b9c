/*
 * Holds the fields split out of one log line and turns its date and time pieces into a Date.
 * Parser feeds each field through add, keyed by a pattern token, and then calls parseDate.
 * parseDate joins the date pieces and parses them with a SimpleDateFormat built from their widths
 * and cached per file name. Entries order, compare equal and hash by that Date alone, so two lines
 * with the same timestamp count as equal.
 */
package com.elronor.util.file.logviewer.parse;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.WeakHashMap;

public class LineData implements Comparable<LineData> {
    /**
     * Shared by all instances and keyed only by file name, so the pattern built from the field
     * widths of the first entry parsed for a file is reused for every later entry carrying that
     * name.
     */
    private static WeakHashMap<String, SimpleDateFormat> dateParsers = new WeakHashMap<>();
    private String fileName;
    /**
     * Date pieces default to empty, so a token the pattern lacks adds nothing to the joined date
     * string or to the parser pattern.
     */
    private String year = "";
    private String month = "";
    private String day = "";
    private String hour = "";
    private String minute = "";
    private String second = "";
    private String millis = "";

    private String level = "";
    private String thread = "";
    private String category = "";
    private String message = "";

    private Date date;
    private String line;
    
    LineData(String fileName, String line) {
        this.fileName = fileName;
        this.line = line;
    }

    /**
     * Maps a pattern token name to its field; "SS" holds seconds and "sss" milliseconds. The
     * "unused" token lets a pattern skip text, and any other name throws IllegalArgumentException.
     */
    void add(String token, String value) {
        if (token.equals("yyyy")) {
            year = value;
        } else if (token.equals("MM")) {
            month = value;
        } else if (token.equals("dd")) {
            day = value;
        } else if (token.equals("HH")) {
            hour = value;
        } else if (token.equals("mm")) {
            minute = value;
        } else if (token.equals("SS")) {
            second = value;
        } else if (token.equals("sss")) {
            millis = value;
        } else if (token.equals("level")) {
            level = value;
        } else if (token.equals("thread")) {
            thread = value;
        } else if (token.equals("category")) {
            category = value;
        } else if (token.equals("message")) {
            message = value;
        } else if (token.equals("unused")) {
            // do nothing
        } else {
            throw new IllegalArgumentException("Invalid token:" + token + "(=" + value + ")");
        }
    }
    
    public String getFilename() {
        return fileName;
    }

    public String getLine() {
        return line;
    }

    /**
     * Parses lazily the first time the date is needed, if parseDate has not already run.
     */
    public Date getDate() {
        if (date == null) {
            parseDate();
        }

        return date;
    }
    
    /**
     * The date must consume the whole joined string. SimpleDateFormat.parse stops early on a
     * mismatch and leaves the index short, and that is turned into IllegalArgumentException so
     * Parser rejects the line for this token list.
     */
    public void parseDate() {
		ParsePosition parsePosition = new ParsePosition(0);
        String dateString = getDateString();
		date = getDateParser().parse(dateString, parsePosition);

		// If the parsePosition's index is not equal to the dateString.length(),
		// then this line couldn't be matched to this list of tokens and
		// delimiters, so throw an exception.
		if (parsePosition.getIndex() != dateString.length()) {
			throw new IllegalArgumentException();
		}    	
    }
    
    public String getLevel() {
        return level;
    }

    public String getThread() {
        return thread;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Compares timestamps only; equals and hashCode below follow the same rule, so they stay
     * consistent with this ordering.
     */
    public int compareTo(LineData o) {
        Date thatDate = o.getDate();
        
        return getDate().compareTo(thatDate);
    }

    public boolean equals(Object o) {
    	if (o == null || !(o instanceof LineData)) {
    		return false;
    	}
    	
    	return compareTo((LineData) o) == 0;
    }

    public int hashCode() {
        Date thisDate = getDate();

        return thisDate == null ? 0 : thisDate.hashCode();
    }
    
	/**
	 * Joins the pieces with no separators, in the same order in which getDateParser emits the
	 * pattern letters.
	 */
	private String getDateString() {
		StringBuilder dateString = new StringBuilder(year);
		dateString.append(month);
		dateString.append(day);
		dateString.append(hour);
		dateString.append(minute);
		dateString.append(second);
		dateString.append(millis);

		return dateString.toString();
	}

    /**
     * Repeats each pattern letter as many times as its field has characters. Widths 4,2,2,2,2,2,3
     * give yyyyMMddHHmmssSSS, and an empty field contributes no letters.
     */
    private SimpleDateFormat getDateParser() {
        SimpleDateFormat dateParser = dateParsers.get(fileName);

        if (dateParser == null) {
            StringBuilder pattern = new StringBuilder();

            append(pattern, 'y', year.length());
            append(pattern, 'M', month.length());
            append(pattern, 'd', day.length());
            append(pattern, 'H', hour.length());
            append(pattern, 'm', minute.length());
            append(pattern, 's', second.length());
            append(pattern, 'S', millis.length());

            dateParser = new SimpleDateFormat(pattern.toString());
            
            dateParsers.put(fileName, dateParser);
        }

        return dateParser;
    }

    private void append(StringBuilder buffer, char character, int count) {
        for (int loop = 0; loop < count; loop++) {
            buffer.append(character);
        }
    }
    
    /**
     * Continuation lines that match no pattern are attached here, each preceded by a newline, to
     * the message and to the entry's text that the preview's Save writes.
     */
    public void appendToMessage(String moreMessage) {
        message += moreMessage;
        line += moreMessage;
    }

    public String toString() {
        return getDate() + " " + getLevel() + " " + getThread() + " " + getCategory() + " " + getMessage();
    }
}
