package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.PersistentCollection;

/**
 * An implementation of an {@link AbstractAlertAction} that can enable other AlertActions.
 */
@Entity
@Table(name = "alertsActionEnablerActions")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class ActionEnablerAction extends AbstractAlertAction
{
    /**
     * Holds alert action identifiers as Strings, not action objects. The named externalizer and
     * factory store and rebuild the whole collection in the single ActionIds column.
     */
    @PersistentCollection
    @Column(name = "ActionIds")
	@Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
	@Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
	private Collection alertActions;
    
    @Column(name = "EnableActions")
    private boolean enableActions;

   /**
    * Creates a new action enabler that can enable a set of other {@link AbstractAlertAction}.
    * 
    * @param enableActions When true, the action will enable the other AlertActions that this action is associated to.
    *     When false, the action will disable the other AlertActions that this action is associated to.
    */
   public ActionEnablerAction(boolean enableActions)
   {
      super();
      alertActions = new ArrayList();
      this.enableActions = enableActions;
   }

   /**
    * No-arg constructor for persistence. It leaves alertActions unset, so the collection methods
    * rely on the field being loaded first.
    */
   public ActionEnablerAction()
   {
   }
   
   /**
    * Creates a copy of this alert action.
    * 
    * @return a copy of this alert action.
    */
   public Object copy()
   {
      // Built through the boolean constructor so the copy starts with an empty list that copyInto
      // can add to.
      AbstractAlertAction copy =
         new ActionEnablerAction(enableActions);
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
      // Base class properties are copied before the fields of this class.
      super.copyInto(destination);
      // Throws ClassCastException if the destination is any other kind of action.
      ActionEnablerAction theCopy = (ActionEnablerAction)destination;
      theCopy.enableActions = enableActions;
      // Appends rather than replaces. Identifiers already in the destination are kept, and any
      // that match are duplicated.
      theCopy.alertActions.addAll(alertActions);
   }
   
   /**
    * Add the specified AlertAction to the list of alert actions that ActionEnabler will enable or 
    * disable.
    * 
    * @param alertActionId identifier of the alert action to add.
    */
   public void addAlertAction(String alertActionId)
   {
      // Duplicates are not checked. An identifier added twice is enabled twice per invoke and
      // needs two removals.
      alertActions.add(alertActionId);
   }
   
   /**
    * When set to true, the action will enable the other AlertActions that this action is associated 
    * to.  When set to false, the action will disable the other AlertActions that this action is 
    * associated to.
    * 
    * @param enable true to enable the associated AlertActions, false to disable them.
    */
   public void enableActions(boolean enable)
   {
      enableActions = enable;
   }
   
   /**
    * Retrieves a list of identifiers of the alert actions that will be enabled by this action
    * 
    * @return the a list of the alert actions that will be enabled by this action.  
    */
   public Collection getAlertActionIds()
   {
      // Read-only view over the live collection, so later adds and removes show through it.
      return Collections.unmodifiableCollection(alertActions);
   }

   /**
    * {@inheritDoc}
    */
   public void invoke(ActiveAlert activeAlert)
   {
      // Identifiers that no longer resolve to an action are skipped without error, so stale
      // identifiers are harmless.
      Iterator i = getAlertActionIds().iterator();
      while (i.hasNext())
      {
         String alertActionId = (String)i.next();
         AbstractAlertAction alertAction = AbstractAlertAction.getAlertAction(alertActionId);
         if (alertAction != null)
         {
            // Each action is changed in its own transaction, as InternalEnablerAction does
            alertAction.getEntityManager().getTransaction().begin();
            alertAction.enable(enableActions);
            alertAction.getEntityManager().getTransaction().commit();
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public void invoke(InprocessAlert alert)
   {
      // Same handling as the ActiveAlert variant.
      Iterator i = getAlertActionIds().iterator();
      while (i.hasNext())
      {
         String alertActionId = (String)i.next();
         AbstractAlertAction alertAction = AbstractAlertAction.getAlertAction(alertActionId);
         if (alertAction != null)
         {
            // Each action is changed in its own transaction, as InternalEnablerAction does
            alertAction.getEntityManager().getTransaction().begin();
            alertAction.enable(enableActions);
            alertAction.getEntityManager().getTransaction().commit();
         }
      }
   }
   
   /**
    * Indicates whether this Action Enabler is enabling other AlertActions or disabling them.  When
    * true, the AlertActions that this ActionEnabler is configured to enable will be enabled.  When 
    * false, the AlertActions that this ActionEnabler is configured to enable will be disabled.
    * 
    * @return true when this Action Enabler will enable other AlertActions.  False if this 
    * ActionEnabler will disable AlertActions.
    */
   public boolean isEnableActions()
   {
      return enableActions;
   }
   
   /**
    * Removes the specified AlertAction from the list of alert actions that ActionEnabler will enable or 
    * disable.
    * 
    * @param alertActionId identifier of the alert action to remove.
    */
   public void removeAlertAction(String alertActionId)
   {
      // Collection.remove drops only one occurrence of a duplicated identifier.
      alertActions.remove(alertActionId);
   }
   
   /**
    * Removes all AlertAction from the list of alert action that ActionEnabler will enable or 
    * disable.
    */
   public void removeAllAlertActions()
   {
      alertActions.clear();
   }
}
