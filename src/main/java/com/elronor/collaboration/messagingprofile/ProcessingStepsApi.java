/*
 * Provides static operations on processing steps. It looks steps up by name, type, object id or
 * component, and finds the document services, agreement standards and application parameters that
 * reference them. It decides whether parameter sets are inputs or outputs, and converts between
 * numeric format codes and standard names. It exports steps to a dom4j profile element and imports
 * them back, then checks steps against the components reported by IntegratorHostController. Every
 * query and transaction goes through PersistenceUtil.currentEntityManager, so all methods share
 * one entity manager, and several of them begin and commit their own transactions. The generic
 * output parameter set of type "116", which addGenericOutputByCopyInputParamSet inserts at index
 * 1, is the set that checkParamSetsLength and skipParamSet leave out when comparing persisted sets
 * with a component's sets.
 */
package com.elronor.collaboration.messagingprofile;

import b2bx.server.B2BXException;
import b2bx.server.Component;
import b2bx.server.Parameter;
import b2bx.server.ParameterSet;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.StringConstant;
import com.elronor.xml.Dom4jUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ProcessingStepsApi {

    private static Logger logger = Logger.getLogger(ProcessingStepsApi.class);

	public static final String TABLE_NAME = "PROCESSINGSTEPS";

	/**
	 * Serves both as a step type and as the one type whose resources are not limited by output
	 * count, as seen in unrestrictedComponentType, checkOutputCount and
	 * doesComponentReferenceValidResource.
	 */
	public static final String MAP = "Map";
	
	//processing step type constants
	public static final String TYPE_ENVELOPER = "Enveloper";
	/**
	 * Splitter, Pre-processing, Post-processing, Pre & post processing and Post transfer timeout
	 * are retired types. manageUnsupportedProcessingSteps converts or deletes steps of these types
	 * after every import, and addProcessingStepsElements skips Post transfer timeout entries
	 * outright.
	 */
	public static final String TYPE_SPLITTER = "Splitter";
	public static final String TYPE_DETECTOR = "Detector";
	public static final String TYPE_PRE_PROCESSING = "Pre-processing";
	public static final String TYPE_POST_PROCESSING = "Post-processing";
	public static final String TYPE_PRE_POST_PROCESSING = "Pre & post processing";
	public static final String TYPE_DOCUMENT_PROCESSING = "Document";
	public static final String TYPE_POST_DETECTION = "Post detection";
	public static final String TYPE_POST_ENVELOPING = "Post enveloping";
	public static final String TYPE_POST_TRANSFER_SUCCESS = "Post transfer success";
	public static final String TYPE_POST_TRANSFER_FAILED = "Post transfer failed";
	public static final String TYPE_POST_TRANSFER_TIMEOUT = "Post transfer timeout";
	public static final String CUSTOM_DELIVERY = "Custom delivery";

	/**
	 * These are argument names compared exactly with ProcessingStepArgument.getName();
	 * isComponentOfTypeInputFormat is the exception and matches INPUT_FORMAT ignoring case.
	 * Together with the four names below, they form the parameters shouldParamBeEnabled enables
	 * for Map and Post detection components.
	 */
	public static final String INPUT_FORMAT = "Input Format";
	public static final String OUTPUT_FORMAT = "Output Format";
	public static final String IDOC_VERSION = "IDOC version";
	public static final String XML_VERSION = "XML version";
	public static final String X12_VERSION = "X12 version";
	public static final String VERSION = "Version";
	
	//needed for Map
	public static final String ACTION_WHEN_NO_OUTPUT_CREATED = "Action when no output created";
	public static final String ACTION_WHEN_NO_OUTPUT_CREATED_BY_FLOW = "Action when no output created by flow";
	/**
	 * MAP_ENTIRE_INTERCHANGE is read as a boolean argument by isMapEntireInterchange. CONNECTION
	 * names the argument that doesComponentReferenceValidConnection checks against the known
	 * application connections.
	 */
	public static final String MAP_ENTIRE_INTERCHANGE = "Map entire interchange";
	public static final String CONNECTION = "Connection";
	
	/**
	 * Holds nine of the type constants and none of the retired ones, so it never offers a type
	 * that manageUnsupportedProcessingSteps would convert or delete.
	 */
	public static final String[] STEP_TYPES = {CUSTOM_DELIVERY, TYPE_DETECTOR, TYPE_DOCUMENT_PROCESSING, TYPE_ENVELOPER, MAP,
			TYPE_POST_DETECTION, TYPE_POST_ENVELOPING, TYPE_POST_TRANSFER_FAILED, TYPE_POST_TRANSFER_SUCCESS};

	/**
	 * Not for client use.
	 */
	protected ProcessingStepsApi()
	{
		// Not for client use
	}

    /**
     * Sorted ascending by name, which is the order getAllProcessingStepsProfile writes steps in
     * and manageUnsupportedProcessingSteps walks them.
     */
    public static Collection<ProcessingStep> getAllProcessingSteps() {
    	LegacyQuery<ProcessingStep> query = createCurrentEntityManagerQuery(ProcessingStep.class);
    	query.appendAscendingOrder("name");
    	return query.execute();
    }
    
    public static Collection<ProcessingStepParameterSet> getAllProcessingStepParameterSets() {
    	EntityManager entityManager = getEntityManager();
    	LegacyQuery<ProcessingStepParameterSet> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStepParameterSet.class);
    	return query.execute();
    }
    
    public static ProcessingStep getProcessingStepByComponent(ProcessingStepComponent psComponent) {
    	LegacyQuery<ProcessingStep> query = PersistenceUtil.createLegacyQuery(getEntityManager(), ProcessingStep.class);
    	query.appendEQ("component", psComponent);
    	return query.findOnly();
    }

    /**
     * Joins the types as type = t1 OR type = t2 and so on. The OR is appended only when another
     * type follows, so the chain never ends in a dangling OR. With an empty iterable no type
     * condition is appended at all. A null, empty or blank sortBy falls back to name; any other
     * value is used directly as the property to order by.
     */
    public static Collection<ProcessingStep> getProcessingStepsOfTypesSortedBy(Iterable<String> types, String sortBy) {
        LegacyQuery<ProcessingStep> query = createCurrentEntityManagerQuery(ProcessingStep.class);
    	query.appendAscendingOrder(StringUtil.isNullEmptyOrBlank(sortBy) ? "name" : sortBy);
    	for (Iterator<String> typesIterator = types.iterator(); typesIterator.hasNext(); ) {
    		query.appendEQ("type", typesIterator.next());
    		if (typesIterator.hasNext()) {
    			query.appendOr();
    		}
    	}
        return query.execute();
    }

    /**
     * Gets the descending order by reversing the ascending query result rather than querying in
     * reverse. A null result yields an empty list. Example: steps A, B, C with isDescending true
     * give the oids of C, B, A.
     */
    public static List<String> getProcessingStepOids(Iterable<String> types, String sortBy, boolean isDescending) {
    	Collection<ProcessingStep> processingSteps = getProcessingStepsOfTypesSortedBy(types, sortBy);
    	LinkedList<String> processingStepsOIDs = new LinkedList<String>();
    	if (processingSteps != null) {
    		for (ProcessingStep processingStep : processingSteps) {
    			processingStepsOIDs.add(processingStep.getObjectIdAsString());
    		}
    	}
    	if (isDescending) {
    		Collections.reverse(processingStepsOIDs);
    	}
        return processingStepsOIDs;
    }

    /**
     * Looks the step up by primary key through EntityManager.find, which returns null when no row
     * has that oid.
     */
    public static ProcessingStep getProcessingStepByOid(long oid) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		return entityManager.find(ProcessingStep.class, oid);    	
    }

    public static ProcessingStep getProcessingStepByName(String name) {
    	LegacyQuery<ProcessingStep> query = createCurrentEntityManagerQuery(ProcessingStep.class);
    	query.appendEQ("name", name);
    	return query.findOnly();
    }
        
    /**
     * Wraps the remove in its own begin and commit. It returns false and changes nothing when no
     * step has that name or when the stored name is blank.
     */
    public static boolean removeProcessingStepByName(String name) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery<ProcessingStep> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStep.class);
        query.appendEQ("name", name);
        ProcessingStep ps = query.findOnly();
        if (ps != null && !StringUtil.isNullEmptyOrBlank(ps.getName())) {
        	entityManager.getTransaction().begin();
        	entityManager.remove(ps);
        	entityManager.getTransaction().commit();
        	return true;
        }
        return false;
    }

	/**
	 * Collects document services that use the step in any of three roles: initiating step,
	 * post-detection component of a partner service, or output step, reached through the output's
	 * owning service. The HashSet keeps a single entry for a service found in more than one role.
	 */
	public static Collection<DocumentService> getDocumentServicesUsingProcessingStep(ProcessingStep processingStep) {
		Set<DocumentService> docServices = new HashSet<DocumentService>();
		docServices.addAll(getDocumentServiceUsingProcessingStepAsInitiatingStep(processingStep));
		docServices.addAll(getDocumentServicesUsingComponentForPostDetection(processingStep));
		for (DocumentServiceOutputProcessingStep dsOutputPstep : getDocumentServicesOutputPSUsingProcessingStep(processingStep)) {
			docServices.add(dsOutputPstep.getOwningOutput().getOwningDocumentService());
		}
		
		return docServices;
	}

    /**
     * Covers the initiating-step role only. getDocumentServicesUsingProcessingStep merges it with
     * the other two roles.
     */
    public static Collection<DocumentService> getDocumentServiceUsingProcessingStepAsInitiatingStep(ProcessingStep processingStep) {
        LegacyQuery<DocumentService> query = createCurrentEntityManagerQuery(DocumentService.class);
        query.appendEQ("processingStep", processingStep);
        return query.execute();
    }
    
    public static Collection<PartnerDocumentService> getDocumentServicesUsingComponentForPostDetection(ProcessingStep processingStep) {
        LegacyQuery<PartnerDocumentService> query = createCurrentEntityManagerQuery(PartnerDocumentService.class);
        query.appendEQ("postDetectionComponent", processingStep);
        return query.execute();
    }
    
    /**
     * Returns the output-step records, not the services, so callers can walk up to the owning
     * output and its document service.
     */
    public static Collection<DocumentServiceOutputProcessingStep> getDocumentServicesOutputPSUsingProcessingStep(ProcessingStep processingStep) {
        LegacyQuery<DocumentServiceOutputProcessingStep> query = createCurrentEntityManagerQuery(DocumentServiceOutputProcessingStep.class);
        query.appendEQ("step", processingStep);
        return query.execute();
    }
    
	/**
	 * Update eligibility is the same as display eligibility, so this delegates with
	 * displayForComponent fixed to true.
	 */
	public static boolean shouldParamBeUpdated(String componentType, int paramSetType, ProcessingStepArgument psArg) {
		return shouldParamBeEnabled(componentType, paramSetType, psArg.getName(), true);
	}
	
	public static boolean shouldParamBeEnabled(String componentType, int paramSetType, Parameter parameter, boolean displayForComponent) {
		return shouldParamBeEnabled(componentType, paramSetType, parameter.getName(), displayForComponent);
	}
	
	/**
	 * Decides by component type. Detector enables every parameter. Enveloper enables any parameter
	 * whose set type is in either type list, whatever its name. Map and Post detection enable only
	 * the ten named format, version, action and connection parameters. Any other type enables
	 * none. Passing false for displayForComponent inverts the result. Example: Map with
	 * "Connection" gives true, and with displayForComponent false the method returns false.
	 */
	public static boolean shouldParamBeEnabled(String componentType, int paramSetType, String paramName, boolean displayForComponent) {
		boolean shouldEnableParam = false;
		if (TYPE_DETECTOR.equals(componentType)) {
			shouldEnableParam = true;
		} else if (TYPE_ENVELOPER.equals(componentType)) {
			if (isParameterSetAnInput(paramSetType) || isParameterSetAnOutput(paramSetType)) {
				shouldEnableParam = true;
			}
		} else if (MAP.equals(componentType) || TYPE_POST_DETECTION.equals(componentType)) {
			if (INPUT_FORMAT.equals(paramName)
					|| OUTPUT_FORMAT.equals(paramName)
					|| IDOC_VERSION.equals(paramName)
					|| XML_VERSION.equals(paramName)
					|| X12_VERSION.equals(paramName)
					|| VERSION.equals(paramName)
					|| ACTION_WHEN_NO_OUTPUT_CREATED.equals(paramName)
					|| ACTION_WHEN_NO_OUTPUT_CREATED_BY_FLOW.equals(paramName)
					|| MAP_ENTIRE_INTERCHANGE.equals(paramName)
					|| CONNECTION.equals(paramName)) {
				shouldEnableParam = true;
			}
		}
		
		return displayForComponent ? shouldEnableParam : !shouldEnableParam;
	}
	
	/**
	 * 
	 * For a given SW map processing step, this method checks to see if the Map Entire Interchange
	 * argument is set.
	 *
	 * @param pStep Map processing step
	 * @return true if Map Entire Interchange Argument is set
	 */
	public static boolean isMapEntireInterchange(ProcessingStep pStep) {
		// A null step is reported as not mapping the entire interchange. A non-null step must have
		// a component, because getParameterSets is called on it directly.
		if (pStep == null) {
			return false;
		}
		
		ProcessingStepComponent component = pStep.getComponent();
		for (ProcessingStepParameterSet paramSet : component.getParameterSets()) {
			// Searches input parameter sets only. The first argument named Map entire interchange
			// whose value Boolean.parseBoolean reads as true, ignoring case, ends the search with
			// true.
			if (isParameterSetAnInput(paramSet)) {
				List<ProcessingStepArgument> args = paramSet.getProcessingStepArguments();
				for (ProcessingStepArgument arg : args) {
					if (MAP_ENTIRE_INTERCHANGE.equals(arg.getName()) && Boolean.parseBoolean(arg.getValue())) {
						return true;
					} 
				}
			}
		}
		return false;
	}
	
	/**
	 * A set counts as an output when its numeric type is in validOutputTypes, or otherwise when it
	 * carries an argument named Output Format. Integer.valueOf parses the string type, so a
	 * non-numeric type throws NumberFormatException, and the method returns false without looking
	 * at arguments. Example: type "200" with an Output Format argument is an output; type "x" is
	 * not.
	 */
	public static boolean isParameterSetAnOutput(
			ProcessingStepParameterSet paramSet) {
		try {
			if (validOutputTypes.contains(Integer.valueOf(paramSet.getType()))) {
				return true;
			} else {
				for (ProcessingStepArgument arg : paramSet.getProcessingStepArguments()) {
					if (OUTPUT_FORMAT.equals(arg.getName())) {
						return true;
					}
				}
				return false;
			}

		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	/**
	 * Mirrors isParameterSetAnOutput with validInputTypes and the Input Format argument. A
	 * non-numeric type also returns false before any argument is checked.
	 */
	public static boolean isParameterSetAnInput(
			ProcessingStepParameterSet paramSet) {
		try {
			if (validInputTypes.contains(Integer.valueOf(paramSet.getType()))) {
				return true;
			} else {
				for (ProcessingStepArgument arg : paramSet.getProcessingStepArguments()) {
					if (INPUT_FORMAT.equals(arg.getName())) {
						return true;
					}
				}
				return false;
			}
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	/**
	 * The int overloads consult only the type lists and ignore arguments. They are used for
	 * controller ParameterSets, whose getType() is already an int, and for persisted types after
	 * the caller has parsed them.
	 */
	public static boolean isParameterSetAnOutput(int type) {
		return validOutputTypes.contains(type);
		
	}
	
	public static boolean isParameterSetAnInput(int type) {
		return validInputTypes.contains(type);
	}
	
	/**
	 * Lists the parameter-set type codes treated as outputs. It is searched with contains, so the
	 * order of entries carries no meaning. It includes 116, the type of the generic output set, so
	 * that set is counted whenever outputs are totalled.
	 */
	private static final List<Integer> validOutputTypes = new ArrayList<Integer>();
	static {
		validOutputTypes.add(Integer.valueOf(2));
		validOutputTypes.add(Integer.valueOf(4));
		validOutputTypes.add(Integer.valueOf(6));
		validOutputTypes.add(Integer.valueOf(8));
		validOutputTypes.add(Integer.valueOf(14));
		validOutputTypes.add(Integer.valueOf(16));
		validOutputTypes.add(Integer.valueOf(102));
		validOutputTypes.add(Integer.valueOf(104));
		validOutputTypes.add(Integer.valueOf(106));
		validOutputTypes.add(Integer.valueOf(10));
		validOutputTypes.add(Integer.valueOf(300));
		validOutputTypes.add(Integer.valueOf(301));
		validOutputTypes.add(Integer.valueOf(302));
		validOutputTypes.add(Integer.valueOf(303));
		validOutputTypes.add(Integer.valueOf(114));
		
		validOutputTypes.add(Integer.parseInt("116"));
	}
	
	/**
	 * Lists the type codes treated as inputs. getStandardByType names a standard for most of them,
	 * and isComponentOfTypeInputFormat falls back to them when no Input Format argument decides.
	 */
	private static final List<Integer> validInputTypes = new ArrayList<Integer>();
	static {
		validInputTypes.add(Integer.valueOf(1));
		validInputTypes.add(Integer.valueOf(3));
		validInputTypes.add(Integer.valueOf(5));
		validInputTypes.add(Integer.valueOf(7));
		validInputTypes.add(Integer.valueOf(13));
		validInputTypes.add(Integer.valueOf(15));
		validInputTypes.add(Integer.valueOf(101));
		validInputTypes.add(Integer.valueOf(103));
		validInputTypes.add(Integer.valueOf(105));
		validInputTypes.add(Integer.valueOf(113));
	}



	/**
	 * Returns a numeric format value for a set. A numeric standard from getStandardByType is
	 * returned as it is; a named standard is looked up in the agreement-standard drop-down list.
	 * Example: type "1" with Input Format "3" returns "3" directly. Type "5" gives "X12", and the
	 * method returns column 0 of the row whose column 1 is "X12".
	 */
	public static String getInputFormat(
			ProcessingStepParameterSet processingStepParameterSet) {
		String paramSetStandard = getStandardByType(processingStepParameterSet);
		if(StringUtil.isInteger(paramSetStandard)) {
			return paramSetStandard;
		}
		// The comparison is exact and case-sensitive, and the first matching row wins.
		String[][] agreementStandards = AgreementsApi.getInstance().getAgreementStandardDropDownList();
		for (int index = 0; index < agreementStandards.length; index++) {
			if (paramSetStandard.equals(agreementStandards[index][1])) {
				return agreementStandards[index][0];
			}
		}
		// A name with no matching row falls back to "99", the unspecified default used throughout
		// this class.
		return "99";
	}
	
    /**
     * Maps a parameter-set type string to a standard name. Types 1 and 101 defer to the Input
     * Format argument, whose value may be numeric, and getInputFormat then passes it through
     * unchanged. Type 111 maps to XSD even though 111 is not in validInputTypes. Any unlisted type
     * yields "99".
     */
    private static String getStandardByType(
    		ProcessingStepParameterSet paramSet) {
		String serviceType = paramSet.getType();
		if (String.valueOf(1).equals(serviceType)
				|| String.valueOf(101).equals(serviceType)) {

			// There is an "Input Format" processing step argument that
			// specifies type.
			return getStandardFromInputFormatArgument(paramSet);

		} else if (String.valueOf(3).equals(serviceType)) {

			return "EDIFACT";

		} else if (String.valueOf(5).equals(serviceType)) {

			return "X12";

		} else if (String.valueOf(7).equals(serviceType)) {

			return "TRADACOMS";

		} else if (String.valueOf(13).equals(serviceType)) {

			return "XML";

		} else if (String.valueOf(111).equals(serviceType)) {

			return "XSD";

		} else if (String.valueOf(103).equals(serviceType)) {

			return "IDOC";

		} else if (String.valueOf(105).equals(serviceType)) {

			return "VDA";

		} else if (String.valueOf(113).equals(serviceType)) {

			return "HL7v2";
		}

		// Default to unspecified.
		return "99";
	}
    
    /**
     * Only the first Input Format argument is read. A blank value, or no such argument at all,
     * gives "99".
     */
    private static String getStandardFromInputFormatArgument(ProcessingStepParameterSet paramSet) {
		for (ProcessingStepArgument psArg : paramSet.getProcessingStepArguments()) {
			if (ProcessingStepsApi.INPUT_FORMAT.equals(psArg.getName())) {
				return !StringUtils.isBlank(psArg.getValue()) ? 
						psArg.getValue(): "99";
			}
		}
		
		// Default to unspecified.
		return "99";		
	}
    
	/**
	 * Queries persisted arguments with both the owning set and the name Output Format, joined by
	 * AND. Unlike the in-memory argument scans elsewhere in this class, it goes to the database.
	 */
	public static ProcessingStepArgument getOutputFormatParameter(ProcessingStepParameterSet paramSet) {
		LegacyQuery<ProcessingStepArgument> query = PersistenceUtil.createLegacyQuery(ProcessingStepsApi.getEntityManager(), ProcessingStepArgument.class);
        query.appendEQ("owningProcessingStepParameterSet", paramSet);
		query.appendAnd();
		query.appendEQ("name", ProcessingStepsApi.OUTPUT_FORMAT);
		return query.findOnly();
	}
	
    /**
     * Accepts an argument named Input Format as well as Output Format. A null or blank value gives
     * null. A non-numeric value makes Integer.parseInt throw NumberFormatException to the caller.
     * Example: Output Format "2" gives "X12".
     */
    public static String getTypeFromOutputFormatParam(ProcessingStepArgument procStepArg) {
    	if (procStepArg != null && (procStepArg.getName().equals(OUTPUT_FORMAT) || procStepArg.getName().equals(INPUT_FORMAT))) {
    		return StringUtil.isNullEmptyOrBlank(procStepArg.getValue()) ? null : getTypeFromProcessingStepArgumentValue(Integer.parseInt(procStepArg.getValue()));
    	}
    	return null;
    }
    
	/**
	 * Argument values use their own numbering, where 1 is EDIFACT, 2 is X12 and 3 is XML. This
	 * differs from the parameter-set type codes used by convertTypeIntToString and
	 * getStandardByType. 99 gives "Unspecified", and any unlisted value, such as 11, gives null.
	 */
	private static String getTypeFromProcessingStepArgumentValue(int value) {
        switch (value) {
        case 1:
        	return "EDIFACT";
        case 2:
        	return "X12";
        case 3:
        	return "XML";
        case 4:
        	return "INHOUSE";
        case 10:
        	return "NACHA";
        case 7:
        	return "TRADACOMS";
        case 5:
        	return "IDOC";
        case 6:
        	return "VDA";
        case 8:
        	return "XSD";
        case 9:
        	return "HL7v2";
        case 99:
        	return "Unspecified";
        default:
        	break;
        }
        
        return null;
	}
		
	/**
	 * Converts a numeric output type, given as a string, to its standard name.
	 * @param type
	 * @return standard name, or an empty string if the type is unknown
	 */
	public static String convertTypeIntToString(String type) {
		String returnType = "";
		// -1 is the fallback passed to stringToInt, and it lands in the default branch. Example:
		// "6" gives "X12". "3", an input type code, is not listed here, so it logs a warning and
		// returns "".
		int dsOutputType = StringUtil.stringToInt(type, -1);

		switch (dsOutputType) {
		case 2:
			returnType = "INHOUSE";
			break;
		case 4:
			returnType = "EDIFACT";
			break;
		case 6:
			returnType = "X12";
			break;
		case 8:
			returnType = "TRADACOMS";
			break;
		case 14:
			returnType = "XML";
			break;
		case 10:
			returnType = "NACHA";
			break;
		case 104:
			returnType = "IDOC";
			break;
		case 106:
			returnType = "VDA";
			break;
		case 114:
			returnType = "HL7v2";
			break;

		default:
			logger.warn("Unknown dsOutputType: " + dsOutputType);
		}
		return returnType;
	}
	
	/**
	 * Returns null rather than an empty root when the table has no steps, so callers must check
	 * before writing the profile.
	 */
	public static Element getAllProcessingStepsProfile() {
		
		Collection<ProcessingStep> processingSteps = getAllProcessingSteps();
		if (processingSteps.size() == 0) {
			return null;
		}
		
		Element rootElement = createRootElement();
		
    	for (ProcessingStep processingStep : processingSteps) {
    		rootElement.add(buildProcessingStepElement(processingStep));
    	}
		return rootElement;
	}
	
	/**
	 * Unlike getAllProcessingStepsProfile, a missing step is an exception here rather than a null
	 * result.
	 */
	public static Element getProcessingStepProfile(String name) throws B2BiException {
		ProcessingStep processingStep = getProcessingStepByName(name);
		if (processingStep == null) {
			throw new B2BiException("No processing step with name: " + name + " could be found");
		}
		Element rootElement = createRootElement();
		rootElement.add(buildProcessingStepElement(processingStep));
		return rootElement;
	}
	
	/**
	 * create the root element for the processing step
	 * xml structure
	 */
	private static Element createRootElement() {
		return createElement(ProfileConstant.PROCESSING_STEPS);
	}
	
	/**
	 * Writes name, type, enabled and add-output attributes, then nests component, parameter sets
	 * and arguments. A container element is added only when its list is non-null and non-empty. A
	 * component with no parameter sets therefore has no parameter-sets child, and a set with no
	 * arguments has no arguments child. addProcessingStepsElements reads these same element and
	 * attribute names back.
	 */
	private static Element buildProcessingStepElement(ProcessingStep processingStep) {
		Element processingStepElement = createElement(ProfileConstant.PROCESSING_STEP);
		processingStepElement.addAttribute(ProfileConstant.NAME.getValue(), processingStep.getName());
		processingStepElement.addAttribute(ProfileConstant.TYPE.getValue(), processingStep.getType());
    	processingStepElement.addAttribute(ProfileConstant.ENABLED.getValue(), String.valueOf(processingStep.isEnabled()));
    	processingStepElement.addAttribute(ProfileConstant.ADD_OUTPUT_ATT.getValue(),
    			String.valueOf(processingStep.isAddOutput()));

		ProcessingStepComponent processingStepComponent = processingStep.getComponent();
		if (processingStepComponent != null) {
			Element processingStepComponentElement = createElement(ProfileConstant.PROCESSING_STEP_COMPONENT);
			processingStepElement.add(processingStepComponentElement);
			processingStepComponentElement.addAttribute(ProfileConstant.NAME.getValue(), processingStepComponent.getName());
			processingStepComponentElement.addAttribute(ProfileConstant.PROCESSING_STEP_COMPONENT_TYPE.getValue(), processingStepComponent.getType());
			processingStepComponentElement.addAttribute(ProfileConstant.PROCESSING_STEP_COMPONENT_ABSOLUTE_FILE_PATH.getValue(), processingStepComponent.getAbsoluteFilePath());

			List<ProcessingStepParameterSet> processingStepParameterSets = processingStepComponent.getParameterSets();
			if (processingStepParameterSets != null && processingStepParameterSets.size() != 0) {
				Element processingStepComponentParameterSets = createElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS);
				for (ProcessingStepParameterSet processingStepParameterSet : processingStepParameterSets) {
					Element processingStepComponentParameterSet = createElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP);
					processingStepComponentParameterSet.addAttribute(ProfileConstant.NAME.getValue(), processingStepParameterSet.getName());
					processingStepComponentParameterSet.addAttribute(ProfileConstant.TYPE.getValue(), processingStepParameterSet.getType());
					processingStepComponentParameterSet.addAttribute(ProfileConstant.DESCRIPTION.getValue(), processingStepParameterSet.getDescription());
					List<ProcessingStepArgument> processingStepArguments = processingStepParameterSet.getProcessingStepArguments();
					if (processingStepArguments != null && processingStepArguments.size() != 0) {
						Element processingStepComponentArgumentsElement = createElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS);
						for (ProcessingStepArgument processingStepArgument : processingStepArguments) {
							Element processingStepComponentArgumentElement = createElement(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT);
							processingStepComponentArgumentElement.addAttribute(ProfileConstant.NAME.getValue(), processingStepArgument.getName());
							processingStepComponentArgumentElement.addAttribute(ProfileConstant.TYPE.getValue(), processingStepArgument.getType());
							processingStepComponentArgumentElement.addAttribute(ProfileConstant.VALUE.getValue(), processingStepArgument.getValue());
							processingStepComponentArgumentElement.addAttribute(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_NOT_EQUAL.getValue(), processingStepArgument.getNotEqualTo());
							processingStepComponentArgumentsElement.add(processingStepComponentArgumentElement);
						}
						processingStepComponentParameterSet.add(processingStepComponentArgumentsElement);
					}
					processingStepComponentParameterSets.add(processingStepComponentParameterSet);
				}
				processingStepComponentElement.add(processingStepComponentParameterSets);
			}
		}
		
		return processingStepElement;
	}
	
    public static List<String> importProcessingStepsProfile(Element rootElement,
    		ImportExportDetails details, ImportMode importMode) throws B2BiException {
		// Only the root element's name is checked before any database work. A wrong root throws;
		// every later failure is caught below and turned into a null return.
		if (!rootElement.getName().equals(ProfileConstant.PROCESSING_STEPS.getValue())) {
			throw new B2BiException("XML file does not have the expected format for a processing step; " +
					"expected root element to be " + ProfileConstant.PROCESSING_STEPS.getValue()
					+ " but instead found " + rootElement.getName());
		} 
    	
		try {
			// All steps in the file are added inside this one transaction, so a failure anywhere
			// rolls back the whole import.
			getEntityManager().getTransaction().begin();
			
	    	Map<String, ProcessingStep> importedSteps = addProcessingStepsElements(rootElement, details, importMode);
	    			
			getEntityManager().getTransaction().commit();
			
			// Built after commit. Steps without a component are left out of the list.
			List<String> importedComponentNames = new ArrayList<String>();
	    	// Map keys are step names. The list holds component names of steps that were imported
	    	// or, in IGNORE mode, kept as they were.
	    	for (Map.Entry<String, ProcessingStep> entry : importedSteps.entrySet()) {
	    		if (entry.getValue().getComponent() != null) {
	    			importedComponentNames.add(entry.getValue().getComponent().getName());
	    		}
	    	}
	    	
	    	return importedComponentNames;
		} catch (Throwable t) {
			details.warn("Error importing Document Services: " + t);
			if (getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();
			}
			return null;
		}    	
    } 
		
	/**
	 * Handles each PROCESSING_STEP child in turn. It remembers the document services using any
	 * existing step of that name and resolves the clash by importMode. It then rebuilds the step
	 * and its component tree from the XML, persists it, reattaches the remembered services and
	 * writes output-count warnings. Only IGNORE keeps the existing step; any other mode removes
	 * it. A later entry with the same name replaces the earlier one in the returned map.
	 */
	public static Map<String, ProcessingStep> addProcessingStepsElements(Element rootElement, ImportExportDetails details, ImportMode importMode) {
		Map<String, ProcessingStep> addedProcessingSteps = new HashMap<String, ProcessingStep>();
		
		for (Element processingStep : (java.util.List<Element>) rootElement.elements(ProfileConstant.PROCESSING_STEP.getValue())){
			
			List<String> processingStepConnections = new ArrayList<String>();
			String processingStepName = processingStep.attributeValue(ProfileConstant.NAME.getValue());
			ProcessingStep step = getProcessingStepByName(processingStepName);
			
			if (step != null) {
				// Captures the names before the existing step is removed, since its references are
				// gone once it is deleted. They are reattached to the new step after persist.
				processingStepConnections = storeProcessingStepConnections(step);
				
				try {
					checkNameIsUnique(processingStepName);
				} catch (B2BiException b2biEx) {
					// In IGNORE mode the existing entity is returned in the map, so callers still
					// see it in the result and its component name is listed.
					if (ImportMode.IGNORE.equals(importMode)) {
		    			details.info("Ignoring ProcessingStep [" + processingStepName + "], it already exists.");
		    			addedProcessingSteps.put(processingStepName, step);
		    			continue;
		    		} else {
		    			details.info("Processing step already exists, replacing it with the imported one.");
						if (removeProcessingStepByName(processingStepName) == false) {
							details.warn("Failure removing duplicate processing step ["
									+ processingStepName + "]");
						}
		    			// Flushing sends the delete to the database before a replacement with the
		    			// same name is persisted in the same transaction.
		    			PersistenceUtil.currentEntityManager().flush();
		    		}
				}
			}			
			
			String type = processingStep.attributeValue(ProfileConstant.TYPE.getValue());
			// This check runs after any replace-mode removal. An existing step with the same name
			// as a Post transfer timeout entry is therefore deleted and nothing takes its place.
			if (type.equals(ProcessingStepsApi.TYPE_POST_TRANSFER_TIMEOUT)) {
				details.warn("Post transfer timeout " + processingStepName + " is no longer supported as an additional processing step for Document Services");
				continue;
			}
			// Create a new processingStep
			step = new ProcessingStep(processingStepName, type);
	    	String enabledAtt = processingStep.attributeValue(ProfileConstant.ENABLED.getValue());
	    	// A missing or blank enabled attribute means enabled; any other value must read as
	    	// true. Example: absent gives true, "false" gives false, and "yes" gives false.
	    	boolean enabled = StringUtil.isNullEmptyOrBlank(enabledAtt) ||  Boolean.valueOf(enabledAtt);
	    	step.setEnabled(enabled);
			
			Element processingStepComponentElement = processingStep.element(ProfileConstant.PROCESSING_STEP_COMPONENT.getValue());
			// Without a component element the step is persisted with no component. Such steps are
			// left out of importProcessingStepsProfile's name list, skipped by
			// createIntegratorTagFile, and counted as zero outputs.
			if (processingStepComponentElement != null) {
				String componentName = processingStepComponentElement.attributeValue(ProfileConstant.NAME.getValue());
				String componentType = processingStepComponentElement.attributeValue(ProfileConstant.PROCESSING_STEP_COMPONENT_TYPE.getValue());
				String absoluteFilePath = processingStepComponentElement.attributeValue(ProfileConstant.PROCESSING_STEP_COMPONENT_ABSOLUTE_FILE_PATH.getValue());
				
				ProcessingStepComponent processingStepComponent = new ProcessingStepComponent(componentName, absoluteFilePath);
				processingStepComponent.setType(componentType);
				
				Element processingStepComponentParameterSetsElement = processingStepComponentElement.element(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SETS.getValue());
				if (processingStepComponentParameterSetsElement != null) {
					for (Element processingStepComponentParameterStepElement : (java.util.List<Element>) processingStepComponentParameterSetsElement.elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_STEP.getValue())) {
						String processingStepParameterStepName = processingStepComponentParameterStepElement.attributeValue(ProfileConstant.NAME.getValue());
						String processingStepParameterStepType = processingStepComponentParameterStepElement.attributeValue(ProfileConstant.TYPE.getValue());
						String processingStepParameterStepDescription = processingStepComponentParameterStepElement.attributeValue(ProfileConstant.DESCRIPTION.getValue());
						// Each parameter set is created as a ProcessingStepComponentParameterSet
						// and receives its arguments before it is added to the component, so the
						// component gets complete sets.
						ProcessingStepComponentParameterSet processingStepParameterSet = new ProcessingStepComponentParameterSet(processingStepParameterStepName, processingStepParameterStepType, processingStepParameterStepDescription);
						Element processingStepParameterSetArgumentsElement = processingStepComponentParameterStepElement.element(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENTS.getValue());
						if (processingStepParameterSetArgumentsElement != null) {
							for (Element processingStepParameterSetArgumentElement : (java.util.List<Element>) processingStepParameterSetArgumentsElement.elements(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_ARGUMENT.getValue())) {
								String processingStepParameterSetArgumentName = processingStepParameterSetArgumentElement.attributeValue(ProfileConstant.NAME.getValue());
								String processingStepParameterSetArgumentValue = processingStepParameterSetArgumentElement.attributeValue(ProfileConstant.VALUE.getValue());
								String processingStepParameterSetArgumentType = processingStepParameterSetArgumentElement.attributeValue(ProfileConstant.TYPE.getValue());
								String processingStepParameterSetNotEqualTo = processingStepParameterSetArgumentElement.attributeValue(ProfileConstant.PROCESSING_STEP_COMPONENT_PARAMETER_SET_NOT_EQUAL.getValue());
									
								ProcessingStepArgument processingStepArgument = new ProcessingStepArgument(processingStepParameterSetArgumentName, processingStepParameterSetArgumentValue, processingStepParameterSetArgumentType);
								processingStepArgument.setNotEqualTo(processingStepParameterSetNotEqualTo);
								processingStepParameterSet.addProcessingStepArgument(processingStepArgument);
							}					
						}
						processingStepComponent.addProcessingStepParameterSet(processingStepParameterSet);
					}
				}
				step.setComponent(processingStepComponent);
			}
			step.persist();
			
			// The new step is persisted first, so the document services can be pointed at a saved
			// entity.
			restoreProcessingStepConnections(processingStepConnections, step);
			setAddOutput(step, processingStep, details);
			checkOutputCount(step.getName(), step, details);
			details.info("Successfully imported processing step ["
					+ processingStepName + "]");
			addedProcessingSteps.put(processingStepName, step);
			createIntegratorTagFile(step, details);
		}
		
		// Runs over the whole table after the loop, so retired types are converted or removed even
		// for steps that were not in the imported file.
		manageUnsupportedProcessingSteps();
		
    	return addedProcessingSteps;
	}

	/**
	 * A blank add-output attribute leaves the flag as the constructor set it. When the flag is
	 * true, exactly one output set is expected. Any other count only produces a warning, and the
	 * flag is still stored. Example: sets of types 1, 116 and 2 give two outputs and a warning.
	 */
	public static void setAddOutput(ProcessingStep step, Element processingStep, ImportExportDetails details) {
		String addOutput = processingStep.attributeValue(ProfileConstant.ADD_OUTPUT_ATT.getValue());
		
		if (StringUtils.isBlank(addOutput)) {
			return;
		}
		
		step.setAddOutput(Boolean.parseBoolean(addOutput));
		
		int outputCount = step.getComponent() == null ? 0 : getComponentOutputCount(step.getComponent().getParameterSets());
		
		if (step.isAddOutput() && outputCount != 1) {
			details.warn("Component: " + 
					step.getName() + " has \"Copy input message if no " +
					"output created\" enabled and " + outputCount + " output(s)");
		}
	}

	/**
	 * Returns names rather than entities because the step is about to be removed; the services are
	 * fetched again by name once the new step exists.
	 */
	private static List<String> storeProcessingStepConnections(ProcessingStep step) {
		List<String> docServices = new ArrayList<String>();
    	for (DocumentService docService : getDocumentServicesUsingProcessingStep(step)) {
    		docServices.add(docService.getName());
    	}
    	return docServices;
	}
	
	/**
	 * Each remembered service gets the new step as its initiating step, whichever role linked it
	 * before. Names that no longer resolve to a service are skipped.
	 */
	private static void restoreProcessingStepConnections(
			List<String> docServices, ProcessingStep step) {
		for (String name : docServices) {
			DocumentService docService = DocumentServiceApi.getInstance().getDocumentServiceByName(name);
			if (docService != null) {
				docService.setProcessingStep(step);
			}
		}
	}

	/**
	 * Boolean.getBoolean reads the system property cyclone.runningJUnit, and when it is true the
	 * controller is not contacted. Otherwise the component is fetched only when the controller
	 * reports that it exists and the stored path is blank or does not end in .x4; the returned
	 * component is not used here. A B2BXException becomes a warning, and the import goes on.
	 */
	private static void createIntegratorTagFile(ProcessingStep step, ImportExportDetails details) {
		
		// Don't attempt to create an Integrator tag file when running under JUnit.
		if (Boolean.getBoolean("cyclone.runningJUnit")) {
			return;
		}
		
		if (step.getComponent() == null) {
			return;
		}
		
		try {
			
			String name = step.getComponent().getName();
			if (logger.isDebugEnabled()) {
				logger.debug("asking integrator for component [" + name + "] from processing step [" + step.getName() + "]");
			}
			
			if (IntegratorHostController.getInstance().existComponent(name)) {
				// see if the "filename" is already ending in .x4
				// If so, skip this step, otherwise fetch the component
				String fileName = step.getComponent().getAbsoluteFilePath();
				if(StringUtil.isNullEmptyOrBlank(fileName) || !fileName.endsWith(".x4")) {
					IntegratorHostController.getInstance().getComponentByName(name);
				}
			}
		} catch (B2BXException e) {
			details.warn("Failure creating integrator tag file for processing " +
					"step [" + step.getName() + "], component [" + 
					step.getComponent().getName() + "].", e);
		}
	}
	
	/**
	 * Sorts retired steps into three groups. Pre-processing and Pre & post processing become
	 * Document, Post-processing becomes Post enveloping, and Splitter and Post transfer timeout
	 * are deleted. Each group is acted on only when it is non-empty, so a table with no retired
	 * types starts no transaction.
	 */
	public static void manageUnsupportedProcessingSteps(){
		List<ProcessingStep> preProcessingSteps = new ArrayList<ProcessingStep>();
		List<ProcessingStep> postProcessingSteps = new ArrayList<ProcessingStep>();
		List<ProcessingStep> removeProcessingSteps = new ArrayList<ProcessingStep>();
		
		Collection<ProcessingStep> processingSteps = getAllProcessingSteps();

		for (ProcessingStep processingStep : processingSteps) {
			String processingType = processingStep.getType();
			if (ProcessingStepsApi.TYPE_SPLITTER.equals(processingType)
					|| ProcessingStepsApi.TYPE_POST_PROCESSING
							.equals(processingType)
					|| ProcessingStepsApi.TYPE_POST_TRANSFER_TIMEOUT
							.equals(processingType)
					|| ProcessingStepsApi.TYPE_PRE_POST_PROCESSING
							.equals(processingType)
					|| ProcessingStepsApi.TYPE_PRE_PROCESSING
							.equals(processingType)) {
	
				logger.warn("This type, " + processingType + " is no longer supported in this version");
	
				if (ProcessingStepsApi.TYPE_PRE_PROCESSING.equals(processingType)
						|| ProcessingStepsApi.TYPE_PRE_POST_PROCESSING.equals(processingType)) {
					preProcessingSteps.add(processingStep);
	
				} else if (ProcessingStepsApi.TYPE_POST_PROCESSING.equals(processingType)) {
					postProcessingSteps.add(processingStep);
				
				} else {
					removeProcessingSteps.add(processingStep);
				}
			}
		}
		
		
		if (!preProcessingSteps.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Traverse through ProcessingSteps table and change type from Pre-processing to Document");		
			}
			changeProcessingStepsType(preProcessingSteps,
					ProcessingStepsApi.TYPE_DOCUMENT_PROCESSING);
		}
		if (!postProcessingSteps.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Traverse through ProcessingSteps table and change type from Post-processing to Post enveloping");
			}
			changeProcessingStepsType(postProcessingSteps,
					ProcessingStepsApi.TYPE_POST_ENVELOPING);
		}
		if (!removeProcessingSteps.isEmpty()) {
			removeNonSupportedProcessingSteps(removeProcessingSteps);
		}	
	}
	
	/**
	 * Sets every new type between a single begin and commit, so the type changes are committed
	 * together.
	 */
	public static void changeProcessingStepsType (List<ProcessingStep> processingSteps , String newType){
		
		getEntityManager().getTransaction().begin();
		for (ProcessingStep processingStep :processingSteps){
		    processingStep.setType(newType);
		}
		getEntityManager().getTransaction().commit();
	}
	
	/**
	 * Calls remove on each entity without beginning or committing a transaction of its own.
	 */
	public static void removeNonSupportedProcessingSteps(
		List<ProcessingStep> processingSteps) {
		if (logger.isInfoEnabled()) {
			logger.info("Traverse through ProcessingSteps table remove unsupported types");
		}
		for (ProcessingStep processingStep : processingSteps) {
			processingStep.remove();
		}
	}
    
    /**
     * Lowercases the given name and compares it with nameLowercased, which makes the lookup
     * case-insensitive. A null name goes into the query as null.
     */
    public static ProcessingStep getProcessingStepByToLowerName(String name) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<ProcessingStep> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStep.class);
    	query.appendEQ("nameLowercased", name != null ? name.toLowerCase() : null);
    	return query.findOnly();    	
    }
    
    /**
     * Throws when any step matches ignoring case, so names such as "Map1" and "MAP1" cannot both
     * be created through this check.
     */
    public static void checkNameIsUnique(String name) throws B2BiException {
		ProcessingStep existingPs = getProcessingStepByToLowerName(name);
    	if(existingPs != null) {
    		throw new B2BiException("Name must be unique.  A processing step named: " + name + " already exists.");
    	}
    }
    
    /**
     * Returns true at the first parameter set that is an output by type or by Output Format
     * argument. A step with no component has no output.
     */
    public static boolean processingStepHasOutput(ProcessingStep processingStep){
    	ProcessingStepComponent processingStepComponent = processingStep.getComponent();
    	if(processingStepComponent == null){
    		return false;
    	}
    	for(ProcessingStepParameterSet parameterSet : processingStepComponent.getParameterSets()){
    		if(isParameterSetAnOutput(parameterSet)){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Checks the output step's own parameter sets, not those of the ProcessingStep it refers to.
     */
    public static boolean processingStepHasOutput(DocumentServiceOutputProcessingStep processingStep){
    	if(processingStep == null){
    		return false;
    	}
    	for(ProcessingStepParameterSet parameterSet : processingStep.getParameterSets()){
    		if(isParameterSetAnOutput(parameterSet)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Uses the int overload, so only the type lists decide for controller-side parameter sets.
     */
    public static boolean processingStepComponentHasOutput(Component processingStepComponent){
    	if(processingStepComponent == null){
    		return false;
    	}
    	for(ParameterSet parameterSet : processingStepComponent.getParameterSets()){
    		if(isParameterSetAnOutput(parameterSet.getType())){
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Creates every exported element in the NS_PsProfile namespace.
	 */
	protected static Element createElement(StringConstant name) {
		return Dom4jUtil.createElement(name, ProfileConstant.NS_PsProfile);
	}
	
	/**
	 * Both helpers below use PersistenceUtil.currentEntityManager, so the queries and the
	 * transactions begun in this class share one entity manager.
	 */
	private static <T> LegacyQuery<T> createCurrentEntityManagerQuery(Class<T> type) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		return PersistenceUtil.createLegacyQuery(entityManager, type);
	}

	private static EntityManager getEntityManager(){
    	return PersistenceUtil.currentEntityManager();
    }

    /**
     * Returns false only when the step's persisted parameter sets match the controller's
     * component. A null component from the controller, any mismatch found by compareOutputs, or a
     * B2BXException from the controller all give true. The step must have a component, because its
     * name is read before the try.
     */
    public static boolean hasProcessingStepChanged(ProcessingStep pStep, boolean addOutputChanged) {
        boolean changeable = true;
        
        String componentName = pStep.getComponent().getName();
        try {
            Component component = IntegratorHostController.getInstance().getComponentByName(componentName);
            if (component == null) {
                throw new B2BiException("Component: " + componentName + ", could not be found");
            }
            
            compareOutputs(pStep, component.getParameterSets(), addOutputChanged);
            
            changeable = false;
        } catch (B2BiException e) {
            logger.info("Outdated registry object. " + e.getMessage());
            logger.debug(e);
            changeable = true;
        } catch (B2BXException e) {
            logger.error("Error retrieving component \"" + componentName + "\" from Integrator.", e);
            changeable = true;
        }
        
        return changeable;
    }


	/**
	 * Walks the persisted sets with one index and the controller sets with a second index that
	 * advances only for sets not skipped. Example: with addOutput true, persisted sets [input,
	 * generic 116, output] and controller sets [input, output] give a length of 3-1=2, which
	 * matches. Index 1 is skipped, persisted 0 pairs with controller 0, and persisted 2 pairs with
	 * controller 1.
	 */
	private static void compareOutputs(ProcessingStep pStep, ParameterSet[] integratorParamSets, boolean addOutputChanged) throws B2BiException {
		List<ProcessingStepParameterSet> persistedParamSets = pStep.getComponent().getParameterSets();
		checkParamSetsLength(pStep, integratorParamSets, persistedParamSets);
		

		for(int persistedPSetIndex = 0, integratorPSetIndex = 0 ; persistedPSetIndex < persistedParamSets.size(); persistedPSetIndex++) {
			if(skipParamSet(pStep, addOutputChanged, persistedPSetIndex)) {
				continue;
			}
			
			ProcessingStepParameterSet persistedParamSet = persistedParamSets.get(persistedPSetIndex);
			ParameterSet integratorParamSet = integratorParamSets[integratorPSetIndex++];
			
			// Name and numeric type must agree. The description is compared only when the
			// persisted one is non-null, so a null persisted description matches any controller
			// description.
			if(	!persistedParamSet.getName().equals(integratorParamSet.getName()) || Integer.parseInt(persistedParamSet.getType()) != integratorParamSet.getType() ||
				( persistedParamSet.getDescription() != null && !persistedParamSet.getDescription().equals(integratorParamSet.getDescription()) ) ) {

				throw new B2BiException("Parameter set \"" + persistedParamSet.getName() + "\" has changed. "
						+ " Not equal to: " + integratorParamSet.getName() + ".  Persisted type: "
						+ persistedParamSet.getType() + ".  Integrator type: "
						+ integratorParamSet.getType() + ".  Persisted description: "
						+ persistedParamSet.getDescription() + ".  Integrator description: "
						+ integratorParamSet.getDescription() + ".  Persisted index: " 
						+ persistedPSetIndex + ".  Integrator index: " + integratorPSetIndex);
			}
		}
	}


	private static void checkParamSetsLength(ProcessingStep processingStep,
			ParameterSet[] integratorParamSets,
			List<ProcessingStepParameterSet> persistedParamSets)
			throws B2BiException {
		
		// The generic output set exists only on the persisted side, so one set is subtracted when
		// addOutput is set. The message still reports the full persisted size.
		int persistedParamSetLength = persistedParamSets.size() - (processingStep.isAddOutput() ? 1 : 0);
		
		if(persistedParamSetLength != integratorParamSets.length) {
			
			throw new B2BiException("Mismatched number of parameter sets.  Integrator parameter set length = "
					+ integratorParamSets.length + ".  Persisted parameter set length = "
					+ persistedParamSets.size()
					+ ".  Copy input message, if no output is generated = "
					+ processingStep.isAddOutput());
			
		}
	}

	private static boolean skipParamSet(ProcessingStep pStep,
			boolean addOutputChanged, int persistedParamSetIndex)
			throws B2BiException {
		
		// Index 1 is where addGenericOutputByCopyInputParamSet inserts the generic set, so only
		// that index can be skipped. When the add-output setting has just changed, the comparison
		// is abandoned with an exception, and hasProcessingStepChanged reports this as changed.
		if(persistedParamSetIndex != 1) {
			return false;
		}
		
		if(addOutputChanged) {
			throw new B2BiException("Copy input message if no output created checkbox enabled.");
		}
					
		return pStep.isAddOutput();
	}
	
    /**
     * Detector steps are never reported as in use. Any other step is in use when a document
     * service, a partner service as post-detection component, an agreement standard or a custom
     * delivery application parameter references it.
     */
    public static boolean isProcessingStepInUse(ProcessingStep pStep) {
    	if (TYPE_DETECTOR.equals( pStep.getType()) ) {
    		return false;
    	}
        Collection<DocumentService> docServices = getDocumentServicesUsingProcessingStep(pStep);
        Collection<PartnerDocumentService> docServicesPostDetection = getDocumentServicesUsingComponentForPostDetection(pStep);
        Collection<AgreementStandard> agreementStandards = AgreementsApi.getAgreementStandardsUsingProcessingStep(pStep);
        Collection<ApplicationExtension.ApplicationParameter> applParamsCustomDeliveryProcSteps = ApplicationsManager.getAllCustomDeliveryProcStep(pStep);
        return !docServices.isEmpty() || !agreementStandards.isEmpty() || !applParamsCustomDeliveryProcSteps.isEmpty() || !docServicesPostDetection.isEmpty();
    }

	/**
	 * Parses each id with Long.parseLong and removes every step inside one transaction. The
	 * removed names are logged at warn level after commit, separated by " | ".
	 */
	public static void removeProcessingSteps(String[] processingStepsIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("Removing the following processing steps - ");
		getEntityManager().getTransaction().begin();
        for (String processingStepId : processingStepsIds) {
        	ProcessingStep ps = ProcessingStepsApi.getProcessingStepByOid(Long.parseLong(processingStepId));
        	sb.append(ps.getName()).append(" | ");
        	ps.remove();
        }
		getEntityManager().getTransaction().commit();
        logger.warn(sb.toString());
	}

	/**
	 * Returns every component with that name, possibly more than one, unlike the single-result
	 * lookups above.
	 */
	public static Collection<ProcessingStepComponent> getProcessingStepComponentByName(String name) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<ProcessingStepComponent> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStepComponent.class);
		query.appendEQ("name", name);
		return query.execute();
	}
	
	/**
	 * Finds the ProcessingStep associated with a component using the component's
	 * object ID.
	 * 
	 * @param componentOid The ID of the component to retrieve the associated
	 * ProcessingStep for
	 * @return Processing step associated with component, null if not found
	 */
	public static ProcessingStep getProcessingStepByComponentOID(long componentOid) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery<ProcessingStep> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStep.class);
		// Boxing the oid compares the component relation against an id value, whereas
		// getProcessingStepByComponent passes the entity.
		query.appendEQ("component", (Long) componentOid);
		return query.findOnly();
	}

	/**
	 * Map steps may use any resource name the controller lists, sorted ignoring case. Other types
	 * are offered only resources with zero or one output set.
	 */
	public static Collection<String> filterResourcesByComponentType(String componentType) throws B2BXException {
		if (!unrestrictedComponentType(componentType)) {
			return getComponentsWithZeroOrOneOutput();
		} else {
			String[] allResources = IntegratorHostController.getInstance().getComponentsNames();
			Arrays.sort(allResources, String.CASE_INSENSITIVE_ORDER);
			return Arrays.asList(allResources);
		}
	}

	private static boolean unrestrictedComponentType(String componentType) {
		return MAP.equals(componentType);
	}
	
	private static Collection<String> getComponentsWithZeroOrOneOutput() throws B2BXException {
		List<String> resources = new ArrayList<String>();
		for (Component component : IntegratorHostController.getInstance().getComponents()) {
			int outputCount = getComponentOutputCount(component);
			if( outputCount == 0 || outputCount == 1	 ) {
				resources.add(component.getName());
			}
		}
		Collections.sort(resources, String.CASE_INSENSITIVE_ORDER);
		return resources;
	}
	
	/**
	 * Counts controller parameter sets by type code only; arguments play no part.
	 */
	public static int getComponentOutputCount(Component component) {
		int outputCount = 0;
		for (ParameterSet parameterSet : component.getParameterSets()) {
			if (isParameterSetAnOutput(parameterSet.getType())) {
				outputCount++;
			}
		}
		return outputCount;
	}

	/**
	 * Persisted types are strings. A type that cannot be parsed is logged and not counted.
	 * Example: types "1", "116" and "abc" count one output, from "116".
	 */
	public static int getComponentOutputCount(List<ProcessingStepParameterSet> parameterSets) {
		int outputCount = 0;
		for (ProcessingStepParameterSet parameterSet : parameterSets) {
			try {
        		if(isParameterSetAnOutput(Integer.parseInt(parameterSet.getType()))){
        			outputCount++;
        		}
			} catch (NumberFormatException e) {
				logger.error("Unable to read processing set type: " + parameterSet, e);
			}
		}
		return outputCount;
	}
	
	/**
	 * Detector steps must have exactly one output, Map steps are not checked, and every other type
	 * may have zero or one. A step with no component counts as zero, so a Detector without one is
	 * warned about. Only a warning is written, and the step stays imported.
	 */
	public static void checkOutputCount(String name, ProcessingStep component, ImportExportDetails importExportDetails) {
		int count = component.getComponent() == null ? 0 : getComponentOutputCount(component.getComponent().getParameterSets());

		boolean displayWarn = false;
		if (ProcessingStepsApi.TYPE_DETECTOR.equals( component.getType()) ) {
			displayWarn = (count != 1);
		} else if (!ProcessingStepsApi.MAP.equals(component.getType())
				&& (count != 0 && count != 1)) {
			displayWarn = true;
		}
		
		if(displayWarn){
			importExportDetails.warn(name + " contains component: " + 
					component.getName() + " which uses a resource with " +
							"an invalid number of outputs: " + count);
		}
		
	}
	
	/**
	 * Counts the output sets of the named resource on the controller, plus one when addOutput is
	 * set, which accounts for the generic output. Map is always valid, Detector needs exactly one
	 * output, and other types need zero or one. Example: a resource with one output and addOutput
	 * true counts 2, which is valid for neither. Any exception, such as a step without a component
	 * or an unknown resource, is logged and treated as valid.
	 */
	public static boolean doesComponentReferenceValidResource(
			ProcessingStep component) {
		String componentType = component.getType();
		if (ProcessingStepsApi.unrestrictedComponentType(componentType)) {
			return true;
		}
		
		int outputCount;
		try {
			String resourceName = component.getComponent().getName();
			outputCount = getComponentOutputCount(IntegratorHostController.getInstance().getComponentByName(resourceName));
			
			int adjustedCount;
			if (component.isAddOutput()) {
				outputCount++;
				adjustedCount = outputCount;
			} else {
				adjustedCount = outputCount;
			}
			
			outputCount = adjustedCount;
			if (ProcessingStepsApi.TYPE_DETECTOR.equals(componentType)) {
				return outputCount == 1;
			}

		} catch (Exception e) {
			logger.error("Error retrieving component from Integrator", e);
			return true;
		}

		return outputCount == 0 || outputCount == 1;
	}

	/**
	 * Only the first argument of type b2bx.server.LocalObjectParameter named Connection with a
	 * non-null value decides the result. It is true when an application connection has exactly
	 * that name and false otherwise. Arguments with null values are passed over. The step must
	 * have a component.
	 */
	public static boolean doesComponentReferenceValidConnection(ProcessingStep processingStep) {
		List<ProcessingStepParameterSet> parameterSets = processingStep.getComponent().getParameterSets();
		Collection<ApplicationConnection> appConnections = ApplicationConnectionHelper.getAllApplicationConnections();
		
		for (ProcessingStepParameterSet pset : parameterSets) {
			List<ProcessingStepArgument> args = pset.getProcessingStepArguments();
			for (ProcessingStepArgument arg : args) {
				if ("b2bx.server.LocalObjectParameter".equals(arg.getType()) && CONNECTION.equals(arg.getName())) {
					if (arg.getValue() == null) {
						continue;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("arg.getName()=" + arg.getName() + " arg.getValue()=" + arg.getValue());
					}
					
					for (ApplicationConnection connection : appConnections) {
						if (connection.getName().equals(arg.getValue())) {
							return true;
						}
					}
					return false;
				}
			}
		}
		
		/* If this processing step has no connection param set, it is also valid. */
		return true;
	}

	/**
	 * Builds an Output Format argument that defaults to "99". For Map, Post detection and
	 * Enveloper steps, the value becomes the input format of the first parameter set. The new set
	 * has type "116" and is inserted at index 1, the position skipParamSet expects. Example: a
	 * first set of type "5" gives the value that the agreement-standard list pairs with X12.
	 */
	public static void addGenericOutputByCopyInputParamSet(ProcessingStep component) {
		List<ProcessingStepParameterSet> paramSets = component.getComponent().getParameterSets();
		if (paramSets.isEmpty()) {
			logger.warn(
					"Component " + component.getName() +
					" does not contain any paramSets.  No generic output added");
					return;
		}

		ProcessingStepArgument outputFormatArgument = new ProcessingStepArgument(ProcessingStepsApi.OUTPUT_FORMAT, 
				 "99", "b2bx.server.EnumParameter");
			
		if(defaultComponentOutput(component)) { 
			String inputFormat = getInputFormat(paramSets.get(0));
			outputFormatArgument.setValue(inputFormat);
		}
		
		ProcessingStepParameterSet paramSet = new ProcessingStepComponentParameterSet(
				"Output", "116", 
				"Output parameters");
		
		paramSet.addProcessingStepArgument(outputFormatArgument);
		paramSet.setOwningComponent(component.getComponent());
		paramSets.add(1, paramSet);
	}

	/**
	 * Unlike the ProcessingStep overload, this always copies the input format and has no empty
	 * check. paramSets.get(0) throws IndexOutOfBoundsException on an empty list.
	 */
	public static void addGenericOutputByCopyInputParamSet(DocumentServiceOutputProcessingStep dsoProcessingStep){
		List<ProcessingStepParameterSet> paramSets = dsoProcessingStep.getParameterSets();
		ProcessingStepArgument outputFormatArgument = new ProcessingStepArgument(ProcessingStepsApi.OUTPUT_FORMAT, 
				"99", "b2bx.server.EnumParameter");
		String inputFormat = getInputFormat(paramSets.get(0)); 
		outputFormatArgument.setValue(inputFormat);
		ProcessingStepParameterSet paramSet = new DocumentServiceOutputProcessingStepParameterSet(
				"Output", "116", 
				"Output parameters");
		paramSet.addProcessingStepArgument(outputFormatArgument);
		paramSet.setOwningComponent(dsoProcessingStep);
		paramSets.add(1, paramSet);
	}

	/**
	 * Takes the input format from the first set of the initiating step's component, while the new
	 * set goes into the document service's own list.
	 */
	public static void addGenericOutputByCopyInputParamSet(DocumentService docService) {
		List<ProcessingStepParameterSet> paramSets = docService.getParameterSets();
		ProcessingStepArgument outputFormatArgument = new ProcessingStepArgument(ProcessingStepsApi.OUTPUT_FORMAT, 
				"99", "b2bx.server.EnumParameter");
		String inputFormat = getInputFormat(docService.getProcessingStep().getComponent().getParameterSets().get(0)); 
		outputFormatArgument.setValue(inputFormat);
		ProcessingStepParameterSet paramSet = new DocumentServiceParameterSet(
				"Output", "116", 
				"Output parameters");
		paramSet.addProcessingStepArgument(outputFormatArgument);
		paramSet.setOwningComponent(docService);
		paramSets.add(1, paramSet);
	}
	
	/**
	 * Follows the same pattern for post-detection parameter sets, taking the format from the
	 * post-detection component's first set.
	 */
	public static void addGenericOutputByCopyInputParamSet(
			PartnerDocumentService partnerDocService) {
		List<ProcessingStepParameterSet> paramSets = partnerDocService.getPostDetectionParameterSets();
		ProcessingStepArgument outputFormatArgument = new ProcessingStepArgument(ProcessingStepsApi.OUTPUT_FORMAT, 
				"99", "b2bx.server.EnumParameter");
		String inputFormat = getInputFormat(partnerDocService.getPostDetectionComponent().getComponent().getParameterSets().get(0)); 
		outputFormatArgument.setValue(inputFormat);
		ProcessingStepParameterSet paramSet = new DocumentServiceParameterSet(
				"Output", "116", 
				"Output parameters");
		paramSet.addProcessingStepArgument(outputFormatArgument);
		paramSet.setOwningComponent(partnerDocService);
		paramSets.add(1, paramSet);
	}

	

	/**
	 * Removes every set of type "116" from the list and deletes each entity. Iterator.remove lets
	 * the list shrink during the walk without a ConcurrentModificationException.
	 */
	public static void removeGenericOutputByCopyInputParamSet(List<ProcessingStepParameterSet> paramSets) {
		Iterator<ProcessingStepParameterSet> iter = paramSets.iterator();
		while (iter.hasNext()) {
			ProcessingStepParameterSet paramSet = iter.next();
			if("116".equals(paramSet.getType())) {
				iter.remove();
				paramSet.remove();
			}
		}
	}
	
	/**
	 * Lists the step types whose generic output copies the input format instead of keeping "99".
	 */
	public static boolean defaultComponentOutput(
			ProcessingStep component) {
		return MAP.equals(component.getType())							||
			TYPE_POST_DETECTION.equals(component.getType())			||
			TYPE_ENVELOPER.equals(component.getType());				
	}


	/**
	 * Returns true when any parameter set declares the given standard. Each argument named Input
	 * Format, ignoring case, is checked. A numeric value is read with argument-value numbering,
	 * where 1 is EDIFACT and 2 is X12, and 99 matches any standard. A non-numeric value is
	 * compared by name, ignoring case. When no such argument is found, or its value is 0, the
	 * set's own type decides. Example: argument "2" or "x12" with standard X12 gives true.
	 */
	public static boolean isComponentOfTypeInputFormat(ProcessingStep processingStep, String standard) {
		
		ProcessingStepComponent processingStepComponent = processingStep.getComponent();
		
		if (processingStepComponent != null) {
			
			List<ProcessingStepParameterSet> processingStepParameterSets = processingStepComponent.getParameterSets(); 
			
			if (processingStepParameterSets != null) {
				
				for (ProcessingStepParameterSet processingStepParameterSet : processingStepParameterSets) {
					
					boolean foundProcessingStepArgumentTypeInputFormat = false;
					
					ArrayList<ProcessingStepArgument> processingStepArguments = processingStepParameterSet.getProcessingStepArguments();
					
					if (processingStepArguments != null) {
						
						for (ProcessingStepArgument processingStepArgument : processingStepArguments) {
							
							if (processingStepArgument != null) {
								
								if (ProcessingStepsApi.INPUT_FORMAT.equalsIgnoreCase(processingStepArgument.getName())) {
									
									String value = processingStepArgument.getValue();
									
									int argValueAsInt = StringUtil.stringToInt(value, -1);
										
									// A value of -1, from non-numeric text, still counts as found,
									// so a text value stops the type fallback. Only "0" or a
									// missing argument lets the fallback run.
									foundProcessingStepArgumentTypeInputFormat = argValueAsInt != 0;
									
									if (argValueAsInt != -1) {
										
										switch (argValueAsInt) {
	
    									    case 1:  if ("EDIFACT".equals(standard)) {
                                                        return true;
                                                    }
										            break;
										            
									        case 2:  if ("X12".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        case 3:  if ("XML".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        case 4:  if ("INHOUSE".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        case 5:  if ("IDOC".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        case 6:  if ("VDA".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
		                                    case 7:  if ("TRADACOMS".equals(standard)) {
		                                                    return true;
		                                            }
		                                            break;
		                                            
									        case 9:  if ("HL7v2".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        case 10: if ("NACHA".equals(standard)) {
	                                                        return true;
	                                                }
									                break;
									                
									        // 99 matches every standard.
									        case 99: return true;
									        
		                                    default: break;   	
										}
									} else if (value != null) {
										
										if (value.equalsIgnoreCase("INHOUSE") && "INHOUSE".equals(standard)) {
											return true;
										}

										if (value.equalsIgnoreCase("XML") && "XML".equals(standard)) {
											return true;
										}

										if (value.equalsIgnoreCase("EDIFACT") && "EDIFACT".equals(standard)) {
											return true;
										}
										
										if (value.equalsIgnoreCase("X12") && "X12".equals(standard)) {
											return true;
										}
										
										if (value.equalsIgnoreCase("IDOC") && "IDOC".equals(standard)) {
											return true;
										}
										
										if (value.equalsIgnoreCase("VDA") && "VDA".equals(standard)) {
											return true;
										}
										
										if (value.equalsIgnoreCase("TRADACOMS") && "TRADACOMS".equals(standard)) {
											return true;
										}
											
										if (value.equalsIgnoreCase("HL7v2") && "HL7v2".equals(standard)) {
											return true;
										}	
										
										if (value.equalsIgnoreCase("NACHA") && "NACHA".equals(standard)) {
											return true;
										}										
									}
								}
							}
						}
					}
					
					// The fallback reads the parameter-set type code, where 1 maps to INHOUSE and
					// 101 matches any standard.
					if (!foundProcessingStepArgumentTypeInputFormat) {
					
						int processingStepParameterType = StringUtil.stringToInt(processingStepParameterSet.getType(), -1);
						
                        switch (processingStepParameterType) {

                            case 1:  if ("INHOUSE".equals(standard)) {
                                        return true;
                                    }
                                    break;

                            case 3:  if ("EDIFACT".equals(standard)) {
                                        return true;
                                    }
                                    break;
                                    
                            case 5:  if ("X12".equals(standard)) {
                                        return true;
                                    }
                                    break;
                                    
                            case 7:  if ("TRADACOMS".equals(standard)) {
                                        return true;
                                    }
                                    break;

                            case 13: if ("XML".equals(standard)) {
                                        return true;
                                    }
                                    break;

                            case 101: return true;
                            
                            case 103: if ("IDOC".equals(standard)) {
                                        return true;
                                    }
                                    break;
                                    
                            case 105: if ("VDA".equals(standard)) {
                                        return true;
                                    }
                                    break;                                    
                                    
                            case 113: if ("HL7v2".equals(standard)) {
                                        return true;
                                     }
                                    break;
                                           
                            case 9  : if ("NACHA".equals(standard)) {
                                        return true;
                                    }
                                    break;
                                    
                            default:     
                        }
				    }
			    }
			}
		}		
		
		return false;
	}

	/**
	 * Pushes the step's current parameters to whatever references it, chosen by step type. Map and
	 * Document update the document services that use the step as initiating step. Post detection
	 * updates partner services, and Enveloper updates agreement standards. Other types change
	 * nothing.
	 */
	public static void updateReferencingObjectsParameterSets(ProcessingStep processingStep) {
		if (MAP.equals(processingStep.getType()) || TYPE_DOCUMENT_PROCESSING.equals(processingStep.getType())) {
			for (DocumentService docService : getDocumentServiceUsingProcessingStepAsInitiatingStep(processingStep)) {
				processingStep.getComponent().updateParams(docService);
			}
		} else if (TYPE_POST_DETECTION.equals(processingStep.getType())) {
			for (PartnerDocumentService partnerDocumentService : getDocumentServicesUsingComponentForPostDetection(processingStep)) {
				processingStep.getComponent().updateParams(partnerDocumentService);
			}
		} else if (TYPE_ENVELOPER.equals(processingStep.getType())) {
			/* Find all the enveloping steps that use this processing step and update their param sets. */
			for (AgreementStandard agreementStandard : AgreementsApi.getAgreementStandardsUsingProcessingStep(processingStep)) {
				processingStep.getComponent().updateParams(agreementStandard);
			}
		}
	}
}
