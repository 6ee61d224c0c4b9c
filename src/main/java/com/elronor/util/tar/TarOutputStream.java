package com.elronor.util.tar;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tar archive: for each entry, putNextEntry(), then exactly getSize() bytes of data, then
 * closeEntry(). close() ends the archive with two empty records and fills the last block.
 */
public class TarOutputStream extends FilterOutputStream
{
    /** Names of 100 bytes or more are an error. */
    public static final int LONGFILE_ERROR = 0;
    /** Names of 100 bytes or more are cut. */
    public static final int LONGFILE_TRUNCATE = 1;
    /** Names of 100 bytes or more are written with the GNU long name extension. */
    public static final int LONGFILE_GNU = 2;

    private final int blockSize;
    private final byte[] record = new byte[TarEntry.RECORD_SIZE];
    private int longFileMode = LONGFILE_ERROR;
    private long written;
    private long entrySize;
    private long entryWritten;
    private boolean finished;

    public TarOutputStream(OutputStream out)
    {
        this(out, 10240);
    }

    /**
     * @param blockSize the archive is padded to a multiple of this many bytes
     */
    public TarOutputStream(OutputStream out, int blockSize)
    {
        super(out);
        this.blockSize = blockSize;
    }

    public void setLongFileMode(int longFileMode)
    {
        this.longFileMode = longFileMode;
    }

    public void putNextEntry(TarEntry entry) throws IOException
    {
        byte[] nameBytes = entry.getName().getBytes(StandardCharsets.UTF_8);
        if (nameBytes.length >= TarEntry.NAME_LENGTH)
        {
            if (longFileMode == LONGFILE_GNU)
            {
                TarEntry longName = TarEntry.longNameEntry(nameBytes.length + 1);
                putNextEntry(longName);
                write(nameBytes);
                write(0);
                closeEntry();
            }
            else if (longFileMode != LONGFILE_TRUNCATE)
            {
                throw new IOException("Entry name is too long for tar: " + entry.getName());
            }
        }
        entry.writeHeader(record);
        writeRaw(record, 0, record.length);
        entrySize = entry.isDirectory() ? 0 : entry.getSize();
        entryWritten = 0;
    }

    public void closeEntry() throws IOException
    {
        if (entryWritten < entrySize)
        {
            throw new IOException("Entry closed after " + entryWritten + " of " + entrySize + " bytes");
        }
        pad(TarEntry.RECORD_SIZE);
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (entryWritten + len > entrySize)
        {
            throw new IOException("More data than the entry size of " + entrySize + " bytes");
        }
        writeRaw(b, off, len);
        entryWritten += len;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if (!finished)
            {
                finished = true;
                byte[] empty = new byte[TarEntry.RECORD_SIZE * 2];
                writeRaw(empty, 0, empty.length);
                pad(blockSize);
            }
        }
        finally
        {
            super.close();
        }
    }

    private void pad(int multiple) throws IOException
    {
        int rest = (int) (written % multiple);
        if (rest != 0)
        {
            byte[] zeros = new byte[multiple - rest];
            writeRaw(zeros, 0, zeros.length);
        }
    }

    private void writeRaw(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        written += len;
    }
}
