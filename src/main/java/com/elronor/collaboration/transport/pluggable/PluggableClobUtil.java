/*
 * Answers two questions about transport definitions loaded through
 * PluggableTransportDefinitions.getInstance(): whether a named definition exists, and whether one
 * of its named settings is declared with the CLOB type. Each call fetches the singleton again, so
 * a changed definitions file is picked up. Any exception while loading is logged as a warning and
 * reported as false.
 */
package com.elronor.collaboration.transport.pluggable;

import org.apache.log4j.Logger;

public class PluggableClobUtil
{
   public static final String SCRIPT_KEY = "Script";

   public static final int SCRIPT_LENGTH = 2048;

   public static final String FTP_DELIVERY = "Migration FTP delivery";

   public static final String FTP_PICKUP = "Migration FTP pickup";

   public static final String CLOB_TYPE = "CLOB";

   private static final Logger logger
      = Logger.getLogger(PluggableClobUtil.class.getName());

   /**
    * True exactly when a definition with this name was read from the file. Its available flag is
    * not consulted, so a definition marked available="false" still counts as supported.
    */
   public static boolean isSupported(String definitionName)
   {
      try
      {
         PluggableTransportDefinitions defs =
            PluggableTransportDefinitions.getInstance();
         PluggableTransportDefinition def = defs.getTransportDefinition(definitionName);
         if (def == null)
         {
            return false;
         }
         else
         {
            return true;
         }
      }
      catch (Exception e)
      {
         // Covers loading failures such as the file missing from the registry or a malformed
         // definitions file; both make the answer false.
         logger.warn(
            "Unable to get an instance of the migration transport definition.", e);
         return false;
      }
   }

   /**
    * Scans the setting definitions in file order and decides on the first whose name matches
    * exactly (case-sensitive). The type must equal CLOB_TYPE exactly, so a setting declared
    * type="clob" gives false. An unknown definition or setting name also gives false.
    */
   public static boolean isClobType(String definitionName, String settingName)
   {
      try
      {
         PluggableTransportDefinitions defs =
            PluggableTransportDefinitions.getInstance();
         PluggableTransportDefinition def = defs.getTransportDefinition(definitionName);
         if (def != null)
         {
            PluggableTransportSettingDefinition[] settingsDefs =
               def.getSettingDefinitions();
            if (settingsDefs != null)
            {
               for (int j = 0; j < settingsDefs.length; j++)
               {
                  String name = settingsDefs[j].getName();
                  if (name.equals(settingName))
                  {
                     if (settingsDefs[j].getType().equals(CLOB_TYPE))
                     {
                        return true;
                     }
                     else
                     {
                        return false;
                     }
                  }
               }
            }
         }
         return false;
      }
      catch (Exception e)
      {
         logger.warn(
            "Unable to get an instance of the migration transport definition.", e);
      }
      return false;
   }
}
