/*
 * Maps each certificate-exchange data set name to a message type, so an incoming name can be
 * recognised and resolved by a linear scan over the constants.
 */
package com.elronor.businessprotocols.oftp2.scx;

public enum OftpScxMessageType
{
    REQUEST(OftpScxConstants.DSN_CERTIFICATE_REQUEST),
    DELIVER(OftpScxConstants.DSN_CERTIFICATE_DELIVER),
    REPLACE(OftpScxConstants.DSN_CERTIFICATE_REPLACE);

    private final String dataSetName;


    OftpScxMessageType( final String dataSetName )
    {
        this.dataSetName = dataSetName;
    }

    public String getDataSetName()
    {
        return this.dataSetName;
    }

    /**
     * Compares by exact, case-sensitive equals; a null or unknown name matches no constant and
     * yields null.
     */
    public static OftpScxMessageType fromDataSetName(final String dataSetName)
    {
        OftpScxMessageType[] enumConstants = OftpScxMessageType.class.getEnumConstants();
        for( OftpScxMessageType magicType : enumConstants ) {
            if( magicType.getDataSetName().equals(dataSetName) ) {
                return magicType;
            }
        }
        return null;
    }

    public static boolean isMagicDataSetName(final String dataSetName)
    {
        return null != fromDataSetName(dataSetName);
    }
}
