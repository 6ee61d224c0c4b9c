package com.elronor.crossworks.pgp;

import com.elronor.crossworks.certmgmt.PSEId;

import org.apache.commons.lang.StringUtils;

/**
 * PGPKeyringId extends PSEId by changing the prefix to "PGP".
 */
public class PGPKeyringId
  extends PSEId
{
  public static final String PREFIX = "PGP";

  public PGPKeyringId()
  {
    super();
  }

  /**
   * Creates a <code>PSEId</code> from the passed <code>String</code>.  No test is performed to
   * validate that the passed <code>String</code> is actually a CW ID.
   * @param id A <code>String</code> representation of the PSE ID.
   */
  public PGPKeyringId(String id)
  {
    super(id);
  }

  /**
   * Returns the prefix for this id.
   * @return the prefix for this id.
   */
  protected String getPrefix()
  {
    return PGPKeyringId.PREFIX;
  }

  /**
   * Creates a PGPKeyringId from the alias by putting the prefix in front of it.
   * 
   * @param alias An alias.
   * @return A PGPKeyringId made of the prefix and the alias.
   */
  public static PGPKeyringId fromAlias(String alias)
  {
    // The alias is not checked; "myring" becomes "PGPmyring".
    return new PGPKeyringId(PREFIX + alias);
  }

  /**
   * Returns an PGPKeyringId instance based off the passed String.
   * @param id a String representation of the PGPKeyringId
   * @return an PGPKeyringId instance based off the Passed String
   * @throws IllegalArgumentException when the passed id is trying to be used as a PGPKeyringId
   * when it is not one.
   */
  public static PGPKeyringId getInstance(String id)
  {
    if (StringUtils.isBlank(id))
    {
      // Null, empty or whitespace-only input gives null instead of an exception.
      return null;
    }
    // Any string that starts with "PGP" is accepted, whatever follows.
    if (id.indexOf(PREFIX) == 0)
    {
      return new PGPKeyringId(id);
    }
    throw new IllegalArgumentException(
      "Cannot get instance of PSEId from \"" + id + "\": unknown prefix");
  }
}
