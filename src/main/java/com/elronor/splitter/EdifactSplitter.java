package com.elronor.splitter;

import com.elronor.api.splitter.SplitterException;
import com.elronor.util.CharacterConvert;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *
 * <p>Splitter for EDIFACT documents. Sample structure of EDIFACT transaction:

 * <p><pre>
 *  seg num    tag                 comments
 *      1     UNA (optional)      indicates character set used and delimiters
 *      2     UNB                 information about the interchange
 *      3     UNG (optional)      group header
 *      4     UNH                 message header
 *     n-3    UNT                 message trailer
 *     n-2    UNE (optional)      end of group
 *     n-1    UNZ                 end of interchange (envelope) control
 * </pre>
 */
public class EdifactSplitter extends EdiSplitter
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger("com.elronor.splitter.EdifactSplitter");

   /**
    * Position of the elements inside of the UNB segment
    */
   private static final int UNB_SYNTAX_ID_FIELD            = 1;
   /**
    * Element positions count from 1, with the syntax identifier as element 1. They match the
    * counter i in readUNBBody and the fieldNum given to the validators.
    */
   private static final int UNB_SENDER_FIELD               = 2;
   private static final int UNB_RECEIVER_FIELD             = 3;
   private static final int UNB_DATE_TIME_FIELD            = 4; // date and time
   private static final int UNB_CONTROL_NUM_FIELD          = 5;
   private static final int UNB_RECIPIENT_PASSWORD_FIELD   = 6;
   private static final int UNB_APPLICATION_REFERENCE_FIELD= 7; 
   private static final int UNB_PROCESSING_PRIORITY_FIELD  = 8;
   private static final int UNB_ACK_REQUEST_FIELD          = 9;
   private static final int UNB_COMM_AGREEMENT_ID_FIELD    = 10;
   private static final int UNB_TEST_INDICATOR_FIELD       = 11;

   // Stuff the ints into readable variables
   private static final int EBCDIC_U = CharacterConvert.asciiToEbcdic('U');
   private static final int EBCDIC_N = CharacterConvert.asciiToEbcdic('N');
   private static final int EBCDIC_A = CharacterConvert.asciiToEbcdic('A');
   private static final int EBCDIC_B = CharacterConvert.asciiToEbcdic('B');
   private static final int EBCDIC_PLUS = CharacterConvert.asciiToEbcdic('+');
   private static final int EBCDIC_APOSTROPHE = CharacterConvert.asciiToEbcdic('\'');
   private static final int EBCDIC_QUESTION_MARK = CharacterConvert.asciiToEbcdic('?');
   private static final int EBCDIC_COLON = CharacterConvert.asciiToEbcdic(':');
   private static final int EBCDIC_PERIOD = CharacterConvert.asciiToEbcdic('.');
   private static final int EBCDIC_SPACE = CharacterConvert.asciiToEbcdic(' ');

   // Segment tags in ASCII and EBCDIC
   private static final int[] ASCII_UNA = { 'U', 'N', 'A' };
   /**
    * The EBCDIC tags are built by converting the ASCII letters, so a tag is compared as raw code
    * units in either encoding. setEncoding picks which set is used.
    */
   private static final int[] EBCDIC_UNA= { EBCDIC_U, EBCDIC_N, EBCDIC_A };
   private static final int[] ASCII_UNB = { 'U', 'N', 'B' };
   private static final int[] EBCDIC_UNB= { EBCDIC_U, EBCDIC_N, EBCDIC_B };
   private static final int[] ASCII_UNZ = { 'U', 'N', 'Z' };
   private static final int[] EBCDIC_UNZ= { CharacterConvert.asciiToEbcdic('U'),
                                            CharacterConvert.asciiToEbcdic('N'),
                                            CharacterConvert.asciiToEbcdic('Z') };

   private static final int[] ASCII_UNG = { 'U', 'N', 'G' };
   private static final int[] EBCDIC_UNG= { CharacterConvert.asciiToEbcdic('U'),
                                            CharacterConvert.asciiToEbcdic('N'),
                                            CharacterConvert.asciiToEbcdic('G') };
   private static final int[] ASCII_UNE = { 'U', 'N', 'E' };
   private static final int[] EBCDIC_UNE= { CharacterConvert.asciiToEbcdic('U'),
                                            CharacterConvert.asciiToEbcdic('N'),
                                            CharacterConvert.asciiToEbcdic('E') };

   private static final int[] ASCII_UNH = { 'U', 'N', 'H' };
   private static final int[] EBCDIC_UNH= { CharacterConvert.asciiToEbcdic('U'),
                                            CharacterConvert.asciiToEbcdic('N'),
                                            CharacterConvert.asciiToEbcdic('H') };
   private static final int[] ASCII_UNT = { 'U', 'N', 'T' };
   private static final int[] EBCDIC_UNT= { CharacterConvert.asciiToEbcdic('U'),
                                            CharacterConvert.asciiToEbcdic('N'),
                                            CharacterConvert.asciiToEbcdic('T') };                           

   // Level B delimiter characters
   private static final int LEVELB_ELEMENT_SEPARATOR      = 0x1d;
   /**
    * The level B delimiters are control characters. A level B interchange is told apart from level
    * A only by the character that follows the UNB tag.
    */
   private static final int LEVELB_SUBELEMENT_SEPARATOR   = 0x1f;
   private static final int LEVELB_SEGMENT_TERMINATOR     = 0x1c;

   // Segment tags for the current character set (ascii vs. ebcdic)
   private int[] _UNA; // tag written out when a UNA segment is present
   /**
    * These refer to the shared static arrays. split() compares _prevSegment against them by
    * reference, so they must hold those same instances and not copies.
    */
   private int[] _UNB;
   private int[] _UNZ;

   private int[] _UNG;
   private int[] _UNE;

   private int[] _UNH;
   private int[] _UNT;

   /**
    * Counters
    */
   private int _numUNB;
   private int _numUNZ;

   private int _numUNG;
   private int _numUNE;

   private int _numUNH;
   private int _numUNT;

   /**
    * Value used to indicate whether or not a UNA has been found in the file
    */
   private boolean _hasUNA;

   /**
    * Delimiters come from the UNA segment (if present), otherwise they are the
    * standard ones for the level detected from the character following the UNB tag:
    *      _subelementSeparator, _elementSeparator, _escape and _segmentTerminator
    *                         (defined in EdiSplitter superclass)
    *      _decimal = decimal point character
    *      _reservedCharFromUNA = reserved character from the UNA
    * If a UNA is present, the character following the UNB tag must match the
    * element separator from the UNA; any discrepancy is a fatal error.
    */

   /**
    * Index of the next subfield after the one last returned by getSubfield (-1 if none)
    */
   private int _nextSubfield = -1;

   /**
    * Character set indicators
    */
   private int _decimal;
   private int _reservedCharFromUNA;

   /**
    * More single-character definitions (these differ depending on character encoding)
    */
   private int _plus;
   private int _apostrophe;
   private int _questionMark;
   private int _colon;
   private int _period;
   private int _space;
   
   /**
    * Returns the subfield of field that starts at startIndex, with escapes resolved. It sets
    * _nextSubfield to the index after the separator that ended the subfield, or to -1 if the field
    * ran out. A startIndex of -1 gives "", so chained calls return "" for absent subfields and the
    * array built from them keeps a fixed length. Example with ':' as subelement separator and '?'
    * as escape, for A B ? : C : D: a call from 0 returns "AB:C" and sets 6, the next call returns
    * "D" and sets -1, and a third call returns "".
    */
   private String getSubfield(ArrayList<Integer> field, int startIndex)
   {
      if (-1 == startIndex)
      {
         return "";
      }
      _nextSubfield = -1;
      
      StringBuffer subField = new StringBuffer();
      // -2 matches no character, so the first character is never taken as escaped.
      int c = -2;
      int[] separators = { _subelementSeparator, _elementSeparator, _segmentTerminator };
      int lenField = field.size();
      for (int i = startIndex; i < lenField; i++)
      {
         final int prevC = c;
         final Integer intObj = field.get(i);
         c = intObj.intValue();
         boolean cIsSeparator = isElement(c, separators);
         // An escaped separator or escape overwrites the escape that was already appended, so the
         // escape itself never reaches the result.
         if (prevC == _escape && (cIsSeparator ||
                                  c == _escape))
         {
            // replace the escape character with the escaped character
            subField.setCharAt(subField.length()-1, toAsciiChar(c));
            // an escaped escape escapes nothing after it
            c = -2;
         }
         else if (prevC != _escape && cIsSeparator)
         {
            _nextSubfield = (i+1);
            break;
         }
         else
         {
            subField.append(toAsciiChar(c));
         }
      }
      return new String(subField);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void logTagCounters()
   {
      logger.info(" segment counts: "
                  + " UNB/UNZ=" + _numUNB + "/" + _numUNZ
                  + " UNG/UNE=" + _numUNG + "/" + _numUNE
                  + " UNH/UNT=" + _numUNH + "/" + _numUNT
                  + " user="    + _numUserTags);
   }

   /**
    * Detects the encoding and reads the optional UNA segment and the UNB segment tag,
    * then determines the delimiters to use.
    *
    * @return true if the file begins as an EDIFACT file
    * @throws java.io.EOFException
    * @throws java.io.IOException
    * @throws com.elronor.api.splitter.SplitterException
    */
   private boolean readUNA() throws EOFException, IOException, SplitterException
   {
      logger.debug("Looking for UNA");

      // Is this an EDIFACT file, and if so, encoding? UNA/UNB can be in Ascii or EBCDIC
      int first  = readNextAlphaNumCharacter();
      // The second and third characters are read straight after the first alphanumeric one, so the
      // three tag letters must be adjacent.
      int second = readAndCount();
      int third  = readAndCount();
      // The encoding is decided from the tag alone: U, N, then A or B, in ASCII or in EBCDIC.
      // Anything else returns false, and split() takes that as no further interchange, not as an
      // error.
      if (('U' == first  && 'N' == second && ('A' == third || 'B' == third)))
      {
         // ascii encoding
         setEncoding(1);

         _hasUNA = ( 'A' == third );
      }
      else if ((EBCDIC_U == first && EBCDIC_N == second && (EBCDIC_A == third || EBCDIC_B == third)))
      {
         // EBCDIC encoding
         setEncoding(2);

         // UNA present if the tag is UNA rather than UNB
         _hasUNA = ( EBCDIC_A == third );
      }
      else
      {
         logger.debug("Not an EDIFACT file: Does not begin with UNA or UNB: ");
         return false;
      }

      if (_hasUNA)
      {
         logger.debug("Found UNA segment tag");
         // The six characters after the UNA tag are, in fixed order: subelement separator, element
         // separator, decimal mark, escape, reserved character and segment terminator.
         fancyRead();                                                                               // set _c and _prevC
         _subelementSeparator = _c;

         fancyRead();
         _elementSeparator = _c;

         fancyRead();
         _decimal = _c;

         fancyRead();
         _escape = _c;

         fancyRead();
         _reservedCharFromUNA = _c;

         fancyRead();
         _segmentTerminator = _c;
         // Treated as following a segment terminator while the first character of the next tag is
         // read, and cleared again after it.
         _prevChWasSegTerm = true;

         // Get next three chars to see if they're UNB.
         fancyRead();
         first  = _c;

         _prevChWasSegTerm = false;
         fancyRead();
         second = _c;

         fancyRead();
         third  = _c;

         // A UNA that is not followed by UNB counts as a non-EDIFACT start, not as an error.
         if (! ( (1 == _encoding && 'U' == first && 'N' == second && 'B' == third) ||
                 (2 == _encoding && EBCDIC_U == first && EBCDIC_N == second && EBCDIC_B == third)) )
         {
            logger.debug("Not an EDIFACT file: Has UNA, but no UNB follows.");
            return false;
         }
         logger.debug("Found UNB segment tag");      
      }
      else
      {
         logger.debug("Informational: No UNA segment present");
      }
      
      // With a UNA the delimiters are already set; without one, set them now.
      // Following UNB, _c should be an element separator: level A plus (+), or level B 0x1D.
      String _level = null;
      // This consumes the character right after the UNB tag. writeBeginningOfFile writes it out
      // again as _elementSeparator.
      fancyRead();
      if (_hasUNA)
      {
         _level = "UNA";
         // char following UNB must match the element separator in UNA
         if (_c != _elementSeparator) 
         {
            // The input has already been recognised as EDIFACT here, so an inconsistent separator
            // throws instead of returning false.
            throw (new SplitterException("Element separator defined in UNA was " + intCharInfo(_elementSeparator) + ", but character following UNB was " + intCharInfo(_c)));
         }
      }
      else
      {
         // Not UNA, so check _c (character following UNB) to determine level
         if (_plus == _c)
         {
            // Yes; it's a level A EDIFACT file
            logger.debug("Level A EDIFACT character set detected");
            // Level A defaults are colon, plus, period, question mark, space and apostrophe, in
            // the code units that setEncoding chose.
            _level = "A";
            _subelementSeparator = _colon;
            _elementSeparator = _plus;
            _decimal = _period;
            _escape = _questionMark;
            _reservedCharFromUNA = _space;
            _segmentTerminator = _apostrophe;
         }
         else if (LEVELB_ELEMENT_SEPARATOR == _c)
         {
            // Yes; it's a level B EDIFACT file
            logger.debug("Level B EDIFACT character set detected");
            _level = "B";
            _subelementSeparator   = LEVELB_SUBELEMENT_SEPARATOR;
            _elementSeparator      = LEVELB_ELEMENT_SEPARATOR;
            _decimal = _period;     // no UNA to determine otherwise
            // no escape character for level B

            _segmentTerminator   = LEVELB_SEGMENT_TERMINATOR;
         }
         else
         {
            throw (new SplitterException("Element separator following UNB, " + intCharInfo(_c) + ", is neither plus sign (Level A char set), nor " + intCharInfo(LEVELB_ELEMENT_SEPARATOR) + " (Level B char set)"));
         }
      }
      logger.debug("File type is EDIFACT");
      logger.debug("Subelement separator: " + intCharInfo(_subelementSeparator));

      logger.debug("Element separator: " + intCharInfo(_elementSeparator));

      logger.debug("Decimal: " + intCharInfo(_decimal));

      // _level is always set at this point, because every other path has returned or thrown.
      String escape = (_level.equals("B") ? "N/A" : intCharInfo(_escape));
      logger.debug("Escape character: " + escape);

      logger.debug("Segment terminator: " + intCharInfo(_segmentTerminator));
      
      return true;
   }

  /**
   * Reads up to and including the UNB segment, opening a new split for it.
   *
   * @return true if file type is EDIFACT
   * @throws SplitterException
   * @throws EOFException
   * @throws IOException
   */
    private boolean readUNAandUNB()
       throws SplitterException, EOFException, IOException
    {
       initReadWrite();

       if (! readUNA())
       {
          return false;
       }

       // The split is opened only after the start has been recognised as EDIFACT, so input that is
       // not EDIFACT opens nothing.
       openSplit();
      
       readUNBBody();

       // This is the _UNB array itself, so split() continues in its UNB branch.
       _prevSegment = _UNB;

       return true;
    }

  /**
   * Reads the elements of the UNB segment up to its segment terminator, storing
   * sender, receiver and control number and validating each element.
   */
  private void readUNBBody()
     throws SplitterException, 
            IOException
  {    
     logger.debug("Reading UNB segment...");
     final int APPROX_MAX_FIELD_LEN = 25;
     ArrayList<Integer> field = new ArrayList<Integer>(APPROX_MAX_FIELD_LEN);
     int i = 1;  // UNB first field starts with 1
     // true when the previous character was an escape that escapes the current one
     boolean prevWasEscape = false;

     while (true)
     {
        // An EOF inside the UNB is reported as a SplitterException
        try
        {
           fancyReadWrite();
        }
        catch (EOFException eofEx)
        {
           // A truncated UNB becomes an error. Left as an EOFException, split() would close the
           // split as a normal end of input.
           throw (new SplitterException("Encountered EOF while reading field " + i + " of the UNB" + contextInfo()));
        }

        boolean isElementSeparator = false;
        boolean isSegmentTerminator = false;

        // A separator or terminator preceded by the escape is data. It stays in field together
        // with the escape, and getSubfield resolves it.
        if (! prevWasEscape)
        {
           if (_c == _elementSeparator)
           {
              isElementSeparator = true;
           }
           else if (_c == _segmentTerminator)
           {
              isSegmentTerminator = true;
              _prevChWasSegTerm = true;
           }
        }

        prevWasEscape = (! prevWasEscape && _c == _escape);

        // field therefore never holds the unescaped separator or terminator that ends the element.
        if ( (! isElementSeparator) && (! isSegmentTerminator) )
        {
           // a data char in the element
           field.add(_c);
           continue;
        }

        // Is either the element separator (next field) or segment terminator (end of UNB)

        switch (i)
        {
        // Each case passes exactly as many values as it reads subfields: 2, 3, 3, 2, 1, 2, then 1
        // for elements 7 to 11. Absent subfields arrive as "".
        case UNB_SYNTAX_ID_FIELD:
           // syntax version follows syntax identifier in same field (separated by subelement separator)
           String syntaxID = getSubfield(field, 0);
           logger.debug("Element " + i + " (syntax ID): " + syntaxID);
           String syntaxVersion = getSubfield(field, _nextSubfield);
           logger.debug("Element " + i + " (syntax version): " + syntaxVersion);
           validateField(i, new String[] { syntaxID, syntaxVersion });
           break;
        case UNB_SENDER_FIELD:
           _senderID = getSubfield(field, 0);
           logger.info("Element " + i + " (sender ID): " + _senderID);
           _senderIDQualifier = getSubfield(field, _nextSubfield);
           logger.info("Element " + i + " (sender ID qualifier): " + _senderIDQualifier);
           String senderRouting = getSubfield(field, _nextSubfield);
           logger.info("Element " + i + " (routing): " + senderRouting);

           // Only the sender of the first interchange is kept here. Later UNBs update _senderID
           // alone.
           if (null == _firstSplitSenderID)
           {
              _firstSplitSenderID = _senderID;
           }

           validateField(i, new String[] { _senderID, _senderIDQualifier, senderRouting } );
           break;
        case UNB_RECEIVER_FIELD:
           _receiverID = getSubfield(field, 0);
           logger.info("Element " + i + " (receiver ID): " + _receiverID);
           _receiverIDQualifier = getSubfield(field, _nextSubfield);
           logger.info("Element " + i + " (receiver ID qualifier): " + _receiverIDQualifier);
           String receiverRouting = getSubfield(field, _nextSubfield);
           logger.info("Element " + i + " (routing): " + receiverRouting);

           validateField(i, new String[] { _receiverID, _receiverIDQualifier, receiverRouting } ); 
           break;
        case UNB_DATE_TIME_FIELD:
           String date = getSubfield(field, 0);
           logger.info("Element " + i + " (date): " + date);
           String time = getSubfield(field, _nextSubfield);
           logger.info("Element " + i + " (time): " + time);

           validateField(i, new String[] { date, time });
           break;
        case UNB_CONTROL_NUM_FIELD:
           _controlNum = getSubfield(field, 0);
           logger.info("Element " + i + " (control number): " + _controlNum);

           validateField(i, new String[] { _controlNum });
           break;
        case UNB_RECIPIENT_PASSWORD_FIELD:
           // The password is not logged.
           String pw = getSubfield(field, 0);
           String pwQualifier = getSubfield(field, _nextSubfield);

           validateField(i, new String[] { pw, pwQualifier } );
           break;
        case UNB_APPLICATION_REFERENCE_FIELD:
           String appRef = getSubfield(field, 0);
           logger.debug("Element " + i + " (application reference): " + appRef);

           validateField(i, new String[] { appRef } );
           break;
        case UNB_PROCESSING_PRIORITY_FIELD:
           String processingPriority = getSubfield(field, 0);
           logger.debug("Element " + i + " (processing priority): " + processingPriority);

           validateField(i, new String[] { processingPriority } );
           break;
        case UNB_ACK_REQUEST_FIELD:
           String ackRequest = getSubfield(field, 0);
           logger.debug("Element " + i + " (acknowledgement request): " + ackRequest);

           validateField(i, new String[] { ackRequest } );
           break;
        case UNB_COMM_AGREEMENT_ID_FIELD:
           String commAgreementID = getSubfield(field, 0);
           logger.debug("Element " + i + " (communications agreement ID): " + commAgreementID);

           validateField(i, new String[] { commAgreementID } );
           break;
        case UNB_TEST_INDICATOR_FIELD:
           String testIndicator = getSubfield(field, 0);
           logger.debug("Element " + i + " (test indicator): " + testIndicator);

           validateField(i, new String[] { testIndicator } );
           break;
        // Elements past the eleventh are passed whole, as a single value.
        default:
           // unexpected element, still passed to validation
           logger.debug("Unexpected Element " + i + ": " + toTrimmedAsciiString(field));
           String extraField = getSubfield(field, 0);
           validateField(i, new String[] { extraField } );
           break;
        }
        // The terminator ends the UNB only after its last element has been validated.
        if (isSegmentTerminator)
        {
           return;
        }
        // Each element gets a fresh list, because getSubfield indexes from 0.
        field = new ArrayList<Integer>(APPROX_MAX_FIELD_LEN);
        i++;
     }
  }
  
   /**
   * {@inheritDoc}
   */
   @Override
   protected void resetTagCounters()
   {
      _numUserTags = 0;
      _numUNT = 0;      _numUNH = 0;      _numUNE = 0;                _numUNG = 0;      _numUNZ = 0;      _numUNB = 0;
   }

   /**
   * {@inheritDoc}
   *
   * @param encoding
   */
   @Override
   protected void setEncoding(int encoding)
   {
      // The parent is updated first. 1 selects the ASCII tags and characters; any other value
      // selects EBCDIC.
      super.setEncoding(encoding);

      if (1 == encoding)
      {
         _UNA = ASCII_UNA;

         _UNB = ASCII_UNB;
         _UNZ = ASCII_UNZ;

         _UNG = ASCII_UNG;
         _UNE = ASCII_UNE;

         _UNH = ASCII_UNH;
         _UNT = ASCII_UNT;

         _plus = '+';
         _apostrophe = '\'';
         _questionMark = '?';
         _colon = ':';
         _period = '.';
         _space = ' ';
      }
      else
      {
         _UNA = EBCDIC_UNA;

         _UNB = EBCDIC_UNB;
         _UNZ = EBCDIC_UNZ;

         _UNG = EBCDIC_UNG;
         _UNE = EBCDIC_UNE;

         _UNH = EBCDIC_UNH;
         _UNT = EBCDIC_UNT;

         _plus = EBCDIC_PLUS;
         _apostrophe = EBCDIC_APOSTROPHE;
         _questionMark = EBCDIC_QUESTION_MARK;
         _colon = EBCDIC_COLON;
         _period = EBCDIC_PERIOD;
         _space = EBCDIC_SPACE;
      }
   }

   /**
   *
   * {@inheritDoc}
   */
   @Override
   public boolean split()
      throws SplitterException,
             IOException
   {
      prepareToSplit();

      // Decides whether UNE may follow a message. It is set by UNG and cleared by UNE.
      boolean inUNG_UNE = false;
      boolean processedOne = false;

      try
      {
         // Each pass reads the segment after _prevSegment. The arrays passed to readSegment list
         // the tags that may come next.
         for (_prevSegment = null; ; )
         {
            if (null != _prevSegment)
            {
               if (_UNB == _prevSegment)
               {
                  // Each counter is raised when its segment becomes _prevSegment, before the next
                  // segment is read.
                  _numUNB++;
                  readSegment( new int[][] { _UNG, _UNH, _UNZ } );
               }
               else if (_UNG == _prevSegment)
               {
                  _numUNG++;
                  inUNG_UNE = true;
                  readSegment ( new int[][] { _UNH, _UNE, _UNZ } );
               }
               else if (_UNH == _prevSegment)
               {
                  _numUNH++;
                  if (inUNG_UNE)
                  {
                     readSegment ( new int[][] { _UNT, _UNE, _UNZ } );
                  }
                  else
                  {
                     readSegment ( new int[][] { _UNT, _UNZ } );
                  }
               }
               else if (_UNT == _prevSegment)
               {
                  _numUNT++;
                  if (inUNG_UNE)
                  {
                     readSegment( new int[][] { _UNH, _UNE, _UNZ } );
                  }
                  else
                  {
                     readSegment( new int[][] { _UNH, _UNZ } );
                  }
               }
               else if (_UNE == _prevSegment)
               {
                  _numUNE++;
                  inUNG_UNE = false;

                  readSegment( new int[][] { _UNG, _UNZ } );
               }
               // end of interchange closes the current split
               else if  (_UNZ == _prevSegment)
               {
                  _numUNZ++;
                  // Each UNZ closes its own split, so several interchanges in one input give one
                  // split each.
                  closeSplit(false);

                  // Next iteration looks for a new UNA/UNB
                  _prevSegment = null;
               }
               else
               {
                  logger.error("Internal error - unexpected _prevSegment");
                  return processedOne; 
               }
            }
            else
            {
               // This may not find any data...and that is OK.
               splitSource.mark(10);
               final boolean validSplit = readUNAandUNB();
               if (! validSplit)
               {
                  splitSource.reset();
                  return processedOne;
               }
               // Set only after a complete UNB, so input with no interchange returns false.
               processedOne = true;
            }
         }
      }
      catch (EOFException ex)
      {
         // End of input ends the current split without an exception.
         closeSplit(false); 
      }
      finally
      {        
         // Runs on every exit: the returns, EOF, and any other exception.
         finished();
      }
      return processedOne;
   }

   /**
    * Used only to log an unexpected element. Escapes are not resolved, and leading and trailing
    * whitespace is trimmed.
    */
   private String toTrimmedAsciiString(ArrayList<Integer> field)
   {
      final int lenField = field.size();
      final StringBuffer fieldStr = new StringBuffer(lenField);
      for (int i = 0; i < lenField; i++)
      {
         final int c = field.get(i).intValue();
         fieldStr.append(toAsciiChar(c));
      }
      return new String(fieldStr).trim();
   }
  
   /**
   * {@inheritDoc}
   */
   @Override
   protected int[] trailerSegment()
   {
      // Depends on setEncoding having run; before that _UNZ is null.
      return _UNZ;
   }
   
   /**
   * {@inheritDoc}
   */
   @Override
   protected void writeBeginningOfFile()
      throws IOException
   {
      // UNA (if present), UNB tag and the element separator following it
      writeUNA();
      // readUNA consumed the UNA, the UNB tag and the separator after it before the split was
      // opened, so they are written here.
      writeIntArray(_UNB);

      writeAndCount(_elementSeparator);
   }

  /**
   * Writes UNA segment to split file.
   *
   * @throws IOException
   */
  protected void writeUNA()
     throws IOException
  {
     if (_hasUNA)
     {
        writeIntArray(_UNA);

        writeAndCount(_subelementSeparator);
        writeAndCount(_elementSeparator);
        writeAndCount(_decimal);
        writeAndCount(_escape);
        writeAndCount(_reservedCharFromUNA);
        writeAndCount(_segmentTerminator);
        // Leaves the same state that readUNA sets after reading the UNA.
        _prevChWasSegTerm = true;
     }
  }

}
