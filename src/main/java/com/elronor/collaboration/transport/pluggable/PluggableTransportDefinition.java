/*
 * Holds one parsed transport definition: its name, description, implementation class name,
 * availability flag, setting definitions, constant settings and produce/consume usage names. The
 * mutators are package-private, so only the loader in this package fills it; outside callers get
 * fresh arrays or unmodifiable views. Settings and constants sit in LinkedHashMaps, so they come
 * back in the order they were added, while usages sit in TreeSets and iterate sorted. Each add
 * method rejects a name already present by returning false and keeps the first entry, and the
 * loader turns that false into an exception.
 */
package com.elronor.collaboration.transport.pluggable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PluggableTransportDefinition
{
   private String name;
   private String description;
   private String className;
   private boolean available;
   /**
    * Keyed by setting name, with insertion order kept so that getSettingDefinitions returns
    * settings in file order.
    */
   private LinkedHashMap<String, PluggableTransportSettingDefinition> settingDefinitions
      = new LinkedHashMap<String, PluggableTransportSettingDefinition>();
   private LinkedHashMap<String, PluggableTransportConstantSetting> constantSettings
      = new LinkedHashMap<String, PluggableTransportConstantSetting>();
   /**
    * Parallel to constantSettings, mapping each name to the value string returned at add time, so
    * that callers can read plain name/value pairs.
    */
   private LinkedHashMap<String, String> constantSettingsStrings
      = new LinkedHashMap<String, String>();
   /**
    * Sorted sets. A duplicate usage name makes add return false, which the loader reports as an
    * error.
    */
   private TreeSet<String> produceUsages = new TreeSet<String>();
   private TreeSet<String> consumeUsages = new TreeSet<String>();
   
   PluggableTransportDefinition(String name)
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
   
   void setDescription(String description)
   {
      this.description = description;
   }

   public String getClassName()
   {
      return className;
   }
   
   void setClassName(String className)
   {
      this.className = className;
   }

   public boolean isAvailable()
   {
      return available;
   }
   
   void setAvailable(boolean available)
   {
      this.available = available;
   }
   
   /**
    * Builds a new array on each call, so changing the array does not affect this definition.
    */
   public PluggableTransportSettingDefinition[] getSettingDefinitions()
   {
      Collection<PluggableTransportSettingDefinition> c = settingDefinitions.values();
      return c.toArray(new PluggableTransportSettingDefinition[c.size()]);
   }

   /**
    * Read-only view backed by the live map, so it reflects any setting added later.
    */
   public Map<String, PluggableTransportSettingDefinition> getSettingDefinitionsMap()
   {
      return Collections.unmodifiableMap(settingDefinitions);
   }
   
   /* package */ boolean addSettingDefinition(
      PluggableTransportSettingDefinition settingDefinition)
   {
      String settingName = settingDefinition.getName();
      if (settingDefinitions.containsKey(settingName))
      {
         return false;
      }
      settingDefinitions.put(settingName, settingDefinition);
      return true;
   }
   
   public PluggableTransportConstantSetting[] getConstantSettings()
   {
      Collection<PluggableTransportConstantSetting> c = constantSettings.values();
      return c.toArray(new PluggableTransportConstantSetting[c.size()]);
   }

   public Map<String, PluggableTransportConstantSetting> getConstantSettingsMap()
   {
      return Collections.unmodifiableMap(constantSettings);
   }
   
   public Map<String, String> getConstantSettingsStringMap()
   {
      return Collections.unmodifiableMap(constantSettingsStrings);
   }
   
   /**
    * Returns null for an unknown key. It also returns null if the stored setting's name no longer
    * equals the key it was filed under.
    */
   public String getConstantSettingsValue(String key)
   {
      PluggableTransportConstantSetting theSetting = constantSettings.get(key);
      if (theSetting == null || !theSetting.getName().equals(key))
      {
         return null;
      }
      
      return theSetting.getValue();
   }
   
   /* package */ boolean addConstantSetting(
      PluggableTransportConstantSetting constantSetting)
   {
      // Both maps are updated only after the duplicate check passes, which keeps them aligned with
      // the same keys.
      String constantSettingName = constantSetting.getName();
      if (constantSettings.containsKey(constantSettingName))
      {
         return false;
      }
      constantSettings.put(constantSettingName, constantSetting);
      constantSettingsStrings.put(constantSettingName, constantSetting.getValue());
      return true;
   }
   
   public Set<String> getProduceUsages()
   {
      return Collections.unmodifiableSet(produceUsages);
   }
   
   /* package */ boolean addProduceUsage(String usageName)
   {
      // TreeSet.add returns false when the name is already present, which signals the duplicate.
      return produceUsages.add(usageName);
   }
   
   public Set<String> getConsumeUsages()
   {
      return Collections.unmodifiableSet(consumeUsages);
   }
  
   /* package */ boolean addConsumeUsage(String usageName)
   {
      return consumeUsages.add(usageName);
   }
}
