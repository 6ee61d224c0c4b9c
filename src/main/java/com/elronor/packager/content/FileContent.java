package com.elronor.packager.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of RawContent that reads raw data from a File.
 * Clients should use RawContent.getInstance() to get the correct instance
 * based on the type of data they're using rather than instantiating a var
 * of type FileContent, but can use a variable of type RawContent.
 *
 */
public class FileContent extends RawContent {
  /** The File from which raw data comes. */
  protected File file;

  /**
   * Constructs a new instance from the passed File.
   *
   * @param file  the File from which to read raw data with which
   *              to associate this RawContent
   */
  public FileContent(File file) {
    // The file is not checked here; a missing or unreadable file shows up only when it is read.
    this.file = file;
  }

  /**
   * Constructs a new instance from the passed file path.
   *
   * @param filePath  the name of the File from which to read raw data
   */
  public FileContent(String filePath) {
    this(new File(filePath));
  }

  /**
   * {@inheritDoc}
   */
  public long getSize() {
    // File.length() returns 0 for a file that does not exist, so a size of 0 does not tell a
    // missing file from an empty one.
    return file.length();
  }

  /**
   * Gets the File encapsulated by this RawContent
   * @return the file
   */
  public File getFile() {
    return file;
  }

  /**
   * Gets the name of the File.
   *
   * @return the name of the file encapsulated by this RawContent
   */
  public String getFileName() {
    return file.getName();
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getRawInputStream() throws IOException {
    // Opens a new stream on every call. A missing file throws FileNotFoundException, which is an
    // IOException.
    return new FileInputStream(file);
  }
}
