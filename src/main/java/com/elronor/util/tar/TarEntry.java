/*
 * Builds and reads the 512-byte header record of a tar entry. writeHeader fills the caller's
 * buffer field by field at fixed offsets and ends with the checksum. parse checks the checksum
 * first and then reads the same offsets back. Numbers are written as zero-padded octal text closed
 * by a NUL, but a size above eleven octal digits is written in binary, and only when the magic is
 * the GNU one.
 */
package com.elronor.util.tar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One entry of a tar archive: the 512-byte header record of the POSIX ustar format. A name ending
 * with '/' is a directory. setMagic("ustar  ") selects the GNU form, which can also record sizes
 * of 8 GB and more.
 */
public class TarEntry
{
    static final int RECORD_SIZE = 512;
    static final int NAME_LENGTH = 100;
    /** The largest size that 11 octal digits hold. */
    static final long MAX_OCTAL_SIZE = 077777777777L;

    static final byte TYPE_FILE = '0';
    static final byte TYPE_DIRECTORY = '5';
    /** The GNU type of the pseudo entry whose data is the name of the next entry. */
    static final byte TYPE_GNU_LONGNAME = 'L';
    static final String GNU_LONGLINK = "././@LongLink";

    private static final String USTAR_MAGIC = "ustar\0" + "00";
    private static final String GNU_MAGIC = "ustar  \0";

    private String name;
    private int mode;
    private long size;
    private long modTime;
    private byte type;
    private String magic = USTAR_MAGIC;

    public TarEntry(String name)
    {
        this.name = name;
        boolean directory = name.endsWith("/");
        this.type = directory ? TYPE_DIRECTORY : TYPE_FILE;
        // Mode values are octal: 040755 for a directory, 0100644 for a regular file.
        this.mode = directory ? 040755 : 0100644;
        this.modTime = System.currentTimeMillis();
    }

    private TarEntry()
    {
    }

    public String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public Date getModTime()
    {
        return new Date(modTime);
    }

    public void setModTime(long time)
    {
        this.modTime = time;
    }

    public boolean isDirectory()
    {
        // A name ending with '/' counts as a directory even when the type byte read from an
        // archive says otherwise.
        return type == TYPE_DIRECTORY || name.endsWith("/");
    }

    /**
     * Sets the magic field, eight characters that may end with NULs: "ustar  " is the GNU form.
     */
    public void setMagic(String magic)
    {
        StringBuilder sb = new StringBuilder(magic);
        while (sb.length() < 8)
        {
            sb.append('\0');
        }
        // Pads with NULs and cuts to eight characters, so writeHeader can always copy eight bytes;
        // "ustar  " gets one NUL appended, which isGnu then matches.
        this.magic = sb.substring(0, 8);
    }

    boolean isGnu()
    {
        return GNU_MAGIC.equals(magic);
    }

    byte getType()
    {
        return type;
    }

    /**
     * A pseudo entry whose data is the given long name, for the GNU long name extension.
     */
    static TarEntry longNameEntry(int nameBytes)
    {
        TarEntry entry = new TarEntry(GNU_LONGLINK);
        entry.type = TYPE_GNU_LONGNAME;
        entry.mode = 0100644;
        entry.size = nameBytes;
        entry.magic = GNU_MAGIC;
        return entry;
    }

    void writeHeader(byte[] buf) throws IOException
    {
        // Clearing first leaves every field not written below, and the unused rest of longer
        // fields, as NUL bytes.
        java.util.Arrays.fill(buf, (byte) 0);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, buf, 0, Math.min(nameBytes.length, NAME_LENGTH));
        octal(mode, buf, 100, 8);
        octal(0, buf, 108, 8);
        octal(0, buf, 116, 8);
        // Example: 077777777777 octal is 8589934591 bytes, and anything larger takes the binary
        // form or fails.
        if (size <= MAX_OCTAL_SIZE)
        {
            octal(size, buf, 124, 12);
        }
        else if (isGnu())
        {
            // base-256: a leading 0x80 byte, then the size in big-endian binary
            buf[124] = (byte) 0x80;
            for (int i = 0; i < 8; i++)
            {
                buf[135 - i] = (byte) (size >>> (8 * i));
            }
        }
        else
        {
            throw new IOException("Entry " + name + " is larger than " + MAX_OCTAL_SIZE + " bytes");
        }
        octal(modTime / 1000, buf, 136, 12);
        buf[156] = type;
        byte[] magicBytes = magic.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magicBytes, 0, buf, 257, 8);
        // The checksum is taken with its own eight bytes counted as spaces, which is also how
        // parse recomputes it.
        java.util.Arrays.fill(buf, 148, 156, (byte) ' ');
        long sum = 0;
        for (byte b : buf)
        {
            sum += b & 0xff;
        }
        octal(sum, buf, 148, 7);
        // The field ends as six octal digits, a NUL at offset 154 and a space here.
        buf[155] = ' ';
    }

    static TarEntry parse(byte[] buf) throws IOException
    {
        long sum = 0;
        for (int i = 0; i < RECORD_SIZE; i++)
        {
            sum += (i >= 148 && i < 156) ? ' ' : (buf[i] & 0xff);
        }
        if (sum != parseOctal(buf, 148, 8))
        {
            throw new IOException("Tar header checksum mismatch");
        }
        TarEntry entry = new TarEntry();
        entry.name = string(buf, 0, NAME_LENGTH);
        entry.mode = (int) parseOctal(buf, 100, 8);
        // A set high bit in the first size byte marks the binary form that writeHeader uses for
        // GNU entries above the octal limit.
        if ((buf[124] & 0x80) != 0)
        {
            long size = 0;
            for (int i = 125; i < 136; i++)
            {
                size = (size << 8) | (buf[i] & 0xff);
            }
            entry.size = size;
        }
        else
        {
            entry.size = parseOctal(buf, 124, 12);
        }
        // Header times are whole seconds, so the milliseconds given to writeHeader are lost on the
        // way back.
        entry.modTime = parseOctal(buf, 136, 12) * 1000;
        entry.type = buf[156];
        entry.magic = new String(buf, 257, 8, StandardCharsets.US_ASCII);
        String prefix = string(buf, 345, 155);
        // Only non-GNU headers put the 155-byte prefix field at offset 345 in front of the name.
        if (!entry.isGnu() && prefix.length() > 0)
        {
            entry.name = prefix + "/" + entry.name;
        }
        return entry;
    }

    private static String string(byte[] buf, int offset, int length)
    {
        int end = offset;
        // Stops at the first NUL or at the field's end, so a field filled to its full width needs
        // no terminator.
        while (end < offset + length && buf[end] != 0)
        {
            end++;
        }
        return new String(buf, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void octal(long value, byte[] buf, int offset, int length)
    {
        String digits = Long.toOctalString(value);
        int width = length - 1;
        StringBuilder sb = new StringBuilder();
        // Example: mode 0100644 gives "100644", which is padded to the seven digits "0100644" of
        // an eight-byte field, with the NUL in the last byte.
        for (int i = digits.length(); i < width; i++)
        {
            sb.append('0');
        }
        sb.append(digits);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buf, offset, width);
        buf[offset + width] = 0;
    }

    private static long parseOctal(byte[] buf, int offset, int length)
    {
        long value = 0;
        for (int i = offset; i < offset + length; i++)
        {
            byte b = buf[i];
            // Leading NULs and spaces are skipped, and the first one after a nonzero value ends
            // the number.
            if (b == 0 || b == ' ')
            {
                if (value != 0)
                {
                    break;
                }
                continue;
            }
            // Each octal digit shifts the value left by three bits: "755" gives 7*64 + 5*8 + 5 =
            // 493.
            value = (value << 3) + (b - '0');
        }
        return value;
    }
}
