/*
 * Map key wrapping a non-blank role name, compared case-sensitively; as a separate type it never
 * equals a ProcessSpecificationName, even one built from the same string.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;

/**
 * Key for looking up collaboration roles by role name.
 */
public class RoleName
{
  protected String name;

  public RoleName(String name)
  {
    if (StringUtil.isNullEmptyOrBlank(name))
    {
      throw new IllegalArgumentException("role name cannot be null or empty");
    }
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof RoleName))
    {
      return false;
    }
    return name.equals(((RoleName) o).name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
}
