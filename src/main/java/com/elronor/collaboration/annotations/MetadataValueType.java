package com.elronor.collaboration.annotations;

/**Defines what types of strings the UI needs to format a value correctly
 */
public interface MetadataValueType
{
    public enum Type
    {
        /**
         * Text is the default that MetadataInfo.dateType falls back to.
         */
        PESIT_Date, Date, Token, Text, Hexadecimal
    }
}
