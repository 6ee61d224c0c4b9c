package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.pgp.PGPKeyringId;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract superclass for persistent security environment identifiers.
 *
 */
public abstract class PSEId
extends SecurityId
{

  /**
   * Creates a new PSEId with the specified id.
   */
  public PSEId (String id)
  {
    super(id);
  }

  /**
   * Creates a new PSEId without an id.
   */
  public PSEId ()
  {
    super();
  }

  /**
   * Return an instance, if any, based on the given id.
   */
  public static PSEId getInstance (String id) {
    // A null or blank id gives null. A non-blank id without a known prefix throws.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    // PGP must be tested before P, since every PGP id also starts with P.
    if (id.indexOf("PGP") == 0) {
      return new PGPKeyringId(id);
    }
    if (id.indexOf("P") == 0) {
      return new ValencePSEId(id);
    }
    throw new IllegalArgumentException(
        "Cannot get instance of PSEId from \"" + id + "\": unknown prefix");
  }
}
