package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;

/**
 * <code>ProcessSpecificationUUID</code> key for using ProcessSpecification objects 
 * in collections. It uses unique ProcessSpecification UUID (Universally Unique Identifier).
 */
public class ProcessSpecificationUUID
{
  /**
   * The key relies on uuid never changing once the object is placed in a hash-based collection.
   */
  protected String uuid;

  /**
   * Constructor.
   * 
   * @param uuid ProcessSpecification UUID.
   */
  public ProcessSpecificationUUID(String uuid)
  {
    // A blank uuid is rejected here, so equals and hashCode never see a null value.
    if (StringUtil.isNullEmptyOrBlank(uuid))
    {
      throw new IllegalArgumentException("uuid cannot be null or empty");
    }
    this.uuid = uuid;
  }

  /**
   * Gets a ProcessSpecification UUID.
   * 
   * @return Unique ProcessSpecification UUID. 
   */
  public String getUUID()
  {
    return uuid;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ProcessSpecificationUUID))
    {
      return false;
    }

    final ProcessSpecificationUUID processSpecificationKey = (ProcessSpecificationUUID) o;

    // The comparison is case-sensitive: "ABC" and "abc" are different keys.
    if (!uuid.equals(processSpecificationKey.uuid))
    {
      return false;
    }

    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // This is consistent with equals, since both depend only on uuid.
    return uuid.hashCode();
  }
}
