package com.elronor.ediparser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An individual element within an EDI segment.
 */
public class Element
{
  private ArrayList components = new ArrayList();

  Element()
  {
  }

  void addComponent(String data)
  {
    components.add(data);
  }

  /**
   * Get an iterator for the components in this element.
   *
   * @return The component iterator
   */
  public Iterator components()
  {
    return components.iterator();
  }

  /**
   * Get the data in the element. Only valid for non-composite
   * elements.
   *
   * @return The data in the element
   */
  public String getData()
  {
    // Returns only the first component; for a composite element the rest are ignored.
    return (String)components.get(0);
  }

  /**
   * Returns whether this element is composite, ie has components other
   * than just the data.
   *
   * @return Whether the element is composite
   */
  public boolean isComposite()
  {
    return (components.size() > 1);
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    Iterator i = components.iterator();

    while (i.hasNext())
    {
      // Components are joined with no separator, so "A" and "B" give "AB".
      result.append(i.next());
    }

    return result.toString();
  }
}
