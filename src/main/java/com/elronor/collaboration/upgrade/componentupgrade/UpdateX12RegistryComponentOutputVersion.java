/*
 * Writes an "X12 version" argument into the X12 output parameter sets of processing-step
 * components that own such a set, as a one-time upgrade step. executeUpgrade gathers the affected
 * steps once and passes the same set through two passes inside one transaction. The
 * messaging-profile pass copies the messaging standard of an X12 enveloping profile and overwrites
 * any value already there. The metadata-profile pass then adds a fixed default only where no value
 * exists yet. Because of that order, values taken from messaging profiles are never replaced by
 * the default.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.DocumentProfile;
import com.elronor.collaboration.messagingprofile.DocumentProfileOutput;
import com.elronor.collaboration.messagingprofile.DocumentProfilesApi;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepArgument;
import com.elronor.collaboration.messagingprofile.ProcessingStepComponent;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.messagingprofile.X12;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateX12RegistryComponentOutputVersion extends ComponentUpgradeItem
{

    private static final Logger logger = Logger.getLogger(UpdateX12RegistryComponentOutputVersion.class.getName());

    /**
     * Only the metadata-profile pass uses this default, and only for X12 output sets that have no
     * "X12 version" argument yet.
     */
    private final String DEFAULT_METADATA_PROFILE_VERSION_NUMBER = "004010";

    /**
     * The upgrade framework links this item to this version string, which is returned as is.
     */
    public String getVersion()
    {
        return "5.11.1.0.0.5996";
    }

    public String getSchemaName()
    {
        return "B2Bi";
    }

    /**
     * When messaging profiles are disabled, it returns without starting a transaction. Otherwise
     * both passes share the transaction begun here. If either pass throws, neither commit runs. On
     * success it commits the entity manager transaction and then the JDBC connection.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        // if messagingProfile feature is not turned on
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }

        logger.info("Starting X12 component output version update");

        entityManager.getTransaction().begin();

        Set<ProcessingStep> processingSteps = getPStepsWithX12Output();

        // This runs before the metadata pass because the later pass only fills gaps and cannot
        // overwrite what is set here.
        updatePStepsUsedByMessagingProfiles(processingSteps);

        updatePStepsUsedByMetadataProfiles(processingSteps);

        entityManager.getTransaction().commit();
        connection.commit();

        logger.info("Finished X12 component output version update");
    }

    /**
     * For each step, finds the X12 messaging profiles reached through document services that start
     * with that step. Steps with none are skipped here, which leaves them to the metadata pass.
     */
    private void updatePStepsUsedByMessagingProfiles(Set<ProcessingStep> processingSteps)
    {
        // Set up PStep X12 output params from each processing step used in the messaging profiles
        for (ProcessingStep processingStep : processingSteps) {

            Set<MessagingProfile> messagingProfiles = getMessagingProfilesEnvelopingProcessingStep(processingStep);

            Set<X12> x12MessagingProfile = getX12MessagingProfiles(messagingProfiles);

            if (x12MessagingProfile.isEmpty()) {
                continue;
            }

            // Each profile should have the same version so use the first one
            String x12Version = x12MessagingProfile.iterator().next().getMessagingStandard();

            // If any profiles don't have the same version then warn about it
            updateX12OutputVersion(processingStep, x12Version);
            // Because the profiles are held in a HashSet, "first" is whichever profile the
            // iteration yields. For profiles with standards A and B, one is chosen and the other
            // gets exactly one warning.
            warnMismatchedMessagingProfiles(processingStep.getName(), x12Version, x12MessagingProfile);
        }
    }

    /**
     * The messaging-profile pass uses this overload, so an existing version argument is always
     * overwritten.
     */
    private void updateX12OutputVersion(ProcessingStep processingStep, String x12Version)
    {
        updateX12OutputVersion(processingStep, x12Version, true);
    }

    /**
     * @param processingStep
     * @param updateIfExists If true then updates the output param if it already exists
     */
    private void updateX12OutputVersion(ProcessingStep processingStep, String x12Version, boolean updateIfExists)
    {
        // Every X12 output set of the step's component is updated, so a component with two such
        // outputs gets the same version on both.
        for (ProcessingStepParameterSet paramSet : getX12OutputParamSets(processingStep)) {

            ProcessingStepArgument psArg = getX12OutputVersionParam(paramSet);

            // A missing argument is created with the enum parameter type and appended, whatever
            // the value of updateIfExists.
            if (psArg == null) {
                psArg = new ProcessingStepArgument("X12 version",
                                                   x12Version,
                                                   "b2bx.server.EnumParameter");
                paramSet.addProcessingStepArgument(psArg);

                logger.info("Updated component " +
                            processingStep.getName() +
                            ", output " +
                            paramSet.getName() +
                            " with X12 version " +
                            x12Version);

            } else if (updateIfExists) {
                // An existing argument is changed only when updateIfExists is true. Otherwise the
                // set is left as it is and nothing is logged.
                psArg.setValue(x12Version);
                logger.info("Updated component " +
                            processingStep.getName() +
                            ", output " +
                            paramSet.getName() +
                            " with X12 version " +
                            x12Version);
            }
        }
    }

    /**
     * Calls equals on the chosen version, so a profile with a null standard counts as mismatched.
     * The method only logs and changes no data.
     */
    private void warnMismatchedMessagingProfiles(String componentName,
                                                 String x12Version,
                                                 Set<X12> x12MessagingProfile)
    {
        for (X12 x12 : x12MessagingProfile) {
            if (x12Version.equals(x12.getMessagingStandard())) {
                continue;
            }

            logger.warn("Messaging profile: " +
                        x12.getName() +
                        " uses version " +
                        x12.getMessagingStandard() +
                        ".  References component " +
                        componentName +
                        " which uses " +
                        x12Version);
        }
    }

    /**
     * Returns the union of enveloping profiles over all document services that use the step as
     * their initiating step. The HashSet drops a profile reached through more than one service.
     */
    private Set<MessagingProfile> getMessagingProfilesEnvelopingProcessingStep(ProcessingStep processingStep)
    {
        Set<MessagingProfile> messagingProfiles = new HashSet<MessagingProfile>();

        for (DocumentService docService : ProcessingStepsApi.getDocumentServiceUsingProcessingStepAsInitiatingStep(processingStep)) {
            messagingProfiles.addAll(getEnvelopingMessagingProfilesUsedByDocumentService(docService));
        }

        return messagingProfiles;
    }

    /**
     * Keeps only profiles whose type string is "X12" and casts those to X12. An empty result means
     * the step feeds no X12 profile.
     */
    private Set<X12> getX12MessagingProfiles(Set<MessagingProfile> messagingProfiles)
    {
        Set<X12> x12MessagingProfiles = new HashSet<X12>();

        for (MessagingProfile messagingProfile : messagingProfiles) {
            if ("X12".equals(messagingProfile.getType())) {
                x12MessagingProfiles.add((X12)messagingProfile);
            }
        }

        return x12MessagingProfiles;
    }

    /**
     * A step used by at least one metadata profile gets the default, but only where no version
     * argument exists. Steps with no metadata profile are left alone.
     */
    private void updatePStepsUsedByMetadataProfiles(Set<ProcessingStep> processingSteps)
    {
        for (ProcessingStep processingStep : processingSteps) {

            Set<MetadataProfile> metadataProfiles = getMetadataProfilesUsingProcessingStep(processingStep);

            if (metadataProfiles.isEmpty()) {
                continue;
            }

            // Only add the default X12 output version where none is set yet
            updateX12OutputVersion(processingStep, DEFAULT_METADATA_PROFILE_VERSION_NUMBER, false);
        }
    }

    /**
     * Works in two stages. First it collects the distinct components that own X12 output sets,
     * ignoring owners that are not ProcessingStepComponent. Then it maps each component to its
     * step, so a component with several X12 outputs yields one step.
     */
    private Set<ProcessingStep> getPStepsWithX12Output()
    {
        Set<ProcessingStepComponent> psComponents = new HashSet<ProcessingStepComponent>();

        // Integer.parseInt throws NumberFormatException on a non-numeric type. That exception
        // leaves executeUpgrade before either commit.
        for (ProcessingStepParameterSet paramSet : ProcessingStepsApi.getAllProcessingStepParameterSets()) {

            // parameter set type 6 marks an X12 output
            if (6 == Integer.parseInt(paramSet.getType()) &&
                paramSet.getOwningComponent() instanceof ProcessingStepComponent) {

                ProcessingStepComponent psComponent = (ProcessingStepComponent)paramSet.getOwningComponent();
                psComponents.add(psComponent);
            }
        }

        Set<ProcessingStep> processingSteps = new HashSet<ProcessingStep>();
        for (ProcessingStepComponent psComponent : psComponents) {
            ProcessingStep processingStep = ProcessingStepsApi.getProcessingStepByComponent(psComponent);
            processingSteps.add(processingStep);
        }

        return processingSteps;
    }

    /**
     * Applies the same type test as getPStepsWithX12Output, but only to this step's own component,
     * and keeps the component's order.
     */
    private List<ProcessingStepParameterSet> getX12OutputParamSets(ProcessingStep processingStep)
    {
        List<ProcessingStepParameterSet> x12OutputParamSets = new ArrayList<ProcessingStepParameterSet>();

        List<ProcessingStepParameterSet> paramSets = processingStep.getComponent().getParameterSets();

        for (ProcessingStepParameterSet paramSet : paramSets) {
            if (6 == Integer.parseInt(paramSet.getType())) {
                x12OutputParamSets.add(paramSet);
            }
        }

        return x12OutputParamSets;
    }

    /**
     * Returns the first argument whose name exactly matches "X12 version", case included, or null.
     * A null result makes updateX12OutputVersion create the argument.
     */
    private ProcessingStepArgument getX12OutputVersionParam(ProcessingStepParameterSet paramSet)
    {
        for (ProcessingStepArgument psArg : paramSet.getProcessingStepArguments()) {
            if ("X12 version".equals(psArg.getName())) {
                return psArg;
            }
        }

        return null;
    }

    /**
     * Only outputs flagged to use an enveloping profile count. Their delivery profile name goes
     * through the lower-name lookup, and a name that finds no profile is skipped without a
     * message.
     */
    private Set<MessagingProfile> getEnvelopingMessagingProfilesUsedByDocumentService(DocumentService docService)
    {
        Collection<DocumentProfile> docProfiles = DocumentProfilesApi.getDocumentProfilesUsingDocumentService(docService);
        Set<MessagingProfile> messagingProfiles = new HashSet<MessagingProfile>();

        for (DocumentProfile docProfile : docProfiles) {
            for (DocumentProfileOutput docProfileOutput : docProfile.getDocumentProfileOutputs()) {

                if (!docProfileOutput.isUseEnvelopingProfile()) {
                    continue;
                }

                String messagingProfileName = docProfileOutput.getDeliveryProfile();
                MessagingProfile messagingProfile =
                                                  MessagingProfilesApi.getMessagingProfileByToLowerName(messagingProfileName);

                if (messagingProfile != null) {
                    messagingProfiles.add(messagingProfile);
                }
            }
        }

        return messagingProfiles;
    }

    /**
     * Uses the same document-service lookup as the messaging pass but collects metadata profiles.
     * The caller only checks whether the result is empty.
     */
    private Set<MetadataProfile> getMetadataProfilesUsingProcessingStep(ProcessingStep processingStep)
    {
        Collection<DocumentService> docServices = ProcessingStepsApi.getDocumentServiceUsingProcessingStepAsInitiatingStep(processingStep);
        Set<MetadataProfile> metadataProfiles = new HashSet<MetadataProfile>();

        for (DocumentService docService : docServices) {

            metadataProfiles.addAll(MetadataProfileApi.getInstance()
                                                      .getMetadataProfilesUsedByDocumentService(docService));
        }

        return metadataProfiles;
    }
}
