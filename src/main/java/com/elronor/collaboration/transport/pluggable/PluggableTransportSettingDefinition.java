/*
 * Describes one setting that a pluggable transport declares, as a mutable bean filled in through
 * setters after it is built with its fixed name. min and max start at the full long range, so a
 * definition that never sets them places no bound on the value. Selection items keep insertion
 * order, and addSelectionItem rejects duplicates by comparing with equals.
 */
package com.elronor.collaboration.transport.pluggable;

import java.util.ArrayList;
import java.util.List;

/**
 * One setting that a pluggable transport definition declares: its name, type, range, default
 * value, selection items and whether it is required, stored encrypted or shown masked.
 */
public class PluggableTransportSettingDefinition
{
   private final String name;
   private String description;
   private String type;
   private long min = Long.MIN_VALUE;
   private long max = Long.MAX_VALUE;
   private String defaultValue;
   private boolean required;
   private boolean encrypt;
   private boolean mask;
   /**
    * getSelectionItems returns this live list itself, so items added through it bypass the
    * duplicate check in addSelectionItem.
    */
   private final List<String> selectionItems = new ArrayList<String>();

   public PluggableTransportSettingDefinition(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public long getMin()
   {
      return min;
   }

   public void setMin(long min)
   {
      this.min = min;
   }

   public long getMax()
   {
      return max;
   }

   public void setMax(long max)
   {
      this.max = max;
   }

   public String getDefaultValue()
   {
      return defaultValue;
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue = defaultValue;
   }

   public boolean isRequired()
   {
      return required;
   }

   public void setRequired(boolean required)
   {
      this.required = required;
   }

   public boolean isEncrypt()
   {
      return encrypt;
   }

   public void setEncrypt(boolean encrypt)
   {
      this.encrypt = encrypt;
   }

   public boolean isMask()
   {
      return mask;
   }

   public void setMask(boolean mask)
   {
      this.mask = mask;
   }

   public List<String> getSelectionItems()
   {
      return selectionItems;
   }

   /**
    * @return false when the item is already in the selection list
    */
   public boolean addSelectionItem(String selectionItem)
   {
      // contains uses equals, so a null item can be added once and then counts as present. The
      // lookup scans the whole list.
      if (selectionItems.contains(selectionItem))
      {
         return false;
      }
      return selectionItems.add(selectionItem);
   }
}
