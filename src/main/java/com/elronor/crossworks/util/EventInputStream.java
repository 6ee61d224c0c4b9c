package com.elronor.crossworks.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

/**
 * Filter Input Stream that notifies its listeners when the end of the
 * stream is reached.
 */
public class EventInputStream extends FilterInputStream
{

    public interface Listener extends EventListener
    {
        public void streamEOF() throws IOException ;
    }

    boolean isAtEOF = false;
    Vector _listeners;

    /**
     * Creates a <code>FilterInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as
     * to remember it for later use.
     *
     * @param in the underlying input stream, or
     * <code>null</code> if this instance is to be created without an underlying stream.
     */
    public EventInputStream(InputStream in) {
      super(in);
      _listeners = new Vector();
    }


    public void addListener(Listener listener)
    {
        _listeners.addElement(listener);
    }




    /**
     * Reads the next byte of data from this input stream. The value
     * byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value
     * <code>-1</code> is returned and the listeners are notified.
     * <p>
     * This method
     * simply performs <code>in.read()</code> and returns the result.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterInputStream#in
     */
    public int read() throws IOException
    {
        if (isAtEOF) return -1;

        int c = in.read();
        if( c == -1 )
        {
            isAtEOF = true;
            notifyListeners();
        }
        return c;
    }

    /**
     * Reads up to <code>len</code> bytes of data from this input stream
     * into an array of bytes using the <code>read</code> method of the
     * underlying stream. When the end of the stream is reached, the
     * listeners are notified.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes to read.
     * @exception  IOException  if an I/O error occurs.
     */
    public int read(byte b[], int off, int len) throws IOException
    {
        if (isAtEOF)
        {
            return -1;
        }

        int c = in.read(b, off, len);
        if( c == -1 )
        {
            isAtEOF = true;
            notifyListeners();
        }
        return c;
    }

    private void notifyListeners() throws IOException
    {

        Listener lis;
        Enumeration enumeration =_listeners.elements();
        while( enumeration.hasMoreElements() )
        {
            lis = (Listener) enumeration.nextElement();
            lis.streamEOF();
        }
    }
}
