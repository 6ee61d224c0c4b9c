package com.elronor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte-wise conversion between EBCDIC and ASCII using two fixed lookup tables, plus a command line
 * front end.
 */
public class CharacterConvert { 
    private final static int NORMAL_EXIT_CODE = 0;
    private final static int ERROR_EXIT_CODE = 1;
    private final static String ASCII_TO_EBCDIC_OPT = "-a2e";
    private final static String EBCDIC_TO_ASCII_OPT = "-e2a";

    /** The ebcdicToAscii conversion array. */
     static final private int[] EBCDIC_TO_ASCII =
        {
            0, 1, 2, 3, 32, 9, 32, 127, 32, 32, 32, 11, 12, 13, 14, 15, 16, 17, 18, 19, 32, 10, 8, 32, 24, 25, 32, 32, 32, 29, 30, 31, 32,
            32, 28, 32, 32, 10, 23, 27, 32, 32, 32, 32, 32, 5, 6, 7, 32, 32, 22, 32, 32, 32, 32, 4, 32, 32, 32, 32, 20, 21, 32, 26, 32, 32,
            131, 132, 133, 160, 198, 134, 135, 164, 189, 46, 60, 40, 43, 124, 38, 130, 136, 137, 138, 161, 140, 139, 141, 225, 33, 36, 42,
            41, 59, 170, 45, 47, 182, 142, 183, 181, 199, 143, 128, 165, 221, 44, 37, 95, 62, 63, 155, 144, 210, 211, 212, 214, 215, 216,
            222, 96, 58, 35, 64, 39, 61, 34, 157, 97, 98, 99, 100, 101, 102, 103, 104, 105, 174, 175, 208, 236, 231, 241, 248, 106, 107,
            108, 109, 110, 111, 112, 113, 114, 166, 167, 145, 247, 146, 207, 230, 126, 115, 116, 117, 118, 119, 120, 121, 122, 173, 168,
            209, 237, 232, 169, 94, 156, 190, 250, 184, 21, 20, 172, 171, 243, 91, 93, 238, 249, 239, 158, 123, 65, 66, 67, 68, 69, 70,
            71, 72, 73, 240, 147, 148, 149, 162, 228, 125, 74, 75, 76, 77, 78, 79, 80, 81, 82, 251, 150, 129, 151, 163, 152, 92, 246, 83,
            84, 85, 86, 87, 88, 89, 90, 252, 226, 153, 227, 224, 229, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 253, 234, 154, 235, 233,
            255 };

    /** The asciiToEbcdic conversion array. */
     static final private int[] ASCII_TO_EBCDIC =
        {
            0, 1, 2, 3, 55, 45, 46, 47, 22, 5, 37, 11, 12, 13, 14, 15, 16, 17, 18, 19, 60, 61, 50, 38, 24, 25, 63, 39, 34, 29, 30, 31, 64,
            90, 127, 123, 91, 108, 80, 125, 77, 93, 92, 78, 107, 96, 75, 97, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 122, 94,
            76, 126, 110, 111, 124, 193, 194, 195, 196, 197, 198, 199, 200, 201, 209, 210, 211, 212, 213, 214, 215, 216, 217, 226, 227,
            228, 229, 230, 231, 232, 233, 186, 224, 187, 176, 109, 121, 129, 130, 131, 132, 133, 134, 135, 136, 137, 145, 146, 147, 148,
            149, 150, 151, 152, 153, 162, 163, 164, 165, 166, 167, 168, 169, 192, 79, 208, 161, 7, 104, 220, 81, 66, 67, 68, 71, 72, 82,
            83, 84, 87, 86, 88, 99, 103, 113, 156, 158, 203, 204, 205, 219, 221, 223, 236, 252, 112, 177, 128, 191, 64, 69, 85, 238, 222,
            73, 105, 154, 155, 171, 175, 95, 184, 183, 170, 138, 139, 64, 64, 64, 64, 64, 101, 98, 100, 180, 64, 64, 64, 64, 74, 178, 64,
            64, 64, 64, 64, 64, 64, 70, 102, 64, 64, 64, 64, 64, 64, 64, 159, 140, 172, 114, 115, 116, 137, 117, 118, 119, 64, 64, 64,
            64, 106, 120, 64, 238, 89, 235, 237, 207, 239, 160, 142, 174, 254, 251, 253, 141, 173, 188, 190, 202, 143, 64, 185, 182, 181,
            225, 157, 144, 189, 179, 218, 234, 250, 64, 64 };

    /**
   * Returns the ascii code page conversion of the ebcdic code page character.
   * 
   * @param ebcdicChar The ebcdic code page character to convert.
   * @return            The ascii code page conversion of the ebcdic character,
   *                    or -1 if the character is outside the table.
   */
    static public final int ebcdicToAscii(int ebcdicChar) {
      // Any int inside the table bounds maps through the table. Negative values and values past
      // the end give -1.
      if(ebcdicChar >= 0 && ebcdicChar < EBCDIC_TO_ASCII.length) {
        return EBCDIC_TO_ASCII[ebcdicChar];
      } else {
          return -1;
      } //end if.
    }

    /**
     * Reads from this InputStream which is either a file or network
     * stream in EBCDIC format and writes the ASCII conversion representation of
     * the input on the output stream. This method lets the user pass the
     * InputStream as a reference.
     *
     * @param is The InputStream in EBCDIC format.
     * @param os   The OutputStream in response to the conversion.
     * @exception  IOException if reading
     * from <code>is</code> or writing to <code>os</code> fails
     */
    static public void ebcdicToAscii(InputStream is, OutputStream os) throws IOException {
       // Reads one byte at a time, so callers should pass buffered streams as convertFile does.
       // Each value read is 0 to 255 and is written as one output byte.
       while(true) {
        int c = is.read();

        /* Determine if the end of stream has been reached. */
        if(-1 == c) {
          return;
        } //end if.

        os.write(ebcdicToAscii(c));
      } //end while (true).
    }



    /**
     * Returns the EBCDIC code page conversion of the ASCII code page character.
     *
     * @param asciiChar The ASCII code page character to convert.
     * @return            The EBCDIC code page conversion of the ASCII character,
     *                    or -1 if the character is outside the table.
     */
    static public final int asciiToEbcdic(int asciiChar) {
      if(asciiChar >= 0 && asciiChar < ASCII_TO_EBCDIC.length) {
        return ASCII_TO_EBCDIC[asciiChar];
      } else {
          return -1;
      } //end if.
    }

    /**
     * Reads from this InputStream which is either a file or network
     * stream in ASCII format and writes the EBCDIC conversion representation of
     * the input on the output stream. This method lets the user pass the
     * InputStream as a reference.
     *
     * @param is The InputStream in ASCII format.
     * @param os   The OutputStream in response to the conversion.
     * @exception  IOException if reading
     * from <code>is</code> or writing to <code>os</code> fails
     */
    static public void asciiToEbcdic(InputStream is, OutputStream os) throws IOException {
       // Same byte-by-byte loop as ebcdicToAscii, using the opposite table.
       while(true) {
        int c = is.read();

        /* Determine if the end of stream has been reached. */
        if(-1 == c) {
            return;
        } //end if.

        os.write(asciiToEbcdic(c));
      } //end while (true).
    }

    static private void convertFile(String inPath, String outPath, boolean asciiToEbcdic) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // errorExit ends the process, so past this check the input file exists.
        if(!(new File(inPath).exists())) {
            errorExit("Input file not found: " + inPath);
        } //end if.

        try {
            bis = new BufferedInputStream(new FileInputStream(inPath));
            // Opening the output creates the file, or truncates an existing one, before any
            // conversion has run.
            bos = new BufferedOutputStream(new FileOutputStream(outPath));
        } catch(FileNotFoundException fnfe) {
            // Exits here, so bis and bos are both non-null in the finally below.
            errorExit(fnfe.toString());
        } //end try.

        try {
            if(asciiToEbcdic) {
                prt("Converting " + inPath + " from ASCII to EBCDIC");
                CharacterConvert.asciiToEbcdic(bis, bos);
              }
              else {
                prt("Converting " + inPath + "from EBCDIC to ASCII");
                CharacterConvert.ebcdicToAscii(bis, bos);
            } //end if.
        } catch(IOException ioe) {
            errorExit("Error converting " + inPath + " to " + outPath + ": " + ioe.toString());
        } finally {
            // Closing bos flushes its buffer. Without it the tail of the output would be lost.
            try {
                bis.close();
                bos.close();
            } catch(IOException ioe) {
                errorExit("Error closing input or output file: " + ioe.toString());
            }
            prt("Output written to: " + outPath);
        } //end try.
    }

    /**
     * Never returns, because the process always ends with ERROR_EXIT_CODE. A null message exits
     * without printing.
     */
    static private void errorExit(String msg) {
        if(null != msg) {
            prt(msg);
        } //end if.

        System.exit(ERROR_EXIT_CODE);
    }

    /**
     * Prints usage and exits with NORMAL_EXIT_CODE, so callers never continue past it.
     */
    static private void help() {
        prt("CharacterConvert command line utilities");
        prt("\nOptions:\n");
        prt(ASCII_TO_EBCDIC_OPT + " inFile outFile");
        prt("    Convert inFile from ASCII to EBCDIC and write to outFile");
        prt(EBCDIC_TO_ASCII_OPT + " inFile outFile");
        prt("    Convert inFile from EBCDIC to ASCII and write to outFile");
        System.exit(NORMAL_EXIT_CODE);
    }

  /*
   * The purpose of this method is to determine if the byte passed in
   * is a legal printable ascii character.  32 is space and 126 is 
   * the tilde character.  Anything outside of this range is non
   * printable.  See ASCII chart for reference.
   */
    static public final boolean isPrintableAscii(int intCh) {
      // The range 32 to 126 is inclusive: 32 and 126 are printable, 31 and 127 are not.
      return (intCh >= 32 && intCh <= 126);
    }

	/**
	 * The purpose of this method is to determine if the byte passed in
	 * is a legal printable EBCDIC character.  See EBCDIC chart for
	 * reference.
	 */
    static public final boolean isPrintableEbcdic(int intCh) {
    // A value is printable only if it falls in one of these ranges, and values between the ranges
    // count as non-printable.
    return (
      (intCh >= 74 && intCh <= 80) || //cent sign through &
      (intCh >= 90 && intCh <= 97) || //! through /
      (intCh >= 107 && intCh <= 111) || //, through ?
      (intCh >= 122 && intCh <= 127) || //: through "
      (intCh >= 129 && intCh <= 137) || //a through i
      (intCh >= 145 && intCh <= 153) || //j through r
      (intCh >= 162 && intCh <= 169) || //s through z
         (intCh == 185) ||
      (intCh >= 193 && intCh <= 201) || //A through I
      (intCh >= 209 && intCh <= 217) || //J through R
      (intCh >= 226 && intCh <= 233) || //S through Z
      (intCh >= 240 && intCh <= 249)); //0 through 9
    }

    static public void main(String[] args) {
        processCommandLineArgs(args);
      // Every path that returns here ends with exit code 0, since failures exit earlier through
      // errorExit.
      System.exit(NORMAL_EXIT_CODE);
    }

    static private void processCommandLineArgs(String[] args) {
        // A null array does nothing, and main still exits with 0.
        if(null == args) {
            return;
        } //end if.

        int numArgs = args.length;

        // No arguments prints help, which exits.
        if(0 == numArgs) {
        help();
        } //end if.

        // Only the first argument matters. An unknown option calls help, which exits, and a known
        // one breaks after converting.
        for(int i = 0; i < numArgs; ++i) {
            String arg = args[i];
            if(arg.equals(ASCII_TO_EBCDIC_OPT) || arg.equals(EBCDIC_TO_ASCII_OPT)) {
                // Both file names must follow the option. For "-a2e in out", numArgs is 3 and i is
                // 0, so 2 > 2 is false and the call proceeds. With only "-a2e in", 2 > 1 is true
                // and the process exits.
                if(i + 2 > numArgs - 1) {
                    errorExit("You must supply an input file and output file following " + arg);
                } //end if.

              // Arguments after the output file are ignored.
              convertFile(args[i+1], args[i+2], arg.equals(ASCII_TO_EBCDIC_OPT));
              break;
            } else {
                help();
            } //end if.
        } //end for.
    }

    static private void prt(String msg) {
        System.out.println(msg);
    }
}
