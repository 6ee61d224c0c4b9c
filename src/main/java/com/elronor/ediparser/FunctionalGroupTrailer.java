package com.elronor.ediparser;

/**
 * The interface for a {@link FunctionalGroup} trailer.
 */
public abstract class FunctionalGroupTrailer
{
}
