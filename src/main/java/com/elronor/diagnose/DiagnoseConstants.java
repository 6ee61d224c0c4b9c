/*
 * Holds shared string constants for the diagnose package: user-facing text, subdirectory and file
 * names, and upload endpoint settings. Several values are built by concatenation from others.
 */
package com.elronor.diagnose;

/**
 * Constants used by this package.
 *
 */
public interface DiagnoseConstants
{
    /*
     * Messages, names of subdirectories and files, and send location settings.
     */
    public static final String WELCOME_MSG = "Welcome to the Northwind diagnostic utility";
    public static final String DIAGNOSE = "diagnose";
    public static final String DIAGNOSE_SUBDIR = DIAGNOSE; 
    /**
     * Concatenated without a separator, giving "diagnoselocations.cfg".
     */
    public static final String SEND_LOCATIONS_FILENAME = DIAGNOSE + "locations.cfg";
    public static final String DESCRIPTION_FILENAME = "description.txt";
    public static final String OUTBOX_SUBDIR = "outbox";
    public static final String WORKING_SUBDIR = "working";
    public static final String DB_DUMP_SUBDIR = "dbdump";
    public static final String DEFAULT_COMMON_SUBDIR = "common";
    public static final String SENT_SUBDIR = "sent";
    /**
     * Kept as a String so it can be concatenated directly into the URL below.
     */
    public static final String SEND_PORT = "4080";
    public static final String SEND_HOST = "diag-upload.example";
    public static final String SEND_PATH = "/exchange/cycdiag";
    public static final String SENT_PREFIX = "sent";
    public static final String SENT_PREFIX_SEP_CHAR = "-";
    public static final String CYCLONE_DIAG_URL_DESC = "Northwind Support";
    public static final String CYCLONE_DIAG_URL = "http://" + SEND_HOST + ":" + SEND_PORT + SEND_PATH;
    public static final String FXM_URL = "http://exchange-portal" + "." + "example";
    public static final String CYCLONE_SUPPORT_EMAIL = "support" + "@" + "helpdesk" + "." + "example";
    public static final String SENDER_ID = "cyccust";
    public static final String RECEIVER_ID = "cycdiag";
}
