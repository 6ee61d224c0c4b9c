/*
 * Presents a record file with one set of record attributes (virtual) while storing it with another
 * (local) through a LocalRecordFile. On read, each local record has its local padding trimmed, is
 * transcoded, and, for fixed virtual formats, is padded again to the virtual record length. Writes
 * do the mirror image of this. Record and byte counters are kept here in virtual terms, while
 * positioning, mark and restore, flushing and syncing are delegated to the underlying file.
 * Transcoders and padding codes are chosen once, in the constructor, from the character sets of
 * the two attribute sets.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.io.SyncFailedException;

public class VirtualRecordFile
  implements RecordFileAccess
{
  /**
   * The underlying file, opened in the local format; all physical I/O goes through it.
   */
  private RecordFileAccess file;
  private RecordFileAccess.RecordAttributes virtual;
  private RecordFileAccess.RecordAttributes local;
  private boolean readOnlyMode;
  /**
   * Transcoder type codes; 0 means no transcoding.
   */
  private static final int SBCS_CTRANSCODER = 1;
  private static final int CHARSET_CTRANSCODER = 3;
  private int ctranscoderType;
  /**
   * These counters are in virtual terms: the records read or written, and the bytes handed to or
   * received from callers.
   */
  private long recordCount;
  private long byteCount;
  private RecordFileAccess.RecordContext markContext;
  /**
   * A scratch record sized to the larger of the two record lengths. It holds local bytes between
   * the file and transcoding.
   */
  private byte[] recordBuffer;
  private boolean fastSeekCapable;
  private boolean preserveRecordLength;
  /**
   * The effective padding bytes. A 0 in the attributes is replaced by the transcoder's default in
   * buildCTranscoderStuff.
   */
  private int localPaddingCode;
  private int virtualPaddingCode;
  private ICTranscoder virtual2local;
  private ICTranscoder local2virtual;
  /**
   * Created lazily, and used only when a skip has to run a length-changing transcoder.
   */
  private byte[] bounceBuffer;
  // sentinel buffer: reading into it only skips the record
  private byte[] noBuffer = new byte[1];

  public VirtualRecordFile(RawFileAccess rawFile, RecordFileAccess.RecordAttributes virtual, RecordFileAccess.RecordAttributes local, boolean readOnlyMode)
    throws IOException, RecordFileException
  {
    // Copies are taken because getCTranscoderType may overwrite charSet on the attributes it is
    // given.
    this.virtual = RecordFileAccess.RecordAttributes.duplicate(virtual);
    this.local = RecordFileAccess.RecordAttributes.duplicate(local);
    this.readOnlyMode = readOnlyMode;

    this.recordBuffer = new byte[local.recLen > virtual.recLen ? local.recLen : virtual.recLen];

    // This must run before the two capability flags are set, because preserveRecordLength reads
    // the transcoders it creates.
    buildCTranscoderStuff();

    this.fastSeekCapable = fastSeekCapable();
    this.preserveRecordLength = preserveRecordLength();

    this.file = new LocalRecordFile(rawFile, RecordFileUtil.getCompatibleRecordFormat(this.local), this.local.recLen);
  }

  public void start(long recordCount, long byteCount, long filePosition)
    throws IOException
  {
    // The underlying byte count starts at 0 because its bytes are local and do not match the
    // virtual count kept here.
    this.file.start(recordCount, 0L, filePosition);
    this.recordCount = recordCount;
    this.byteCount = byteCount;
  }

  public void end(boolean syncDesirable) throws SyncFailedException, IOException
  {
    if (syncDesirable)
      sync();
    else
      flush();
  }

  public RecordFileAccess.RecordFormat getRecordFormat() {
    return this.virtual.recFmt;
  }

  public int getRecordLength() {
    return this.virtual.recLen;
  }

  public long getRecordCount() {
    return this.recordCount;
  }

  public long getByteCount() {
    return this.byteCount;
  }

  public long getFilePosition() throws IOException {
    return this.file.getFilePosition();
  }

  public void mark() throws IOException {
    // Reuses the previous mark's context object instead of allocating a new one.
    this.markContext = save(this.markContext);
  }

  public void reset() throws IOException {
    restore(this.markContext);
  }

  /**
   * The underlying file's state is stored as the nested subContext, and the file position is
   * copied from it.
   */
  public RecordFileAccess.RecordContext save(RecordFileAccess.RecordContext context) throws IOException
  {
    if (context == null)
      context = new RecordFileAccess.RecordContext();
    context.recordCount = this.recordCount;
    context.byteCount = this.byteCount;
    context.subContext = this.file.save(context.subContext);
    context.filePosition = context.subContext.filePosition;
    return context;
  }

  public RecordFileAccess.RecordContext save() throws IOException
  {
    return save(null);
  }

  public void restore(RecordFileAccess.RecordContext context) throws IOException
  {
    this.recordCount = context.recordCount;
    this.byteCount = context.byteCount;
    this.file.restore(context.subContext);
  }

  public void flush()
    throws IOException
  {
    this.file.flush();
  }

  // seeks past any realistic record count to reach the end of file
  public long seekEof() throws IOException, RecordFileException {
    return seek(RecordFileAccess.RecordAttributes.RECORD_COUNT_MAX);
  }

  public long seekEof(long timeMillisMax) throws IOException, RecordFileException {
    return seek(RecordFileAccess.RecordAttributes.RECORD_COUNT_MAX, timeMillisMax);
  }

  public long length() throws IOException, RecordFileException {
    return RecordFileUtil.length(this);
  }

  public void sync()
    throws SyncFailedException, IOException
  {
    this.file.sync();
  }

  public int skip() throws IOException, RecordFileException {
    // Passes the sentinel buffer so the record is consumed and counted without being copied into a
    // caller buffer.
    return read(this.noBuffer, 0, this.virtual.recLen);
  }

  public int read(byte[] buf, int off, int len)
    throws IOException, RecordFileException
  {
    int count;
    if (this.recordBuffer == null) {
      if (buf == this.noBuffer)
        count = this.file.skip();
      else
        count = this.file.read(buf, off, len);
    }
    else {
      count = readAndTransform(buf, off, len);
    }
    // A negative count marks end of file and leaves the counters unchanged.
    if (count >= 0) {
      this.recordCount += 1L;
      this.byteCount += count;
    }
    return count;
  }

  public void write(byte[] buf, int off, int len) throws RecordFileException, IOException {
    if (this.readOnlyMode) {
      throw new RecordFileException("write operation not permitted");
    }
    if (this.recordBuffer == null)
      this.file.write(buf, off, len);
    else {
      transformAndWrite(buf, off, len);
    }
    // byteCount grows by the caller's length, measured before any trimming or transcoding.
    this.recordCount += 1L;
    this.byteCount += len;
  }

  public void rewind()
    throws IOException
  {
    this.recordCount = 0L;
    this.byteCount = 0L;
    this.file.rewind();
  }

  public long seek(long recordCountMax, long timeOutMillis) throws IOException, RecordFileException
  {
    // For fixed formats the underlying file seeks directly, and the virtual byte count is derived;
    // for example, 10 records of recLen 80 give 800. Variable formats are walked record by record
    // by RecordFileUtil on this object.
    switch (this.virtual.recFmt) {
    case FIXED_TEXT:
    case FIXED_BINARY:
      this.file.seek(recordCountMax, timeOutMillis);
      this.recordCount = this.file.getRecordCount();
      this.byteCount = (this.recordCount * this.virtual.recLen);
      break;
    case VARIABLE_TEXT:
    case VARIABLE_BINARY:
      RecordFileUtil.walk(this, recordCountMax, timeOutMillis);
      break;
    default:
      break;
    }

    return this.recordCount;
  }

  public long seek(long recordCount) throws RecordFileException, IOException
  {
    // A timeout of 0 is passed through to the two-argument form.
    return seek(recordCount, 0L);
  }

  public boolean canFastSeek() {
    return this.fastSeekCapable;
  }

  public boolean preserveLengthOfRecords() {
    return this.preserveRecordLength;
  }

  public long estimate() throws IOException, RecordFileException {
    return this.file.estimate();
  }

  public long getRawFileLength() throws IOException {
    return this.file.getRawFileLength();
  }

  /**
   * Returns true only when the compatible formats on both the virtual and the local side are
   * fixed-length.
   */
  private boolean fastSeekCapable()
  {
    RecordFileAccess.RecordFormat virtualRecFmt;
    RecordFileAccess.RecordFormat localRecFmt = RecordFileUtil.getCompatibleRecordFormat(this.local);

    if (this.virtual != null) {
      virtualRecFmt = RecordFileUtil.getCompatibleRecordFormat(this.virtual);
    }
    else {
      virtualRecFmt = localRecFmt;
    }

    switch (virtualRecFmt) {
    case FIXED_TEXT:
    case FIXED_BINARY:
      switch (localRecFmt) {
      case FIXED_TEXT:
      case FIXED_BINARY:
        return true;
      default:
        return false;
      }
    default:
      break;
    }

    return false;
  }

  /**
   * Read-only files and fixed virtual formats report true. Variable virtual records report false
   * when both sides use the same nonzero padding code, because reads drop trailing padding bytes.
   * In all other cases the result is false if either transcoder changes byte counts, and true
   * otherwise.
   */
  private boolean preserveRecordLength()
  {
    if (this.readOnlyMode) {
      return true;
    }

    switch (RecordFileUtil.getCompatibleRecordFormat(this.virtual)) {
    case FIXED_TEXT:
    case FIXED_BINARY:
      return true;
    case VARIABLE_TEXT:
    case VARIABLE_BINARY:
      if ((this.virtual.paddingCode != 0) && (this.virtual.paddingCode == this.local.paddingCode)) {
        return false;
      }
      break;
    default:
      break;
    }

    if (((this.virtual2local != null) && (!this.virtual2local.preserveLength())) || ((this.local2virtual != null) && (!this.local2virtual.preserveLength())))
    {
      return false;
    }

    return true;
  }

  private int readAndTransform(byte[] buf, int off, int len)
    throws RecordFileException, IOException
  {
    // Reads one local record into the scratch buffer; end of file is returned as it is.
    int count = this.file.read(this.recordBuffer, 0, this.local.recLen);

    if (count < 0) {
      return count;
    }
    // Trailing local padding is dropped before the length check. For example, a 10-byte local
    // record holding "AB" followed by 8 padding bytes trims to 2.
    count = trim(this.localPaddingCode, this.recordBuffer, 0, count);
    if (count > this.virtual.recLen) {
      throw new RecordFileException("record too big");
    }
    if (count > 0) {
      // A record made entirely of padding trims to 0 and skips transcoding.
      count = transcode(this.local2virtual, this.recordBuffer, 0, count, buf, off, this.virtual.recLen);
    }

    switch (this.virtual.recFmt) {
    case FIXED_TEXT:
    case FIXED_BINARY:
      // Fixed virtual records are refilled to full length. Continuing the example with a virtual
      // recLen of 8, 6 padding bytes are added and 8 is returned. A skip reports the full length
      // without writing anything.
      if (this.virtual.recLen - count > 0) {
        if (buf != this.noBuffer) {
          padd(this.virtualPaddingCode, buf, off + count, this.virtual.recLen - count);
        }
        count = this.virtual.recLen;
      }
      break;
    default:
      break;
    }

    return count;
  }

  private void transformAndWrite(byte[] buf, int off, int len)
    throws RecordFileException, IOException
  {
    // Trailing virtual padding is stripped from the caller's data, and a remainder that is too
    // long is rejected before anything is written.
    int count = trim(this.virtualPaddingCode, buf, off, len);

    if (count > this.local.recLen) {
      throw new RecordFileException("record too big");
    }
    if (count > 0) {
      count = transcode(this.virtual2local, buf, off, count, this.recordBuffer, 0, this.local.recLen);
    }

    switch (this.local.recFmt) {
    case FIXED_TEXT:
    case FIXED_BINARY:
      // Fixed local formats are padded out to the local record length, so every stored record is
      // full size.
      if (this.local.recLen - count > 0) {
        padd(this.localPaddingCode, this.recordBuffer, count, this.local.recLen - count);
        count = this.local.recLen;
      }
      break;
    default:
      break;
    }

    this.file.write(this.recordBuffer, 0, count);
  }

  private static void padd(int code, byte[] buf, int off, int len)
  {
    int off2 = off; for (int max2 = off + len; off2 < max2; ) buf[(off2++)] = (byte)code;
  }

  /**
   * Returns the length left after dropping trailing bytes equal to the low byte of code. For
   * example, [x, y, p, p] gives 2, and a record that is all padding gives 0.
   */
  private static int trim(int code, byte[] buf, int off, int len)
  {
    int off2 = off + len - 1;
    while ((off2 >= off) && (buf[off2] == (byte)code)) {
      off2--;
    }
    return off2 >= off ? off2 - off + 1 : 0;
  }

  /**
   * Type 0 with a known charset falls through to the SBCS default; without a charset the padding
   * code is 0.
   */
  private static int getDefaultPaddingCode(int transcoderType, String charSet)
  {
    int paddingCode = 0;
    switch (transcoderType) {
    case 0:
      if (charSet == null) {
        break;
      }
    case SBCS_CTRANSCODER:
      paddingCode = SbcsCTranscoder.getDefaultPaddingCode(charSet);
      break;
    case CHARSET_CTRANSCODER:
      paddingCode = CharsetCTranscoder.getDefaultPaddingCode(charSet);
      break;
    default:
      break;
    }

    return paddingCode;
  }

  /**
   * Returns null for type 0, which transcode treats as a plain byte copy.
   */
  private static ICTranscoder getCTranscoder(int transcoderType, String srcCharSet, String dstCharSet)
    throws IOException, RecordFileException
  {
    ICTranscoder ict = null;

    switch (transcoderType) {
    case SBCS_CTRANSCODER:
      ict = SbcsCTranscoder.getInstance(srcCharSet, dstCharSet);
      break;
    case CHARSET_CTRANSCODER:
      ict = CharsetCTranscoder.getInstance(srcCharSet, dstCharSet);
    }

    return ict;
  }

  /**
   * Declared charsets are tried first, preferring the SBCS transcoder over the general one. If
   * neither supports them, charsets derived by RecordFileUtil are tried with SBCS only. Those
   * derived charsets are written back into the attributes so the transcoder lookup uses them, and
   * an exception is thrown if even that fails. Equal or missing charsets give type 0.
   */
  private static int getCTranscoderType(RecordFileAccess.RecordAttributes virtual, RecordFileAccess.RecordAttributes local, boolean readOnlyMode)
    throws IOException, RecordFileException
  {
    String srcCharSet = virtual.charSet;
    String dstCharSet = local.charSet;
    int t = 0;

    if ((srcCharSet != null) && (dstCharSet != null) && (!srcCharSet.equals(dstCharSet)))
    {
      if (SbcsCTranscoder.isSupported(srcCharSet, dstCharSet)) {
        t = SBCS_CTRANSCODER;
      }
      else if (CharsetCTranscoder.isSupported(srcCharSet, dstCharSet)) {
        t = CHARSET_CTRANSCODER;
      }

    }

    if (t == 0) {
      srcCharSet = RecordFileUtil.getCompatibleCharSet(virtual);
      dstCharSet = RecordFileUtil.getCompatibleCharSet(local);

      if ((srcCharSet != null) && (dstCharSet != null) && (!srcCharSet.equals(dstCharSet)))
      {
        if (SbcsCTranscoder.isSupported(srcCharSet, dstCharSet)) {
          t = SBCS_CTRANSCODER;
          virtual.charSet = srcCharSet;
          local.charSet = dstCharSet;
        }
        else
        {
          throw new RecordFileException("Unsupported transcoding operation");
        }
      }

    }

    return t;
  }

  private void buildCTranscoderStuff() throws IOException, RecordFileException {
    this.ctranscoderType = getCTranscoderType(this.virtual, this.local, this.readOnlyMode);

    // The reading direction is always built; the writing direction is built only when writes are
    // allowed.
    this.local2virtual = getCTranscoder(this.ctranscoderType, this.local.charSet, this.virtual.charSet);

    if (!this.readOnlyMode) this.virtual2local = getCTranscoder(this.ctranscoderType, this.virtual.charSet, this.local.charSet);

    this.localPaddingCode = this.local.paddingCode;
    // A zero padding code in the attributes means the default for the chosen transcoder and
    // charset is used.
    if (this.localPaddingCode == 0) this.localPaddingCode = getDefaultPaddingCode(this.ctranscoderType, this.local.charSet);

    this.virtualPaddingCode = this.virtual.paddingCode;
    if (this.virtualPaddingCode == 0) this.virtualPaddingCode = getDefaultPaddingCode(this.ctranscoderType, this.virtual.charSet);
  }

  /**
   * Returns the number of bytes produced. Without a transcoder, the source length is kept and the
   * bytes are copied unchanged.
   */
  private int transcode(ICTranscoder transcoder, byte[] s, int offS, int lenS, byte[] d, int offD, int lenD)
    throws RecordFileException
  {
    int count = lenS;

    if (transcoder == null) {
      if (d != this.noBuffer) System.arraycopy(s, offS, d, offD, lenS); 
    }
    else {
      // length-changing transcoders still need a real target to report the resulting length
      if ((d == this.noBuffer) && (!transcoder.preserveLength())) {
        // Sized like recordBuffer so that any transcoded record fits.
        if (this.bounceBuffer == null) this.bounceBuffer = new byte[this.recordBuffer.length];
        d = this.bounceBuffer;
        offD = 0;
        lenD = d.length;
      }

      // When skipping with a length-preserving transcoder, nothing is transcoded and the source
      // length stands.
      if (d != this.noBuffer) count = transcoder.transcode(s, offS, lenS, d, offD, lenD);
    }

    return count;
  }
}
