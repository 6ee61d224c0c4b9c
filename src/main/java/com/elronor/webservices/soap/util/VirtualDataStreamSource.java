package com.elronor.webservices.soap.util;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.transform.stream.StreamSource;

/**
 * Supports DOM and SAX streaming in performing object model to text transformations.
 */
public class VirtualDataStreamSource extends StreamSource {
    /**
     * Only one of inputStream and reader is set, depending on the constructor used. The other
     * stays null, and the getters return it as it is.
     */
    protected VirtualDataInputStream inputStream;
    protected VirtualData data;
    protected Reader reader;

    /**
     * Constructor
     * @param stream the input stream data
     * @exception IllegalArgumentException if stream is null
     * @exception IOException
     */
    public VirtualDataStreamSource(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        data = new VirtualData();
        // The whole stream is copied into memory here, so construction blocks until the stream
        // ends.
        data.readFrom(stream);
        inputStream = new VirtualDataInputStream(data);
    }

    /**
     * Constructor
     * @param data the input stream data
     * @exception IOException
     * @exception IllegalArgumentException if data is null
     */
    public VirtualDataStreamSource(VirtualData data) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        this.data = data;
        inputStream = new VirtualDataInputStream(this.data);
    }

    /**
     * Constructor
     * @param reader the input char data
     * @exception IOException
     */
    public VirtualDataStreamSource(Reader reader) throws IOException {
        data = new VirtualData();
        char[] temp = new char[1024];
        int len;

        // The reader is drained completely before the source is usable, and it is not closed here.
        while (-1 != (len = reader.read(temp))) {
            data.write(temp, len);
        }

        this.reader = new BufferedReader(new InputStreamReader(new VirtualDataInputStream(
                                                data)));
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.transform.stream.StreamSource#getInputStream()
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.transform.stream.StreamSource#getReader()
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * Reset the input stream
     * @exception IOException
     */
    public void reset() throws IOException {
        // Rewinds the shared data to the start first, then resets the input stream or replaces the
        // reader, whichever exists. The null checks are needed because only one of inputStream and
        // reader is set.
        if (data != null) {
            data.setReadPosMarker(0);
        }
        if (inputStream != null){
            inputStream.reset();
        }
        if (reader != null){
            reader = new BufferedReader(new InputStreamReader(new VirtualDataInputStream(data)));
        }
    }
}
