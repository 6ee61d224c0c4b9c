package com.elronor.collaboration.transport.pluggable;

/**
 * A setting whose value a pluggable transport definition fixes: its name, value, a description
 * and whether it is shown to the user.
 */
public class PluggableTransportConstantSetting
{
   private final String name;
   private String description;
   private String value;
   private boolean visible;

   public PluggableTransportConstantSetting(String name)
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

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }

   public boolean isVisible()
   {
      return visible;
   }

   public void setVisible(boolean visible)
   {
      this.visible = visible;
   }
}
