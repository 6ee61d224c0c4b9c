/*
 * Adds a "Map entire interchange" argument, set to true, to processing step components whose
 * document profiles carry the @B2BI_MAP_ENTIRE_INTERCHANGE attribute with value "true". This
 * happens only when messaging profiles are enabled and such attributes exist. It gathers the
 * distinct processing step names behind those profiles. Then, inside one entity transaction, it
 * adds the argument to the first input parameter set of each step's component. Failures are logged
 * and rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.DocumentProfileAttribute;
import com.elronor.collaboration.messagingprofile.DocumentProfilesApi;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepArgument;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateProcessingStepsWithMapEntireInterchange extends ComponentUpgradeItem {
  private static final Logger logger =
                                      Logger.getLogger(UpdateRegistryComponentParameterSets.class.getName());
  private static final String MAP_ENTIRE_INTERCHANGE_ATT = "@B2BI_MAP_ENTIRE_INTERCHANGE";
  private static final String TRUE_ATT_VALUE = "true";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion() {
    return "5.11.0.0.0.5651";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaName() {
    return "B2Bi";
  }

  /**
   * Executes upgrade.
   */
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    try {
        // With messaging profiles disabled, or with no matching attributes, the method returns
        // before any transaction is begun.
        if(!MessagingProfilesApi.areMessagingProfilesEnabled()) return;
      Collection<DocumentProfileAttribute> attributes = DocumentProfilesApi.getDocumentProfileAttributes(
          MAP_ENTIRE_INTERCHANGE_ATT, TRUE_ATT_VALUE);
      if (attributes.isEmpty()) {
        return;
      }
      //Proceed to update the components.
      logger.info("Starting map entire interchange component update.");
      entityManager.getTransaction().begin();
      // Step names are collected before the update so that each step is changed only once, even
      // when several profiles point to it.
      updateProcessingSteps(getProcessingStepsToUpdate(attributes));
      entityManager.getTransaction().commit();
      logger.info("Completed map entire interchange component update.");
    } catch (Exception e) {
      logger.error("Error upgrading map entire interchange.", e);
      throw e;
    }
  }

  /**
   * Gets ProcessingSteps to update.
   *
   * @return A collection of names of ProcessingSteps.
   */
  private HashSet<String> getProcessingStepsToUpdate(Collection<DocumentProfileAttribute> attributes) {
    // The HashSet drops repeated names. Profiles whose document service has no processing step are
    // skipped, so the set can be empty even when attributes were found.
    HashSet<String> components = new HashSet<String>();
    for (DocumentProfileAttribute attribute : attributes) {
      ProcessingStep pStep = attribute.getOwningDocumentProfile().getDocumentService().getProcessingStep();
      if (pStep != null) {
        components.add(pStep.getName());
      }
    }
    return components;
  }

  /**
   * Updates each given ProcessingStep with the new parameter.
   *
   * @param pStepsToUpdate The names of the ProcessingSteps to update.
   */
  private void updateProcessingSteps(HashSet<String> pStepsToUpdate) {
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("Updating ").append(pStepsToUpdate.size()).append(" components: ");
    for (String pStepName : pStepsToUpdate) {
      ProcessingStep pStep = ProcessingStepsApi.getProcessingStepByName(pStepName);
      //Add the new parameter to the first input parameter set of each component.
      for (ProcessingStepParameterSet paramSet : pStep.getComponent().getParameterSets()) {
        // The break limits the new argument to the first input parameter set. A component with no
        // input set gets no argument and is left out of the log message.
        if (ProcessingStepsApi.isParameterSetAnInput(paramSet)) {
          paramSet.addProcessingStepArgument(new ProcessingStepArgument("Map entire interchange",
              TRUE_ATT_VALUE, "java.lang.Boolean"));
          logMessage.append(pStepName).append(", ");
          break;
        }
      }
    }
    // Cutting the last two characters removes the trailing ", ". For example, steps A and B give
    // "Updating 2 components: A, B". An empty set gives "Updating 0 components", because the
    // trailing ": " is cut instead.
    logger.info(logMessage.substring(0, logMessage.length() - 2));//Get rid of last comma.
  }

}
