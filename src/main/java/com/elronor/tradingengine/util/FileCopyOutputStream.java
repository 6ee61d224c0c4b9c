package com.elronor.tradingengine.util;

import java.io.OutputStream;

/**
 * Wrapper for an output stream that copies all of the output to a temporary file with the prefix
 * "os-copy" or "os-copy-[label]".
 * 
 */
@SuppressWarnings("unused")
public class FileCopyOutputStream extends TeeOutputStream {

    /**
     * @param os
     *            OutputStream to wrap
     */
    public FileCopyOutputStream(OutputStream os) {
        this(os, null);
    }

    /**
     * @param os
     *            OutputStream to wrap
     * @param label
     *            label to use for file name
     */
    public FileCopyOutputStream(OutputStream os, String label) {
        // Label handling is shared with the input-stream helper. A null label gives "os-copy", and
        // "x" gives "os-copy-x", each in a new temp file.
        super(os, FileCopyInputStream.getNewFileStream("os-copy", label));
    }
}
