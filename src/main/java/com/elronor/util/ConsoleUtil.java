package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides a set of useful utilities for use when interacting with
 * the console.
 */
public class ConsoleUtil
{
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ConsoleUtil.class.getName());


    /**
     * Presents a menu to the user.
     *
     * @param  title   The title to display to the user.
     * @param  prompt  The menu text to display to the user.
     * @param  choices An array containing the options for the user.
     * @return The array index corresponding to the user's selection.
     */
    public static int menu(String title, String prompt, String[] choices)
    {
        // The guard avoids building the choices string when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("title: " + title);
            logger.debug("prompt: " + prompt);
            logger.debug(StringUtil.toString(choices));
        }

        if (!StringUtil.isNullEmptyOrBlank(title))
            writeln(StringUtil.center(title, 79, "-"));

        // Repeats the prompt and the full list until a valid choice is read. choices must be
        // non-null and non-empty; with no choices, no response is ever in range.
        while (true)
        {
            if (!StringUtil.isNullEmptyOrBlank(prompt))
                writeln("-> " + prompt + ": ");

            // Choices are shown 1-based: index 0 is listed as "1.".
            for (int i = 0; i < choices.length; i++)
                writeln((i + 1) + ".  " + choices[i]);

            String rsp = readln();
            try
            {
                int rspNum = Integer.parseInt(rsp);
                // Converts the 1-based entry to an array index, so entering "3" returns 2.
                // Out-of-range numbers and non-numbers both fall through to the retry message.
                if (rspNum > 0 && rspNum <= choices.length)
                    return rspNum - 1;
            }
            catch (NumberFormatException e)
            {
            }

            writeln("*** Please enter a number between 1 and " + choices.length);
        }
    }

    /**
     * Presents a menu to the user.
     *
     * @param  prompt  The menu text to display to the user.
     * @param  choices An array containing the options for the user.
     * @return The array index corresponding to the user's selection.
     */
    public static int menu(String prompt, String[] choices)
    {
        return menu(null, prompt, choices);
    }

    /**
     * Prompts the user for a response.
     *
     * @param  prompt The text to display to the user.
     * @return The text entered by the user.
     */
    public static String prompt(String prompt)
    {
        // A blank or null prompt still shows the "-> " marker, so the user sees where to type.
        String msg = StringUtil.isNullEmptyOrBlank(prompt) ? "-> " : "-> " + prompt + ": ";
        logger.debug("prompt: " + msg);
        // write, not writeln, keeps the cursor on the prompt line.
        write(msg);
        return readln();
    }

    /**
     * Prompts the user for a response.
     *
     * @param  prompt          The text to display to the user.
     * @param  defaultResponse The default response to use if the user enters a blank line.
     * @return The text entered by the user.
     */
    public static String prompt(String prompt, String defaultResponse)
    {
        // With prompt "Port" and default "8080" the user sees "-> Port (blank for: 8080): ". A
        // blank or whitespace-only reply returns the default.
        String rsp = prompt(prompt + " (blank for: " + defaultResponse + ")");
        if (StringUtil.isNullEmptyOrBlank(rsp))
            return defaultResponse;
        return rsp;
    }

    /**
     * Prompts the user for a response on its own line.  This means the prompt
     * text is displayed on one line and the user responds on the next. This method
     * is useful for longer prompts that might otherwise wrap around the
     * console window edge if via the single line prompt function.
     *
     * @param  prompt The text to display to the user.
     * @return The text entered by the user.
     */
    public static String prompt2(String prompt)
    {
        if (!StringUtil.isNullEmptyOrBlank(prompt))
        {
            logger.debug("prompt: " + prompt);
            writeln(prompt);
        }
        // The prompt text sits on its own line, and the reply is typed after "-> " on the next.
        write("-> ");
        return readln();
    }

    /**
     * Prompts the user for a response on its own line.  This means the prompt
     * text is displayed on one line and the user responds on the next. This method
     * is useful for longer prompts that might otherwise wrap around the
     * console window edge if via the single line prompt function.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse The default response to use if the user enters a blank line.
     * @return The text entered by the user.
     */
    public static String prompt2(String prompt, String defaultResponse)
    {
        String rsp = prompt2(prompt + " (blank for: " + defaultResponse + ")");
        if (StringUtil.isNullEmptyOrBlank(rsp))
            return defaultResponse;
        return rsp;
    }

    /**
     * Prompts the user for a Y/N (boolean) response.
     *
     * @param  prompt The text to display to the user.  Accepts any lowercase
     *                or capitalization of the response (Y, y, YEs, Yes, etc.)
     * @return true indicates a "Y" response.
     *         false indicates a "N" response.
     */
    public static boolean promptBool(String prompt)
    {
        // This changes only the local parameter; the caller's string stays the same.
        prompt += " (Y/N)";
        while (true)
        {
            // readln never returns null, so toLowerCase is safe here. "YES", "Yes" and "y" all
            // match; anything else repeats the question.
            String rsp = prompt(prompt).toLowerCase();
            if (rsp.equals("y") || rsp.equals("yes"))
                return true;
            if (rsp.equals("n") || rsp.equals("no"))
                return false;
            writeln("*** I did not understand your response: " + rsp);
        }
    }

    /**
     * Prompts the user for a Y/N (boolean) response on its own line.  This
     * method is useful for longer prompts that might otherwise wrap around the
     * console window edge if via the single line prompt function.
     *
     * @param  prompt The text to display to the user.
     * @return Accepts any lowercase or capitalization of the response (Y, y, YEs, Yes, etc.)
     *         true indicates a "Y" response.
     *         false indicates a "N" response.
     */
    public static boolean promptBool2(String prompt)
    {
        prompt += " (Y/N)";
        while (true)
        {
            String rsp = prompt2(prompt).toLowerCase();
            if (rsp.equals("y") || rsp.equals("yes"))
                return true;
            if (rsp.equals("n") || rsp.equals("no"))
                return false;
            writeln("*** I did not understand your response: " + rsp);
        }
    }

    /**
     * Prompts the user for a Y/N (boolean) response.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse The default response to use if the user enters a blank line.
     * @return Accepts any lowercase or capitalization of the response (Y, y, YEs, Yes, etc.)
     *         true indicates a "Y" response.
     *         false indicates a "N" response.
     */
    public static boolean promptBool(String prompt, boolean defaultResponse)
    {
        prompt += " (Y/N - blank for " + (defaultResponse ? "Y" : "N") + ")";
        while (true)
        {
            String rsp = prompt(prompt).toLowerCase();
            // Blank is checked before Y/N, so an empty reply selects the default rather than
            // printing an error.
            if (StringUtil.isNullEmptyOrBlank(rsp))
                return defaultResponse;
            if (rsp.equals("y") || rsp.equals("yes"))
                return true;
            if (rsp.equals("n") || rsp.equals("no"))
                return false;
            writeln("*** I did not understand your response: " + rsp + ". Response must by Y or N.");
        }
    }

    /**
     * Prompts the user for a Y/N (boolean) response on its own line.  This
     * method is useful for longer prompts that might otherwise wrap around the
     * console window edge if via the single line prompt function.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse The default response to use if the user enters a blank line.
     * @return Accepts any lowercase or capitalization of the response (Y, y, YEs, Yes, etc.)
     *         true indicates a "Y" response.
     *         false indicates a "N" response.
     */
    public static boolean promptBool2(String prompt, boolean defaultResponse)
    {
        prompt += " (Y/N - blank for " + (defaultResponse ? "Y" : "N") + ")";
        while (true)
        {
            String rsp = prompt2(prompt).toLowerCase();
            if (StringUtil.isNullEmptyOrBlank(rsp))
                return defaultResponse;
            if (rsp.equals("y") || rsp.equals("yes"))
                return true;
            if (rsp.equals("n") || rsp.equals("no"))
                return false;
            writeln("*** I did not understand your response: " + rsp + ". Response must by Y or N.");
        }
    }

    /**
     * Prompts the user for an integer value.
     *
     * @param  prompt The text to display to the user.
     * @return The integer value entered by the user.
     */
    public static int promptInt(String prompt)
 {
         while (true)
         {
             String rsp = prompt(prompt);
             try
             {
                 // Values outside the int range, such as "3000000000", also throw
                 // NumberFormatException and lead to the question being asked again.
                 return Integer.parseInt(rsp);
             }
             catch (NumberFormatException e)
             {
                 writeln("*** Invalid response \"" + rsp + "\". Response must be a valid integer.");
             }
         }
     }

    /**
     * Prompts the user for an integer value.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse the default response for the prompt.
     * @return The integer value entered by the user or the default value
     *         if nothing was entered by the user..
     */
    public static int promptInt(String prompt, int defaultResponse)
    {
        while (true)
        {
            String rsp = prompt(prompt + " (blank for " + defaultResponse + ")");
            try
            {
                // A blank reply returns defaultResponse without parsing. Any other text must
                // parse, or the question repeats.
                if (StringUtil.isNullEmptyOrBlank(rsp))
                    return defaultResponse;
                return Integer.parseInt(rsp);
            }
            catch (NumberFormatException e)
            {
                writeln("*** Invalid response \"" + rsp + "\". Response must be a valid integer.");
            }
        }
    }

    /**
     * Prompts the user for a long integer value.
     *
     * @param  prompt The text to display to the user.
     * @return The long integer value entered by the user.
     */
    public static long promptLong(String prompt)
 {
         while (true)
         {
             String rsp = prompt(prompt);
             try
             {
                 return Long.parseLong(rsp);
             }
             catch (NumberFormatException e)
             {
                 writeln("*** Invalid response \"" + rsp + "\". Response must be a valid long integer.");
             }
         }
     }

    /**
     * Prompts the user for a long integer value.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse the default response for the prompt.
     * @return The long integer value entered by the user or the default value
     *         if nothing was entered by the user.
     */
    public static long promptLong(String prompt, long defaultResponse)
    {
        while (true)
        {
            String rsp = prompt(prompt + " (blank for " + defaultResponse + ")");
            try
            {
                if (StringUtil.isNullEmptyOrBlank(rsp))
                    return defaultResponse;
                return Long.parseLong(rsp);
            }
            catch (NumberFormatException e)
            {
                writeln("*** Invalid response \"" + rsp + "\". Response must be a valid long integer.");
            }
        }
    }

    /**
     * Prompts the user for a floating point number.
     *
     * @param  prompt The text to display to the user.
     * @return The floating point number entered by the user.
     */
    public static float promptFloat(String prompt)
    {
        while (true)
        {
            String rsp = prompt(prompt);
            try
            {
                // Float.parseFloat also accepts forms such as "NaN", "Infinity" and "1.5f", and
                // these are returned as parsed.
                return Float.parseFloat(rsp);
            }
            catch (NumberFormatException e)
            {
                writeln("*** Invalid response \"" + rsp + "\". Response must be a valid floating point number.");
            }
        }
    }

    /**
     * Prompts the user for a floating point number.
     *
     * @param  prompt The text to display to the user.
     * @param  defaultResponse the default response for the prompt.
     * @return The floating point number entered by the user or the default value
     *         if nothing was entered by the user.
     */
    public static float promptFloat(String prompt, float defaultResponse)
    {
        while (true)
        {
            String rsp = prompt(prompt + " (blank for " + defaultResponse + ")");
            try
            {
                if (StringUtil.isNullEmptyOrBlank(rsp))
                    return defaultResponse;
                return Float.parseFloat(rsp);
            }
            catch (NumberFormatException e)
            {
                writeln("*** Invalid response \"" + rsp + "\". Response must be a valid floating point number.");
            }
        }
    }

    /**
     * Writes a String to the console output.
     *
     * @param line The text to be written.
     */
    public static void write(String line)
    {
        System.out.print(line);
    }

    /**
     * Writes a String to the console output with a terminating new line.
     *
     * @param line The text to be written.
     */
    public static void writeln(String line)
    {
        System.out.println(line);
    }

    /**
     * Writes an array of Strings to the console output with a terminating new line.
     *
     * @param list The text to be written.
     */
    public static void write(String[] list)
    {
        // A null array prints nothing; otherwise each element goes on its own line.
        if (list == null)
            return;
        for (String aList : list)
        {
            writeln(aList);
        }
    }

    /** One reader for the whole run, so that answers given ahead (a script, a pipe) go to the prompts in turn. */
    private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    /** Set once the end of the console input has been read. */
    private static boolean endOfInput;

    /**
     * Reads a line from the console input. At the end of the input the first read gives a blank
     * line; a further read ends the JVM with status 1, as no answer can come any more.
     *
     * @return The line of text read from the console.
     */
    public static String readln()
    {
        String response = "";
        try
        {
            String line = in.readLine();
            // readLine returns null at end of input, and that case yields an empty string, so
            // callers never receive null. Surrounding whitespace is trimmed.
            if (line != null)
                response = line.trim();
            else if (endOfInput)
                throw new IOException("end of input");
            else
                endOfInput = true;

            String debugMsg = "".equals(response) ? "Read blank line from console" : "Read from console: " + (response == null ? "" : response);
            logger.debug(debugMsg);
            return response;
        }
        catch (IOException e)
        {
            logger.debug("Unable to read from console: " + e.toString());
            writeln("");
            writeln("*** Unable to read from console: " + e.getMessage());
            // A read failure ends the JVM with status 1. The return below exists only to satisfy
            // the compiler.
            System.exit(1);
            return response;
        }
    }
}
