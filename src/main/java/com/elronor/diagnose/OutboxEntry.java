package com.elronor.diagnose;

import java.io.File;

/**
 * A file of the outbox and the text that the menus show for it.
 */
public class OutboxEntry
{
    private final File file;
    private final String description;

    public OutboxEntry(File file, String description)
    {
        this.file = file;
        this.description = description;
    }

    public File getFile()
    {
        return file;
    }

    public String toString()
    {
        return description;
    }
}
