/*
 * Loads 256-entry single-byte translation tables from text files and can also invert a table. A
 * table file is scanned one character at a time through SimpleFileReader. Blanks are skipped, and
 * '!' starts a comment that runs to the end of the line. '#' starts a command that loads another
 * table file into the same array, and '@' moves the write index. Anything else is read as a
 * number, stored at the current index, after which the index advances. The index is passed through
 * every step and returned, so an imported file continues where the importing file stopped.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import com.elronor.util.file.FileRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SbcsUtil
{
  /**
   * This field must stay declared before the directory path field, because static initializers run
   * in order and the registry lookup on the next line may log.
   */
  private static final Logger logger = Logger.getLogger(SbcsUtil.class.getName());
  /**
   * The path is resolved once, at class load, from the file registry. If the entry is missing or
   * is not a directory, a placeholder path is used instead, so later opens throw
   * FileNotFoundException, which loadTable logs.
   */
  private static String SbcsTableDirectoryPath = grabSbcsTableDirectoryPathFromFileRegistry();
  private static final String registrySbcsTableDirectoryName = "sbcsTables";

  /**
   * Writes the inverse mapping: if inTable maps i to b, then outTable[b] becomes i, using the low
   * 8 bits of each entry as the slot. Returns how many writes landed on a slot that already held a
   * nonzero value. For example, if two inputs both map to 0x41, the count is at least 1 and the
   * later input wins. Both arrays need at least 256 entries.
   */
  public static int reverseTable(int[] inTable, int[] outTable)
  {
    int n = 0;
    for (int i = 0; i < 256; i++)
    {
      if (outTable[(inTable[i] & 0xFF)] != 0)
        ++n;

      outTable[(inTable[i] & 0xFF)] = i;
    }
    return n;
  }

  public static String buildTableFilePath(String inName, String outName) throws IOException
  {
    String filePath = null;
    // Table files are named "<in>-<out>.sbcs" inside the registry directory.
    File f = new File(SbcsTableDirectoryPath, inName + "-" + outName + ".sbcs");

    filePath = f.getPath();
    return filePath;
  }

  /**
   * Returns the index after the last stored value, or -1 if the file cannot be opened. Other I/O
   * errors propagate after the reader is closed.
   */
  public static int loadTable(String filePath, int[] table, int index) throws IOException
  {
    SimpleFileReader r = null;
    int retv = -1;
    try
    {
      r = new SimpleFileReader(filePath);
      retv = loadTable(r, table, index);
    } catch (FileNotFoundException e) {
      logger.error("File " + filePath + " not found.");
    }
    finally {
      if (r != null) {
        r.close();
      }
    }
    return retv;
  }

  public static int loadTable(String inName, String outName, int[] table, int index) throws IOException
  {
    String filePath = buildTableFilePath(inName, outName);
    return loadTable(filePath, table, index);
  }

  /**
   * Dispatches on the first character of each token. Tab, LF, CR and space are skipped; '!' (33)
   * starts a comment, '#' (35) a command and '@' (64) an index change. Any other character is
   * pushed back so the value parser sees the whole token.
   */
  private static int loadTable(SimpleFileReader r, int[] table, int index) throws IOException {
    while (true) {
      int c = r.read();
      if (c < 0) {
        break;
      }
      switch (c) {
      case 9:
      case 10:
      case 13:
      case 32:
        break;
      case 33:
        processComments(r, table);
        break;
      case 35:
        index = processCommand(r, table, index);
        break;
      case 64:
        index = processIndex(r, table, index);
        break;
      default:
        r.unread(c);
        index = processValue(r, table, index);
      }
    }
    return index;
  }

  private static void processComments(SimpleFileReader r, int[] table)
    throws IOException
  {
    boolean EOL = false;
    while (!EOL) {
      int c = r.read();
      if (c < 0)
        break;
      switch (c) {
      case 10:
      case 13:
        EOL = true;
      }
    }
  }

  private static int processCommand(SimpleFileReader r, int[] table, int index)
    throws IOException
  {
    String verb = readWord(r);

    if (verb.equals("import-table")) {
      String inName = readWord(r);
      String outName = readWord(r);
      // An import that fails to open returns -1 and leaves the index unchanged. For an unknown
      // verb only the verb is consumed, so the rest of its line is parsed as ordinary tokens by
      // the caller.
      int next = loadTable(inName, outName, table, index);
      if (next >= 0)
        index = next;
    } else if (verb.equals("import-file")) {
      String filePath = readWord(r);
      int next = loadTable(filePath, table, index);
      if (next >= 0)
        index = next;
    } else {
      logger.error(r.pathName + ": unknown command " + "\"" + verb + "\"");
    }

    return index;
  }

  private static int processIndex(SimpleFileReader r, int[] table, int index)
    throws IOException
  {
    // The new index may be any int, because values are masked to 0..255 only when stored; for
    // example, "@0x1FF" writes to slot 255.
    index = readInt(r);

    return index;
  }

  private static int processValue(SimpleFileReader r, int[] table, int index)
    throws IOException
  {
    int v = 0;

    v = readInt(r);
    // Masking keeps writes inside a 256-entry table, so index 256 wraps to slot 0.
    table[(index & 0xFF)] = v;
    index++;

    return index;
  }

  private static int readInt(SimpleFileReader r)
    throws IOException
  {
    int v = 0;

    String s = readWord(r);
    try {
      // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x41" and "65" give the
      // same value. An unparseable word is logged with its line number and stored as 0.
      v = Integer.decode(s).intValue();
    } catch (NumberFormatException e) {
      logger.error(r.pathName + " line #" + r.line + ": incorrect number format for " + "\"" + s + "\"");
    }

    return v;
  }

  private static String readWord(SimpleFileReader r) throws IOException {
    // Words longer than 100 characters are truncated, but their extra characters are still
    // consumed.
    char[] buf = new char[100];
    return new String(buf, 0, readWord(r, buf));
  }

  /**
   * Returns the number of characters copied. A line end before any character yields an empty word,
   * and end of file returns whatever was collected so far.
   */
  private static int readWord(SimpleFileReader r, char[] buf) throws IOException {
    int count = 0;
    boolean EOW = false;
    do {
      int c = r.read();
      if (c < 0) {
        return count;
      }
      switch (c) {
      case 9:
      case 32:
        // leading blanks are skipped, later ones end the word
        if (count == 0)
          break;
      case 10:
      case 13:
        EOW = true;
        break;
      default:
        if (count >= buf.length) break;
        buf[(count++)] = (char)c;
      }

    }
    while (!EOW);
    return count;
  }

  /**
   * A character reader with a one-character pushback and a line counter used in error messages.
   */
  private static class SimpleFileReader
  {
    BufferedReader raf;
    /**
     * Holds the pushed-back character, with 0 meaning none.
     */
    int uc;
    int pc;
    int line = 1;
    String pathName;

    public SimpleFileReader(String pathName) throws FileNotFoundException {
      this.pathName = pathName;
      this.raf = new BufferedReader(new FileReader(pathName));
    }

    final void close() throws IOException {
      this.raf.close();
    }

    final void unread(int c) {
      this.uc = c;
    }

    final int read() throws IOException {
      int c;
      if ((c = this.uc) != 0)
        this.uc = 0;
      else {
        c = this.raf.read();
      }
      // The line number advances when the character after a newline is read, so an error reported
      // right at a line end still names that line.
      if (this.pc == 10)
        this.line += 1;
      this.pc = c;
      return c;
    }
  }

  private static String grabSbcsTableDirectoryPathFromFileRegistry()
  {
    File f = FileRegistry.getInstance().getFile("sbcsTables");
    if ((f != null) && (f.isDirectory())) {
      return f.getPath();
    }
    if (f == null)
      logger.error("Can't get entry \"sbcsTables\" from file registry");
    else if (!f.isDirectory()) {
      logger.error(f.getPath() + " is not a directory");
    }
    return "NonExistantSbcsTableDirectory/";
  }
}
