/*
 * Moves processing steps and their parameter sets between dom4j profile XML and the persisted
 * domain objects, in both directions. On import, importProcessingSteps reads each PROCESSING_STEP
 * element, reuses any step already found by name, and otherwise builds a new step with its
 * component and parameter sets before persisting it. Every importParameterSets overload, one per
 * kind of owner, hands argument handling to importParameterSetArguments, which merges arguments by
 * name and persists them. On export, exportProcessingStepElement builds the PROCESSING_STEPS tree
 * and passes each component's non-empty set list to buildParameterSetsElement. The shared util
 * field supplies both the import details and the element factories, so replace it through setUtil
 * before importing or exporting if the default instance does not fit.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.agreements.AgreementParameterSet;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.messagingprofile.ApplicationExtensionParameterSet;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStep;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStepParameterSet;
import com.elronor.collaboration.messagingprofile.DocumentServiceParameterSet;
import com.elronor.collaboration.messagingprofile.InHouse;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfileParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepArgument;
import com.elronor.collaboration.messagingprofile.ProcessingStepComponent;
import com.elronor.collaboration.messagingprofile.ProcessingStepComponentParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.messagingprofile.XML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class handles special cases when dealing with ProcessingSteps while importing and exporting
 * profiles.
 */
public class ProfileHelper
{
    /**
     * Used only for the warning written when an imported step name already exists in the system.
     */
    private static final Logger logger = Logger.getLogger(ProfileHelper.class);
    /**
     * Package-private and replaceable through setUtil. Import reads getImportExportDetails from
     * it, and export uses its createCopElement and createProcessingStepElement factories, so every
     * method here depends on it being non-null.
     */
    ProfileIoUtil util = new ProfileIoUtil(null, false);

    /**
     * Set utility being used
     * 
     * @param util
     *            ProfileIoUtil
     */
    public void setUtil(ProfileIoUtil util)
    {
        // The value is stored as given. Callers must pass a non-null instance, because each later
        // import or export call dereferences util.
        this.util = util;
    }

    /**
     * Imports ProcessingSteps from an XML profile.
     * @param processingSteps
     *            Element containing the ProcessingSteps to be added to the system
     * @return A Map containing the ProcesssingSteps which were successfully imported, or ones that
     *         already existed in the system. The key of the map is the name of the processing step.
     *         The values of the entries of the Map are the ProcessingSteps themselves.
     */
    public Map<String, ProcessingStep> importProcessingSteps(Element processingSteps)
    {
        // Keyed by step name. If the XML repeats a name, the later put replaces the earlier entry
        // for that name.
        Map<String, ProcessingStep> addedProcessingSteps = new HashMap<String, ProcessingStep>();

        ProcessingStep step;
        // dom4j elements(name) returns only the direct children with that element name; other
        // children of processingSteps are ignored.
        for (Iterator<Element> i = processingSteps.elements(
                ProfileConstant.PROCESSING_STEP.getValue()).iterator(); i.hasNext();)
        {
            Element processingStep = i.next();
            String processingStepName = processingStep.attributeValue(ProfileConstant.NAME
                    .getValue());
            // Look up an existing processing step with the same name
            step = ProcessingStepsApi.getProcessingStepByName(processingStepName);
            // Once the existing-step branch has run its continue, every path that reaches the code
            // below has set add to true.
            boolean add = false;

            // An existing step always wins. None of its settings from the XML are applied, but it
            // is still put in the result map, so callers can resolve references by name whether or
            // not the step was created here.
            if (step != null)
            {
                logger.warn("A ProcessingStep with the name " + processingStepName
                        + " already existed in the system. "
                        + "Its settings were not imported.");
                addedProcessingSteps.put(processingStepName, step);
                continue;
            }
            else
            {
                // if some processing steps do not exist
                // in db
                add = true;
            }

            // this is where you stop if it already existed.
            // Otherwise, continue adding. If a processing
            // step does not exist in db..
            if (add)
            {
                String type = processingStep.attributeValue(ProfileConstant.TYPE.getValue());
                step = new ProcessingStep(processingStepName, type);

                // A step is enabled by default.
                boolean enabled = true;
                String enabledAtt = processingStep.attributeValue(ProfileConstant.ENABLED.getValue());
                // isBlank covers a missing, empty or whitespace-only attribute, and all of these
                // keep the step enabled. Any other value goes through Boolean.valueOf, which is
                // true only for "true" in any case. For example, "TRUE" gives true, "no" gives
                // false and "  " gives true.
                if (StringUtils.isBlank(enabledAtt))
                {
                    // A missing attribute means the processing step is enabled.
                } else {
                    enabled = Boolean.valueOf(enabledAtt);
                }
                step.setEnabled(enabled);
                
                // import output flag for the processing step
                ProcessingStepsApi.setAddOutput(step, 
                        processingStep, util.getImportExportDetails());
                
                // This runs after setAddOutput, so the check receives the step with the output
                // flag from the element already applied.
                ProcessingStepsApi.checkOutputCount(step.getName(), step, 
                        util.getImportExportDetails());

                // The component element is optional. Without it, the new step is persisted with no
                // component.
                Element processingStepComponentElement = processingStep
                    .element(ProfileConstant.PROCESSING_STEP_COMPONENT.getValue());

                if (processingStepComponentElement != null)
                {
                    String componentName =
                            processingStepComponentElement.attributeValue(
                                    ProfileConstant.NAME.getValue());
                    String componentType =
                            processingStepComponentElement.attributeValue(
                                    ProfileConstant.PROCESSING_STEP_COMPONENT_TYPE.getValue());
                    String absoluteFilePath =
                            processingStepComponentElement.attributeValue(
                                    ProfileConstant.PROCESSING_STEP_COMPONENT_ABSOLUTE_FILE_PATH.getValue());

                    // Name and absolute path go through the constructor, and the component type is
                    // set on the next line. Any of the three attributes can be null if absent from
                    // the XML.
                    ProcessingStepComponent processingStepComponent =
                            new ProcessingStepComponent(componentName, absoluteFilePath);
                    processingStepComponent.setType(componentType);

                    // Parameter sets and their arguments are imported, and persisted by
                    // importParameterSetArguments, before the component is attached to the step
                    // and the step is persisted.
                    importParameterSets(processingStepComponentElement, processingStepComponent);

                    step.setComponent(processingStepComponent);
                }
                // Only newly created steps are persisted here. Existing steps returned above are
                // never modified.
                step.persist();
            }
            addedProcessingSteps.put(processingStepName, step);
        }
        return addedProcessingSteps;
    }

    /**
     * Component overload used by importProcessingSteps. It always builds new parameter sets
     * without looking up existing ones, and imports their arguments in REPLACE mode.
     */
    private void importParameterSets(Element processingStepComponentElement,
            ProcessingStepComponent psComponent)
    {
        ProcessingStepComponentParameterSet processingStepParameterSet;

        Element processingStepParameterSetsElement = processingStepComponentElement.element(
                ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        // If there is no parameter-sets container, the component is left with whatever sets it
        // already has and nothing is imported.
        if (processingStepParameterSetsElement == null)
        {
            return;
        }

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>)
            processingStepParameterSetsElement
            .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            // Name, type and description are read as raw attributes. An absent attribute becomes
            // null and is passed to the constructor unchanged.
            String processingStepParameterSetName =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.NAME.getValue());
            String processingStepParameterSetType =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.DESCRIPTION.getValue());
            processingStepParameterSet =
                    new ProcessingStepComponentParameterSet(processingStepParameterSetName,
                            processingStepParameterSetType, processingStepParameterSetDescription);

            // The set's arguments are imported and the set persisted before it is added to the
            // component.
            importParameterSetArguments(processingStepComponentParameterSetElement,
                    processingStepParameterSet, ImportMode.REPLACE);

            psComponent.addProcessingStepParameterSet(processingStepParameterSet);
        }
    }

    /**
     * Creates and imports the messaging profile parameter set values from a profile XML file.
     * 
     * @param processingStepComponentElement
     *            An Element representing the PROCESSING_STEP_COMPONENT XML Element.
     * @param mp
     *            A MessagingProfile. The processing step parameters sets will be added to this
     *            object.
     */
    public void importParameterSets(Element processingStepComponentElement, MessagingProfile mp)
    {
        // Messaging profile overload: each set is always created new, and its arguments are
        // imported in REPLACE mode.
        MessagingProfileParameterSet processingStepParameterSet;

        Element processingStepParameterSetsElement = processingStepComponentElement.element(
                ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        if (processingStepParameterSetsElement == null)
        {
            return;
        }

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>)
            processingStepParameterSetsElement
            .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            String processingStepParameterSetName =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.NAME.getValue());
            String processingStepParameterSetType =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.DESCRIPTION.getValue());
            processingStepParameterSet =
                    new MessagingProfileParameterSet(processingStepParameterSetName,
                            processingStepParameterSetType, processingStepParameterSetDescription);

            importParameterSetArguments(processingStepComponentParameterSetElement,
                    processingStepParameterSet, ImportMode.REPLACE);

            // The set is attached only when the profile type is "INHOUSE" or "XML", and the cast
            // relies on that type string matching the runtime class. For any other type, the set
            // has been built and its arguments persisted by the call above, but it is not added to
            // mp.
            if ("INHOUSE".equals(mp.getType()))
            {
                ((InHouse) mp).addProcessingStepParameterSet(processingStepParameterSet);
            }
            else if ("XML".equals(mp.getType()))
            {
                ((XML) mp).addProcessingStepParameterSet(processingStepParameterSet);
            }

        }
    }

    /**
     * Creates and imports ApplicationExtensionParameterSet from the profile XML file.
     * 
     * @param processingStepComponentElement
     * @param appExt
     * @param importMode
     *            Determines whether to Ignore, Overwrite, or Replace any existing
     *            ApplicationExtesionParameterSets.
     * @param details
     *            import details used for logging
     */
    public void importParameterSets(Element processingStepComponentElement,
            ApplicationExtension appExt, ImportMode importMode, ImportExportDetails details)
    {
        // Application extension overload. Unlike the other overloads, it merges into existing sets
        // by name and honors importMode at both the set level and the argument level.
        ApplicationExtensionParameterSet applicationExtensionParameterSet;

        Element processingStepParameterSetsElement = processingStepComponentElement.element(
                ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        // Returning here also skips the REPLACE pass below, so an extension whose XML has no
        // parameter-sets container keeps all its existing sets.
        if (processingStepParameterSetsElement == null)
        {
            return;
        }

        // Store the names of all the parameter sets inlucded in the incoming XML
        List<String> importXmlSetNames = new ArrayList<String>();

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>)
            processingStepParameterSetsElement
            .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            String processingStepParameterSetName =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.NAME.getValue());
            // Each name is recorded before the lookup, including sets handled in IGNORE mode, so
            // the REPLACE pass below keeps every set named in the XML.
            importXmlSetNames.add(processingStepParameterSetName);

            String processingStepParameterSetType =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.DESCRIPTION.getValue());
            // The cast assumes that any set the extension holds under this name is an
            // ApplicationExtensionParameterSet. Another type would raise ClassCastException.
            applicationExtensionParameterSet =
                    (ApplicationExtensionParameterSet) appExt
                            .getParameterSetByName(processingStepParameterSetName);
            if (applicationExtensionParameterSet != null)
            {
                // IGNORE only protects the existing set's type and description. Its arguments
                // still go through importParameterSetArguments below, which updates matching
                // arguments and adds new ones in every mode. Only the removal of unlisted
                // arguments is limited to REPLACE.
                if (ImportMode.IGNORE.equals(importMode))
                {
                    // just log and ignore
                    details.info("Ignoring parameter set [" + processingStepParameterSetName
                            + "], it already exists.");
                }
                else
                {
                    // Only attributes present in the XML overwrite the existing values. For
                    // example, a set element with a type but no description changes the type and
                    // keeps the stored description.
                    if (processingStepParameterSetType != null)
                    {
                        applicationExtensionParameterSet.setType(processingStepParameterSetType);
                    }
                    if (processingStepParameterSetDescription != null)
                    {
                        applicationExtensionParameterSet
                                .setDescription(processingStepParameterSetDescription);
                    }
                }
            }
            else
            {
                // No set with this name exists yet, so a new one is built from the XML attributes,
                // nulls included.
                applicationExtensionParameterSet =
                        new ApplicationExtensionParameterSet(processingStepParameterSetName,
                                processingStepParameterSetType, processingStepParameterSetDescription);
            }

            importParameterSetArguments(processingStepComponentParameterSetElement,
                    applicationExtensionParameterSet, importMode);

            // This runs for found sets as well as new ones, after their arguments have been
            // merged.
            appExt.addProcessingStepParameterSet(applicationExtensionParameterSet);
            
        }
        // REPLACE drops sets missing from the XML. For example, if the existing sets are A, B and
        // C and the XML lists A and C, then B is removed. OVERWRITE and IGNORE keep B.
        if (ImportMode.REPLACE.equals(importMode))
        {
            for (ProcessingStepParameterSet paramSet : appExt.getParameterSets())
            {
                if (!importXmlSetNames.contains(paramSet.getName()))
                {
                    appExt.removeParameterSet(paramSet);
                }
            }
        }
    }

    /**
     * Creates and imports DocumentServiceOutputProcessingStepParameterSets from a profile XML.
     * @param processingStepComponentElement
     *            An Element representing a PROCESSING_STEP_COMPONENT.
     * @param docServicePS
     *            A DocumentServiceOutputProcessingStep object. The
     *            DocumentServiceOutputProcessingStepParameterSets associated with
     *            "processingStepComponentElement" will be added to this object.
     */
    public void importParameterSets(Element processingStepComponentElement,
            DocumentServiceOutputProcessingStep docServicePS)
    {
        // Document service output step overload: every set is created new and attached to
        // docServicePS, and its arguments are imported in REPLACE mode.
        DocumentServiceOutputProcessingStepParameterSet docServicePSParameterSet;

        Element processingStepParameterSetsElement = processingStepComponentElement.element(
                ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        if (processingStepParameterSetsElement == null)
        {
            return;
        }

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>)
            processingStepParameterSetsElement
            .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            String processingStepParameterSetName =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.NAME.getValue());
            String processingStepParameterSetType =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                    processingStepComponentParameterSetElement.attributeValue(
                            ProfileConstant.DESCRIPTION.getValue());
            docServicePSParameterSet =
                    new DocumentServiceOutputProcessingStepParameterSet(processingStepParameterSetName,
                            processingStepParameterSetType, processingStepParameterSetDescription);

            importParameterSetArguments(processingStepComponentParameterSetElement,
                    docServicePSParameterSet,
                    ImportMode.REPLACE);
            // The set is attached only after its arguments are imported and the set is persisted.
            docServicePS.addProcessingStepParameterSet(docServicePSParameterSet);
        }
    }
    
    /**
     * Creates and imports DocumentServiceParameterSets from a profile XML.
     * @param owningComponentElement
     *            An Element containing the parameter sets.
     * @param owningComponent
     *            A DocumentService object, set as the owning component of each
     *            imported parameter set.
     * @return the imported parameter sets, or an empty list if there are none
     */
    public List<ProcessingStepParameterSet> importParameterSets(Element owningComponentElement,
            DocumentService owningComponent)
    {
        // A null element or owner yields an empty mutable list instead of an exception. The void
        // overloads above dereference their element without such a check.
        if (owningComponentElement == null || owningComponent == null)
        {
            return new ArrayList<ProcessingStepParameterSet>(0);
        }
        Element processingStepParameterSetsElement =
                owningComponentElement.element(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        if (processingStepParameterSetsElement == null)
        {
            return new ArrayList<ProcessingStepParameterSet>(0);
        }
        // The sets are returned rather than added to the owner. The owner is only recorded on each
        // set, so attaching the list is left to the caller.
        List<ProcessingStepParameterSet> parameterSets = new ArrayList<ProcessingStepParameterSet>();
        DocumentServiceParameterSet docServiceParameterSet;

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>) processingStepParameterSetsElement
                .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            String processingStepParameterSetName =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.NAME.getValue());
            String processingStepParameterSetType =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.DESCRIPTION.getValue());
            docServiceParameterSet =
                    new DocumentServiceParameterSet(processingStepParameterSetName,
                            processingStepParameterSetType, processingStepParameterSetDescription);
            // The owner is set before importParameterSetArguments, so it is already in place when
            // that call persists the set at its end.
            docServiceParameterSet.setOwningComponent(owningComponent);
            importParameterSetArguments(processingStepComponentParameterSetElement,
                    docServiceParameterSet,
                    ImportMode.REPLACE);
            parameterSets.add(docServiceParameterSet);
        }

        return parameterSets;
        
    }
    
    /**
     * Creates and imports AgreementParameterSets from a profile XML.
     * @param owningComponentElement
     *            An Element containing the parameter sets.
     * @param owningComponent
     *            An AgreementStandard object, set as the owning component of each
     *            imported parameter set.
     * @return the imported parameter sets, or an empty list if there are none
     */
    public List<ProcessingStepParameterSet> importParameterSets(Element owningComponentElement,
            AgreementStandard owningComponent)
    {
        // Same null handling as the document service overload: with nothing to read or no owner,
        // an empty list is returned.
        if (owningComponentElement == null || owningComponent == null)
        {
            return new ArrayList<ProcessingStepParameterSet>(0);
        }
        Element processingStepParameterSetsElement =
                owningComponentElement.element(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
        if (processingStepParameterSetsElement == null)
        {
            return new ArrayList<ProcessingStepParameterSet>(0);
        }
        // As with document services, the caller receives the list, and each set only carries a
        // reference to its owning agreement standard.
        List<ProcessingStepParameterSet> parameterSets = new ArrayList<ProcessingStepParameterSet>();
        AgreementParameterSet agreementParameterSet;

        // Iterate through each parameter set element
        for (Element processingStepComponentParameterSetElement : (List<Element>) processingStepParameterSetsElement
                .elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue()))
        {
            String processingStepParameterSetName =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.NAME.getValue());
            String processingStepParameterSetType =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.TYPE.getValue());
            String processingStepParameterSetDescription =
                processingStepComponentParameterSetElement.attributeValue(ProfileConstant.DESCRIPTION.getValue());
            agreementParameterSet =
                    new AgreementParameterSet(processingStepParameterSetName,
                            processingStepParameterSetType, processingStepParameterSetDescription);
            // The owner is set before the argument import, which persists the set last.
            agreementParameterSet.setOwningComponent(owningComponent);
            importParameterSetArguments(processingStepComponentParameterSetElement,
                    agreementParameterSet,
                    ImportMode.REPLACE);
            parameterSets.add(agreementParameterSet);
        }

        return parameterSets;
        
    }
    
    /**
     * This method creates and associates ProcessingStepArguments to the
     * ProcessingStepParameterSet.
     * @param processingStepParameterSetElement
     *            An Element representing a PROCESSING_STEP_COMPONENT_PARAMETER_SET
     *            XML element.
     * @param processingStepParameterSet
     *            A ProcessingStepParameterSet object.
     * @param importMode
     *            With REPLACE, existing arguments not present in the XML are removed.
     */
    public void importParameterSetArguments(Element processingStepParameterSetElement,
            ProcessingStepParameterSet processingStepParameterSet, ImportMode importMode)
    {
        // Merges argument elements into the set by name. With no arguments container, this returns
        // early: the set is not persisted here and REPLACE removes nothing.
        Element processingStepParameterSetsArgumentsElement =
                processingStepParameterSetElement.element(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS.getValue());
        if (processingStepParameterSetsArgumentsElement == null)
        {
            return;
        }
        // Keep track of the arguments that were imported
        List<String> importXmlArgumentNames = new ArrayList<String>();
        // Create ProcessingStepArgument objects and add to the ProcessingStepParameterSet.
        for (Element processingStepParameterSetsArgumentElement : (java.util.List<Element>) processingStepParameterSetsArgumentsElement.elements(
                ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT.getValue()))
        {
            String processingStepParameterSetArgumentName =
                    processingStepParameterSetsArgumentElement.attributeValue(
                            ProfileConstant.NAME.getValue());
            // Names are collected for the REPLACE pass at the end. An argument stays only if its
            // name appears somewhere in the XML list.
            importXmlArgumentNames.add(processingStepParameterSetArgumentName);
            String processingStepParameterSetArgumentValue =
                    processingStepParameterSetsArgumentElement
                            .attributeValue(ProfileConstant.VALUE.getValue());
            String processingStepParameterSetArgumentType =
                    processingStepParameterSetsArgumentElement
                            .attributeValue(ProfileConstant.TYPE.getValue());
            String processingStepParameterSetNotEqualTo =
                    processingStepParameterSetsArgumentElement.attributeValue(
                            ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_NOT_EQUAL.getValue());
            
            // A matching name means the existing argument is updated in place instead of a second
            // argument being created.
            ProcessingStepArgument processingStepArgument = 
                processingStepParameterSet.getProcessingStepArgumentByName(processingStepParameterSetArgumentName);
            
            if (processingStepArgument != null)
            {
                // Only attributes present in the XML override stored values. For example, an
                // existing argument with value "a", matched by an element that has a type but no
                // value attribute, gets the new type and keeps "a".
                if (processingStepParameterSetArgumentType != null)
                {
                    processingStepArgument.setType(processingStepParameterSetArgumentType);
                }
                if (processingStepParameterSetArgumentValue != null)
                {
                    processingStepArgument.setValue(processingStepParameterSetArgumentValue);
                }
                if (processingStepParameterSetNotEqualTo != null)
                {
                    processingStepArgument.setNotEqualTo(processingStepParameterSetNotEqualTo);
                }
            }
            else
            {
                // A new argument takes every attribute as read, so absent attributes, including
                // the not-equal value, are stored as null.
                processingStepArgument =
                    new ProcessingStepArgument(processingStepParameterSetArgumentName, processingStepParameterSetArgumentValue,
                    processingStepParameterSetArgumentType);
                processingStepArgument.setNotEqualTo(processingStepParameterSetNotEqualTo);
            }
            // Every argument, found or new, is persisted and then passed to
            // addProcessingStepArgument.
            processingStepArgument.persist();
            processingStepParameterSet.addProcessingStepArgument(processingStepArgument);
		}
        // Only REPLACE removes arguments. OVERWRITE and IGNORE leave arguments that are absent
        // from the XML untouched.
        if (ImportMode.REPLACE.equals(importMode))
        {
            // The loop walks a copy of the set's argument list, so the set's own list is not being
            // iterated while arguments are removed.
            List<ProcessingStepArgument> existingArguments =
                new ArrayList<ProcessingStepArgument>(
                    processingStepParameterSet.getProcessingStepArguments());
            
            for (ProcessingStepArgument argument : existingArguments)
            {
                // Example: the set holds x and y, and the XML lists x and z. The loop above
                // updates x and creates z, and this check removes y.
                if (!importXmlArgumentNames.contains(argument.getName()))
                {
                    argument.remove();
                }
            }
        }
        // The set is persisted last, after every argument has been added, updated or removed.
        processingStepParameterSet.persist();
    }

    /**
     * This method returns an Element representing what you put in the XML profile for 
     * processing steps. Handles both COP export and regular export.
     * @param processingSteps
     *            Collection of ProcessingStep objects to populate the
     *            PROCESSING_STEPS_ELEMENT Element
     * @param isCOPExport
     *            Whether or not this export is for COP. This is needed since you create Elements
     *            differently for creating XML files for COP export.
     * @return Element representing a PROCESSING_STEPS Element in the XML profile.
     */
    public Element exportProcessingStepElement(Collection<ProcessingStep> processingSteps,
            boolean isCOPExport)
    {
        // Create PROCESSING_STEPS element
        Element processingStepsElement = isCOPExport ? util
                .createCopElement(ProfileConstant.PROCESSING_STEPS)
                : util.createProcessingStepElement(ProfileConstant.PROCESSING_STEPS);

        // Each element below is created with the same choice as the container: createCopElement
        // for a COP export, otherwise createProcessingStepElement.
        Element processingStepElement;
        // add "PROCESSING_STEP" elements
        for (ProcessingStep step : processingSteps)
        {
            // Null entries in the collection are skipped, so they produce no element.
            if (step == null)
            {
                continue;
            }
            processingStepElement =
                    isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP) : util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP);

            // These attributes are what importProcessingSteps reads back. enabled is written as
            // "true" or "false", which Boolean.valueOf on import restores to the same value.
            processingStepElement.addAttribute(ProfileConstant.NAME.getValue(), step.getName());
            processingStepElement.addAttribute(ProfileConstant.TYPE.getValue(), step.getType());
            processingStepElement.addAttribute(ProfileConstant.ENABLED.getValue(), String
                    .valueOf(step.isEnabled()));
            processingStepElement.addAttribute(ProfileConstant.ADD_OUTPUT_ATT.getValue(), String
                    .valueOf(step.isAddOutput()));

            // The component is optional, as on import. A step without one is written with no
            // component child.
            ProcessingStepComponent processingStepComponent = step.getComponent();

            if (processingStepComponent != null)
            {
                Element processingStepComponentElement =
                        isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP_COMPONENT) : 
                            util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP_COMPONENT);
                // The child is attached before its attributes are set. dom4j keeps the reference,
                // so the attributes added afterwards still appear in the tree.
                processingStepElement.add(processingStepComponentElement);
                processingStepComponentElement.addAttribute(ProfileConstant.NAME.getValue(),
                        processingStepComponent.getName());
                processingStepComponentElement.addAttribute(ProfileConstant.PROCESSING_STEP_COMPONENT_TYPE.getValue(),
                        processingStepComponent.getType());
                processingStepComponentElement.addAttribute(
                        ProfileConstant.PROCESSING_STEP_COMPONENT_ABSOLUTE_FILE_PATH.getValue(),
                        processingStepComponent.getAbsoluteFilePath());

                // EXPORT PROCESSING STEP PARAMETER SETS
                List<ProcessingStepParameterSet> processingStepParameterSets =
                        processingStepComponent.getParameterSets();

                // A null or empty list writes no parameter-sets container. On import, a missing
                // container means no sets are read, and for application extensions the REPLACE
                // removal is skipped.
                if (processingStepParameterSets != null && processingStepParameterSets.size() != 0)
                {
                    buildParameterSetsElement(isCOPExport, processingStepComponentElement,
                            processingStepParameterSets);
                }
            }

            // The step element is added to the container only after its component subtree is
            // complete.
            processingStepsElement.add(processingStepElement);

        }
        return processingStepsElement;
    }

    /**
     * Create the appropariate XML elements for parameter sets used by processing steps.
     * @param isCOPExport
     *            Whether or not this export is for COP.
     * @param componentElement
     *            Element to append the parameter sets to.
     * @param processingStepParameterSets
     *            : List containing the processing step parameter sets to build XML elements from.
     */
    public void buildParameterSetsElement(boolean isCOPExport, Element componentElement,
            List<ProcessingStepParameterSet> processingStepParameterSets)
    {
        // Create PROCESSING_STEP_COMPONENT_PARAMETER_SETS e
        // element
        Element processingStepComponentParameterSets =
                isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS) :
                    util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS);

        // loop through constructed processing step parameter sets
        Element processingStepComponentParameterSet;
        // The list must not be null. An empty list still produces an empty container, which
        // exportProcessingStepElement avoids by checking the size before calling.
        for (ProcessingStepParameterSet processingStepParameterSet : processingStepParameterSets)
        {
            // add PROCESSING_STEP_COMPONENT_PARAMETER_SET
            // elements
            processingStepComponentParameterSet =
                    isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP) : 
                        util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP);
            // With dom4j, addAttribute with a null value writes no attribute. A set with no
            // description is therefore exported without one, and on import the
            // application-extension merge then keeps the stored description.
            processingStepComponentParameterSet.addAttribute(ProfileConstant.NAME.getValue(),
                    processingStepParameterSet.getName());
            processingStepComponentParameterSet.addAttribute(ProfileConstant.TYPE.getValue(),
                    processingStepParameterSet.getType());
            processingStepComponentParameterSet.addAttribute(ProfileConstant.DESCRIPTION.getValue(),
                    processingStepParameterSet.getDescription());

            // EXPORT PROCESSING STEP ARGUMENTS
            List<ProcessingStepArgument> processingStepArguments =
                    processingStepParameterSet.getProcessingStepArguments();

            // A set with no arguments gets no arguments container. When it is imported again,
            // importParameterSetArguments returns early for that set.
            if (processingStepArguments != null && processingStepArguments.size() != 0)
            {
                // Create PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS elements
                Element processingStepComponentArgumentsElement =
                        isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS) : 
                            util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS);

                Element processingStepComponentArgumentElement;
                // add PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT elements
                for (ProcessingStepArgument processingStepArgument : processingStepArguments)
                {
                    // Each argument becomes one element carrying name, type, value and the
                    // not-equal value. These are the four attributes importParameterSetArguments
                    // reads back.
                    processingStepComponentArgumentElement =
                            isCOPExport ? util.createCopElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT) : 
                                util.createProcessingStepElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT);
                    processingStepComponentArgumentElement.addAttribute(
                            ProfileConstant.NAME.getValue(), processingStepArgument.getName());
					processingStepComponentArgumentElement.addAttribute(
                            ProfileConstant.TYPE.getValue(), processingStepArgument.getType());
                    processingStepComponentArgumentElement.addAttribute(
                            ProfileConstant.VALUE.getValue(), processingStepArgument.getValue());
                    // A null not-equal value is omitted from the element, so on re-import an
                    // existing argument keeps its stored value and a new one gets null.
                    processingStepComponentArgumentElement.addAttribute(
                            ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_NOT_EQUAL.getValue(),
                            processingStepArgument.getNotEqualTo());
                    processingStepComponentArgumentsElement.add(processingStepComponentArgumentElement);
                }
                // The arguments container is attached only when it holds at least one argument.
                processingStepComponentParameterSet.add(processingStepComponentArgumentsElement);
            }
            processingStepComponentParameterSets.add(processingStepComponentParameterSet);
        }
        // The container is appended to the component element after every set has been built.
        componentElement.add(processingStepComponentParameterSets);
    }
}
