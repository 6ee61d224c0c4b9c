/*
 * Turns an in-process or active alert into the read-only metadata handed to a plug-in action. Each
 * constructor copies the alert definition's name, description and condition list, sets a
 * failed-condition index and flattens the alert's source data into one Properties per SourceData.
 * The getters return the stored values without copying them, and getFailedCondition looks up a
 * condition by the stored index.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.actions.api.AlertActionMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * This is an implementation of the {@link AlertActionMetadata} interface that is used to transmit
 * information about an event to the plug-in action.
 */
public class AlertActionMetadataImpl implements AlertActionMetadata
{
   private String alertDefName;
   private String alertDefDescription;
   private List<String> alertDefConditions;
   /**
    * Position in alertDefConditions read by getFailedCondition; set once in a constructor.
    */
   private int failedConditionIndex;
   private List<Properties> allMetadata;

   public AlertActionMetadataImpl(InprocessAlert inprocessAlert)
   {
      this.alertDefName = inprocessAlert.getAlertDefinition().getName();
      this.alertDefDescription = inprocessAlert.getAlertDefinition().getDescription();
      // In-process alerts point one past their sequence number, e.g. sequence 2 gives index 3, the
      // fourth condition.
      this.failedConditionIndex = inprocessAlert.getSequenceNum() + 1;
      this.allMetadata = buildAllMetadata(inprocessAlert);
      this.alertDefConditions = inprocessAlert.getAllAlertDefConditions();
   }

   public AlertActionMetadataImpl(ActiveAlert activeAlert)
   {
      this.alertDefName = activeAlert.getAlertDefinition().getName();
      this.alertDefDescription = activeAlert.getAlertDefinition().getDescription();
      // Active alerts always report the first condition.
      this.failedConditionIndex = 0;
      this.allMetadata = buildAllMetadata(activeAlert);
      this.alertDefConditions = activeAlert.getAllAlertDefConditions();
   }

   /**
    * Builds one Properties per SourceData, in list order, mapping each data element name to its
    * value as a string.
    */
   private List<Properties> buildAllMetadata(InprocessAlert inprocessAlert)
   {
      List<Properties> tempAllMetadata = new ArrayList<Properties>();
      List<SourceData> tempAllSourceData = inprocessAlert.getAllSourceData();

      for (SourceData sd : tempAllSourceData)
      {
         Properties props = new Properties();
         // Written before the data elements, so an element named "_sequenceNum_" overwrites this
         // entry.
         props.put("_sequenceNum_", Integer.toString(sd.getSequenceNum()));

         Collection<DataElement> dataElements = sd.getData();
         for (DataElement de : dataElements)
         {
            // Properties is a Hashtable, which rejects null values, so a null value is stored as
            // an empty string.
            props.put(de.getName(), de.getValue() == null ? "" : de.getValue().toString());
         }

         tempAllMetadata.add(props);
      }

      return tempAllMetadata;
   }

   private List<Properties> buildAllMetadata(ActiveAlert activeAlert)
   {
      List<Properties> tempAllMetadata = new ArrayList<Properties>();
      // Same flattening as the in-process variant, but the source list comes from getSourceData.
      List<SourceData> tempAllSourceData = activeAlert.getSourceData();

      for (SourceData sd : tempAllSourceData)
      {
         Properties props = new Properties();
         props.put("_sequenceNum_", Integer.toString(sd.getSequenceNum()));

         Collection<DataElement> dataElements = sd.getData();
         for (DataElement de : dataElements)
         {
            props.put(de.getName(), de.getValue() == null ? "" : de.getValue().toString());
         }

         tempAllMetadata.add(props);
      }

      return tempAllMetadata;
   }

   @Override
   public String getAlertDefName()
   {
      return alertDefName;
   }

   @Override
   public String getAlertDefDescription()
   {
      return alertDefDescription;
   }

   @Override
   public List<String> getAlertDefConditions()
   {
      return alertDefConditions;
   }

   @Override
   public int getFailedConditionIndex()
   {
      return failedConditionIndex;
   }

   @Override
   public String getFailedCondition()
   {
      // An index at or past the list size, or a null list, yields null instead of an
      // IndexOutOfBoundsException.
      if (this.alertDefConditions != null && this.failedConditionIndex < this.alertDefConditions.size())
      {
         return this.alertDefConditions.get(this.failedConditionIndex);
      }
      return null;
   }

   @Override
   public List<Properties> getAllMetadata()
   {
      return allMetadata;
   }
}
