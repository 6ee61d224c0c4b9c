package com.elronor.util.tar;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a tar archive: getNextEntry() moves to the next entry, and read() then gives that entry's
 * data. GNU long names are applied to the entry they belong to.
 */
public class TarInputStream extends FilterInputStream
{
    private final byte[] record = new byte[TarEntry.RECORD_SIZE];
    private long entrySize;
    private long entryRead;

    public TarInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * @param blockSize the block size the archive was written with; reading does not depend on it
     */
    public TarInputStream(InputStream in, int blockSize)
    {
        super(in);
    }

    /**
     * @return the next entry, or null at the end of the archive
     */
    public TarEntry getNextEntry() throws IOException
    {
        skipRest();
        if (!readRecord())
        {
            return null;
        }
        TarEntry entry = TarEntry.parse(record);
        if (entry.getType() == TarEntry.TYPE_GNU_LONGNAME)
        {
            byte[] name = new byte[(int) entry.getSize()];
            entrySize = name.length;
            entryRead = 0;
            readFully(name);
            int length = name.length;
            while (length > 0 && name[length - 1] == 0)
            {
                length--;
            }
            TarEntry next = getNextEntry();
            if (next != null)
            {
                next.setName(new String(name, 0, length, StandardCharsets.UTF_8));
                // The cut name of the header may end with '/', so the size is taken again for the
                // whole name.
                entrySize = next.isDirectory() ? 0 : next.getSize();
            }
            return next;
        }
        entrySize = entry.isDirectory() ? 0 : entry.getSize();
        entryRead = 0;
        return entry;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        long left = entrySize - entryRead;
        if (left <= 0)
        {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, left));
        if (n == -1)
        {
            throw new EOFException("Tar archive ends inside an entry");
        }
        entryRead += n;
        return n;
    }

    @Override
    public int available() throws IOException
    {
        return (int) Math.min(Integer.MAX_VALUE, entrySize - entryRead);
    }

    @Override
    public long skip(long n) throws IOException
    {
        byte[] buf = new byte[TarEntry.RECORD_SIZE];
        long skipped = 0;
        while (skipped < n)
        {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r == -1)
            {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Skips what is left of the current entry and the padding after it.
     */
    private void skipRest() throws IOException
    {
        long padded = (entrySize + TarEntry.RECORD_SIZE - 1) / TarEntry.RECORD_SIZE * TarEntry.RECORD_SIZE;
        long toSkip = padded - entryRead;
        byte[] buf = new byte[TarEntry.RECORD_SIZE];
        while (toSkip > 0)
        {
            int n = in.read(buf, 0, (int) Math.min(buf.length, toSkip));
            if (n == -1)
            {
                throw new EOFException("Tar archive ends inside an entry");
            }
            toSkip -= n;
        }
        entrySize = 0;
        entryRead = 0;
    }

    /**
     * @return false at the end of the archive: end of stream, or an empty record
     */
    private boolean readRecord() throws IOException
    {
        int read = 0;
        while (read < record.length)
        {
            int n = in.read(record, read, record.length - read);
            if (n == -1)
            {
                if (read == 0)
                {
                    return false;
                }
                throw new EOFException("Tar archive ends inside a header");
            }
            read += n;
        }
        for (byte b : record)
        {
            if (b != 0)
            {
                return true;
            }
        }
        return false;
    }

    private void readFully(byte[] b) throws IOException
    {
        int read = 0;
        while (read < b.length)
        {
            int n = read(b, read, b.length - read);
            if (n == -1)
            {
                throw new EOFException("Tar archive ends inside an entry");
            }
            read += n;
        }
    }
}
