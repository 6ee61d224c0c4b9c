package com.elronor.util;

import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Store data in memory buffers, falling back to a temporary disk file as needed. The data written
 * to a VirtualData object is typically binary data, but it could potentially be character data as
 * well.
 */
public class VirtualData implements Cloneable, Serializable {
  private static final long serialVersionUID = 3476380826828271871L;
  /**
   * Logs life-cycle events. loggerIO logs individual reads and writes, and loggerVerbose logs
   * buffer and marker changes.
   */
  private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
      .getLogger(VirtualData.class);
  protected static final org.apache.log4j.Logger loggerIO = org.apache.log4j.Logger
      .getLogger("com.elronor.util.VirtualDataIO");
  protected static final org.apache.log4j.Logger loggerVerbose = org.apache.log4j.Logger
      .getLogger("com.elronor.util.VirtualDataVerbose");

  //
  // Static variables
  //

  /**
   * Maximum size of the in-memory buffer used by this class before overflowing to disk. This value
   * is only used when creating a new VirtualData object and affects only that object. This default
   * value can be changed with {@link #setMaxBufferSize}
   */
  static int _maxBufferSize = 16384;

  /**
   * The default initial size of each individual buffer allocated to hold data. This value is only
   * used when creating a new VirtualData object and affects only that object. This default value
   * can be changed with {@link #setStartBufferSize}
   */
  static int _startBufferSize = 1024;

  /**
   * The default amount by which to increment the buffer size as it grows. This value is only used
   * when creating a new VirtualData object and affects only that object. This default value can be
   * changed with {@link #setBufferSizeIncrement}
   */
  static int _bufferSizeIncrement = 1024;

  /**
   * The directory on a specific machine to be used as scratch space for overflow files.
   */
  static File _localTempDir = null;

  /**
   * Configuration flag indicating whether this VirtualData object is in a distributed environment
   * or not.
   */
  static boolean _distributedEnvironment = false;

  /**
   * The directory on a shared system to be used as scratch space for instances.
   */
  static File _sharedTempDir = null;

  /**
   * Buffer size used in this class for temporary storage.
   */
  static int _tempBufferSize = 4096;

  //
  // Instance variables
  //

  /**
   * Maximum size of the in-memory buffer used for this object before overflowing to disk.
   */
  protected int _myMaxBufferSize;

  /**
   * The default initial size of each individual buffer allocated to hold data.
   */
  protected int _myStartBufferSize;

  /**
   * The amount by which to increment the buffer size as it grows.
   */
  protected int _myBufferSizeIncrement;

  /**
   * Memory holds data positions [0, _bufferLength). The overflow file holds positions from
   * _bufferLength up to _count, stored at file offset position - _bufferLength.
   */
  protected ArrayList<byte[]> _buffer = new ArrayList<byte[]>();
  /**
   * Sum of the lengths of all arrays in _buffer. It never exceeds _myMaxBufferSize, because growth
   * is capped in the call to addBuffer made for writes.
   */
  protected int _bufferLength = 0;
  /**
   * Cache used by indexForPosition(). -1 means no buffer has been looked up yet.
   */
  protected int _bufferIndex = -1;
  protected int _startPos = 0;
  protected int _endPos = 0;
  /**
   * Logical data length. It can be less than the bytes actually held, because removeBytes() only
   * lowers this value.
   */
  protected long _count;
  protected String _filename = null;
  protected File _overflowFile;
  protected boolean _overflowOpen = false;
  /**
   * Transient because a file handle cannot be serialized. _overflowOpen is what tells readObject()
   * to reopen the file by its path.
   */
  protected transient RandomAccessFile _raf;
  /**
   * May exceed _count after removeBytes(). isEOF() still reports true in that case.
   */
  protected long _readPos = 0L;
  // debugging variables
  protected long _lastDebugWritePos = -1L;
  protected long _lastDebugReadPos = -1L;
  // Whether the overflow file is deleted on free(). An adopted file is only deleted if it was
  // renamed into our cache or if deleteAdopted was requested.
  private boolean deleteOverflow = true;

  //
  // Public constructors
  //

  /**
   * Creates an empty VirtualData object with the default buffer size.
   */
  public VirtualData() {
    this(getMaxBufferSize());
  }

  /**
   * Creates a new VirtualData object with the given byte array as its initial contents.
   *
   * @param data the byte array to be loaded
   */
  public VirtualData(byte[] data) {
    this(data, getMaxBufferSize());
  }

  /**
   * Creates a new VirtualData object with the given character array as its initial contents.
   *
   * @param data the character array to be loaded
   */
  public VirtualData(char[] data) {
    this(data, getMaxBufferSize());
  }

  /**
   * Creates an empty VirtualData object with the specified buffer size.
   *
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   */
  public VirtualData(int maxBufSize) {
    this(getStartBufferSize(), maxBufSize);
  }

  /**
   * Creates an empty VirtualData object with the specified buffer sizes.
   *
   * @param startBufSize the amount of memory to allocate in the first buffer
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   */
  public VirtualData(int startBufSize, int maxBufSize) {
    this(startBufSize, maxBufSize, getBufferSizeIncrement());
  }

  /**
   * Creates a new VirtualData object by adopting an existing overflow file on disk. The file
   * specified must exist. If it is not renamed, it will not be deleted by this object since it may
   * be in use by some other object to cache the same data. If renameAdopted is true, the file is
   * renamed into this object's own overflow file, which is deleted when the object is freed.
   *
   * @param fileToAdopt file on the local file system to adopt as the overflowFile for this
   * VirtualData
   * @param renameAdopted true if the adopted file needs to be renamed into this VirtualData's
   * overflow file
   * @throws IOException occurs if the file does not exist and cannot be adopted.
   */
  public VirtualData(File fileToAdopt, boolean renameAdopted) throws IOException {
    this(fileToAdopt, renameAdopted, false);
  }

  /**
   * Creates a new VirtualData object by adopting an existing overflow file on disk. If
   * renameAdopted is specified, then the file will be renamed into this object's overflow file.
   * Otherwise, the client must guarantee that the file specified exists during the lifetime of the
   * VirtualData object returned. If renameAdopted is false and deleteAdopted is true, then an
   * attempt is made to delete the adopted file when we free this object.
   *
   * @param fileToAdopt file on the local file system to adopt as the overflowFile for this
   * VirtualData
   * @param renameAdopted true if the adopted file needs to be renamed into this VirtualData's
   * overflow file
   * @param deleteAdopted if true, delete the adopted file when we are freed; if the rename fails,
   * the adopted file is used directly instead of failing
   * @throws IOException occurs if the file does not exist and cannot be adopted.
   */
  public VirtualData(File fileToAdopt, boolean renameAdopted, boolean deleteAdopted)
      throws IOException {
    // With a maximum buffer size of 0 no memory buffer is ever allocated. Every data position then
    // equals its offset in the adopted file, and _count is taken from the file's length.
    this(0, 0, 0); // no memory buffer
    // An adopted file that is not renamed is deleted on free() only when deleteAdopted is true.
    deleteOverflow = deleteAdopted;
    if (!fileToAdopt.exists()) {
      throw new IOException("File to adopt does not exist: " + fileToAdopt.getAbsolutePath());
    } else if (!renameAdopted) {
      // use the passed-in file as our overflowFile
      _overflowFile = fileToAdopt;
    } else {
      // create our own overflow file name and rename the file to it // ensure deletion of
      // adopted file
      deleteOverflow = true;
      // _filename cannot have been set yet inside a constructor, so this always produces a
      // generated name in _localTempDir.
      createOverflowFile();
      if (logger.isDebugEnabled()) {
        logger.debug("Renaming adopted file: " + fileToAdopt.getAbsolutePath() + " -> "
            + _overflowFile.getAbsolutePath());
      }
      // File.renameTo can fail, for example across file systems.
      if (!fileToAdopt.renameTo(_overflowFile)) {
        String error = "Unable to rename adopted file: " + fileToAdopt.getAbsolutePath() + " -> "
            + _overflowFile.getAbsolutePath();
        if (!deleteAdopted) {
          logger.error(error);
          throw new IOException(error);
        } else {
          // fall back to reading from the adopted file directly
          logger.debug(error);
          // On this fallback deleteOverflow stays true, so the adopted file itself is deleted when
          // this object is freed.
          _overflowFile = fileToAdopt;
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Constructed " + defaultToString() + " from adopted overflow file "
          + _overflowFile.getAbsolutePath() + " (" + (deleteOverflow ? "will" : "will not")
          + " be deleted on free())");
    }

    // we'll use the overflow file directly as our buffer
    _count = getOverflowFileSize();
  }

  /**
   * Creates a new VirtualData object initially fill with the contents of the given input stream.
   * This call blocks until the entire stream is read.
   *
   * @param is the InputStream from which to read all the data
   * @throws IOException if an I/O error occurs while reading the given stream
   *
   */
  public VirtualData(InputStream is) throws IOException {
    this();
    readFrom(is);
    if (logger.isDebugEnabled()) {
      logger.debug("Loaded from input stream: " + toString());
    }
  }

  /**
   * Writes this object's state to an output stream.
   *
   * @param s an output stream.
   * @throws IOException Any of the usual I/O related exceptions.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Serializing " + defaultToString() + " to " + s);
    }
    // flush and reopen an open random access file before serializing
    if (_overflowFile != null && _raf != null && _overflowOpen) {
      // The close syncs the file's contents to disk and the reopen sets _overflowOpen back to
      // true. readObject() then knows to reopen the file.
      closeOverflow();
      openOverflowFile();
    }
    s.defaultWriteObject();
  }

  /**
   * Reads this object's state from an input stream.
   *
   * @param s an input stream.
   * @throws IOException Any of the usual I/O related exceptions.
   * @exception ClassNotFoundException Class of a serialized object cannot be found.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    if (logger.isDebugEnabled()) {
      logger.debug("Deserializing " + defaultToString() + " from " + s);
    }
    s.defaultReadObject();
    try {
      // reopen our random access file if it was open at serialization
      if (_overflowFile != null && _overflowOpen) {
        // The file is reopened by its stored path. It must be reachable at that path wherever the
        // object is deserialized. The memory buffers and position caches come back through default
        // serialization.
        openOverflowFile();
      }
    } catch (IOException e) {
      logger.error(defaultToString() + " unable to open overflow file "
          + _overflowFile.getAbsolutePath() + " during Object deserialization", e);
      throw e;
    }
  }

  /**
   * Clone is not supported for VirtualData.
   *
   * @return never returns
   * @exception CloneNotSupportedException always thrown if someone calls this method
   *
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(
      value = "CN_IDIOM_NO_SUPER_CALL",
      justification = "cloning not supported")
  public Object clone() throws CloneNotSupportedException {
    // copy() gives an independent instance instead.
    throw new CloneNotSupportedException("VirtualData does not support the clone method.");
  }

  /**
   * Makes a copy of the contents of the object, and returns the copy. The returned VirtualData is
   * not copied or otherwise connected to the original VirtualData.
   *
   * @return a new VirtualData whose contents are copied from this object
   * @throws IOException if an error occurs reading from the current or writing to the new
   * VirtualData
   *
   */
  public VirtualData copy() throws IOException {
    // The copy uses the class-wide default sizes, not this object's. Copying also leaves this
    // object's read position at the end.
    VirtualData theCopy = new VirtualData();
    theCopy.write(this);
    return theCopy;
  }

  protected byte[] createTempBuffer() {
    return new byte[_tempBufferSize];
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * <p>
   * Objects of this class are equal if (and only if) they contain the same number of identical
   * bytes (i.e. read positions are ignored for the purpose of this comparison).
   *
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof VirtualData)) {
      return false;
    }
    VirtualData other = (VirtualData) obj;
    if (length() != other.length()) {
      return false;
    }

    // Both read positions are saved and restored, so comparing two objects does not move either of
    // them.
    long thisSavedReadPos = getReadPosMarker();
    long otherSavedReadPos = other.getReadPosMarker();
    setReadPosMarker(0L);
    other.setReadPosMarker(0L);

    byte[] thisData = createTempBuffer();
    byte[] otherData = createTempBuffer();
    boolean equals = true;
    while (equals) {
      int thisBytes = read(thisData);
      int otherBytes = other.read(otherData);
      // The lengths are already equal, so a count mismatch or both reaching -1 ends the loop.
      if (thisBytes != otherBytes) {
        equals = false;
      } else if (thisBytes == -1) {
        break;
      }
      for (int i = 0; equals && i < thisBytes; i++) {
        equals = (thisData[i] == otherData[i]);
      }
    }

    setReadPosMarker(thisSavedReadPos);
    other.setReadPosMarker(otherSavedReadPos);
    return equals;
  }

  /**
   * Expands the buffer by at least the given number of bytes (or the buffer size increment, if
   * larger) without exceeding the maximum buffer size.
   *
   * @param size the minimum number of bytes to expand the buffer
   */
  protected void expandBuffer(int size) {
    // we want to expand the buffer enough to add at least our size and while possible we
    // want to add the _myBufferSizeIncrement, but we also must not exceed _myMaxBufferSize
    addBuffer(Math.min(_myMaxBufferSize - _bufferLength, Math.max(size, _myBufferSizeIncrement)));
  }

  /**
   * Attempts to free up resources and possibly delete overflow temp files before obj is garbage
   * collected.
   */
  @Override
  protected void finalize() throws Throwable {
    // try to close and delete any overflow file
    try {
      // Frees the memory, and deletes an owned overflow file, for objects that were never freed
      // explicitly.
      free();
    } finally {
      // propagate finalize to superclasses
      super.finalize();
    }
  }

  /**
   * Frees in-memory (and possibly disk) resources used by this object. When calling free() on an
   * object, you guarantee that you don't intend to access it again. After calling free, the
   * object's size/length will be 0, its internal buffers released, and the overflow file will be
   * deleted unless it is an adopted file that is to be kept.
   */
  public void free() {
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " being freed");
    }
    if (_raf != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(defaultToString() + " closing overflow file " + _overflowFile.getAbsolutePath());
      }
      try {
        _raf.close();
      } catch (IOException e) {
        logOverflowFileError("closing", e);
      }
    }
    if (deleteOverflow && _overflowFile != null) {
      boolean b = _overflowFile.delete();
      if (logger.isDebugEnabled()) {
        logger.debug(defaultToString() + " deleted overflow file " + _overflowFile + ": " + b);
      }
    }
    // Dropping the memory buffers sets _bufferLength to 0. Any data left would then map entirely
    // onto the file, which is why _count is zeroed as well.
    freeBuffer();
    _raf = null;
    _overflowOpen = false;
    // Nulling the name makes ensureOverflowOpen() create a new name on the next overflow, instead
    // of reusing a file that may just have been deleted.
    _overflowFile = null;
    _count = 0;
    _readPos = 0;

    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " freed");
    }
  }

  /**
   * Returns the last byte read or -1 if no bytes have been read. The last read position is
   * unchanged.
   *
   * @return the last byte read
   */
  public int getLastCharacter() {
    // Steps back one byte and reads it again, which leaves the read position where it was. The
    // exception is a position past the end, which ends up equal to length().
    int lastChar;
    if (_readPos == 0L) {
      // we haven't changed read position yet , so we can't back up any
      lastChar = -1;
    } else {
      if (_readPos > length()) {
        _readPos = length();
      }
      _readPos--;
      lastChar = read();
    }
    return lastChar;
  }

  /**
   * Returns the local temp directory currently being used for VirtualData overflow files.
   *
   * @return the local temp directory where overflow files are stored
   */
  public static File getLocalTempDir() {
    return _localTempDir;
  }

  /**
   * Returns the default maximum buffer size for new VirtualData objects. Data overflows to disk
   * when more than the maximum buffer size is written.
   *
   * @return the maximum buffer size
   *
   */
  public static int getMaxBufferSize() {
    return _maxBufferSize;
  }

  /**
   * Returns the position of our next read operation.
   *
   * @return the current position of the read pointer
   */
  public long getReadPosMarker() {
    return _readPos;
  }

  /**
   * Returns the shared temp directory currently being used for VirtualData instances.
   *
   * @return the shared temp directory where instances are stored
   */
  public static File getSharedTempDir() {
    return _sharedTempDir;
  }

  /**
   * Returns the size of the VirtualData object in bytes.
   *
   * @return the size of the VirtualData object in bytes
   */
  public long length() {
    return _count;
  }

  /**
   * Returns true if the read pointer has reached the end of the data and there is no more data to
   * read.
   *
   * @return true if we are at end of file and nothing more remains to read
   */
  public boolean isEOF() {
    return _readPos >= length();
  }

  /**
   * Returns true if we are running in a distributed environment such as a cluster.
   *
   * @return true if the distributed flag has been set
   */
  public static boolean isDistributed() {
    return _distributedEnvironment;
  }

  /**
   * Return the size of the overflow file as a long, and reopen the overflow file if necessary.
   */
  private long getOverflowFileSize() throws IOException {
    // Used for adopted files, where the whole length lives in the file.
    ensureOverflowOpen();
    return _raf.length();
  }

  protected void logOverflowFileError(String operation, Exception e) {
    logger.error(
        defaultToString() + " error " + operation + " overflow file "
            + _overflowFile.getAbsolutePath(), e);
    if (_raf != null) {
      try {
        logger.error(defaultToString() + " overflow file " + _overflowFile.getAbsolutePath()
            + " has valid file descriptor: " + _raf.getFD().valid());
      } catch (IOException e1) {
        logger.error(defaultToString() + " unable to retrieve file descriptor for overflow file "
            + _raf, e);
      }
    }
  }

  /**
   * Opens the overflow file for the object directly, reversing the effect of closeOverflow. The
   * parent directory is created if necessary.
   * <p>
   * This method is also used if we deserialize a VirtualData and find that the open flag for the
   * overflowFile is true, indicating that the random access file was open at the time of
   * serialization.
   */
  protected void openOverflowFile() throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " (re)opening overflow file " + _overflowFile.getAbsolutePath());
    }

    File dir = _overflowFile.getParentFile();
    // The parent directory may not exist yet, for example with a configured temp directory or
    // after deserialization.
    FileUtil.mkdirs(dir, logger);
    // Mode "rw" creates the file if it is missing and keeps existing contents. This is what
    // preserves an adopted file. Only bytes up to _count are ever read.
    _raf = new RandomAccessFile(_overflowFile, "rw");
    _overflowOpen = true;
  }

  /**
   * Overwrites one byte in the stream at the specified position if the position is less than the
   * length of the data.
   *
   * @param pos position of the single byte to be overwritten
   * @param value value of the byte to overwrite in position 'pos'
   * @throws IOException occurs if an error occurs while writing to the overflow file
   */
  public void overWrite(long pos, int value) throws IOException {
    // Writing at or past the end is silently ignored. Use write() to append.
    if (pos >= length()) {
      if (loggerIO.isDebugEnabled()) {
        loggerIO.debug(defaultToString() + " not overwriting a single byte at position " + pos
            + " (past length of " + length() + ")");
      }
      return;
    }
    if (loggerIO.isDebugEnabled()) {
      loggerIO.debug(defaultToString() + " overwriting a single byte at position " + pos);
    }
    // Overwriting replaces bytes in place and never changes _count. Positions at or beyond the
    // length were already rejected above.
    if (pos < _bufferLength) {
      // data in memory, just overwrite data using this out of band version of write
      int ipos = (int) pos;
      int index = indexForPosition(ipos);
      bufferAt(index)[ipos - _startPos] = (byte) value;
    } else {
      // data in overflow, overwrite using this position
      long writePos = pos - (long) _bufferLength;
      try {
        writeToOverflowFile(writePos, value, loggerIO.isDebugEnabled());
      } catch (IOException e) {
        logOverflowFileError("overwriting at position " + writePos + " in", e);
        throw e;
      }
    }
  }

  /**
   * Reads one byte from the VirtualData object.
   *
   * @return the next byte read as an integer between 0 and 255, or -1 if the end of the data has
   * been reached.
   */
  public int read() {
    if (isEOF()) {
      if (loggerIO.isDebugEnabled()) {
        loggerIO.debug("Read from " + defaultToString() + " returning -1 for EOF");
      }
      return -1;
    } else {
      boolean debugIO = false;
      if (loggerIO.isDebugEnabled() && (_lastDebugReadPos < 0
          || _readPos <= _lastDebugReadPos
          || _readPos >= _lastDebugReadPos + 1024)) {
        debugIO = true;
        loggerIO.debug("Reading 1 byte from " + this + " at position " + _readPos);
        _lastDebugReadPos = _readPos;
      }

      if (_readPos < _bufferLength) {
        // data in memory
        int index = indexForPosition(_readPos);
        // The mask maps a signed byte to 0..255, so no data byte can be mistaken for the -1 that
        // marks EOF.
        return bufferAt(index)[(int) (_readPos++ - _startPos)] & 0x00FF;
      } else {
        // data in overflow
        try {
          // The read position advances before the file is read, so it has moved on even when the
          // read below fails.
          long readPos = _readPos++ - (long) _bufferLength;
          if (debugIO) {
            loggerIO.debug(defaultToString() + " reading 1 byte from position " + readPos
                + " in overflow file");
          }

          // ensure file is open
          ensureOverflowOpen();

          // position file at our read position and read a byte
          _raf.seek(readPos);
          return _raf.read() & 0x00FF;
        } catch (IOException e) {
          logOverflowFileError("reading at position " + _readPos + " in", e);
          throw new VirtualDataException("Error reading overflow file of " + defaultToString(), e);
        }
      }
    }
  }

  /**
   * Reads some number of bytes from the VirtualData object and stores them in the buffer array b.
   *
   * @param b the buffer into which the data is read.
   * @return the total number of bytes read into the buffer, or -1 if there is no more data because
   * the end of the data has been reached.
   */
  public synchronized int read(byte[] b) {
    return read(b, 0);
  }

  /**
   * Reads some number of bytes from the VirtualData object and stores them in the buffer array b
   * starting at offset using the VirtualData object as the source.
   *
   * @param b the buffer into which the data is read.
   * @param offset the start offset of the data.
   * @return the total number of bytes read into the buffer, or -1 if there is no more data because
   * the end of the data has been reached.
   */
  public synchronized int read(byte[] b, int offset) {
    return read(b, offset, b.length - offset);
  }

  /**
   * Reads some number of bytes from the VirtualData and stores them in the buffer array b starting
   * at offset using the VirtualData object as the source.
   *
   * @param b the buffer into which the data is read.
   * @param offset the start offset of the data.
   * @param length the maximum number of bytes to read.
   * @return the total number of bytes read into the buffer, or -1 if there is no more data because
   * the end of the data has been reached.
   */
  public synchronized int read(byte b[], int offset, int length) {
    if (isEOF()) {
      if (loggerIO.isDebugEnabled()) {
        loggerIO.debug("Read from " + defaultToString() + " returning -1 for EOF");
      }
      return -1;
    } else {
      boolean debugIO = false;
      // Logs only when the position moves backward or has advanced by at least 1024 reads of this
      // size since the last log. Example: with 4096-byte reads, that is every 4194304 bytes.
      if (loggerIO.isDebugEnabled() && (_lastDebugReadPos < 0
          || _readPos <= _lastDebugReadPos
          || _readPos >= _lastDebugReadPos + 1024 * (long) length)) {
        debugIO = true;
        loggerIO.debug("Reading " + length + " byte" + (length == 1 ? "" : "s") + " from " + this
            + " at position " + _readPos + " to offset " + offset + " in byte array");
        _lastDebugReadPos = _readPos;
      }

      // limit length of bytes requested to the data remaining after our read position
      length = (int) Math.min((long) length, length() - _readPos);

      int readCount = 0;
      // length was already cut to the bytes left after the read position. Example: at position 90
      // of 100 bytes, a request for 50 reads 10.
      if (_readPos < _bufferLength) {
        // read from memory
        int bufIndex = indexForPosition(_readPos);
        byte[] buf;
        // Relies on the indexForPosition() call just above having set _startPos for this buffer.
        int bufPos = (int) _readPos - _startPos;
        while (length > 0 && _readPos < _bufferLength) {
          buf = bufferAt(bufIndex);
          int bufCount = Math.min(length, buf.length - bufPos);
          System.arraycopy(buf, bufPos, b, offset, bufCount);
          bufPos = 0;
          length -= bufCount;
          _readPos += (long) bufCount;
          offset += bufCount;
          readCount += bufCount;
          bufIndex++;
        }
      }
      // A read can span both stores: first the rest of memory, then the remainder from the
      // overflow file at offset _readPos - _bufferLength.
      if (length > 0) {
        // continue read from overflow
        int fileCount = readFromOverflowFile(_readPos - (long) _bufferLength, b, offset, length,
            debugIO);
        // An overflow EOF counts as 0 bytes here. -1 is returned only when nothing at
        // all was read.
        if (fileCount == -1) {
          logger.warn(defaultToString()
              + " encountered unexpected EOF when reading from overflow file "
              + _overflowFile.getAbsolutePath());

          // we never expect to get EOF from readFromOverflowFile since the overflow file has a
          // known length. return what was read from memory, or -1 if nothing was read
          if (readCount == 0) {
            readCount = -1;
          }
          fileCount = 0;
        }
        readCount += fileCount;
        _readPos += (long) fileCount;
      }
      return readCount;
    }
  }

  /**
   * Reads the specified length of bytes from the VirtualData object into another VirtualData
   * object.
   *
   * @param b VirtualData object into which data is to be read
   * @param len number of bytes to read from this VirtualData object
   * @return the number of bytes read or -1 if the end of the stream is reached
   * @exception IOException if an I/O error occurs
   */
  public int read(VirtualData b, int len) throws IOException {
    int total = 0;
    byte[] data = createTempBuffer();
    while (len > 0) {
      int readcount = read(data, 0, Math.min(len, data.length));
      if (readcount != -1) {
        b.write(data, 0, readcount);
        len -= readcount;
        total += readcount;
      } else if (total == 0) {
        total = -1;
        break;
      } else {
        break;
      }
    }
    return total;
  }

  /**
   * Returns the next line of text available from this VirtualData object as a byte array. A line
   * is represented by zero or more characters followed by '\n', "\r\n" or the end of the data
   * stream. The line-termination characters are not included in the array contents. There is no
   * limit to the number of characters in a line.
   *
   * @return a byte array containing the contents of the line, or null if the end of the stream has
   * been reached
   */
  public final byte[] readByteLine() {
    return readByteLine(-1);
  }

  /**
   * Returns the next line of text available from this VirtualData object as a byte array. A line
   * is represented by zero or more characters followed by '\n', "\r\n" or the end of the data
   * stream. The line-termination characters are not included in the array contents.
   *
   * @param maxsize the maximum number of characters in the line. Passing -1 means no limit.
   * @return a byte array containing the contents of the line, or null if the end of the stream has
   * been reached
   */
  public final byte[] readByteLine(int maxsize) {
    // Reads ahead 128 bytes at a time, then moves the read position back over what lies beyond the
    // line.
    byte readBuffer[] = new byte[128];
    int readBufferIdx = 0;
    byte lineBuffer[] = new byte[128];
    int lineBufferIdx = 0;
    int readBufferCount = 0;
    loop:
    while ((readBufferCount = read(readBuffer)) >= 1) {
      for (readBufferIdx = 0; readBufferIdx < readBufferCount; readBufferIdx++) {
        // The '\n' ends the line and is consumed. A '\r' is removed only when it is the byte just
        // before the '\n'. A lone '\r' stays in the line.
        if (readBuffer[readBufferIdx] == '\n') {
          if (lineBufferIdx > 0 && lineBuffer[lineBufferIdx - 1] == '\r') {
            lineBufferIdx--;
          }
          // Steps past the '\n' so the rewind after the loop does not give it back.
          readBufferIdx++;
          break loop;
        }
        // The limit is checked after the newline test. A line of exactly maxsize bytes followed by
        // '\n' therefore still consumes the '\n'. The byte that hit the limit is not consumed. A
        // maxsize of -1 never matches, and 0 returns an empty array without consuming anything.
        if (lineBufferIdx == maxsize) {
          break loop;
        }
        if (lineBufferIdx >= lineBuffer.length) {
          byte tempBuffer[] = new byte[lineBufferIdx + 128];
          System.arraycopy(lineBuffer, 0, tempBuffer, 0, lineBufferIdx);
          lineBuffer = tempBuffer;
        }
        lineBuffer[lineBufferIdx++] = readBuffer[readBufferIdx];
      }
    }
    // move the read position back over bytes read past the end of the line
    if (readBufferCount > 0) {
      _readPos -= readBufferCount - readBufferIdx;
    }
    // An empty line yields a zero-length array. Only end of data with nothing gathered yields
    // null.
    if (lineBufferIdx == 0 && readBufferCount < 0) {
      return null;
    }
    byte tempBuffer[] = new byte[lineBufferIdx];
    System.arraycopy(lineBuffer, 0, tempBuffer, 0, lineBufferIdx);
    return tempBuffer;
  }

  /**
   * Reads the data from the given file into the VirtualData object. This call blocks until the
   * entire file is read.
   *
   * @param file the file to load into the VirtualData object
   * @throws IOException occurs if an error occurs reading from the given file
   *
   */
  public void readFrom(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    try {
      readFrom(fis);
    } finally {
      fis.close();
    }
  }

  /**
   * Reads the data from the given InputStream into the VirtualData object. This call blocks until
   * the entire stream is read.
   *
   * @param in the InputStream from which to read all the data
   * @throws IOException occurs if an error occurs reading from the given InputStream
   */
  public void readFrom(InputStream in) throws IOException {
    readFrom(in, -1);
  }

  /**
   * Reads the data from the given InputStream into the VirtualData object up to the point when
   * <code>max</code> bytes has been read (when <code>max</code> is <code>-1</code> VirtualData will
   * read the stream in it's entirety). This call blocks until the <code>max</code> number of bytes
   * are read, or the entire stream is read.
   *
   * @param in the InputStream from which to read all the data.
   * @param max the maximum number of bytes to read, or -1 to read till the end.
   * @throws IOException occurs if an error occurs reading from the given InputStream
   */
  public void readFrom(InputStream in, long max) throws IOException {
    boolean readAll = (max == -1);
    byte[] data = createTempBuffer();
    int readcount;
    // A max of -1 reads to end of stream. Any other value of 0 or below reads nothing.
    while (readAll || max > 0) {
      if (readAll) {
        readcount = in.read(data);
      } else {
        // The cast is in range because the value is at most data.length.
        readcount = in.read(data, 0, (int) Math.min(max, data.length));
      }

      if (readcount == -1) {
        break;
      }

      write(data, 0, readcount);
      if (!readAll) {
        max -= readcount;
      }
    }
  }

  /**
   * Read a section of data from the overflowFile into the given array. This method is called by
   * read(byte[],int,int) after reading the buffered data and advancing the read position pointer.
   */
  protected int readFromOverflowFile(long startPos, byte[] b, int offset, int len, boolean debugIO) {
    if (debugIO) {
      loggerIO.debug(defaultToString() + " reading " + len + " byte" + (len == 1 ? "" : "s")
          + " from position " + startPos + " in overflow file to offset " + offset
          + " in byte array");
    }
    // read data - note that this may return -1 if we try to read beyond the
    // end of our file. we don't expect this to happen in the case of VirtualData
    // overflow, so the caller only logs it. I/O errors are logged and rethrown as
    // VirtualDataException.
    try {
      ensureOverflowOpen();
      _raf.seek(startPos);
      // May read fewer than len bytes, or return -1 at the file end.
      return _raf.read(b, offset, len);
    } catch (IOException e) {
      logOverflowFileError("reading at position " + startPos + " in", e);
      throw new VirtualDataException("Error reading overflow file of " + defaultToString(), e);
    }
  }

  /**
   * Removes the given number of bytes from the end of the VirtualData.
   *
   * @param value the number of bytes to be removed from the end of the data
   */
  public void removeBytes(long value) {
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " removing " + value + " bytes");
    }
    // Only the logical length shrinks. Memory and the overflow file keep their size, and the next
    // write goes to the new end, overwriting the bytes that were removed.
    _count -= value;
    if (_count < 0L) {
      _count = 0L;
    }
  }

  /**
   * Resets the VirtualData back to its original, empty state. All elements from the previous
   * contents are cleared and the size is set back to 0.
   */
  public void reset() {
    // The length must be taken before free(), because free() empties _buffer and
    // bufferResetLength() would then return the start size. Example: after growing to 16384 bytes,
    // reset allocates a single 16384-byte buffer.
    int length = bufferResetLength();
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " being reset to length " + length);
    }
    // free() also deletes an owned overflow file and nulls _overflowFile, so later overflow writes
    // go to a newly named file.
    free();
    addBuffer(length);
  }

  /**
   * Indicates whether we are in a distributed platform (such as a cluster) or not.
   */
  public static void setIsDistributed(boolean b) {
    logger.warn("Setting distributed to " + b);
    _distributedEnvironment = b;
  }

  /**
   * Sets the local temp directory where overflow files are stored. Setting to null will cause the
   * local temp directory to be discarded.
   *
   * @param dirName the local temp directory where overflow files are stored
   */
  public static void setLocalTempDir(String dirName) {
    if (dirName == null) {
      if (logger.isInfoEnabled()) {
        logger.info("Resetting local temp directory");
      }
      _localTempDir = null;
      return;
    }
    File newDir = new File(dirName);
    // A path that is not an existing directory is ignored and the previous setting is kept.
    if (!newDir.isDirectory()) {
      return;
    } else {
      if (logger.isInfoEnabled()) {
        logger.info("Setting local temp directory to " + dirName);
      }
      _localTempDir = newDir;
    }
  }

  /**
   * Sets the default maximum buffer size for new VirtualData objects. Data overflows to disk when
   * more than the maximum buffer size is written.
   *
   * @param value the maximum buffer size
   *
   */
  public static void setMaxBufferSize(int value) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting maximum buffer size to " + value);
    }
    _maxBufferSize = value;
  }

  /**
   * Sets the filename to use for the overflow file for this object. This method may be called
   * before the object actually overflows to write to the file.
   *
   * @param name name to use on disk for an overflow file
   */
  public void setOverflowFilename(String name) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting overflow file name to " + name);
    }
    // Takes effect only when the overflow file is first named. An object that has already
    // overflowed keeps its current file.
    _filename = name;
  }

  /**
   * Sets the read position marker for the object.
   *
   * @param pos position to set the read pointer
   */
  public void setReadPosMarker(long pos) {
    if (loggerVerbose.isDebugEnabled()) {
      loggerVerbose.debug(defaultToString() + " setting read position marker to " + pos);
    }
    // No range check is made. Positions beyond length() read as EOF, and negative positions fail
    // in indexForPosition().
    _readPos = pos;
  }

  /**
   * Sets the shared temp directory.
   *
   * Setting to null will cause the shared temp directory to be discarded.
   *
   * @param dirName the shared temp directory.
   *
   */
  public static void setSharedTempDir(String dirName) {
    if (dirName == null) {
      if (logger.isInfoEnabled()) {
        logger.info("Resetting shared temp directory");
      }
      _sharedTempDir = null;
      return;
    }
    File newDir = new File(dirName);
    if (!newDir.isDirectory()) {
      return;
    } else {
      if (logger.isInfoEnabled()) {
        logger.info("Setting shared temp directory to " + dirName);
      }
      _sharedTempDir = newDir;
    }
  }

  /**
   * Sets the temp buffer size used in this class for temporary storage.
   *
   * @param value the new temp buffer size
   *
   */
  public static void setTempBufferSize(int value) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting temp buffer size to " + value);
    }
    _tempBufferSize = value;
  }

  /**
   * Provides the same functionality as setLocalTempDir (simply a convenience method).
   *
   * @param name name of the new overflow file directory
   */
  public static void setTempDirectory(String name) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting temp directory to " + name);
    }
    setLocalTempDir(name);
  }

  /**
   * Creates a temporary file containing the contents of the VirtualData object that follow the
   * header lines (up to and including the first empty line) starting at the read position.
   *
   * @param writeHeaders if true, the whole contents, headers included, are written by
   * {@link #toFile()}
   *
   * @return the newly-created temporary file in the shared temp directory
   * @throws IOException if an I/O error occurs while constructing the temporary file
   *
   */
  public File toFile(boolean writeHeaders) throws IOException {
    if (writeHeaders) {
      return toFile();
    }

    // create a new, empty temp file that we will return
    File newFile = File.createTempFile("vdo", null, _sharedTempDir);
    // A null _sharedTempDir makes File.createTempFile use the default temporary-file directory.
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(newFile);

      long byteCount = 0L;

      // byteCount is used below as an absolute start offset. It equals the header length only when
      // reading starts at position 0 and every header line ends in "\r\n".
      byte[] headerByteLine = readByteLine();

      while (headerByteLine != null && headerByteLine.length > 0) {
        // Each line is counted with two bytes for its "\r\n". Example: "A: 1", "B: 22" and the
        // empty line give (4+2) + (5+2) + 2 = 15, so the file gets the data from position 15 on.
        byteCount += headerByteLine.length + 2;
        headerByteLine = readByteLine();
      }
      // final \r\n line terminator at the end of all headers
      byteCount += 2;

      writeTo(fos, Math.min(byteCount, length()));

    } finally {
      IoUtil.close(fos);
    }
    return newFile;
  }

  /**
   * Creates a temporary file containing the contents of the VirtualData object.
   *
   * @return the newly-created temporary file in the shared temp directory
   * @throws IOException if an I/O error occurs while constructing the temporary file
   *
   */
  public File toFile() throws IOException {
    // create a new, empty temp file that we will return
    File newFile = File.createTempFile("vdo", null, _sharedTempDir);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(newFile);
      writeTo(fos);
    } finally {
      IoUtil.close(fos);
    }
    return newFile;
  }

  /**
   * Returns the byte array contents of a VirtualData object. If length &gt; Integer.MAX_VALUE, an
   * exception will result.
   *
   * @param ba the VirtualData object to unwrap
   * @return the byte array from the VirtualData object
   */
  public static byte[] valueOf(VirtualData ba) {
    int i;
    // A byte array is indexed by int, so larger data cannot be returned in one piece.
    if (ba.length() > Integer.MAX_VALUE) {
      throw new RuntimeException("Cannot represent VirtualData of length " + ba.length()
          + " as a byte array");
    } else {
      i = (int) ba.length();
    }

    byte[] b = new byte[i];
    long savedRdPosMarker = ba.getReadPosMarker();
    ba.setReadPosMarker(0);
    // A single read fills the whole array, because read(byte[], int, int) continues from memory
    // into the overflow file and the length matches exactly.
    ba.read(b);
    ba.setReadPosMarker(savedRdPosMarker);
    return b;
  }

  /**
   * Writes all bytes from the data array to this VirtualData object.
   *
   * @param b the data to be written
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes the specified number of bytes from the data array to this VirtualData object.
   *
   * @param b the data to be written
   * @param len number of bytes from 'b' to write to the VirtualData object
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(byte b[], int len) throws IOException {
    write(b, 0, len);
  }

  /**
   * Writes the specified number of bytes from the data array to this VirtualData object starting at
   * an offset index within the array.
   *
   * @param b the data to be written
   * @param offset the start offset of the data
   * @param length the number of bytes from 'b' to write to the VirtualData object
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(byte b[], int offset, int length) throws IOException {
    boolean debugIO = false;
    if (loggerIO.isDebugEnabled() && (_lastDebugWritePos < 0
        || _count <= _lastDebugWritePos
        || _count >= _lastDebugWritePos + 1024 * (long) length)) {
      debugIO = true;
      loggerIO.debug("Writing " + length + " byte" + (length == 1 ? "" : "s") + " from offset "
          + offset + " in an array to " + this + " at position " + _count);
      _lastDebugWritePos = _count;
    }

    // Memory grows only until the maximum is reached. After that, every further byte goes to the
    // overflow file.
    if (_count + length > _bufferLength && _bufferLength < _myMaxBufferSize) {
      // Grows memory once per call by max(length, increment), capped at the room left under the
      // maximum. Example with increment 1024 and maximum 16384: at _bufferLength 1024, a 100-byte
      // write adds 1024 and a 20000-byte write adds 15360. Whatever does not fit goes to the
      // overflow file below.
      expandBuffer(length);
    }

    if (_count < _bufferLength) {
      int bufIndex = indexForPosition(_count);
      byte[] buf;
      // indexForPosition also sets _startPos to the start of the buffer holding _count, so the
      // offset within that buffer is _count - _startPos
      int bufPos = (int) _count - _startPos;
      // Fills the current buffer from bufPos, then each following buffer from offset 0, until the
      // data ends or memory is full.
      while (length > 0 && _count < _bufferLength) {
        buf = bufferAt(bufIndex);
        int bufCount = Math.min(length, buf.length - bufPos);
        System.arraycopy(b, offset, buf, bufPos, bufCount);
        bufPos = 0;
        length -= bufCount;
        offset += bufCount;
        _count += bufCount;
        bufIndex++;
      }
    }

    if (length > 0) {
      // The file offset is the data position minus the memory size. Example: position 20000 with
      // 16384 bytes in memory writes at file offset 3616.
      writeToOverflowFile(_count - (long) _bufferLength, b, offset, length, debugIO);
      _count += length;
    }
  }

  /**
   * Writes all characters from the data array to this VirtualData object, one byte each.
   *
   * @param c the character data to be written
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(char[] c) throws IOException {
    write(c, c.length);
  }

  /**
   * Writes the specified number of characters from the data array to this VirtualData object, one
   * byte each.
   *
   * @param c the character data to be written
   * @param length number of characters from 'c' to write to the VirtualData object
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(char[] c, int length) throws IOException {
    // process data a temp buffer at a time (converting char to byte as simple cast)
    byte[] byteData = createTempBuffer();
    int count, charIndex = 0;
    while (length > 0) {
      count = Math.min(length, byteData.length);
      for (int i = 0; i < count; i++) {
        // The cast keeps only the low 8 bits of each char. Example: U+20AC is stored as 0xAC.
        byteData[i] = (byte) c[charIndex++];
      }
      write(byteData, 0, count);
      length -= count;
    }
  }

  /**
   * Writes one byte of data to the VirtualData object.
   *
   * @param b the byte
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(int b) throws IOException {
    boolean debugIO = false;
    if (loggerIO.isDebugEnabled() && (_lastDebugWritePos < 0
        || _count <= _lastDebugWritePos
        || _count >= _lastDebugWritePos + 1024)) {
      debugIO = true;
      loggerIO.debug("Writing 1 byte to " + this + " at position " + _count);
      _lastDebugWritePos = _count;
    }

    // A single byte past the end of memory grows memory by one increment, until the maximum is
    // reached.
    if (_count >= _bufferLength && _bufferLength < _myMaxBufferSize) {
      expandBuffer(1);
    }

    if (_count < _bufferLength) {
      int bufIndex = indexForPosition(_count);
      // The cast to byte, like writeByte() in the overflow path, keeps only the low 8 bits of b.
      bufferAt(bufIndex)[(int) (_count++ - _startPos)] = (byte) b;
    } else {
      try {
        // The position only advances when the file write succeeds.
        writeToOverflowFile(_count - (long) _bufferLength, b, debugIO);
        _count++;
      } catch (IOException e) {
        logOverflowFileError("writing", e);
        throw e;
      }
    }
  }

  /**
   * Copies the source VirtualData to this VirtualData starting at offset 0 of the source.
   *
   * @param source source VirtualData to be copied
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void write(VirtualData source) throws IOException {
    // The source's read position is reset to 0 and ends up at the end of its data.
    source.setReadPosMarker(0L);
    writeRemaining(source);
  }

  /**
   * Copies data from the source VirtualData beginning at the source's read position.
   *
   * @param source source VirtualData to be copied
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   */
  public void writeRemaining(VirtualData source) throws IOException {
    if (loggerIO.isDebugEnabled()) {
      loggerIO.debug("Writing " + source + "(starting at position "
          + source.getReadPosMarker() + ") to " + this);
    }
    byte[] data = createTempBuffer();
    for (int readCount = 0; (readCount = source.read(data)) != -1;) {
      write(data, 0, readCount);
    }
  }

  /**
   * Writes the char array to the object followed by a line feed ('\n').
   *
   * @param c the character data to be written
   * @throws IOException if an I/O error occurs while writing to the VirtualData object or the
   * overflow file
   *
   */
  public void writeln(char c[]) throws IOException {
    write(c);
    write('\n');
  }

  /**
   * Writes the entire contents of the VirtualData object to an output stream. The read position
   * marker is moved to the end of the data.
   *
   * @param out the output stream to write to.
   * @throws IOException if an I/O error occurs while writing to the output stream or the overflow
   * file
   */
  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, 0L);
  }

  /**
   * Writes the entire contents of the VirtualData object from start to an output stream.
   *
   * @param out the output stream to write to.
   * @param start the start offset to write from in the VirtualData object.
   * @throws IOException if an I/O error occurs while writing to the output stream or the overflow
   * file
   */
  public void writeTo(OutputStream out, long start) throws IOException {
    // With start 0 this writes the whole length.
    writeTo(out, start, length() - start);
  }

  /**
   * Writes 'count' bytes of the VirtualData object to an output stream starting at 'start'. The
   * read position marker is set to 'start' and advanced past the bytes written.
   *
   * @param out the output stream to write to.
   * @param start the start offset to write from in the VirtualData object.
   * @param count the number of bytes to write to the output stream.
   * @throws IOException if an I/O error occurs while writing to the output stream or the overflow
   * file
   */
  public void writeTo(OutputStream out, long start, long count) throws IOException {
    if (loggerIO.isDebugEnabled()) {
      loggerIO.debug("Writing " + this + " to "
          + (out == null ? "null" : out.getClass().getName())
          + " starting at position "
          + start + " for " + count + " byte" + (count == 1 ? "" : "s"));
    }
    if (out == null) {
      throw new IllegalArgumentException("VirtualData.writeTo does not allow null output stream");
    }
    if (start < 0) {
      throw new IndexOutOfBoundsException("start (" + start + ") is negative");
    }
    if (count < 0) {
      throw new IndexOutOfBoundsException("count (" + count + ") is negative");
    }
    if ((start + count) > length()) {
      throw new IndexOutOfBoundsException("start (" + start + ") + count ("
          + count + ") is beyond length (" + length() + ")");
    }
    int expectedCount, readCount = 0;
    long remaining = count;
    byte[] data = createTempBuffer();
    // writeTo moves this object's read position. After it returns, the position is start + count.
    setReadPosMarker(start);
    // The loop stops on a negative read, so an unexpected EOF ends the copy early after a warning.
    while (remaining > 0 && readCount >= 0) {
      expectedCount = (int) Math.min(data.length, remaining);
      readCount = read(data, 0, expectedCount);
      if (readCount <= 0) {
        logger.warn(defaultToString()
            + " writeTo encountered unexpected return from read: expected " + expectedCount
            + ", got " + readCount);
      }
      if (readCount > 0) {
        out.write(data, 0, readCount);
        remaining -= readCount;
      }
    }
  }

  /**
   * Write a section of data to the overflowFile from the given array at the given position.
   */
  protected void writeToOverflowFile(long startPos, byte[] b, int offset, int length,
      boolean debugIO)
      throws IOException {
    if (debugIO) {
      loggerIO.debug(defaultToString() + " writing " + length + " byte"
          + (length == 1 ? "" : "s") + "" + " to overflow file starting at position "
          + startPos);
    }
    // ensure file is open
    ensureOverflowOpen();
    // write data
    _raf.seek(startPos);
    // Writes past the current file end extend the file.
    _raf.write(b, offset, length);
  }

  /**
   * Writes a single byte to the overflow file at a specified position. This is just a convenience
   * so we don't have to create a single byte array every time we overflow to write a byte.
   *
   * @param pos position to write the given byte to.
   */
  protected void writeToOverflowFile(long pos, int b, boolean debugIO) throws IOException {
    if (debugIO) {
      loggerIO.debug(defaultToString() + " writing 1 byte to overflow file at position " + pos);
    }

    // ensure file is open
    ensureOverflowOpen();

    // position file at our write position and write a byte
    _raf.seek(pos);
    _raf.writeByte(b);
  }

  /**
   * Creates a new VirtualData object with the given byte array as its initial contents.
   *
   * @param data the byte array to be loaded
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   */
  public VirtualData(byte[] data, int maxBufSize) {
    this(data, maxBufSize, getBufferSizeIncrement());
  }

  /**
   * Creates a new VirtualData object with the given byte array as its initial contents.
   *
   * @param data the byte array to be loaded
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   * @param bufSizeIncrement the amount the buffer should grow each time it grows
   */
  public VirtualData(byte[] data, int maxBufSize, int bufSizeIncrement) {
    // Sizing the first buffer to the data lets the array be written in one piece when it fits
    // under maxBufSize.
    this(data.length, maxBufSize, bufSizeIncrement);

    try {
      write(data);
    } catch (IOException e) {
      String error = "Error loading " + defaultToString() + " from a " + data.length
          + "-byte array";
      logger.error(error, e);
      throw new VirtualDataException(error, e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Loaded from byte array: " + toString());
    }
  }

  /**
   * Creates a new VirtualData object with the given character array as its initial contents.
   *
   * @param data the character array to be loaded
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   */
  public VirtualData(char[] data, int maxBufSize) {
    this(data, maxBufSize, getBufferSizeIncrement());
  }

  /**
   * Creates a new VirtualData object with the given character array as its initial contents.
   *
   * @param data the character array to be loaded
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   * @param bufSizeIncrement the amount the buffer should grow each time it grows
   */
  public VirtualData(char[] data, int maxBufSize, int bufSizeIncrement) {
    this(data.length, maxBufSize, bufSizeIncrement);

    try {
      write(data);
    } catch (IOException e) {
      String error = "Error loading " + defaultToString() + " from a " + data.length
          + "-char array";
      logger.error(error, e);
      throw new VirtualDataException(error, e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Loaded from character array: " + toString());
    }
  }

  /**
   * Creates an empty VirtualData object with the specified buffer sizes.
   *
   * @param startBufSize the amount of memory to allocate in the first buffer
   * @param maxBufSize the maximum buffer size in bytes (larger values will cause memory to be wired
   * down, smaller values will likely cause overflow to disk, and zero (0) forces disk read/write
   * operations)
   * @param bufSizeIncrement the amount the buffer should grow each time it grows
   */
  public VirtualData(int startBufSize, int maxBufSize, int bufSizeIncrement) {
    _count = 0;
    _readPos = 0;
    // The first buffer never exceeds the maximum. A maximum of 0 allocates no buffer, so every
    // byte goes to the overflow file.
    _myStartBufferSize = Math.min(startBufSize, maxBufSize);
    _myMaxBufferSize = maxBufSize;
    _myBufferSizeIncrement = bufSizeIncrement;
    addBuffer(_myStartBufferSize);
    if (logger.isDebugEnabled()) {
      logger.debug("Constructed " + defaultToString() + " with startBufSize=" + startBufSize
          + ", maxBufSize=" + maxBufSize + ", bufSizeIncrement=" + bufSizeIncrement);
    }
  }

  /**
   * Returns the amount by which to increment the buffer size as it grows. This is the default value
   * used when creating a new VirtualData object and affects only that object. This default value
   * can be changed with {@link #setBufferSizeIncrement}.
   *
   * @return the amount by which to increment the buffer size
   *
   */
  public static int getBufferSizeIncrement() {
    return _bufferSizeIncrement;
  }

  /**
   * Sets the amount by which to increment the buffer size as it grows. This will be the default
   * value used when creating a new VirtualData object and affects only that object.
   *
   * @param value the new buffer size increment amount
   *
   */
  public static void setBufferSizeIncrement(int value) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting buffer size increment to " + value);
    }
    _bufferSizeIncrement = value;
  }

  /**
   * Returns the default initial size of each individual buffer allocated to hold data.<p>
   * This value is only used when creating a new VirtualData object and affects only that object.<p>
   * This default value can be changed with {@link #setStartBufferSize}.
   *
   * @return the default initial size of each individual buffer
   *
   */
  public static int getStartBufferSize() {
    return _startBufferSize;
  }

  /**
   * Sets the default initial size of each individual buffer allocated to hold data. This value is
   * only used when creating a new VirtualData object and affects only that object.
   *
   * @param value the new default initial size of each individual buffer
   *
   */
  public static void setStartBufferSize(int value) {
    if (logger.isInfoEnabled()) {
      logger.info("Setting start buffer size to " + value);
    }
    _startBufferSize = value;
  }

  /**
   * Closes the overflowFile without deleting it.
   *
   * If we close the random access file and set the open flag false, the VirtualData can be
   * serialized and persisted without holding a file descriptor. The overflow file can later be
   * reopened. Nothing is done if no overflow file is open, so no file is created just for the
   * sake of closing it.
   *
   */
  public void closeOverflow() throws IOException {
    if (loggerVerbose.isDebugEnabled()) {
      loggerVerbose.debug(defaultToString() + " closing "
          + (_overflowOpen ? "open" : "closed") + " overflow file " + _raf);
    }
    // Nothing is done when there is no open file, so no file is created just to be closed.
    if (_raf == null || !_overflowOpen) {
      return;
    }
    // sync and close non-null, open random access file
    _raf.getFD().sync();
    // A null _raf with _overflowOpen false makes ensureOverflowOpen() reopen the file on the next
    // overflow access.
    _raf.close();
    _raf = null;
    _overflowOpen = false;
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " closed overflow file "
          + _overflowFile.getAbsolutePath());
    }
  }

  /**
   * Creates a filename to be used for the overflow file by this object.
   */
  protected void createOverflowFile() {
    // Only a name is chosen here. The file itself is created when openOverflowFile() opens it. A
    // name set by setOverflowFilename() is placed in _localTempDir, so two objects given the same
    // name share one file.
    _overflowFile = (_filename != null ? new File(_localTempDir, _filename) : createTempFile());
    _overflowOpen = false;
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " created overflow file "
          + _overflowFile.getAbsolutePath());
    }
  }

  /**
   * With a null _localTempDir the name is resolved against the current working directory.
   */
  protected File createTempFile() {
    // build a unique filename from our hash code and a GUID in the local temp directory
    File file = new File(_localTempDir,
        Integer.toHexString(hashCode()) + "_" + GUIDGenerator.getInstance().getGUID() + ".tmp");
    if (logger.isDebugEnabled()) {
      logger.debug(defaultToString() + " created temporary file " + file.getAbsolutePath());
    }
    return file;
  }

  /**
   * Makes sure that the overflow file has been created and is open for reading and writing.
   */
  protected void ensureOverflowOpen() throws IOException {
    // create name if necessary
    if (_overflowFile == null) {
      // Overflow files are created lazily, on the first byte that does not fit in memory or on the
      // first file access.
      createOverflowFile();
    }
    // open for read and write if necessary
    if (!_overflowOpen) {
      openOverflowFile();
    }
  }

  //
  // Buffer management methods
  //

  protected void addBuffer(int size) {
    if (loggerVerbose.isDebugEnabled()) {
      loggerVerbose.debug(defaultToString() + " adding new memory buffer of " + size + " bytes");
    }
    // A size of 0 or less adds nothing. This lets growth stop silently once the maximum is
    // reached.
    if (size > 0) {
      _buffer.add(new byte[size]);
      _bufferLength += size;
    }
  }

  protected byte[] bufferAt(int index) {
    return _buffer.get(index);
  }

  /**
   * Length of the buffer to allocate on reset: the current total buffer length, or the start
   * buffer size if there are no buffers.
   */
  protected int bufferResetLength() {
    // Without any buffers, reset starts over at the start size. Otherwise it keeps the capacity
    // that was reached, as one buffer.
    return (_buffer == null || _buffer.size() == 0) ? _myStartBufferSize : _bufferLength;
  }

  protected void freeBuffer() {
    _buffer.clear();
    _bufferLength = 0;
    _bufferIndex = -1;
    _startPos = 0;
    _endPos = 0;
  }

  /**
   * Maps a data position to the index of the memory buffer that holds it. As a side effect it sets
   * _startPos to that buffer's first position, so callers compute the offset inside the buffer as
   * position - _startPos right after the call. Past the last buffer it returns -1 and leaves
   * _bufferIndex on the last buffer, so a buffer added later is reached by walking forward from
   * there.
   */
  protected int indexForPosition(long position) {
    if (position < 0) {
      throw new IllegalArgumentException("VirtualData.indexForPosition(" + position + ")");
    }
    // the fields _bufferIndex,_startPos, and _endPos maintain position markers that reduce operations when repeatedly calling this method
    // with sequential positions. for positions before the current buffer, scanning restarts from the first buffer.

    // if current positions are in bounds, return _bufferIndex unless it has fallen off the end of our ArrayList
    int bufferSize = _buffer.size();
    // Sequential access stays inside the cached [_startPos, _endPos) range and costs no walk.
    // Example: buffers of 1024 and 2048 bytes give a cached range of [1024, 3072) after position
    // 1500 is looked up once.
    if (position >= _startPos && position < _endPos) {
      // A cached index past the end of the list returns -1 instead of an index that bufferAt()
      // would reject.
      return (_bufferIndex < bufferSize ? _bufferIndex : -1);
    }

    // position before the current buffer: restart scanning from the first buffer
    if (position < _startPos) {
      // Only a backward jump resets the walk. A forward jump keeps walking from the current
      // buffer.
      _bufferIndex = -1;
      _endPos = 0;
    }

    // walk up from current index/start/end position until within range
    byte[] buf;
    while (++_bufferIndex < bufferSize) {
      buf = bufferAt(_bufferIndex);
      // Each buffer starts where the previous one ended. The buffer ranges are therefore
      // contiguous, and their sizes sum to _bufferLength.
      _startPos = _endPos;
      _endPos += buf.length;
      if (position < _endPos) {
        return _bufferIndex;
      }
    }

    // patch index up
    _bufferIndex--;

    // ended up past last buffer
    return -1;
  }

  /**
   * Returns a string representation of the VirtualData object. This is strictly for debugging
   * purposes and its format may and probably will change.
   *
   * @return a string representation of the VirtualData object
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(defaultToString());
    sb.append(": ");
    sb.append("length=");
    sb.append(new ByteFormat().format2(length()));
    sb.append(", ");
    sb.append("readPos=");
    sb.append(getReadPosMarker());
    sb.append(", ");
    sb.append("maxBufferSize=");
    // This reports the class-wide default, not this object's _myMaxBufferSize.
    sb.append(getMaxBufferSize());
    sb.append(", ");
    sb.append("overflowFile=");
    sb.append(_overflowFile);
    return sb.toString();
  }

  /**
   * Returns the default {@link Object#toString} without the package name.
   */
  protected String defaultToString() {
    // Strips the package, e.g. "com.elronor.util.VirtualData@1b6d3586" becomes
    // "VirtualData@1b6d3586".
    String s = super.toString();
    return s.substring(s.lastIndexOf('.') + 1);
  }
}
