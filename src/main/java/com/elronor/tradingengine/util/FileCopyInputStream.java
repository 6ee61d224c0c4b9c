package com.elronor.tradingengine.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper for an input stream that copies the contents of the stream to a temporary file as it is
 * being read. The temporary file will show up in the temp dir with the prefix "is-copy" or
 * "is-copy-[label]". If allocation of the stream fails an exception is thrown.
 * 
 */
@SuppressWarnings("unused")
public class FileCopyInputStream extends TeeInputStream {

    /**
     * @param is
     *            InputStream to wrap
     */
    public FileCopyInputStream(InputStream is) {
        this(is, null);
    }

    /**
     * @param is
     *            InputStream to wrap
     * @param label
     *            label for the file name to be attached
     */
    public FileCopyInputStream(InputStream is, String label) {
        super(is, getNewFileStream("is-copy", label));
    }

    /**
     * Helps get a new FileOutputStream for a filecopy. It will make sense of null labels
     * 
     * @param prefix
     *            prefix to use for file name
     * @param label
     *            label to attach (a dash is added before it)
     * @return new file stream to copy to
     */
    static OutputStream getNewFileStream(String prefix, String label) {
        // A null label gives the prefix "is-copy", and the label "in" gives "is-copy-in".
        // createTempFile adds a generated middle part and the ".tmp" suffix.
        if (label == null) {
            label = "";
        } else {
            label = "-" + label;
        }
        try {
            File f = File.createTempFile(prefix + label, ".tmp");
            return new FileOutputStream(f);
        } catch (IOException e) {
            // The exception is wrapped unchecked because the constructors call this inside
            // super(), where it cannot be caught.
            throw new RuntimeException(e);
        }
    }
}
