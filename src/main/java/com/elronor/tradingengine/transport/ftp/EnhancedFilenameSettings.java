/*
 * Adds four read-only getters to FilenameSettings, for append mode, user-defined names and a
 * sequence counter.
 */
package com.elronor.tradingengine.transport.ftp;

public interface EnhancedFilenameSettings extends FilenameSettings {

    public boolean useAppendMode();

    public String getUserDefDeliveryFilename();

    public String getUserDefDuplicateFilename();

    public String getSequenceCounterName();

}
