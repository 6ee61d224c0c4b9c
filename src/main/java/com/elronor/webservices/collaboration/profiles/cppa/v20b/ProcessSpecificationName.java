/*
 * Map key wrapping a non-blank process specification name; equals and hashCode follow the exact,
 * case-sensitive string, so two instances built from the same name find the same entry.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;

/**
 * Key for looking up collaboration roles by the name of their process specification.
 */
public class ProcessSpecificationName
{
  protected String name;

  public ProcessSpecificationName(String name)
  {
    // Rejecting blank names here lets equals and hashCode use name without a null check.
    if (StringUtil.isNullEmptyOrBlank(name))
    {
      throw new IllegalArgumentException("process specification name cannot be null or empty");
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
    if (!(o instanceof ProcessSpecificationName))
    {
      return false;
    }
    return name.equals(((ProcessSpecificationName) o).name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
}
