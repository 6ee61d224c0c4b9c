package com.elronor.tradingengine.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * 
 * Filter that accepts or rejects file names matching a set of wildcard patterns.
 * <p>
 * This class implements the FilenameFilter interface. The FilenameFilter implements the accept
 * method and defines the pass or fail filtering.
 * </p>
 * <p>
 * The constructor takes a string parameter which is used to internally build the regular expression
 * pattern.
 * </p>
 */

public class FileFilter implements FilenameFilter {

    /** used to determine if filtering will be inclusive or negated */
    private boolean negativeFilterOption;

    /** Used to collect pattern(s) to analyse files for a match */
    private ArrayList<String> patternExtracted;

    /** Logs diagnostic information to an assigned file */
    private static Logger logger = Logger.getLogger(FileFilter.class.getName());

    /**********************************************************************
     * Description: Constructor to assign values to required internal properties. Parse the
     * filterPattern passed in to split multiple file extension entries that are pipe delimited. Call
     * the private method to convert the file extension to a regular expression character set
     * </p>
     * @param filterPattern
     *            - the extension string passed in from the user's configuration settings.
     * @param negativeFilterOption
     *            - use rejection of acceptance
     *********************************************************************/
    public FileFilter(String filterPattern, boolean negativeFilterOption) {

        this.negativeFilterOption = negativeFilterOption;
        patternExtracted = new ArrayList<String>();

        String pattern = filterPattern;
        // Patterns are separated by pipes, so "*.txt|data?.csv" yields two patterns. A null
        // filterPattern throws NullPointerException here.
        String[] filterConditions = pattern.split("\\|");
        patternFormation(filterConditions);
    }

    /******************************************************************************************
     * Description: Method to build a regular expression pattern based on the expression passed in
     * by the user. The . is escaped, the * is converted to a .* character set and the ? to a .
     * character grouping.
     * </p>
     * @param filterConditions
     *            - The array of strings that will be used to compare against file names.
     ******************************************************************************************/
    private void patternFormation(String[] filterConditions) {

        for (String ext : filterConditions) {
            // The dot must be escaped before * becomes .*, otherwise the dot inserted for * would
            // be escaped too. For example, "*.txt" becomes ".*\.txt" and "a?.x" becomes "a.\.x".
            // Other regex characters such as + or ( pass through unchanged.
            ext = ext.replace(".", "\\.");
            ext = ext.replace("*", ".*");
            ext = ext.replace("?", ".");
            this.patternExtracted.add(ext);
        }
    }

    /**
     * Returns false as soon as any piece fails to compile as a regex. The match against a fixed
     * name only forces compilation, and its result is ignored.
     */
    public static boolean testPattern(String pattern) {
        FileFilter filter = new FileFilter(pattern, false);
        for (String pat : filter.patternExtracted) {
            try {
                // Junk file name
                Pattern.matches(pat, "test.txt");
            } catch (PatternSyntaxException pse) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * Interface method to determine if the file name matches the file pattern to accept or reject
     * a file name. Directories are always accepted.
     * </p>
     * @param dir
     *            - the directory in which the file was found.
     * 
     * @param fileName
     *            - the file being examined based on the directory passed in based by dir.
     * </p>
     * 
     * @return always a boolean to accept or reject a file.
     * 
     */
    @Override
    public boolean accept(File dir, String fileName) {
        // Directories pass regardless of the patterns or negation, so subdirectories always stay
        // in a listing.
        if (new File(dir, fileName).isDirectory()) {
            return true;
        }
        return this.accept(fileName);
    }

    /**
     * Determine if a file matches the regular expression. Only the file name is compared.
     * 
     * @param fileName
     *            name of file to analyze
     * @return true if the file is accepted by the pattern else false.
     */

    public boolean accept(String fileName) {
        for (String pattern : this.patternExtracted) {
            try {
                // The whole name must match, so "*.txt" does not match "a.txt.bak". Each pattern
                // is compiled again on every call.
                if (Pattern.matches(pattern, fileName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("The file " + fileName + " was "
                                        + (this.negativeFilterOption ? "ignored" : "accepted"));
                    }
                    return !this.negativeFilterOption;
                }
            } catch (PatternSyntaxException pse) {
                // A bad pattern is logged and skipped, and the remaining patterns are still tried.
                String error = "Unable to filter. Illegal pattern " + pattern;
                logger.error(error, pse);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("The file " + fileName + " was "
                            + (this.negativeFilterOption ? "accepted" : "ignored"));
        }
        // When no pattern matched, the name is accepted only if the filter is negated. An empty
        // filter string splits into one empty pattern, which matches only an empty name.
        return this.negativeFilterOption;
    }
}
