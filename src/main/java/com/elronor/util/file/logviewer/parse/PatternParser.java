/*
 * Turns a log pattern string into parallel lists of field tokens and the delimiters between them,
 * one pair of lists per variant. Tokens are found by searching for fixed names, and the text
 * between them becomes delimiters. A '?' at one end of a delimiter marks the neighbouring token
 * optional. Each optional token doubles the variants, one with it and one without, and Parser
 * tries them in the order built here.
 */
package com.elronor.util.file.logviewer.parse;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class PatternParser {
    private String pattern;
    private LinkedList<String> allTokens;
    private LinkedList<String> allDelimiters;
    private LinkedList<Optionals> optionals = new LinkedList<>();
    private HashSet<Integer> optionalTokenIndices = new HashSet<>();
    private LinkedList<List<String>> tokenLists = new LinkedList<>();
    private LinkedList<List<String>> delimiterLists = new LinkedList<>();

	public PatternParser(String pattern) {
        this.pattern = pattern;
        setAllTokens();
        setAllDelimitersAndOptionals();
        buildLists();
        System.out.println("Pattern: " + pattern);
        System.out.println("Tokens: " + tokenLists);
        System.out.println("Delimiters: " + delimiterLists);
	}

    /**
     * Only the first occurrence of each name counts, except "unused", which may appear many times.
     * The TreeMap keyed by position puts the tokens in pattern order.
     */
    private void setAllTokens() {
        TreeMap<Integer, String> tokens = new TreeMap<>();
        checkToken("yyyy", tokens);
        checkToken("MM", tokens);
        checkToken("dd", tokens);
        checkToken("HH", tokens);
        checkToken("mm", tokens);
        checkToken("SS", tokens);
        checkToken("sss", tokens);
        checkToken("level", tokens);
        checkToken("thread", tokens);
        checkToken("category", tokens);
        checkToken("message", tokens);
        checkToken("unused", tokens);
        
        allTokens = new LinkedList<>(tokens.values());
    }

    private void checkToken(String token, TreeMap<Integer, String> tokens) {
    	int index = pattern.indexOf(token);
		
    	if (index >= 0) {
    		tokens.put(index, token);

            // Look for multiple unused, as a special case
            if ("unused".equals(token)) {
                do {
                    index = pattern.indexOf(token, index + 1);
                    if (index >= 0) {
                        tokens.put(index, token);
                    }
                } while (index >= 0);
            }
    	}
    }

	private void setAllDelimitersAndOptionals() {
        LinkedList<String> delimiters = new LinkedList<>();
		int startIndex = 0;

        // Text before the first token becomes a leading delimiter, while text after the last token
        // is not recorded.
        for (int loop = 0; loop < allTokens.size(); loop++) {
			String token = allTokens.get(loop);
			int endIndex = pattern.indexOf(token, startIndex);

			// Add the delimiter, if it's not empty
			if (startIndex != endIndex) {
	            int returnValue = checkDelimiter(delimiters, pattern.substring(startIndex, endIndex));

	            // Example: in "level thread? message" the delimiter "? " marks thread (token 1)
	            // optional and stores " " at delimiter index 1. In "level ?thread message" the
	            // delimiter " ?" marks thread optional with delimiter index 0.
	            if (returnValue < 0) {
	                // Leading ?: the preceding token is optional
                    optionals.add(new Optionals(loop - 1, delimiters.size() - 1));
	            } else if (returnValue > 0) {
	                // Trailing ?: the following token is optional
	                optionals.add(new Optionals(loop, delimiters.size() - 1));
	            }
			}

			// Set the index for the next search
			startIndex = endIndex + token.length();
		}

		allDelimiters = delimiters;
	}

    /**
     * Adds the delimiter to the list without its '?' marker. Returns -1 if it
     * starts with '?' (the preceding token is optional), 1 if it ends with '?'
     * (the following token is optional), 0 otherwise.
     */
    private int checkDelimiter(LinkedList<String> delimiters, String newDelimiter) {
        if (newDelimiter.startsWith("?")) {
            if (newDelimiter.endsWith("?")) {
                throw new java.lang.IllegalArgumentException();
            } else {
                delimiters.add(newDelimiter.substring(1));

                return -1;
            }
        } else if (newDelimiter.endsWith("?")) {
            delimiters.add(newDelimiter.substring(0, newDelimiter.length() - 1));

            return 1;
        } else {
            delimiters.add(newDelimiter);

            return 0;
        }
    }

    private void buildLists() {
        tokenLists.add(allTokens);
        delimiterLists.add(allDelimiters);
        
		// Walking the optionals from last to first keeps their indices valid, since removing a
		// later position never shifts an earlier one. Each pass adds a copy of every list gathered
		// so far, minus that token and delimiter, so n optionals give 2 to the power n variants
		// with the full form first.
		for (int loop = optionals.size() - 1; loop >= 0; loop--) {
            Optionals optional = optionals.get(loop);
			LinkedList copyOfTokenLists = (LinkedList) tokenLists.clone();

			for (int tokenLoop = 0; tokenLoop < copyOfTokenLists.size(); tokenLoop++) {
				LinkedList tokenList = (LinkedList) ((LinkedList) copyOfTokenLists.get(tokenLoop)).clone();
				tokenList.remove(optional.tokenIndex);
				tokenLists.add(tokenList);
			}

			LinkedList copyOfDelimiterLists = (LinkedList) delimiterLists.clone();

			for (int delimiterLoop = 0; delimiterLoop < copyOfDelimiterLists.size(); delimiterLoop++) {
				LinkedList delimiterList = (LinkedList) ((LinkedList) copyOfDelimiterLists.get(delimiterLoop)).clone();
				delimiterList.remove(optional.delimiterIndex);
				delimiterLists.add(delimiterList);
			}
		}
	}

    public LinkedList getTokenLists() {
        return tokenLists;
    }

    public LinkedList getDelimiterLists() {
        return delimiterLists;
    }

    /**
     * Pairs an optional token's position with the delimiter removed along with it; marking the
     * same token optional twice throws IllegalArgumentException.
     */
    private class Optionals {
        int tokenIndex;
        int delimiterIndex;
        
        Optionals(int tokenIndex, int delimiterIndex) {
            if (!optionalTokenIndices.add(tokenIndex)) {
                throw new java.lang.IllegalArgumentException();
            }

            this.tokenIndex = tokenIndex;
            this.delimiterIndex = delimiterIndex;
        }
    }
}
