/*
 * Splits one EDI input stream into a series of separate output streams, one per split, with
 * concrete subclasses supplying split(), the trailer tag, tag counters and the start of each
 * output. A subclass detects the character set and calls setEncoding, which picks the line-ender
 * candidates, the LF code and the binary tag bytes used by all later reads. readSegment copies
 * data through fancyRead and fancyWrite until a wanted segment tag appears; fancyRead drops line
 * breaks and learns how the input is wrapped, and fancyWrite re-wraps the output using configured
 * or learned settings. Binary segments are copied byte for byte by length, and the trailer's
 * control number is captured for checks. A split runs from openSplit to closeSplit, which hands
 * the stream back to the destination factory as successful or aborted with a reason.
 */
package com.elronor.splitter;

import com.elronor.api.splitter.SplitAbortReason;
import com.elronor.api.splitter.Splitter;
import com.elronor.api.splitter.SplitterDestinationFactory;
import com.elronor.api.splitter.SplitterException;
import com.elronor.util.CharacterConvert;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class EdiSplitter implements Splitter
{
    private static Logger logger = Logger.getLogger(EdiSplitter.class);

    protected static final int ENCODING_NOT_SET = -1;
    protected static final int ASCII = 1;
    protected static final int EBCDIC = 2;

    /**
     * One-based positions of the fields after the trailer tag: field 1 holds the control count and
     * field 2 the control number.
     */
    private static final int TRAILER_CONTROL_COUNT_FIELD = 1;
    private static final int TRAILER_CONTROL_NUM_FIELD = 2;

    /**
     * A line ender read at position 81 or 133 means the input is wrapped after 80 or 132 data
     * characters, because _r_col is reset to 0 after each line ender.
     */
    private static final int FIXED_LINE_ENDER_COL1 = 81;
    private static final int FIXED_LINE_ENDER_COL2 = 133;
    /**
     * Line-ender candidates are only examined while the read position from the start of the
     * interchange is at most this value.
     */
    private static final int LAST_POSSIBLE_FIXED_LF_COL = 134;

    private static final int CR = 0x0D;    //13
    private static final int ASCII_LF = 0x0A;  // 10
    private static final int EBCDIC_LF = 0x25;  // 37

    /**
     * 26 letters plus 10 digits.
     */
    private static final int numAlphaNums = 36;
    private static final int[] ASCII_ALPHA_NUMS = new int[numAlphaNums];
    private static final int[] EBCDIC_ALPHA_NUMS = new int[numAlphaNums];

    /**
     * Only the presence of a key matters here; the string is just a label. setEncoding adds CR and
     * the current LF, so line-break bytes are removed from tag buffers and trailer fields.
     */
    protected HashMap<Integer, String> FILTERING_CHARS = new HashMap<Integer, String>();

    static
    {
        initializeAlphaNumArrays();
    }

    private int _LF = ASCII_LF; // will be reset when encoding is determined

    protected String parameters;
    protected BufferedInputStream splitSource;
    protected OutputStream splitDestination;
    private SplitterDestinationFactory destinationFactory;
    /**
     * True while no split is open; prepareToSplit and closeSplit set it, and openSplit clears it.
     */
    private boolean splitClosed;
    private long startMillis;
    /**
     * Once an input line ender has been learned, setLineEnder ignores later candidates until
     * initReadWrite clears this flag.
     */
    private boolean _lineEnderSet;
    /**
     * Incremented by openSplit before each split, so the first split is number 1.
     */
    private int splitNumber = 0;
    private ArrayList<String> _fieldErrors = new ArrayList<String>();
    // only used if validator is active

    protected int _encoding = ENCODING_NOT_SET;
    protected int _elementSeparator; // aka "data element separator"
    protected int _subelementSeparator; // sub-element separator
    protected int _segmentTerminator;

    protected int _numUserTags; // Number of Tags in User's file but not our list.
    protected int[] _prevSegment; // Segment right before current position
    protected String _senderIDQualifier;  // saves sender ID qualifier
    protected String _senderID;   // Save sender ID for reference
    protected String _receiverIDQualifier; // saves receiver ID qualifier
    protected String _receiverID;   // Save receiver ID
    protected String _controlNum;  //Save header control number to make sure it matches the trailer
    /**
     * Set by readTrailerSegment and cleared by openSplit; if it is still null at closeSplit, no
     * trailer was read in this split.
     */
    protected String _trailerControlNum;
    protected String _firstSplitSenderID = null;  // used in sender ID validation
    protected boolean _prevChWasSegTerm = false;
    protected int[] _lineEnders; //will be set to either lineEndersASCII or lineEndersEBCDIC
    protected int _c; // The integer of the most recently read character
    protected int _prevC; // The integer of the character which was read before 'c'
    protected boolean _prevCEscapes; // _prevC is an escape that is not itself escaped
    /**
     * Read position at which CR was learned as the line ender; an LF at exactly the next position
     * marks input that puts LF after CR.
     */
    private int _r_CRPos;
    private int _r_pos;  // current read position
    private int _r_col; // keeps current read position in a line, assuming wrapping        
    protected int _w_col; // keeps current write position in a line, assuming wrapping
    /**
     * -1 until fancyRead learns the input line ender.
     */
    private int _r_lineEnder;
    private int _w_lineEnder;
    /**
     * -1 until a fixed line-ender column is learned.
     */
    private int _r_lineEnderCol;
    private int _w_lineEnderCol;
    /**
     * Three states: -1 not yet known, 0 off, 1 write a line ender after each segment terminator.
     */
    private int _w_lineEnderAfterSegTerm;
    private boolean _r_addLF;
    private int _w_addLF;
    /**
     * -1 means no escape character, so readAndCount never marks a character as escaped.
     */
    protected int _escape = -1;
    protected int[][] binaryTags;
    protected int numBinaryTags;
    protected int longestBinaryTag;

    /**
     * Defaults from setWrappingParameters that initReadWrite copies for each split; -1 lets the
     * value be learned from the input.
     */
    private int _w_defaultLineEnder = -1; // defaults if not set
    private int _w_defaultLineEnderCol = -1;
    private int _w_defaultLineEnderAfterSegTerm = -1;
    private int _w_defaultAddLF = -1;
    private FieldValidator fieldValidator = null;

    private boolean handleUnwrapped132 = false;
    private boolean rejectIfMissingTrailerSegment = true;
    private boolean rejectIfNonMatchingControlNum = true;
    private boolean rejectIfNonMatchingSenderID = false;

    /**
     * Tags stored as ASCII text; setBinaryTags converts them to the active encoding each time
     * setEncoding runs.
     */
    protected String[] binaryTagsStr = new String[]{"BIN"};

    /**
     * Candidate line enders for ASCII input; readAndCheckLineEnders can replace _lineEnders with a
     * shorter copy, but this array itself is not changed.
     */
    protected int lineEndersASCII[] =
            {
                    ASCII_LF,
                    CR,
            };

    protected int lineEndersEBCDIC[] =
            {
                    CR,
                    EBCDIC_LF,
                    0x15      // "nel" char
            };

    protected EdiSplitter()
    {
    }

    public void setParameters(String parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Resets the read counters so positions reported by contextInfo count from the start of this
     * input.
     */
    public void setInput(BufferedInputStream splitSource)
    {
        if (splitSource == null)
        {
            throw new IllegalArgumentException("The split source cannot be null.");
        }

        this.splitSource = splitSource;
        _r_col = 0;
        _r_pos = 0;
    }

    public void setDestinationFactory(SplitterDestinationFactory destinationFactory)
    {
        if (destinationFactory == null)
        {
            throw new IllegalArgumentException("The SplitterDestinationFactory cannot be null.");
        }

        this.destinationFactory = destinationFactory;
    }


    /**
     * A null or empty name leaves any earlier validator in place. The class needs a public no-arg
     * constructor and must implement FieldValidator, or the cast throws ClassCastException.
     */
    public void setFieldValidator(String fieldValidatorClassname)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException
    {
        if (null != fieldValidatorClassname &&
                0 != fieldValidatorClassname.length())
        {
            if (logger.isDebugEnabled())
                logger.debug("Loading field validator class: " + fieldValidatorClassname);

            fieldValidator = (FieldValidator) Class.forName(fieldValidatorClassname).newInstance();
        }
    }

    protected String contextInfo()
    {
        return
                " (split num=" + splitNumber +
                        ", pos from ISA start=" + _r_pos +
                        ", col=" + _r_col +
                        ")";
    }

    /**
     * Compares the last len elements of buf with the last len elements of pattern, walking
     * backward. Callers pass pattern.length, so the whole pattern must equal the tail of buf; for
     * example, a buffer ending in A B C matches pattern A B C. len must not exceed either length.
     */
    protected boolean endMatch(int[] buf,
                               int[] pattern,
                               int len)
    {
        int bufIndex = buf.length - 1;
        int patternIndex = pattern.length - 1;
        for (int i = 0; i < len; i++)
        {
            if (buf[bufIndex] != pattern[patternIndex])
                return false;
            bufIndex--;
            patternIndex--;
        }
        return true;
    }

    //
    // Reads the next data character, skipping line enders and learning
    // how the input is wrapped (line ender, fixed column, LF after CR).
    //
    protected void fancyRead()
            throws IOException
    {
        // Each pass consumes one byte. Line-ender bytes continue the loop, so they are never
        // returned; the loop breaks only on a data byte, which is left in _c.
        for (;;)
        {
            readAndCount();
            // setEncoding must have set _lineEnders before this point.
            if (_r_pos <= LAST_POSSIBLE_FIXED_LF_COL &&
                    isElement(_c, _lineEnders))
            {
                //
                // Line ender.
                //
                if (_LF == _c &&
                        CR == _r_lineEnder &&
                        _r_pos == _r_CRPos + 1)
                {
                    //
                    // Saw an LF, right after a CR.
                    //
                    if (!_r_addLF)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("Input data uses LF after CR");
                        _r_addLF = true;
                        if (-1 == _w_addLF)
                        {
                            if (logger.isDebugEnabled())
                                logger.debug("Output data will also use LF after CR");
                            _w_addLF = 1;
                        }
                    }
                }
                //
                // Line ender, but not LF after CR
                //
                else
                {
                    if (_prevChWasSegTerm)
                    {
                        //
                        // New line after seg term.
                        //

                        if (_segmentTerminator == _c) // beware of candidate seg terms being line enders!
                        {
                            if (0 != _w_lineEnderAfterSegTerm)
                            {
                                logger.info("Since the segment terminator is " +
                                        intCharInfo(_segmentTerminator) + ", " +
                                        "and the line ender is the same character, " +
                                        "LineEnderAfterSegTerm " +
                                        "is being forced to 0 to avoid " +
                                        "writing two line enders");
                            }
                            _w_lineEnderAfterSegTerm = 0;
                        }
                        else
                        {
                            // Real line ender after seg term:
                            if (logger.isDebugEnabled())
                                logger.debug("Input data uses line ender after seg term");
                            if (-1 == _w_lineEnderAfterSegTerm)
                            {
                                if (logger.isDebugEnabled())
                                    logger.debug("Output data will also use line ender after seg term");
                                _w_lineEnderAfterSegTerm = 1;
                            }
                            setLineEnder(_c);
                        }
                    }
                    //
                    // Line ender not after a seg term:
                    //
                    else
                    {
                        // Outside the segment-terminator case, a candidate is treated as a line
                        // ender only the first time it sits at position 81 or 133. For example, CR
                        // at position 81 sets the fixed column to 81 and CR as the line ender, and
                        // an LF at 82 then sets LF-after-CR.
                        if (-1 == _r_lineEnderCol &&
                                (FIXED_LINE_ENDER_COL1 == _r_pos ||
                                        FIXED_LINE_ENDER_COL2 == _r_pos)
                                )
                        {
                            if (logger.isDebugEnabled())
                                logger.debug("Input data uses line ender in fixed column " + _r_pos);
                            setLineEnderCol(_r_pos);
                            setLineEnder(_c);
                        }
                        else
                        {
                            // Any other candidate in the early positions is returned as ordinary
                            // data.
                            break;
                        }
                    }
                }
                _r_col = 0;
            } // end of checking new line possibilities at a particular column
            else if (_c == _r_lineEnder &&
                    (_prevChWasSegTerm ||
                            _r_lineEnderCol == _r_col || (handleUnwrapped132 && FIXED_LINE_ENDER_COL2 == _r_col)
                    )
                    )
            {
                //
                // Discover 132-line file first time.
                //
                if (-1 == _r_lineEnderCol &&
                        handleUnwrapped132 &&
                        FIXED_LINE_ENDER_COL2 == _r_col)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Fixed-column line ender discovered beyond top portion of input file" +
                                contextInfo() +
                                "\nAssuming the file is unwrapped, but also enforces a right margin at column " +
                                (FIXED_LINE_ENDER_COL2 - 1));

                    setLineEnderCol(_r_col);
                }
                // With LF-after-CR learned, the byte after the line ender must be LF. If it is
                // not, that byte is returned as data and counted as the first column of the new
                // line.
                if (_r_addLF)
                {
                    readAndCount();
                    if (_LF != _c)
                    {
                        logger.info("WARNING: Expected line feed following carriage " +
                                "return but did not find one; continuing" + contextInfo());
                        _r_col = 1;
                        break;
                    }
                }
                _r_col = 0;
            }
            else
            {
                break;
            }
        } // end of while loop
    }


    // Reads the next data character and writes it, re-wrapping the output as needed.
    protected void fancyReadWrite()
            throws IOException
    {
        fancyRead();
        fancyWrite();
    }

    protected final void fancyWrite()
            throws IOException
    {
        // With a fixed column of 81, _w_col is 80 after 80 data bytes and 80 + 1 matches, so the
        // line ender goes out before the 81st byte. Each output line therefore holds 80 data
        // bytes.
        if (_w_col + 1 == _w_lineEnderCol ||
                (_prevChWasSegTerm && 1 == _w_lineEnderAfterSegTerm)
                )
        {
            writeLineEnder();
        }
        writeAndCount(_c);
        // Cleared after every write, so callers that have just written a terminator must set the
        // flag again after calling this.
        _prevChWasSegTerm = false;
    }

    /**
     * A split still open here is closed with a fatal-error abort before the last stream is
     * flushed.
     */
    protected void finished()
            throws IOException
    {
        logElapsedTime();
        if (!splitClosed)
            closeSplit(true); // a split still open at this point is treated as a fatal error
        if (splitDestination != null)
        {
            splitDestination.flush();
        }
    }

    /**
     * Fills both tables in the same order, A to Z and then 0 to 9, with EBCDIC codes taken from
     * CharacterConvert.
     */
    private static void initializeAlphaNumArrays()
    {
        int i = 0;
        for (int c = (int) 'A'; c <= (int) 'Z'; ++c)
        {
            ASCII_ALPHA_NUMS[i] = c;
            EBCDIC_ALPHA_NUMS[i] = CharacterConvert.asciiToEbcdic(c);
            i++;
        }
        for (int c = (int) '0'; c <= (int) '9'; ++c)
        {
            ASCII_ALPHA_NUMS[i] = c;
            EBCDIC_ALPHA_NUMS[i] = CharacterConvert.asciiToEbcdic(c);
            i++;
        }
    }

    /**
     * Clears what was learned about input wrapping and reloads the output wrapping settings from
     * the configured defaults, so each split learns its own layout. _w_col restarts at 0.
     */
    protected void initReadWrite()
    {
        _r_CRPos = -1;
        _r_lineEnder = -1;
        _w_lineEnder = _w_defaultLineEnder;
        _r_lineEnderCol = -1;
        _w_lineEnderCol = _w_defaultLineEnderCol;
        _lineEnderSet = false;
        _w_lineEnderAfterSegTerm = _w_defaultLineEnderAfterSegTerm;
        _r_addLF = false;
        _w_addLF = _w_defaultAddLF;
        _w_col = 0;
    }

    /**
     * For example, 65 gives "65, hex 41" in any encoding, with " (A)" added under ASCII because 65
     * is a printable ASCII code.
     */
    protected String intCharInfo(int intCh)
    {

        String sDec = Integer.toString(intCh);
        String sHex = Integer.toString(intCh, 0x10);
        String s = sDec + ", hex " + sHex;
        if (_encoding != ENCODING_NOT_SET &&
                isPrintable(intCh))
            s += (" (" + toAsciiChar(intCh) + ')');
        return s;
    }

    /**
     * Checks both tables, so it does not depend on _encoding and can be used before setEncoding.
     */
    protected final boolean isAsciiOrEbcdicAlphaNum()
    {
        return
                (isElement(_c, ASCII_ALPHA_NUMS) || isElement(_c, EBCDIC_ALPHA_NUMS));
    }

    // Returns true if the int is in the int array
    protected boolean isElement(int intSought, int[] intArray)
    {
        for (int item : intArray)
        {
            if (intSought == item)
                return true;
        }
        return false;
    }

    private boolean isPrintable(int intCh)
    {
        return ((_encoding == ASCII) ? CharacterConvert.isPrintableAscii(intCh) :
                CharacterConvert.isPrintableEbcdic(intCh));
    }

    private void logElapsedTime()
    {
        long elapsedMillis = System.currentTimeMillis() - startMillis;
        String msg = "Total time to split EDI document: ";

        // For example, 2345 ms is logged as "2 seconds, 345 milliseconds".
        if (elapsedMillis > 999)
            msg += elapsedMillis / 1000 + " seconds, " + elapsedMillis % 1000 + " milliseconds";
        else
            msg += elapsedMillis + " milliseconds";

        if (logger.isDebugEnabled())
            logger.debug(msg);

    }

    protected abstract void logTagCounters();

    private void logTargetNames(int[][] targets)
    {
        if (logger.isDebugEnabled())
        {
            int numTargets = targets.length;
            StringBuffer targetNames = new StringBuffer();

            for (int i = 0; i < numTargets; i++)
                targetNames.append(toAsciiString(targets[i])).append(' ');

            logger.debug("Looking for segment tags: " + targetNames);
        }
    }

    /**
     * Marks no split as open, so closeSplit and finished do nothing to a split before the first
     * openSplit. Also starts the timer used by logElapsedTime.
     */
    protected void prepareToSplit()
            throws IOException
    {
        splitClosed = true;
        resetTagCounters();

        startMillis = System.currentTimeMillis();
    }

    /**
     * Copies one byte unchanged, without updating positions, columns, escape state or wrapping, so
     * bytes of binary data are never taken as line enders. EOF raises EOFException.
     */
    protected void rawReadWrite()
            throws IOException
    {
        if (-1 == (_c = splitSource.read()))
            throw new EOFException();
        if (logger.isDebugEnabled())
            logger.debug("Char: " + intCharInfo(_c));
        splitDestination.write(_c);
    }

    /**
     * A candidate line ender read here is removed from _lineEnders for all later reads, until
     * setEncoding assigns a fresh array.
     */
    protected int readAndCheckLineEnders()
            throws IOException
    {
        readAndCount();
        if (isElement(_c, _lineEnders))
        {
            _lineEnders = removeElement(_c, _lineEnders);
        }
        return _c;
    }

    protected final int readAndCount()
            throws IOException
    {
        // Escape state is computed from the old _c before it is overwritten. With escape ? and
        // input ? ? :, the second ? gets true, then : gets false, because the first escape was
        // itself escaped.
        _prevCEscapes = (_c == _escape && !_prevCEscapes);
        _prevC = _c;
        if (-1 == (_c = splitSource.read()))
            throw new EOFException();
        if (logger.isDebugEnabled())
            logger.debug("ReadIndex: " + _r_pos + " Char: " + intCharInfo(_c));
        _r_pos++;
        _r_col++;

        return _c;
    }

    /**
     * Expects TAG, separator, a length in digits, separator, then exactly that many raw bytes and
     * the segment terminator. For example, a length field of 12 copies 12 bytes plus one
     * terminator. A negative length copies no data bytes.
     */
    protected void readBinarySegment(int[] binarySegmentName)
            throws IOException
    {
        String binarySegmentNameStr = toAsciiString(binarySegmentName);
        if (logger.isDebugEnabled())
            logger.debug("Reading binary segment: " + binarySegmentNameStr);
        // segment name written at this point already
        // Get the length of the binary data (finish writing segment tag + data element sep).
        StringBuilder lenStr = new StringBuilder();
        // The length digits and the separator after them are copied raw; the digits are converted
        // to ASCII so parseInt can read EBCDIC input too.
        while (true)
        {
            rawReadWrite();
            if (_c == _elementSeparator) break;
            lenStr.append(toAsciiChar(_c));
        }
        if (logger.isDebugEnabled())
            logger.debug("Length of binary segment: " + lenStr);
        int len;
        try
        {
            len = Integer.parseInt(lenStr.toString());
        }
        catch (NumberFormatException e)
        {
            logger.error("First field of binary segment " + Arrays.toString(binarySegmentName) +
                    " is not parseable as a length value: " + lenStr);
            // With no usable length, the rest of the segment is passed through with normal
            // wrapping instead.
            readToSegmentTerminator();
            return;
        }
        // write the data
        for (int i = 0; i < len; i++) rawReadWrite();
        // write the segment terminator
        rawReadWrite();
        if (_segmentTerminator == _c)
        {
            _prevChWasSegTerm = true;
            // Escape tracking restarts at the terminator, so bytes of the binary payload cannot
            // mark the next character as escaped.
            _prevC = -1;
            _prevCEscapes = false;
        }
        else
            logger.error("Expected segment terminator at end of binary segment but instead found: " +
                    intCharInfo(_c));
    }

    /**
     * Skipped bytes are neither written nor counted, and the byte found is not written either. The
     * counters then restart at that byte: with _r_col at 0 the position becomes 1, and with _r_col
     * at 5 it becomes 6, while _r_col becomes 1 in both cases.
     */
    protected final int readNextAlphaNumCharacter()
            throws IOException
    {
        do
        {
            if (-1 == (_c = splitSource.read()))
                throw new EOFException();
            if (logger.isDebugEnabled())
                logger.debug("Char: " + intCharInfo(_c));
        } while (!isAsciiOrEbcdicAlphaNum());
        // Reposition the read counters at the character just found.
        _r_pos = 1;
        if (_r_col > 0)
            _r_pos = _r_col + 1;
        _r_col = 1;
        return _c;
    }

    protected void readSegment(int[][] targets)
            throws IOException, SplitterException
    {
        // Returns after handling the first segment whose tag is in targets. Any other segment is
        // copied through and counted in _numUserTags, and binary segments are copied by length.
        // _segmentTerminator must already be known.
        int numTargets = targets.length;
        int longestTarget = 0;
        for (int i = 0; i < numTargets; i++)
        {
            if (targets[i].length > longestTarget)
                longestTarget = targets[i].length;
        }

        logTargetNames(targets);

        // The buffer must also be long enough to hold the binary tags
        longestTarget = Math.max(longestTarget, longestBinaryTag);

        // Holds the most recent tag bytes, with spare room so that after CR and LF are filtered
        // out the full tag is still present. For example, a longest tag of 3 gives 11 slots. Only
        // bytes read directly in this loop are stored, so separators and segment bodies never
        // enter it.
        int[] unfilteredBuf = new int[longestTarget * 3 + 2];
        int endBuf = unfilteredBuf.length - 1;
        findNextTag:
        while (true)
        {
            fancyReadWrite();
            // The tag check runs only at an unescaped element separator, and only the tail of the
            // filtered buffer is compared, so a target matches whenever it ends the buffered
            // bytes.
            if (_elementSeparator == _c &&
                    !_prevCEscapes)
            {
                int[] filteredBuf = filterBuffer(unfilteredBuf, FILTERING_CHARS);
                // Check for binary tag, called only if found along with the element separator
                for (int i = 0; i < numBinaryTags; i++)
                {
                    if (endMatch(filteredBuf, binaryTags[i], binaryTags[i].length))
                    {
                        readBinarySegment(binaryTags[i]);
                        continue findNextTag;
                    }
                }
                for (int i = 0; i < numTargets; i++)
                {
                    if (endMatch(filteredBuf, targets[i], targets[i].length))
                    {
                        // Since found a target segment deal with it below
                        _prevSegment = targets[i];
                        if (logger.isDebugEnabled())
                            logger.debug("Found: " + toAsciiString(targets[i]));
                        // Compared by reference, so targets must contain the very array returned
                        // by trailerSegment for the trailer to be parsed.
                        if (trailerSegment() == targets[i])
                            readTrailerSegment();
                        else
                            readToSegmentTerminator();
                        return;
                    }
                }
                // Since could not find a target segment go to segment
                // terminator not splitting this segment
                readToSegmentTerminator();
                _numUserTags++;
            }
            else
            {
                // Populate the buffer
                shiftLeft(unfilteredBuf);
                unfilteredBuf[endBuf] = _c;
            }
        }
    }

    /**
     * Must run before readToSegmentTerminator or readSegment, which stop on _segmentTerminator.
     */
    protected void readSegmentTerminator()
            throws SplitterException, IOException
    {
        // The segment terminator is the next character read.

        try
        {
            fancyReadWrite();
            _segmentTerminator = _c;
            _prevChWasSegTerm = true;
        }
        catch (EOFException e)
        {
            throw new SplitterException("Hit EOF when expecting segment terminator, which normally follows the 1-byte subelement separator, which is the last field in the ISA" + contextInfo());
        }
        if (logger.isDebugEnabled())
            logger.debug("Segment terminator: " + intCharInfo(_segmentTerminator));
    }

    /**
     * Copies through the first unescaped terminator. The flag is set after the loop so the next
     * fancyWrite can add a line ender after the terminator, and fancyRead can recognise a
     * following line ender.
     */
    protected final void readToSegmentTerminator()
            throws IOException
    {
        do
        {
            fancyReadWrite();
        }
        while (_c != _segmentTerminator ||
                _prevCEscapes);
        _prevChWasSegTerm = true;
    }

    /**
     * Fields are delimited by an unescaped separator or terminator, with CR and LF dropped from
     * their text. For example, TAG*1*000000905~ gives control count 1 and stores 000000905 in
     * _trailerControlNum. Reading stops at the delimiter after field 2.
     */
    private void readTrailerSegment()
            throws SplitterException, IOException
    {
        String segmentName = toAsciiString(trailerSegment());

        if (logger.isDebugEnabled())
            logger.debug("Reading interchange trailer segment " + segmentName + "...");

        StringBuffer field = new StringBuffer();
        int i = 1;
        while (true)
        {
            try
            {
                fancyReadWrite();
            }
            catch (EOFException e)
            {
                throw new SplitterException("Encountered EOF while reading field " + i +
                        " of the trailer segment" + contextInfo());
            }
            if ((_c == _elementSeparator || _c == _segmentTerminator) &&
                    !_prevCEscapes)
            {
                if (TRAILER_CONTROL_COUNT_FIELD == i)
                {
                    String controlCount = field.toString().trim();
                    if (logger.isDebugEnabled())
                        logger.debug("Element " + i +
                                " (control count): " + controlCount);
                }
                else if (TRAILER_CONTROL_NUM_FIELD == i)
                {
                    _trailerControlNum = field.toString().trim();
                    if (logger.isDebugEnabled())
                        logger.debug("Element " + i +
                                " (control number): " + _trailerControlNum);
                    return;
                }
                else
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Ignoring unexpected element #" + i +
                                " in " + segmentName + ": " + field.toString().trim());
                }
                i++;
                field = new StringBuffer();
            }
            else if (FILTERING_CHARS.get(_c) == null)
            {
                field.append(toAsciiChar(_c));
            }
        }
    }


    /**
     * intToRemove must occur exactly once. If it is absent, writing len items into len - 1 slots
     * throws ArrayIndexOutOfBoundsException; if it occurs twice, both copies are removed and the
     * last slot stays 0.
     */
    protected int[] removeElement(int intToRemove,
                                  int[] intArray)
            throws ArrayIndexOutOfBoundsException
    {
        int len = intArray.length;
        int smallerLen = len - 1;

        int[] smallerArray = new int[smallerLen];

        int j = 0;
        for (int i = 0; i < len; i++)
        {
            if (intToRemove == intArray[i]) continue;
            smallerArray[j] = intArray[i];
            j++;
        }
        return smallerArray;
    }

    protected abstract void resetTagCounters();

    /**
     * Converts each ASCII tag to codes in the current encoding and records the longest tag, which
     * readSegment uses to size its buffer.
     */
    private void setBinaryTags()
    {
        numBinaryTags = binaryTagsStr.length;
        binaryTags = new int[numBinaryTags][];
        longestBinaryTag = 0;
        for (int tagIndex = 0; tagIndex < numBinaryTags; tagIndex++)
        {
            String tag = binaryTagsStr[tagIndex];
            int tagLen = tag.length();
            if (tagLen > longestBinaryTag)
                longestBinaryTag = tagLen;
            binaryTags[tagIndex] = new int[tagLen];
            for (int charIndex = 0; charIndex < tagLen; charIndex++)
            {
                int c = tag.charAt(charIndex);
                binaryTags[tagIndex][charIndex] = (
                        (ASCII == _encoding) ? c : CharacterConvert.asciiToEbcdic(c)
                );
            }
        }
    }

    /**
     * Any value other than ASCII selects EBCDIC. FILTERING_CHARS is added to but never cleared, so
     * the LF code of an earlier encoding stays filtered.
     */
    protected void setEncoding(int encoding)
    {
        _encoding = encoding;
        setBinaryTags();

        StringBuffer msg = new StringBuffer("Encoding mode for this split: ");
        if (ASCII == encoding)
        {
            _lineEnders = lineEndersASCII;
            _LF = ASCII_LF;
            msg.append("ASCII");
        }
        else
        {
            _lineEnders = lineEndersEBCDIC;
            _LF = EBCDIC_LF;
            msg.append("EBCDIC");
        }
        FILTERING_CHARS.put(CR, "CR");
        FILTERING_CHARS.put(_LF, "LF");
        if (logger.isDebugEnabled())
        {
            logger.debug(msg.toString());
        }
    }


    /**
     * Only the first call after initReadWrite takes effect. Recording the CR position lets
     * fancyRead spot an LF right after it. The output line ender copies the input one only when
     * none was configured.
     */
    private void setLineEnder(int ch)
    {
        if (_lineEnderSet) return;
        if (logger.isDebugEnabled())
            logger.debug("Line ender for input data is " + intCharInfo(ch));
        _r_lineEnder = ch;
        if (CR == ch)
            _r_CRPos = _r_pos;
        if (-1 == _w_lineEnder)
        {
            if (logger.isDebugEnabled())
                logger.debug("Line ender for output data (if needed) will also be " + intCharInfo(ch));
            _w_lineEnder = ch;
        }
        _lineEnderSet = true;
    }

    /**
     * The read column is overwritten on every call, but the output column is set only when none
     * was configured.
     */
    private void setLineEnderCol(int col)
    {
        _r_lineEnderCol = col;
        if (-1 == _w_lineEnderCol)
        {
            if (logger.isDebugEnabled())
                logger.debug("Output data will also use line ender in fixed column " + col);
            _w_lineEnderCol = col;
        }
    }

    /**
     * -1 for any argument means the setting is learned from each split's input; for the two flags,
     * 1 turns the behaviour on and 0 off.
     */
    public void setWrappingParameters(int lineEnder,
                                      int lineEnderAfterSegTerm,
                                      int lineEnderCol,
                                      int addLF)
    {
        // saved as defaults, applied to each split in initReadWrite
        _w_defaultLineEnder = lineEnder;
        _w_defaultLineEnderAfterSegTerm = lineEnderAfterSegTerm;
        _w_defaultLineEnderCol = lineEnderCol;
        _w_defaultAddLF = addLF;
    }

    //
    // Filter out the given characters from an int buffer, keeping the
    // remaining characters right-aligned.
    //

    protected int[] filterBuffer(int[] buffer,
                                 HashMap<Integer, String> charsToFilter)
    {
        // The result has the same length, with kept bytes right-aligned and zeros on the left.
        // Index 0 is never copied. For example, a b CR LF S T becomes 0 0 0 b S T.
        int[] filteredBuf = new int[buffer.length];
        int filteredBufLen = buffer.length - 1;

        for (int i = buffer.length - 1; i > 0; i--)
        {
            if (charsToFilter.get(buffer[i]) == null)
            {
                filteredBuf[filteredBufLen--] = buffer[i];
            }
        }

        return filteredBuf;
    }

    /**
     * Drops element 0; the last slot keeps its old value until the caller overwrites it.
     */
    protected void shiftLeft(int[] buffer)
    {
        int shiftLen = buffer.length;

        for (int i = 1; i < shiftLen; i++)
            buffer[i - 1] = buffer[i];
    }

    public abstract boolean split()
            throws SplitterException, IOException;


    /**
     * Only EBCDIC is converted; with ASCII or no encoding set, the code is cast unchanged.
     */
    protected char toAsciiChar(int intChar)
    {
        return (char) ((EBCDIC == _encoding) ? CharacterConvert.ebcdicToAscii(intChar) :
                intChar);
    }

    protected String toAsciiString(int[] ints)
    {
        StringBuffer string = new StringBuffer();
        int len = ints.length;
        for (int i = 0; i < len; i++)
            string.append(toAsciiChar(ints[i]));
        return string.toString();
    }

    protected abstract int[] trailerSegment();

    /**
     * Only non-blank messages are kept, and they make closeSplit reject the split with
     * BAD_HEADER_FIELD. An exception thrown by the validator is only logged and does not count as
     * an error.
     */
    protected void validateField(int fieldNum, String[] fieldValue)
    {
        if (null == fieldValidator) return; // no validator, no validation

        if (logger.isDebugEnabled())
            logger.debug("Calling external field validator routine for field " + fieldNum);

        String errorMsg = null;
        try
        {
            errorMsg = fieldValidator.validate(fieldNum, fieldValue);
        }
        catch (Exception e)
        {
            logger.error("Exception occurred in user-defined validator class: " + e.toString());
        }

        if (null != errorMsg &&
                0 != errorMsg.trim().length())
        {
            _fieldErrors.add(errorMsg);
        }
    }

    /**
     * Every written byte counts, including line enders, and writeLineEnder then resets the column
     * to 0.
     */
    protected final void writeAndCount(int ch)
            throws IOException
    {
        splitDestination.write(ch);
        _w_col++;
    }

    protected abstract void writeBeginningOfFile()
            throws IOException;

    /**
     * Goes through fancyWrite so wrapping applies. It leaves _c holding the last element and
     * clears _prevChWasSegTerm.
     */
    protected void writeIntArray(int[] intArray)
            throws IOException
    {
        for (int item : intArray)
        {
            _c = item;
            fancyWrite();
        }
    }

    private void writeLineEnder()
            throws IOException
    {
        // With no line ender learned or configured, LF is used and kept for the rest of the split.
        if (-1 == _w_lineEnder)  //Appropriate line ender was not discovered in read, which
            //for example means the file has one line
            _w_lineEnder = _LF;
        writeAndCount(_w_lineEnder);
        if (1 == _w_addLF && CR == _w_lineEnder)
            writeAndCount(_LF);
        _w_col = 0;
    }


    /**
     * Does nothing when the split is already closed. Rejection rules are checked in order and the
     * first that applies sets the reason: fatal error, control-number mismatch when a trailer was
     * read, missing trailer, sender ID mismatch, then field-validation errors. The stream goes
     * back to the factory either way.
     */
    protected void closeSplit(boolean fatalError)
            throws IOException
    {
        if (splitClosed)
            return;

        if (1 == _w_lineEnderAfterSegTerm)
            writeLineEnder();
        logTagCounters();
        resetTagCounters();

        SplitAbortReason abortReason = null;
        if (fatalError)
        {
            logger.error("Fatal error occurred");
            abortReason = SplitAbortReason.FATAL_PARSING_ERROR;
        }
        else if (rejectIfNonMatchingControlNum &&
                _trailerControlNum != null &&
                !_trailerControlNum.equals(_controlNum))
        {
            logger.error("REJECTING SPLIT: : control number mismatch: header=" +
                    _controlNum + ", trailer=" + _trailerControlNum);
            abortReason = SplitAbortReason.NON_MATCHING_CONTROL_NUM;
        }
        else if (rejectIfMissingTrailerSegment &&
                null == _trailerControlNum)
        {
            logger.error("REJECTING SPLIT: : trailer segment missing: " +
                    toAsciiString(trailerSegment()));
            abortReason = SplitAbortReason.TRAILER_MISSING;
        }
        else if (rejectIfNonMatchingSenderID &&
                !_senderID.equals(_firstSplitSenderID))
        {
            logger.error("REJECTING SPLIT: : sender ID mismatch: first split=" +
                    _firstSplitSenderID + ", this split=" + _senderID);
            abortReason = SplitAbortReason.NON_MATCHING_SENDER_ID;
        }
        else if (!_fieldErrors.isEmpty())
        {
            logger.error("REJECTING SPLIT: failed field validation; errors follow...");
            for (String _fieldError : _fieldErrors)
            {
                logger.error("FIELD VALIDATION ERROR: " + _fieldError);
            }
            abortReason = SplitAbortReason.BAD_HEADER_FIELD;
        }
        if (abortReason != null)
        {
            destinationFactory.abortedSplit(splitDestination, abortReason);
        }
        else // no rejection reason
        {
            destinationFactory.successfulSplit(splitDestination);
        }

        splitClosed = true;
    }

    /**
     * Resets the trailer and field-error state for the new split; the wrapping state is reset only
     * by initReadWrite.
     */
    protected void openSplit()
            throws IOException
    {
        // reset data for next split
        _trailerControlNum = null;
        _fieldErrors.clear();

        splitNumber++;
        splitClosed = false;
        splitDestination = destinationFactory.openOuputStream(splitNumber);
        writeBeginningOfFile();
    }


    /**
     * Counts every split opened so far, including aborted ones.
     */
    public int getSplitCount()
    {
        return splitNumber;
    }
}
