package com.elronor.ediparser;

/**
 * The interface for a {@link FunctionalGroup} header.
 */
public abstract class FunctionalGroupHeader
{
}
