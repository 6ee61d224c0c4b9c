/*
 * Adds enabler actions to each alert definition of type ui:transactions.status when the Alerts
 * schema's previous version is older than either of two reference versions. shouldUpgrade reads
 * the installed version information over the JDBC connection, and executeUpgrade then walks the
 * definitions inside one entity transaction. For each definition's initial trigger, the second
 * trigger source gets an InternalEnablerAction(false) and the first gets an
 * InternalEnablerAction(true), each only when not already in place, so a rerun adds nothing more.
 */
package com.elronor.alerts.upgrade.componentupgrade;

import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.AlertDefinitionsManager;
import com.elronor.alerts.Trigger;
import com.elronor.alerts.TriggerSourceDefinition;
import com.elronor.alerts.actions.InternalEnablerAction;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Upgrades the predefined partner status alerts.
 */
public class UpgradePartnerStatusAlertActions extends ComponentUpgradeItem
{
  /*
   * (non-Javadoc)
   * 
   * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
   */
  public String getVersion()
  {
    return "";
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
   */
  public String getSchemaName()
  {
    return "Alerts";
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#shouldUpgrade(java.sql.Connection)
   */
  public boolean shouldUpgrade(Connection connection) throws SQLException
  {
    //get the version information for the Alerts component
    InstalledComponents.ComponentInformation schemaVersion = new InstalledComponents(connection).getVersionInformation(
        getSchemaName());
 
    VersionComparator
    vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());

    VersionComparator
    vc53 = new VersionComparator("5.3.0.0.0.922");
    
    VersionComparator
    vc52 = new VersionComparator("5.2.0.0.7.920");


    // True when the previous Alerts version compares below either reference version at the
    // precision getVersionPrecision gives.
    return vcPrevious.compare(vc53, getVersionPrecision()) < 0 || vcPrevious.compare(vc52, getVersionPrecision()) < 0;
  }

  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    // Every definition is changed inside this one transaction and committed together after the
    // loop.
    entityManager.getTransaction().begin();
    AlertDefinitionsManager mgr = AlertDefinitionsManager.getInstance();
    for (AlertDefinition alertDefinition : mgr.getAlertDefinitionsByType("ui:transactions.status"))
    {
      addDisablerAction(alertDefinition);

      addEnablerAction(alertDefinition);
    }
    entityManager.getTransaction().commit();
  }
  
  private void addDisablerAction(AlertDefinition alertDef)
  {
    TriggerSourceDefinition def = getDocumentSourceDef(alertDef.getInitialTrigger());
    // Adds the disabling action only when the source has no actions at all, so an already upgraded
    // source is left alone on a rerun.
    if (def.getAlertActions().size() == 0)
    {
      def.addAlertAction(new InternalEnablerAction(false));
    }
  }
  
  private void addEnablerAction(AlertDefinition alertDef)
  {
    TriggerSourceDefinition def = getTimeoutSourceDef(alertDef.getInitialTrigger());
    // Skipped when the last action is already an InternalEnablerAction, whatever its flag, so
    // repeated runs do not stack enablers.
    if (!isLastActionInternalEnabler(def))
    {
      def.addAlertAction(new InternalEnablerAction(true));
    }
  }
  
  private TriggerSourceDefinition getDocumentSourceDef(Trigger curTrigger)
  {
    // Skips the first source definition and returns the second; a trigger with fewer than two
    // sources makes next() throw NoSuchElementException.
    Iterator defs = curTrigger.getTriggerSourceDefinitions().iterator();
    TriggerSourceDefinition timeoutSource = (TriggerSourceDefinition) defs.next();
    timeoutSource = (TriggerSourceDefinition) defs.next();
    return timeoutSource;
  }
  
  private TriggerSourceDefinition getTimeoutSourceDef(Trigger curTrigger)
  {
    Iterator defs = curTrigger.getTriggerSourceDefinitions().iterator();
    return (TriggerSourceDefinition) defs.next();
  }
  
  private boolean isLastActionInternalEnabler(TriggerSourceDefinition def)
  {
    List actions = def.getAlertActions();
    int size = actions.size();
    // An empty action list gives false, so the enabler is added.
    return (size > 0) && (actions.get(size - 1) instanceof InternalEnablerAction);
  }
}
