/*
 * Reads and writes records of one fixed format over a RawFileAccess, keeping a record counter and
 * a payload byte counter in step with the file position. read and write dispatch on the
 * RecordFormat to a per-format helper and then advance both counters, so the counters count
 * records and payload bytes only, never length prefixes or line separators. jump is the one place
 * that moves the file and resets the counters together; start, rewind, restore and the fast-seek
 * path all go through it. mark and reset save and return to a RecordContext snapshot.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;

public class LocalRecordFile implements RecordFileAccess {

  private RawFileAccess file;
  private long recordCount, byteCount;
  private RecordContext markContext;
  private RecordFormat recFmt;
  private int recLen;
  private byte[] recordMarker;
  private byte[] lineSeparator;
  // place-holder buffer passed to read() when a record is to be skipped rather than copied
  private final byte[] noBuffer = new byte[1];

  public LocalRecordFile (RawFileAccess rawFile, RecordFormat recFmt, int recLen) throws RecordFileException {
    if (recLen < 1 || recLen > RecordAttributes.RECORD_LENGTH_MAX) {
      throw new RecordFileException("record length value " + recLen + " is out of range 1..65535");
    }
    this.file=rawFile;
    this.recFmt=recFmt;
    this.recLen=recLen;
    // Starts as an empty snapshot so reset before any mark has something to restore.
    markContext=new RecordContext();
    // Holds the big-endian length prefix of VARIABLE_BINARY records and is also reused by
    // checkLineSeparator to read back a separator.
    recordMarker=new byte[2];
    lineSeparator=RecordFileUtil.guessLineSeparator();
  }

  /**
   * setBuffer runs first, then the position is set, and mark records that starting point so a
   * later reset returns there.
   */
  public void start(long recordCount, long byteCount, long filePosition) throws IOException {
    file.setBuffer();
    jump(recordCount, byteCount, filePosition);
    mark();
  }

  public void end(boolean syncDesirable) throws IOException {
    if (syncDesirable) {
      sync();
    } else {
      flush();
    }
  }

  public RecordFormat getRecordFormat() {
    return recFmt;
  }

  public int getRecordLength() {
    return recLen;
  }

  public long getRecordCount() {
    return recordCount;
  }

  public long getByteCount() {
    return byteCount;
  }

  public long getFilePosition() throws IOException {
    return file.tell();
  }

  public void mark() throws IOException {
    markContext = save(markContext);
  }

  public void reset() throws IOException {
    restore(markContext);
  }

  /**
   * The snapshot object is reused when supplied, so mark overwrites the same markContext on each
   * call instead of allocating.
   */
  public RecordContext save(RecordContext outgoing) throws IOException {
    if (outgoing == null) {
      outgoing = new RecordContext();
    }
    outgoing.recordCount=recordCount;
    outgoing.byteCount=byteCount;
    outgoing.filePosition=file.tell();
    return outgoing;
  }

  public RecordContext save() throws IOException {
    return save((RecordContext) null);
  }

  public void restore(RecordContext incoming) throws IOException {
    jump(incoming.recordCount, incoming.byteCount, incoming.filePosition);
  }

  public void flush() throws IOException {
    file.flush();
  }

  public void sync() throws IOException {
    file.sync();
  }

  public int skip() throws IOException, RecordFileException {
    // Passing recLen as len lets the per-format size checks pass, since every helper accepts a
    // record of up to recLen bytes.
    return this.read(noBuffer, 0, recLen);
  }

  public int read(byte[] buf, int off, int len) throws IOException, RecordFileException {
    // The skip buffer is exempt because its single byte is never written; helpers test for it by
    // identity.
    if ((buf != noBuffer) && (buf.length < off+len)) {
      throw new RecordFileException("lousy buffer");
    }
    int recordSize;
    switch(recFmt) {
      case OCTET_STREAM:
        recordSize = readOctetStream(buf, off, len);
        break;
      case FIXED_BINARY:
        recordSize = readFixedBinary(buf, off, len);
        break;
      case VARIABLE_BINARY:
        recordSize = readVariableBinary(buf, off, len);
        break;
      case FIXED_TEXT:
        recordSize = readFixedText(buf, off, len);
        break;
      case VARIABLE_TEXT:
        recordSize = readVariableText(buf, off, len);
        break;
      default:
        throw new RecordFileException("Unknown record format: "+recFmt);
    }
    // A negative size means end of file, so the counters only advance for real records, including
    // empty ones of size 0.
    if (recordSize>=0) {
      recordCount++;
      byteCount+=recordSize;
    }
    return recordSize;
  }

  public void write(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (buf.length < off+len) {
      throw new RecordFileException("lousy buffer");
    }
    switch (recFmt) {
      case OCTET_STREAM:
        writeOctetStream(buf, off, len);
        break;
      case FIXED_BINARY:
        writeFixedBinary(buf, off, len);
        break;
      case VARIABLE_BINARY:
        writeVariableBinary(buf, off, len);
        break;
      case FIXED_TEXT:
        writeFixedText(buf, off, len);
        break;
      case VARIABLE_TEXT:
        writeVariableText(buf, off, len);
        break;
      default:
        throw new RecordFileException("Unknown record format: "+recFmt);
    }
    recordCount++;
    // Only len is added, so a prefix or separator written by the helper is not counted here.
    byteCount+=len;
  }

  public void rewind() throws IOException {
    jump(0,0,0);
  }

  public long seek(long recordCount) throws IOException, RecordFileException {
    return seek(recordCount, 0);
  }

  // FIXED_TEXT falls through to the fixed-length computation with the line separator length added
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SF_SWITCH_FALLTHROUGH", justification = "fall-through is intentional.")
  public long seek(long recordCountMax, long timeOutMillis) throws IOException, RecordFileException {
    int eolLen=0;
    switch (recFmt) {
      case FIXED_TEXT:
        eolLen=lineSeparator.length;
      case OCTET_STREAM:
      case FIXED_BINARY:
        // Whole records only: with recLen 80, a two-byte separator and a 1650-byte file, 1650/82
        // gives 20 records, a trailing partial record is ignored.
        long recordCount = file.length() / (recLen+eolLen);
        if (recordCount>recordCountMax) {
          recordCount=recordCountMax;
        }
        long byteCount = recordCount * (recLen+eolLen);
        // Continuing that example, the payload count is 20*80 = 1600 and the file position is
        // 20*82 = 1640.
        jump(recordCount, recordCount * recLen, byteCount);
        break;
      case VARIABLE_BINARY:
      case VARIABLE_TEXT:
        // Variable-length records have no fixed stride, so the position is found by reading
        // through them, bounded by the record count and the timeout.
        RecordFileUtil.walk(this, recordCountMax, timeOutMillis);
        break;
      default:
        throw new RecordFileException("unknown record format");
    }
    // Returns the counter as left by jump or by the walk, which may be less than recordCountMax.
    return this.recordCount;
  }

  public boolean canFastSeek() {
    switch (recFmt) {
      case OCTET_STREAM:
      case FIXED_BINARY:
      case FIXED_TEXT:
        return true;
      case VARIABLE_BINARY:
      case VARIABLE_TEXT:
        return false;
    }
    return false;
  }

  public boolean preserveLengthOfRecords() {
    return true;
  }

  public long estimate() throws IOException {
    // Ceiling division that ignores separators and prefixes, so it is only an estimate: 1650 bytes
    // with recLen 80 gives (1650+79)/80 = 21.
    return ((file.length()+recLen-1)/recLen);
  }

  public long seekEof() throws IOException, RecordFileException {
    return seek(RecordAttributes.RECORD_COUNT_MAX);
  }

  public long seekEof(long timeMillisMax) throws IOException, RecordFileException {
    return seek(RecordAttributes.RECORD_COUNT_MAX, timeMillisMax);
  }

  public long getRawFileLength() throws IOException {
    return file.length();
  }

  public long length() throws IOException, RecordFileException {
    return RecordFileUtil.length(this);
  }

  private void jump(long recordCount, long byteCount, long filePosition) throws IOException {

    // A zero byte count with records behind it means only the position is known, so the payload
    // count is rebuilt by subtracting the per-record marker overhead: ten VARIABLE_BINARY records
    // ending at offset 500 give 500 - 2*10 = 480.
    if ((byteCount==0) && (recordCount!=0)) {
      int recordMarkerLen;
      switch(recFmt) {
        case VARIABLE_BINARY:
          recordMarkerLen=2;
          break;
        case VARIABLE_TEXT:
          recordMarkerLen=lineSeparator.length;
          break;
        default:
          // Fixed formats have no per-record marker here, so the byte count becomes the file
          // position itself.
          recordMarkerLen=0;
      }
      byteCount=filePosition-(recordMarkerLen*recordCount);
    }

    this.recordCount=recordCount;
    this.byteCount=byteCount;
    file.seek(filePosition);
  }

  private int readOctetStream(byte[] buf, int off, int len) throws IOException {
    int count;
    if (buf!=noBuffer) {
      // This requests at most recLen bytes, and never more than len.
      count = file.read(buf,off,Math.min(len,recLen));
    } else {
      count = file.skip(recLen);
    }
    return count;
  }

  private int readFixedBinary(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len < recLen) throw new RecordFileException("Buffer too small");
    int count;
    if (buf!=noBuffer) {
      count = file.read(buf,off,recLen);
    } else {
      count = file.skip(recLen);
    }
    return count;
  }

  private void writeOctetStream(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len>recLen) throw new RecordFileException("Incorrect record length");
    file.write(buf,off,len);
  }

  private void writeFixedBinary(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len!=recLen) throw new RecordFileException("Incorrect record length");
    file.write(buf,off,recLen);
  }

  private int readVariableBinary(byte[] buf, int off, int len) throws IOException, RecordFileException {
    // A negative count at the prefix is a clean end of file, while one byte read means a truncated
    // prefix.
    int count = file.read(recordMarker,0,2);
    if (count<0) return -1;
    if (count!=2) throw new RecordFileException("Unexpected end of file");
    // Prefix bytes 0x01 0x2C give 256 + 44 = 300 payload bytes.
    int size = ((recordMarker[0]&0xFF) << 8) + (recordMarker[1]&0xFF);
    if (size>len) throw new RecordFileException("record too big");
    // A zero-length record is valid and returns before any payload read.
    if (size==0) return 0;
    if (buf!=noBuffer) {
      count = file.read(buf,off,size);
    } else {
      count = file.skip(size);
    }
    if (count!=size) throw new RecordFileException("Unexpected end of file");
    return count;
  }

  private void writeVariableBinary(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len>recLen) throw new RecordFileException("Incorrect record length");
    int size = len;
    // The high byte goes first, matching the decoding in readVariableBinary.
    recordMarker[0] = (byte) ((size&0xFF00) >> 8);
    recordMarker[1] = (byte) (size&0xFF);
    file.write(recordMarker,0,2);
    file.write(buf,off,len);
  }

  private int readFixedText(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len < recLen) {
      throw new RecordFileException("Buffer too small; trying to read "+len+" bytes, buffer is "+recLen);
    }
    int count;
    if (buf!=noBuffer) {
      count = file.read(buf,off,recLen);
    } else {
      count = file.skip(recLen);
    }
    // End of file before any byte of the record returns the negative count, while a partial record
    // is an error.
    if (count<0) return count;
    if (count!=recLen) throw new RecordFileException("Unexpected end of file");
    // Each fixed text record is followed by a separator that must match the one this instance
    // writes.
    checkLineSeparator();
    return count;
  }

  private void writeFixedText(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len!=recLen) throw new RecordFileException("Incorrect record length; line to write is "+len+" chars, and max length is: "+recLen);
    file.write(buf,off,recLen);
    writeLineSeparator();
  }

  private int readVariableText(byte[] buf, int off, int len) throws IOException, RecordFileException {
    int prev=0;
    int count=0;
    boolean EOF=false;
    boolean EOL=false;
    // Reads one byte at a time: LF ends the line, and a CR is held in prev until the next byte
    // decides whether it belongs to the data.
    while (! EOL) {
      int next=file.read();
      if (next==10) {
        EOL=true;
      } else {
        // A CR directly before LF is dropped with the LF; a CR before any other byte is stored as
        // data; a CR just before end of file is discarded.
        if (next==13 && prev==0) {
          prev=13;
        } else {
          if (next<0) {
            EOF=true;
            EOL=true;
          } else {
            if (prev!=0) {
              // Every stored byte, held CR included, is checked against len before it goes into
              // the buffer, so an overlong line fails without writing past off+len.
              if (count>=len) {
                throw new RecordFileException("Line length exceeds the PI-32 setting of: "+len);
              }
              if (buf!=noBuffer) buf[off+count]=(byte)prev;
              count++;
              prev=0;
            }
            if (count>=len) {
              throw new RecordFileException("Line length exceeds the PI-32 setting of: "+len);
            }
            if (buf!=noBuffer) buf[off+count]=(byte)next;
            count++;
          }
        }
      }
    }
    // End of file with nothing read means no record, while an empty line ended by LF returns 0.
    if (EOF && count==0) {
      count=-1;
    }
    return count;
  }

  private void writeVariableText(byte[] buf, int off, int len) throws IOException, RecordFileException {
    if (len>recLen) throw new RecordFileException("Incorrect record length; line to write is "+len+" chars, and max length is: "+recLen);
    // An empty line still writes its separator, so it reads back as a zero-length record.
    if (len>0) file.write(buf,off,len);
    writeLineSeparator();
  }

  private void writeLineSeparator() throws IOException {
    file.write(lineSeparator,0,lineSeparator.length);
  }

  private void checkLineSeparator() throws IOException, RecordFileException {
    int length=lineSeparator.length;
    int count=file.read(recordMarker,0,length);
    // Nothing at all after the record is accepted, so the last fixed text record may lack a
    // separator; a partial separator is an error.
    if (count<=0) {
      return;
    }
    if (count!=length) throw new RecordFileException("Unexpected end of file");
    for (int i=0; i<count; i++) {
      if (recordMarker[i]!=lineSeparator[i]) {
        throw new RecordFileException("Incorrect line separator");
      }
    }
  }
}
