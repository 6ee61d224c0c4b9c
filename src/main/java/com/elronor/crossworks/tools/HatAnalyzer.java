/*
 * Reads a text heap listing from the file named by the first argument, or from standard input, and
 * counts how many lines share each type and per-instance byte size. processLine pulls the type and
 * size out of each line and tallies them in the counts map under the key "type size". process then
 * splits each key back apart and prints a table with one row per pair plus a totals row.
 */
package com.elronor.crossworks.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("boxing")
public class HatAnalyzer {
	
	/**
	 * Key is the type, one space, then the size, e.g. "String 24"; the value is how many lines had
	 * that pair. process recovers both parts by splitting at the first space.
	 */
	HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private static final Logger logger = Logger.getLogger(HatAnalyzer.class.getName());

	public static void main(String[] args) {
		new HatAnalyzer().run(args);
	}
	
	private HatAnalyzer() {		
	}
	
	private void run(String[] args) {
		InputStream in = null;
		
		if (args == null || args.length < 1) {
			in = System.in;
			
		} else {
			try {
				in = new FileInputStream(args[0]);
			} catch (IOException e) {
				System.err.println("Unable to open input file " + args[0] + ": " + e);
				usage();
				// Exits with status 1 after printing usage, so process is never reached with a
				// null stream.
				System.exit(1);
			}
		}
		
		try {
			process(in);
		} catch (IOException e) {
			System.out.println("Unexpected error: " + e);

		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}
	
	private void process(InputStream in) throws IOException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		
		String line;
		while ((line = reader.readLine()) != null) {
			processLine(line);
		}
		
		int totalInstances = 0;
		int totalSize = 0;
		
		System.out.printf("%20s%12s%10s%12s%n", "Type", "Bytes/Inst", "Instances", "Total Bytes");
		// HashMap iteration order is undefined, so the rows come out in no particular order.
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			String key = entry.getKey();
			int spaceIndex = key.indexOf(' ');
			String type = key.substring(0, spaceIndex);
			int size = Integer.parseInt(key.substring(spaceIndex + 1));
			int count = entry.getValue();
			
			totalInstances += count;
			totalSize += size * count;
			
			System.out.printf("%20s%12d%10d%12d%n", type, size, count, size * count);
		}
		
		System.out.printf("%20s%12s%10d%12d%n", "Totals", "", totalInstances, totalSize);
	}
	
	private void processLine(String line) {
		
		// Lines shorter than five characters cannot hold a type, @ and size, and are skipped.
		if (line == null || line.length() < 5) {
			return;
		}

		int atIndex = -1;
		int periodIndex = -1;
		int spaceIndex = -1;
				
		String atSubstring = null;
		String type = null;
		
		// Lines starting with { or " are array or string contents, whose own text may contain @,
		// so the @ is found after the closing brace or quote.
		if (line.charAt(0) == '{') {
			type = "array_contents";
			atSubstring = "}@";
		} else if (line.charAt(0) == '"') {
			type = "string_contents";
			atSubstring = "\"@";
		}
		
		if (atSubstring != null) {
			atIndex = line.indexOf(atSubstring);
			if (atIndex < 0) {
				return;
			}
			// Moves from the closing character onto the @: for "\"ab\"@1f (24 bytes)" the quote is
			// found at 3 and atIndex becomes 4.
			atIndex++;
		} else {
			
			atIndex = line.indexOf('@');
			if (atIndex < 0) {
				return;
			}
			
			// Other lines take the text between the last period before the @ and the @ as the
			// type: "java.lang.String@1a2b (24 bytes)" gives "String".
			periodIndex = line.substring(0, atIndex).lastIndexOf('.');
			if (periodIndex < 0) {
				return;
			}
			
			type = line.substring(periodIndex + 1, atIndex);
		}

		// find the size
		line = line.substring(atIndex);
		int parenIndex = line.indexOf('(');
		if (parenIndex < 0) {
			return;
		}
		
		// The size is the text from just past the first ( to the next space: "@1a2b (24 bytes)"
		// gives 24. Text that is not a number makes parseInt throw NumberFormatException out of
		// process.
		spaceIndex = line.substring(parenIndex + 1).indexOf(' ');
		if (spaceIndex < 0) { 
			return;
		}
		
		int size = Integer.parseInt(line.substring(parenIndex + 1, parenIndex + 1 + spaceIndex));
		
		String key = type + ' ' + size;
		
		Integer count = counts.get(key);
		if (count == null) {
			count = 1;
		} else {
			count++;
		}
		counts.put(key, count);
	}
	
	
	void usage() {
		System.out.println("Usage: HatAnalyzer [< file>]");
	}
	
}
