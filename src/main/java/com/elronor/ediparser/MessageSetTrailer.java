package com.elronor.ediparser;

/**
 * The MessageSetTrailer class represents a trailer after a set of
 * messages that summarizes information contained inside it.  The
 * classes derived from this represent the corresponding segments for
 * their EDI type.
 */
public abstract class MessageSetTrailer
{
}
