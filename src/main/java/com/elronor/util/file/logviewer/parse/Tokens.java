package com.elronor.util.file.logviewer.parse;

/**
 * The tokens of a parse pattern. A pattern names the parts of a log line with these tokens and
 * separates them with literal delimiters, e.g. "yyyy-MM-dd HH:mm:SS,sss [thread] level category - message".
 */
public interface Tokens {
    String YEAR = "yyyy";
    String MONTH = "MM";
    String DAY = "dd";
    String HOUR = "HH";
    String MINUTE = "mm";
    String SECOND = "SS";
    String MILLISECOND = "sss";
    String LEVEL = "level";
    String THREAD = "thread";
    String CATEGORY = "category";
    String MESSAGE = "message";
    /** A part of the line that is not shown; may occur more than once. */
    String UNUSED = "unused";
}
