package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.formatters.AlertFormatter;

/**
 * An implementation of an {@link AbstractAlertAction} for batched email that holds an
 * {@link AlertFormatter}; invoking it does nothing.
 */
public class BatchEmailAction extends AbstractAlertAction
{
   private AlertFormatter formatter;

   public AlertFormatter getFormatter()
   {
      return formatter;
   }

   /**
    * Creates a copy of this alert action.
    * 
    * @return a copy of this alert action.
    */
   public Object copy()
   {
      // The no-arg constructor leaves formatter null until copyInto sets it.
      AbstractAlertAction copy = new BatchEmailAction();
      copyInto(copy);
      return copy;
   }

   /**
    * Copies the properties of this alert action into the specified alert action.
    * 
    * @param destination the alert action to copy into.
    */
   public void copyInto(Object destination)
   {
      if (destination == null)
         return;
      super.copyInto(destination);
      BatchEmailAction theCopy = (BatchEmailAction) destination;
      // Each copy gets its own formatter via copy(), so removing one copy's formatter leaves the
      // other's alone. A null formatter is copied as null.
      theCopy.formatter = formatter == null ? null : (AlertFormatter) formatter.copy();
   }

   /**
    * {@inheritDoc}
    */
   public void invoke(ActiveAlert activeAlert)
   {
   }

   /**
    * {@inheritDoc}
    */
   public void invoke(InprocessAlert alert)
   {
   }

   /**
    * Sets the {@link AlertFormatter} that will process the alert details.
    * 
    * @param formatter AlertFormatter that will process the alert details.
    */
   public void setFormatter(AlertFormatter formatter)
   {
      // The old formatter has remove() called when it is replaced, including by null. An equal
      // formatter keeps the existing instance, and the argument is not stored.
      if (this.formatter != null)
      {
         if (this.formatter.equals(formatter))
            return;
         this.formatter.remove();
      }
      this.formatter = formatter;
   }
}
