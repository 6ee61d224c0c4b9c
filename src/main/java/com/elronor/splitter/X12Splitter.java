package com.elronor.splitter;

import com.elronor.api.splitter.SplitterException;
import com.elronor.util.CharacterConvert;

import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

/***
 *    ANSI X12 splitter.
 *    See the class comment in Splitter.java.
 *
 *    An X12 file before splitting looks like this:
 *        ISA
 *        user-tag
 *        GS
 *        user-tag
 *        <transaction set(s)>, each wrapped as follows:
 *            ST
 *            ...
 *            [SE,GS,ST] - pairs of seg. iff multiple trans. in this GS
 *            ...
 *            SE
 *        GE
 *        user-tag
 *        IEA
 *
 *        Splits occur when we would otherwise start a new ISA.
 *
 *        Note -- this code depends on the assumption that the ASCII values
 *        of EBCDIC versions of the I, S, A, G, T, and E characters are unique.
 *        I think this is safe to assume.
 ***/
public final class X12Splitter extends EdiSplitter
{
  private static Logger logger = Logger.getLogger(
                          "com.elronor.splitter.X12Splitter");

  /***
   *    Stuff specific to the ISA segment,
   *    giving the locations of the various data fields
   *    (where the first field is field number 1)
  ***/
  private static final int ISA_SENDER_ID_QUALIFIER_FIELD = 5;
  /**
   * Field numbers are 1-based, matching currentDataField in readISABody, which starts at 1.
   */
  private static final int ISA_SENDER_ID_FIELD = 6;
  private static final int ISA_RECEIVER_ID_QUALIFIER_FIELD = 7;
  private static final int ISA_RECEIVER_ID_FIELD = 8;
  private static final int ISA_CONTROL_NUMBER_FIELD = 13;
  /**
   * Field 16 has no element separator after it, so readISABody reads it separately rather than
   * through the separator loop.
   */
  private static final int ISA_SUBELEMENT_SEPARATOR_FIELD = 16;



  /***
   *    Segment tag chars, EBCDIC version.
   *    This assumes that none of the I, S, A, G, T or E characters
   *        are translated to the same values.
  ***/
  private static final int EBCDIC_I = CharacterConvert.asciiToEbcdic('I');
  private static final int EBCDIC_S = CharacterConvert.asciiToEbcdic('S');
  private static final int EBCDIC_A = CharacterConvert.asciiToEbcdic('A');

  /***
   *    X12 delimiters
   *
   *    These will be set once ANSI encoding is determined later on.
   *
  ***/
  private static final int[] ASCII_ISA = { 'I', 'S', 'A' };
  private static final int[] EBCDIC_ISA = { EBCDIC_I, EBCDIC_S, EBCDIC_A };


  private static final int[] ASCII_IEA = { 'I', 'E', 'A' };
  private static final int[] EBCDIC_IEA = { CharacterConvert.asciiToEbcdic('I'), CharacterConvert.asciiToEbcdic('E'),
    CharacterConvert.asciiToEbcdic('A') };

  private static final int[] ASCII_GS = { 'G', 'S' };
  private static final int[] EBCDIC_GS = { CharacterConvert.asciiToEbcdic('G'),
    CharacterConvert.asciiToEbcdic('S') };

  private static final int[] ASCII_GE = { 'G', 'E' };
  private static final int[] EBCDIC_GE = { CharacterConvert.asciiToEbcdic('G'),
    CharacterConvert.asciiToEbcdic('E') };

  private static final int[] ASCII_ST = { 'S', 'T' };
  private static final int[] EBCDIC_ST = { CharacterConvert.asciiToEbcdic('S'),
    CharacterConvert.asciiToEbcdic('T') };

  private static final int[] ASCII_SE = { 'S', 'E' };
  private static final int[] EBCDIC_SE = { CharacterConvert.asciiToEbcdic('S'),
    CharacterConvert.asciiToEbcdic('E') };

  private int[] _ISA;
  private int[] _IEA;
  private int[] _GS;
  private int[] _GE;
  private int[] _ST;
  private int[] _SE;

  /**
   * Non Buffered counters
   */
  private int _numISA;
  private int _numGS;
  private int _numST;
  private int _numSE;
  private int _numGE;
  private int _numIEA;

  /**
   * Log the tag counters
   */
  @Override
  protected void logTagCounters()
  {
    logger.debug(" segment counts: "
      + " ISA/IEA=" + _numISA + "/" + _numIEA 
      + " GS/GE="   + _numGS + "/" + _numGE 
      + " ST/SE="   + _numST + "/" + _numSE
      + " user="    + _numUserTags);                
  }

  /***
   *    Read the beginning of an ISA segment.
   *        @return If success returns true else false.
  ***/
  private boolean readISA()
              throws SplitterException, EOFException, IOException
  {
    // The tag check comes before openSplit, so input that does not start with ISA never opens a
    // split.
    initReadWrite();

    /***
     *    First, make sure that the segment starts correctly
    ***/
    if (!readISATag())
      return false;

    /***
     *    Open a split for our output
    ***/
    openSplit();

    /***
     *    Now read the rest of the ISA,
     *        grabbing data fields along the way
    ***/
    readISABody();

    /***
     *    Set the _prevSegment
    ***/
    _prevSegment = _ISA;

    return true;
  }

  private void readISABody() throws SplitterException, IOException
  {
    logger.debug("Reading ISA segment...");

    StringBuffer field = new StringBuffer();
    // Starts at 1 so the count lines up with the ISA_*_FIELD constants.
    int currentDataField = 1;

    while (true)
    {
      try
      {
        fancyReadWrite();
      }
      catch (EOFException e)
      {
        throw new SplitterException(
          "Encountered EOF while reading element " + currentDataField
            + " of the ISA" + contextInfo());
      }

      // _elementSeparator was read by readISATag, so the tag must be read before the body.
      if (_c == _elementSeparator)
      {
        /***
         *    Got an element separator;
         *        save the next field and check
         *        what its currentDataField is
        ***/
        String fieldValue = field.toString();
        if (ISA_SENDER_ID_QUALIFIER_FIELD == currentDataField)
        {
          _senderIDQualifier = fieldValue.trim();
          logger.debug("Element " + currentDataField
            + " (sender ID qualifier): " + _senderIDQualifier);
        }
        else if (ISA_SENDER_ID_FIELD == currentDataField)
        {
          _senderID = fieldValue.trim();
          logger.debug("Element " + currentDataField
            + " (sender ID): " + _senderID);
          // Only the first ISA's sender ID is kept here; later interchanges leave it unchanged.
          if (null == _firstSplitSenderID)
            _firstSplitSenderID = _senderID;
        }
        else if (ISA_RECEIVER_ID_QUALIFIER_FIELD == currentDataField)
        {
          _receiverIDQualifier = fieldValue.trim();
          logger.debug("Element " + currentDataField
            + " (receiver ID qualifier): " + _receiverIDQualifier);
        }
        else if (ISA_RECEIVER_ID_FIELD == currentDataField)
        {
          _receiverID = fieldValue.trim();
          logger.debug("Element " + currentDataField
            + " (receiver ID): " + _receiverID);
        }
        else if (ISA_CONTROL_NUMBER_FIELD == currentDataField)
        {
          _controlNum = fieldValue.trim();
          logger.debug("Element " + currentDataField
            + " (control number): " + _controlNum);
        }
        else
          logger.debug("Element " + currentDataField + ": "
            + fieldValue.trim());

        validateField(currentDataField,
                        new String[] { fieldValue });

        // The count moves on only after a separator. For example, after the 15th separator the
        // count becomes 16 and the loop stops, because field 16 is a single separator character
        // followed by the terminator.
        if (ISA_SUBELEMENT_SEPARATOR_FIELD == ++currentDataField)
        {
          /***
           *   The next bit is the subelement separator,
           *   followed by the segment terminator
           ***/
          readSubelementSeparator();
          readSegmentTerminator();
          break;
        }
        else
        {
          /***
           *    Reset field and continue with next one
          ***/
          field = new StringBuffer();
        }
      }
      else
        field.append(toAsciiChar(_c));
    }
  }

  /***
   *    Read the ISA tag; return true on success or false on failure
  ***/
  private boolean readISATag()
    throws EOFException, IOException
  {
    logger.debug("Looking for ISA");

    // Only the first tag character goes through readNextAlphaNumCharacter; the next two must
    // follow it directly.
    int c1 = readNextAlphaNumCharacter();
    int c2 = readAndCount();
    int c3 = readAndCount();

    // Encoding 1 selects the ASCII tag arrays; setEncoding treats any other value as EBCDIC.
    if ('I' == c1 && 'S' == c2 && 'A' == c3)
      setEncoding(1);
    else if (EBCDIC_I == c1 && EBCDIC_S == c2 && EBCDIC_A == c3)
      setEncoding(2);
    else
    {
      /***
       *   Not a valid X12 File
       *   Message is logged at debug level
      ***/
      logger.debug(
          "Not an X12 file: Does not begin with ISA: " + splitSource);
      return false;
    }

    /***
     *    Read the element separator into _elementSeparator
    ***/
    _elementSeparator = readAndCount();
    logger.debug("Element separator: " + intCharInfo(_elementSeparator));

    logger.debug("File type is X12");
    return true;
  }

  /**
   * Read subelement separator.
   * @throws SplitterException 
   * @throws IOException 
   */
  protected void readSubelementSeparator() throws SplitterException,
                                                          IOException
  {
    try
    {
      fancyReadWrite();
    }
    catch(EOFException eofe)
    {
      throw new SplitterException(
        "Hit EOF when expecting subelement separator, which is " +
        "the last field in the ISA" + contextInfo());        
    }

    logger.debug("Element " + ISA_SUBELEMENT_SEPARATOR_FIELD +
                 " (subelement separator): " + intCharInfo(_c));
  }

  /**
   * Reset non buffered tag counters.
   */
  @Override
  protected void resetTagCounters()
  {
    _numUserTags = 0;

    _numIEA = 0;
    _numGE  = 0;
    _numSE  = 0;
    _numST  = 0;
    _numGS  = 0;
    _numISA = 0;
  }

  @Override
  protected void setEncoding(int encoding)
  {
    // Any value other than 1 selects the EBCDIC arrays.
    super.setEncoding(encoding);

    /***
     *    Assumes that delimiters have all alphabets.
     *    So this is not a robust assumption.
    ***/
    if (1==encoding)
    {
      _ISA = ASCII_ISA;
      _IEA = ASCII_IEA;
      _GS = ASCII_GS;
      _GE = ASCII_GE;
      _ST = ASCII_ST;
      _SE = ASCII_SE;
    }
    else
    {
      _ISA = EBCDIC_ISA;
      _IEA = EBCDIC_IEA;
      _GS = EBCDIC_GS;
      _GE = EBCDIC_GE;
      _ST = EBCDIC_ST;
      _SE = EBCDIC_SE;
    }
  }

  /**
   * Split the file.
   * @return boolean - Returns true if split was performed else false.
   * @throws IOException 
   * @throws SplitterException 
   */
  @Override
  public boolean split() throws SplitterException, IOException
  {
    // Tracks whether a GS is open, so that GE is only accepted inside a functional group.
    boolean inGS_GE = false;
    boolean processedOne = false;

    prepareToSplit();
    try
    {
      _prevSegment = null;

      while (true)
      {
        if (null == _prevSegment)
        {
          /***
           *    Start of a new data file; mark in case we shouldn't
           *                (It would be hard to back off if someone
           *                else read from splitSource while we were reading
           *                the ISA segment.)
          ***/
          splitSource.mark(10);

          boolean isISA = readISA();
          if (!isISA)
          {
            // Non-ISA data gives false only before the first interchange; after that it ends the
            // loop with the earlier result, true.
            splitSource.reset();
            return processedOne;
          }
          processedOne = true;
        }
        else if (_ISA == _prevSegment)
        {
          /***
           *    '[GS, ST, IEA]
          ***/
          _numISA++;
          readSegment(new int[][] { _GS, _ST, _IEA });
        }
        else if (_GS == _prevSegment)
        {
          /***
           *    '[ST, IEA, GE]
          ***/
          _numGS++;
          inGS_GE = true;
          readSegment(new int[][] { _ST, _GE, _IEA });
        }
        else if (_ST == _prevSegment)
        {
          /***
           *    '[SE, GE(if in one), IEA]
          ***/
          _numST++;
          if (inGS_GE)
            readSegment(new int[][] { _SE, _GE, _IEA });
          else
            readSegment(new int[][] { _SE, _IEA });
        }
        else if (_SE == _prevSegment)
        {
          /***
           *    '[ST, GE(if in one), IEA]
          ***/
          _numSE++;
          if (inGS_GE)
            readSegment(new int[][] { _ST, _GE, _IEA });
          else
            readSegment(new int[][] { _ST, _IEA });
        }
        else if (_GE == _prevSegment)
        {
          /***
           *    '[GS, IEA]
           ***/
          _numGE++;
          inGS_GE = false;
          readSegment(new int[][] { _GS, _IEA });
        }
        else if (_IEA == _prevSegment)
        {
          /***
           *    '[ISA, EOF(GE, IEA)]
           ***/
          _numIEA++;
          // Each interchange gets its own split. Clearing _prevSegment makes the next pass mark
          // the stream and look for a new ISA.
          closeSplit(false);
          _prevSegment = null;
        }
        else
        {
          logger.error("Internal error - unexpected _prevSegment");
          // Leaves the loop without closing the current split; finished() still runs.
          break;
        }
      }
    }
    catch(EOFException e)
    {
      /***
       *  Close last split and finish
       */
      closeSplit(false);
    }
    finally
    {
      finished();
    }

    return processedOne;
  }

  @Override
  protected int[] trailerSegment()
  {
    // IEA ends each split.
    return _IEA;
  }

  @Override
  protected void writeBeginningOfFile() throws IOException
  {
    /***
     *    Maintain the ISA and element separator.
     *    The ISA, IEA should be in the same mode as that of the
     *    input X12 splitSource.
    ***/
    for (int i=0; i<_ISA.length; i++)
      writeAndCount(_ISA[i]);
    writeAndCount(_elementSeparator);
  }
}
