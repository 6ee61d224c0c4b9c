/*
 * Read-only filename options: a temporary file extension plus three boolean switches.
 */
package com.elronor.tradingengine.transport.ftp;

public interface FilenameSettings {
    public String getTempFileExtension();

    public boolean fixOutputFilenames();

    public boolean preserveFilename();

    public boolean overwriteIfDuplicate();
}
