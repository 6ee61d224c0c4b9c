package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.CharacterConvert;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

/**
 *  Recognizer for HL7 messages.  This recognizer looks for an MSH segment
 *  at the start of the message, indicating that it is HL7 data.
 */
public class Hl7Recognizer implements Recognizer
{
    public static final String MIME_TYPE = "text/x-cyclone-hl7-plain";
	/**
	 * These EBCDIC codes for 'M', 'S' and 'H' are checked when the ASCII comparison fails.
	 */
	private static final int HL7_M = CharacterConvert.asciiToEbcdic( 'M' );
	private static final int HL7_S = CharacterConvert.asciiToEbcdic( 'S' );
	private static final int HL7_H = CharacterConvert.asciiToEbcdic( 'H' );

	/**
	 * Test the data for HL7 formatting.  Both ASCII and EBCDIC are
	 *  tested.
	 * @param data data to test
	 * @return boolean True if the data starts with "MSH"
	 */
	public boolean recognize( VirtualData data )
	{
		VirtualDataInputStream is =
				new VirtualDataInputStream( data );

		int mInt = is.read(); 
		int sInt = is.read(); 
		int hInt = is.read(); 

		try
		{
			// Any data whose first three bytes spell MSH matches, whatever follows. The finally
			// block closes the stream after the result is computed, so a close failure cannot
			// change it.
			return (
					(mInt == 'M' && sInt == 'S' && hInt == 'H' )
					|| (mInt == HL7_M && sInt == HL7_S && hInt == HL7_H));
		}
		finally
		{
			try
			{
				is.close();
			}
			catch ( IOException e )
			{
				//ok
			}
		}
	}

    /**
     *  Returns MIME type string for HL7 data.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
