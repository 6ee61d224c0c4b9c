/*
 * Reads a directory listing from a file or standard input and prints, for each run of consecutive
 * lines sharing a date, how many CRL files appeared and their total size. Lines are parsed by
 * token position, and the current date, count and size are kept in fields between lines. A final
 * flush after the last line prints the last group.
 */
package com.elronor.crossworks.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CrlDirectory
{
    private String currentDate = null;
    private long currentSize = 0;
    private int currentCount = 0;

    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.tools.CrlDirectory");

    /**
     * Prints the count and total size of the CRL files per date found in a directory listing.
     *
     * @param args args[0]:  listing file name
     */
    public static void main(String[] args)
    {
       new CrlDirectory().run(args);
    }

    private CrlDirectory() {}
    
    private void run(String[] args)
    {
        InputStream in = null;

        // With no argument the listing is read from standard input, which is also closed in the
        // finally block.
        if (args == null || args.length < 1) in = System.in;
        else
        {
            try
            {
                in = new FileInputStream(args[0]);
            }
            catch (IOException e)
            {
                System.err.println("Unable to open input file " + args[0] + ": " + e);
                usage();
                System.exit(1);
            }
        }

        try
        {
            process(in);
        }
        catch (IOException e)
        {
            System.out.println("Unexpected error: " + e);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e) {}
        }
    }

    private void process(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String line;
        while ((line = reader.readLine()) != null)
            processLine(line);

        // The group still open when input ends has not been printed by processLine, so it is
        // flushed here. Empty input prints nothing.
        if (currentCount != 0)
            System.out.printf("%-11s %5d CRLs  %10d bytes%n", currentDate, currentCount, currentSize);
    }

    /**
     * Expects whitespace-separated columns with the size at token 5, a date spread over tokens 6
     * to 8, and the file name at token 9. Lines with fewer than 9 tokens, a non-numeric size, or a
     * name not ending in ".crl" are skipped, and tokens past the ninth are ignored.
     */
    private void processLine(String line)
    {
        long size = 0;
        String date = null;
        String file = null;

        StringTokenizer tokenizer = new StringTokenizer(line);

        int i= 0;
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();

            switch (++i)
            {
                case 5:     try { size = Long.parseLong(token); } catch (NumberFormatException e) { return; }   break;
                case 6:     date = token;                                                                       break;
                // A one-character day gets two spaces so that day "5" lines up with day "15".
                case 7:     date = date + ((token.length()==1)?"  ":" ") + token;                               break;
                // A token containing ':' is a time of day and is dropped. Any other token is
                // appended to the date.
                case 8:     if (token.indexOf(':') < 0) date = date + " " + token;                              break;
                case 9:     file = token;                                                                       break;
            }
        }

        if (i < 9)                                                             return;
        // Requires at least one character before the extension, so a bare ".crl" is skipped.
        if (file.length() <= 4)                                                return;
        if (!file.toLowerCase().endsWith(".crl"))                              return;

        // Totals are grouped by consecutive runs only: a date that reappears after a different
        // date starts a new group and prints a second line.
        if (!date.equals(currentDate))
        {
            if (currentDate != null)
                System.out.printf("%-11s %5d CRLs  %10d bytes%n", currentDate, currentCount, currentSize);

            currentDate = date;
            currentCount = 0;
            currentSize = 0;
        }

        currentCount++;
        currentSize += size;
    }

    void usage()
    {
        System.out.println("Usage: CrlDirectory [< file>]");
    }
}
