package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.CharacterConvert;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

/**
 * Recognizer for EDI X12 Data.
 */
public class X12Recognizer implements Recognizer
{
    /**
     * These are the EBCDIC codes of the letters and digit used in the ISA, GS, TA1 and IEA segment
     * names.
     */
    private static final int EBCDIC_I = CharacterConvert.asciiToEbcdic(0x49);
    private static final int EBCDIC_S = CharacterConvert.asciiToEbcdic(0x53);
    private static final int EBCDIC_A = CharacterConvert.asciiToEbcdic(0x41);
    private static final int EBCDIC_G = CharacterConvert.asciiToEbcdic(0x47);
    private static final int EBCDIC_T = CharacterConvert.asciiToEbcdic(0x54);
    private static final int EBCDIC_1 = CharacterConvert.asciiToEbcdic(0x31);
    private static final int EBCDIC_E = CharacterConvert.asciiToEbcdic(0x45);
    /**
     * CR and LF are ASCII line terminators. EBCDIC_NL is only consulted in EBCDIC mode. All three
     * are positive, so comparing them with int read values is exact.
     */
    private static final byte CR = (byte)0x0d;
    private static final byte LF = (byte)0x0a;
    private static final byte EBCDIC_NL = (byte)0x15;

    public static final String MIME_TYPE = "application/EDI-X12";

    /**
     * Tests the data provided for X12 formatting.
     * This recognizer will look for the ASCII and EBCDIC
     * versions of the strings "ISA" or "GS", and after an ISA header
     * for "GS", "TA1" or "IEA" at the right intervals, to determine
     * the data is of type X12
     * 
     * @param data data to test
     * @return boolean Returns true if the test was found to match
     */

    public boolean recognize( VirtualData data )
    {
        VirtualDataInputStream is = new VirtualDataInputStream( data );
        // Read Format header to look for either ISA or GS
        // we also need to look for the 4th and 5th characters
        // which are the 'delimiting' characters.  This is really
        // because a CR LF pair could indicate either two elements
        // separators or one element separator and the second element
        // is terminated a CR LF pair.  More of this problem will be
        // resolved in the checkForGS method.
        int i1 = is.read();
        int i2 = is.read();
        int i3 = is.read();
        // For an ISA header, i4 is the element separator and i5 is the byte after it. Both are
        // passed on so readChars can decide how CR and LF bytes are counted.
        int i4 = is.read();
        int i5 = is.read();

        boolean isX12Data = false;

        // ASCII ISA header
        if ( i1 == 'I' && i2 == 'S' && i3 == 'A' )
        {
            isX12Data = checkForGS( is, false, i4, i5 );
        }
        // EBCDIC ISA header
        else if ( i1 == EBCDIC_I && i2 == EBCDIC_S && i3 == EBCDIC_A )
        {
            isX12Data = checkForGS( is, true, i4, i5 );
        }
        // Look for the GS possibly without the ISA header.
        // If we are looking at a GS we will just return true.
        else if ( ( i1 == 'G' && i2 == 'S' ) || ( i1 == EBCDIC_G && i2 == EBCDIC_S ) )
        {
            // A leading GS is accepted on its first two bytes alone, with no further check.
            isX12Data = true;
        }
        try
        {
            is.close();
        }
        catch ( IOException e )
        { }
        return isX12Data;
    }

    /**
     * Helper method to move along the input stream so it is in the
     * proper position to read the next segment.  The biggest difficulty
     * here is looking for a CR LF combo and then determine whether it is
     * two element delimiters or a CR LF should be treated as one delimiter
 
     * @param is
     * @param numChars
     * @param isEBCDIC
     * @param elemSeparator
     * @param elemSeparator2
     * @return int the last value read from the stream, negative at end of data
     */
    private int readChars( VirtualDataInputStream is, int numChars,
                           boolean isEBCDIC, int elemSeparator, int elemSeparator2 )
    {
        // Returns the last byte read once numChars bytes have been counted. In ASCII mode, CR and
        // LF are skipped unless the separator is one of them. In EBCDIC mode, NL is skipped unless
        // it is the separator. For example, with separator '*' and data "AB\r\nC", reading 3
        // consumes five bytes and returns 'C'.
        int intValue = 0;
        int foundCtr = 0;
        boolean oneDelimFound = false;
        while ( foundCtr < numChars && (intValue = is.read()) >= 0)
        {
            if ( isEBCDIC ) {
                if( intValue == (int)EBCDIC_NL &&
                    elemSeparator != EBCDIC_NL ) continue;
                foundCtr++;
            }
            else {
                if ( intValue == CR || intValue == LF )
                {
                    // CR and LF characters are only counted when the element
                    // separator is itself a line terminator character;
                    // otherwise they are skipped.
                    if ( isElementSeparatorCRLF( elemSeparator) )
                    {
                        // if the second delimiter is also a CRLF we will have 2 CRs
                        // or LFs. Only the second one should be counted
                        if ( isElementSeparatorCRLF( elemSeparator2 ) )
                        {
                            // When both separators are CR or LF, every second terminator byte is
                            // counted, so a CR LF pair advances one position.
                            if ( oneDelimFound )
                            {
                                // Skip this one we have already found one
                                oneDelimFound = false;
                                foundCtr++;
                            }
                            else
                            {
                                // Change the flag so that the next one will be counted
                                oneDelimFound = true;
                            }
                        }
                        else if ( elemSeparator == intValue )
                        {
                            // if the second delimeter is not a newline char
                            // it is safe to increase the counter
                            foundCtr++;
                        }
                    }
                    // A CR or LF not counted above never advances foundCtr. With separator LF, a
                    // CR is skipped and an LF counts.
                    continue;
                }
                foundCtr++;
            }
        }
        // At end of data the loop exits with the negative read value. That value then fails every
        // segment comparison.
        return intValue;
    }

    private boolean checkForGS( VirtualDataInputStream is, boolean isEBCDIC, int elemSeparator1,
                                int elemSeparator2 )
    {
        // The 5 header bytes already read plus 101 bring i to counted position 106, the fixed
        // length of an ISA segment. i through m are therefore positions 106 to 110, where the next
        // segment should begin.
        boolean isGS = false;
        // Skip 106 more chars to see if we encounter a GS
        int i = readChars( is, 101, isEBCDIC, elemSeparator1, elemSeparator2 );
        // Each single read applies the same skipping rules, so consecutive variables need not be
        // adjacent bytes in the data.
        int j = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
        int k = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
        int l = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
        int m = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );

        // When a separator is a line terminator, one more character
        // is checked for the GS segment in ASCII data.

        if ( isElementSeparatorCRLF( elemSeparator1 ) || isElementSeparatorCRLF( elemSeparator2 ) )
        {
            isGS = !isEBCDIC && segmentExists( new int[] {'G', 'S'}, new int[] {i, j, k, l} ) ||
                    isEBCDIC && segmentExists( new int[] {EBCDIC_G, EBCDIC_S}, new int[] {i, j, k} );
        }
        else
        {
            isGS =
                    !isEBCDIC && segmentExists( new int[] {'G', 'S'}, new int[] {i, j, k} ) ||
                    isEBCDIC && segmentExists( new int[] {EBCDIC_G, EBCDIC_S}, new int[] {i, j, k} );
        }
        // TA1 is tried only when no GS was found. Its window is one longer than the GS window
        // because the name has three letters.
        if ( !isGS )
        {
            // Check for TA1 segment
            boolean isTA1 = false;
            if ( isElementSeparatorCRLF( elemSeparator1 ) || isElementSeparatorCRLF( elemSeparator2 ) )
            {
                isTA1 =
                        !isEBCDIC && segmentExists( new int[] {'T', 'A', '1'}, new int[] {i, j, k, l, m} ) ||
                        isEBCDIC && segmentExists( new int[] {EBCDIC_T, EBCDIC_A, EBCDIC_1}, new int[] {i, j, k, l} );
            }
            else
            {
                isTA1 =
                        !isEBCDIC && segmentExists( new int[] {'T', 'A', '1'}, new int[] {i, j, k, l} ) ||
                        isEBCDIC && segmentExists( new int[] {EBCDIC_T, EBCDIC_A, EBCDIC_1}, new int[] {i, j, k, l} );
            }
            // After a TA1, 27 more counted bytes are skipped before looking again for GS, or for
            // IEA when no GS follows.
            if ( isTA1 )
            {
                // Skip until the start of the next segment
                i = readChars( is, 27, isEBCDIC, elemSeparator1, elemSeparator2 );
                j = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
                k = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
                l = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
                m = readChars( is, 1, isEBCDIC, elemSeparator1, elemSeparator2 );
                // Check for GS
                isGS =
                        ( !isEBCDIC && segmentExists( new int[] {'G', 'S'}, new int[] {i, j, k, l} ) ) ||
                        ( isEBCDIC && segmentExists( new int[] {EBCDIC_G, EBCDIC_S}, new int[] {i, j, k} ) );
                // An IEA segment may follow the TA1 instead of a GS.
                if ( !isGS )
                {
                    // Check for IEA
                    boolean isIEA =
                            !isEBCDIC && segmentExists(
                                    new int[] {'I', 'E', 'A'}, new int[] {i, j, k, l, m} ) ||
                            isEBCDIC && segmentExists(
                                    new int[] {EBCDIC_I, EBCDIC_E, EBCDIC_A}, new int[] {i, j, k, l, m} );
                    // IEA is accepted only after a TA1, never directly after the ISA.
                    isGS = isIEA;
                }
            }
        }
        return isGS;
    }

    /**
     * Returns true if segmentName occurs as a contiguous run anywhere in charsSequence. For
     * example, {'G','S'} in {'~','G','S'} matches at index 1. A name longer than the window never
     * matches.
     */
    private boolean segmentExists( int segmentName[], int charsSequence[] )
    {
        if ( segmentName.length > charsSequence.length )
        {
            return false;
        }
        for ( int i = 0; i <= charsSequence.length - segmentName.length; i++ )
        {
            if ( charsSequence[i] == segmentName[0] )
            {
                boolean segementMissing = false;
                for ( int j = 1; j < segmentName.length; j++ )
                {
                    if ( segmentName[j] != charsSequence[i + j] )
                    {
                        segementMissing = true;
                    }
                }
                if ( segementMissing == false )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only ASCII CR and LF qualify; the EBCDIC NL byte is not treated as a line-terminator
     * separator here.
     */
    private boolean isElementSeparatorCRLF( int theElemSeparator )
    {
        return ( theElemSeparator == CR || theElemSeparator == LF );
    }

    /**
     *  Returns MIME type string for X12 data.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
