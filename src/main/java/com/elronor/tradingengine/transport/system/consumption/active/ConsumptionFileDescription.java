package com.elronor.tradingengine.transport.system.consumption.active;

/**
 * A file found by a poll: its name and, where the transport knows it, its modification time
 * (0 when unknown). Two descriptions are equal when their file names are, so a file already
 * recorded in the poll results is not merged again when its timestamp differs.
 */
public class ConsumptionFileDescription
{
    private final String fileName;
    private final long fileTimeStamp;

    public ConsumptionFileDescription(String fileName)
    {
        this(fileName, 0);
    }

    public ConsumptionFileDescription(String fileName, long fileTimeStamp)
    {
        this.fileName = fileName;
        this.fileTimeStamp = fileTimeStamp;
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getFileTimeStamp()
    {
        return fileTimeStamp;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ConsumptionFileDescription))
            return false;
        String other = ((ConsumptionFileDescription) o).fileName;
        return fileName == null ? other == null : fileName.equals(other);
    }

    public int hashCode()
    {
        return fileName == null ? 0 : fileName.hashCode();
    }

    public String toString()
    {
        return fileName;
    }
}
