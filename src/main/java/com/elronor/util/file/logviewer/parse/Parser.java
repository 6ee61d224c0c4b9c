/*
 * Splits a log file into LineData entries using every token and delimiter variant of one pattern.
 * Each line is tried against the variants in order, and a line that matches none is appended to
 * the previous entry's message as a continuation. An entry goes into ParseResults only once the
 * next line has been read, so continuation lines that follow can still join it.
 */
package com.elronor.util.file.logviewer.parse;

import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.List;

public class Parser implements Tokens {
	private List tokenLists;
	private List delimiterLists;

	public Parser(String pattern) {
        PatternParser patternParser = new PatternParser(pattern);
        this.tokenLists = patternParser.getTokenLists();
        this.delimiterLists = patternParser.getDelimiterLists();
	}

	public ParseResults parse(File file) throws IllegalArgumentException, IOException {
        LineNumberReader reader = null;
        
        try {
            ParseResults parseResults = new ParseResults();
            reader = new LineNumberReader(new FileReader(file));
            String line = reader.readLine();

            // Empty file
            if (line == null) {
                return parseResults;
            }

            // If the first line matches no variant, the IllegalArgumentException escapes parse and
            // the whole file is rejected for this pattern.
            LineData lastLineData = parseLine(file.getName(), line);

            do {
                line = reader.readLine();

                if (line == null) {
                    break;
                }

                // Blank lines are dropped rather than appended to the previous message.
                if (line.length() == 0) {
                    continue;
                }

                try {
                    LineData currentLineData = parseLine(file.getName(), line);
                    parseResults.add(lastLineData);
                    lastLineData = currentLineData;
                } catch (IllegalArgumentException e) {
                    lastLineData.appendToMessage("\n" + line);
                }
            } while (true);

            // Add the last item
            parseResults.add(lastLineData);
        
            return parseResults;
        } finally {
            IoUtil.close(reader);
        }
    }

    /**
     * PatternParser lists the full form first, so the first variant that both splits the line and
     * parses its date wins.
     */
    private LineData parseLine(String fileName, String line) throws IllegalArgumentException {
        for (int loop = 0; loop < tokenLists.size(); loop++) {
            try {
                return parseLine(fileName, line, (List) tokenLists.get(loop), (List) delimiterLists.get(loop));
            } catch (IllegalArgumentException e) {
                // Move onto the next one
            }
        }

        throw new IllegalArgumentException();
    }
    
    /**
     * Example with delimiters "-" and " ": for X-Y Z the first delimiter gives X, the second gives
     * Y, and the text after the last gives Z. A delimiter found right at startIndex yields an
     * empty field and consumes no token, which is how a delimiter at the start of the pattern is
     * skipped.
     */
    private LineData parseLine(String fileName, String line, List tokens, List delimiters) throws IllegalArgumentException {
        LineData lineData = new LineData(fileName, line);

        int tokenNum = 0;
        int startIndex = 0;

        for (Iterator i = delimiters.iterator(); i.hasNext();) {
        	String delimiter = (String) i.next();
            int endIndex = line.indexOf(delimiter, startIndex);

            // Make sure we found the next delimiter
            if (endIndex < 0) {
                throw new java.lang.IllegalArgumentException("Error parsing " + fileName + ": " + line);
            }

            // Add the token if it's not empty
            if (startIndex != endIndex) {
                lineData.add((String) tokens.get(tokenNum++), line.substring(startIndex, endIndex));
            }

            // Set the index for the next search 
            startIndex = endIndex + delimiter.length();
        }

        if (startIndex < line.length()) {
            lineData.add((String) tokens.get(tokenNum), line.substring(startIndex));
        }

        // Attempt to parse the date; a line that doesn't match is rejected here
        lineData.parseDate();
        
        return lineData;
    }
}
