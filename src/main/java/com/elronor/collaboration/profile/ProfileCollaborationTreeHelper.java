package com.elronor.collaboration.profile;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.InvalidMetadataOverrideException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Helper class that helps the importExport manager
 * handle collaboration tree export.
 */
public final class ProfileCollaborationTreeHelper {

    private static final Logger logger = Logger
            .getLogger(ProfileCollaborationTreeHelper.class);

    /**
     * Compare operators on these metadata names are built case-insensitive, through the last
     * CompareOperator argument.
     */
    private static final ArrayList<String> caseInsensitiveMetadata = new ArrayList<String>(
            2);
    static {
        caseInsensitiveMetadata.add("ReceiverRoutingId");
        caseInsensitiveMetadata.add("SenderRoutingId");
    }

    private ProfileCollaborationTreeHelper() {
        // private constructor, not intended to be instantiated.
    }

    /**
     * Creates the selection criteria from the list provided by the profile
     * importer
     * 
     * @param iter
     *            Iterator to use
     * @return SelectionCriteria The selection criteria
     */
    protected static SelectionCriteria createSelectionCriteria(
            ListIterator<HashMap<String, String>> iter) {
        // The input is a flat, depth-first list whose LEVEL values encode nesting. An exhausted
        // iterator yields null, and a missing LEVEL fails in Integer.valueOf.
        if (!iter.hasNext()) {
            return null;
        }
        SelectionCriteria newOperator;
        HashMap<String, String> operation = iter.next();
        String opName = operation.get(ProfileConstant.OPERATION_NAME.getValue());
        int level = Integer.valueOf(operation.get(ProfileConstant.LEVEL.getValue()));

        // if we have a logical operator
        if (Conjunctor.AND.toString().equals(opName) || Conjunctor.OR.toString().equals(opName)) {

            Conjunctor logOperation;

            if (Conjunctor.AND.toString().equals(opName)) {
                logOperation = Conjunctor.AND;
            } else {
                logOperation = Conjunctor.OR;
            }
            newOperator = new LogicalOperator(logOperation);
            // okay, we have a logical operator. we need to understand which
            // operands are associated with this operator.  Operands are determined
            // by level check - operands have higher levels than the operators
            // that they belong to.
            boolean done = false;
            // Peek at the next entry's level by stepping forward and then back; only the recursive
            // call consumes it. For example, levels [0 OR, 1 AND, 2 EQ, 2 EQ, 1 EQ] build
            // OR(AND(EQ, EQ), EQ), and the next level-0 entry ends the OR.
            while (iter.hasNext() && !done) {
                HashMap<String, String> nextOperator = iter.next();
                int nextLevel = Integer.valueOf(nextOperator.get(ProfileConstant.LEVEL.getValue()));
                iter.previous();
                if (nextLevel > level) {
                    // if we are at a higher level, we are going to keep executing
                    ((LogicalOperator) newOperator).addOperand(createSelectionCriteria(iter));
                } else {
                    done = true;
                }
            }
        } else {
            // Any operation name other than AND, OR or EQUALS is read as NOT_EQUALS.
            Operation compareOperation = Operation.EQUALS.toString().equals(opName)
                ? Operation.EQUALS : Operation.NOT_EQUALS;

            // we have a compare operator. 
            String metadataName = operation.get(ProfileConstant.METADATA_NAME.getValue());
            String compareValue = operation.get(ProfileConstant.COMAPARE_VALUE.getValue());

            // The value may be a party name,
            // we need to convert that into a party ID
            if (metadataName.equals("SenderPartyId") || metadataName.equals("ReceiverPartyId")) {
                compareValue = ProfileCollaborationTreeHelper.fixCompareValueSenderOrReceiverPartyId(compareValue);
            }

            newOperator = new CompareOperator(compareOperation,
                    new MetadataOperand(metadataName), 
                    new ValueOperand(compareValue), caseInsensitiveMetadata.contains(metadataName));
        }

        return newOperator;
    }

    /**
     * Utility method.  Converts a selection criteria element to a list
     * of appropriately populated maps.
     * 
     * @param selectionCriteria
     *            The selection criteria to convert.
     */
    @SuppressWarnings("unchecked")
    protected static List<HashMap<String, String>> putSelectionCriteriaInList(Element selectionCriteria) {

        // get all of the operation tags
        List<Element> operationElements = selectionCriteria.elements(ProfileConstant.OPERATION.getValue());

        // create a list to hold all the HashSets
        ArrayList<HashMap<String, String>> operations = new ArrayList<HashMap<String, String>>();

        // loop through the operation nodes, 
        for (Element operationElement : operationElements) {

            // store the attributes in an hashmap
            HashMap<String, String> operation = new HashMap<String, String>();
            // Attributes absent from the element are stored as null values. The ID entry is not
            // read back when the tree is rebuilt.
            operation.put(ProfileConstant.ID.getValue(), operationElement.attributeValue(ProfileConstant.ID.getValue()));
            operation.put(ProfileConstant.OPERATION_NAME.getValue(), operationElement.attributeValue(ProfileConstant.OPERATION_NAME.getValue()));
            operation.put(ProfileConstant.METADATA_NAME.getValue(), operationElement.attributeValue(ProfileConstant.METADATA_NAME.getValue()));
            operation.put(ProfileConstant.COMAPARE_VALUE.getValue(), operationElement.attributeValue(ProfileConstant.COMAPARE_VALUE.getValue()));
            operation.put(ProfileConstant.LEVEL.getValue(), operationElement.attributeValue(ProfileConstant.LEVEL.getValue()));

            // add it to our list of hashsets
            operations.add(operation);
        }

        return operations;
    }

    /**
     * Retrieves a party by party name, then returns the party id of that party.
     */
    private static String fixCompareValueSenderOrReceiverPartyId(String compareValue) {
        // If the party is unknown or the lookup fails, the value is logged and returned unchanged,
        // as the name.
        try {
            Party party = PartyManagerFactory.getPartyManager().getPartyByName(compareValue);
            if (party != null) {
               compareValue = party.getId().toString();
            } else {
               logger.warn("Unable to set Selection Criteria.  Could not retrieve party: " + compareValue);
            }
        } catch (PartyManagerException pme) {
            logger.error("Unable to set Selection Criteria.  Could not retrieve party:" + compareValue, pme);
        }  

        return compareValue;
    }

    /**
     * Converts the building blocks element into the appropriate Map.
     */
    public static Map<BuildingBlockType, Object> putBuildingBlocksInMap(Element theOverride, String partyId)
       throws InvalidMetadataOverrideException {

        Map<BuildingBlockType, Object> buildingBlockMap = new HashMap<BuildingBlockType, Object>();

        // retrieve the building block list from this override
        Element buildingBlocks = theOverride.element(ProfileConstant.BUILDING_BLOCKS.getValue());

        if (buildingBlocks != null) {

            // loop through the building blocks
            for (Element buildingBlock : (List<Element>) buildingBlocks.elements(ProfileConstant.BUILDING_BLOCK.getValue())) {

                // get the type and value
                String type = buildingBlock.attributeValue(ProfileConstant.TYPE.getValue());
                String value = buildingBlock.attributeValue(ProfileConstant.VALUE.getValue());

                // for an exchange point, the building block value is an exchange point name
                boolean found = !BuildingBlockType.ExchangePoint.toString().equals(type);
                if (found) {
                    buildingBlockMap.put(BuildingBlockType.getInstance(type), value);
                }
                if (BuildingBlockType.ExchangePoint.toString().equals(type)) {

                    // get the exchange point from the partner business protocols
                    try {
                        // Export wrote exchange point IDs as friendly names. They are resolved
                        // here against the partner's business protocols by exact name, and the
                        // first match wins.
                        Party partner = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
                        LOOP: for (BusinessProtocol bp : partner.getBusinessProtocols()) {
                            ExchangePoint ep = bp.getExchangePoint();
                            if (ep.getFriendlyName().equals(value)) {
                                buildingBlockMap.put(BuildingBlockType.getInstance(type), ep.getIdAsString());
                                found = true;
                                break LOOP;
                            }
                        }
                    } catch (PartyManagerException pme) {
                        // A lookup failure leaves found false, so the override is rejected below.
                        logger.warn("Error importing metadata override for exchange point named:" + value, pme);
                    }
                }

                // if the exchange point was not found, reject the override
                if (!found) {
                    String warnMsg = "Could not find exchange point named [" + value
                                   + "]";
                    logger.warn(warnMsg);
                    // One unresolved building block rejects the whole override.
                    throw new InvalidMetadataOverrideException(warnMsg);
                }
            }
        }

        return buildingBlockMap;
    }

    /**
     * Adds the building blocks of a metadata override to the override element.
     * Exchange point ids are written out as exchange point names.
     * 
     * @param util
     *            The import/export utility used to create elements.
     * @param buildingBlocks
     *            The building block types mapped to their values.
     * @param overrideElement
     *            The override element to add the building blocks to.
     */
    protected static void addBuildingBlocks(ProfileIoUtil util, Map buildingBlocks, Element overrideElement) {

        // An empty map writes nothing, not even the BUILDING_BLOCKS element.
        if (buildingBlocks.size() <= 0) {
            return;
        }

        // create the building blocks element
        Element buildingBlocksElement = util.createCRElement(ProfileConstant.BUILDING_BLOCKS);
        overrideElement.add(buildingBlocksElement);

        // The map is raw, and its keys and values are taken to be Strings. Other types fail with a
        // ClassCastException.
        Iterator<Map.Entry<String, String>> iter = buildingBlocks.entrySet().iterator();

        // loop through the individual building blocks
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String blockType = entry.getKey();
            String blockValue = entry.getValue();

            // if this is an exchange point, we have to write out the exchange point name
            if (BuildingBlockType.ExchangePoint.toString().equals(blockType)) {
                try {
                    ExchangePointManager epm = ExchangePointManager.getInstance();
                    ExchangePoint ep = epm.getExchangePoint(blockValue);
                    if (ep == null) {
                        throw new ExchangePointManagerException("Could not retrieve exchange point with id: " + blockValue);
                    }
                    blockValue = ep.getFriendlyName();
                } catch (ExchangePointManagerException epme) {
                    logger.warn("Error exporting metadata override building block type("
                            + blockType + ") value(" + blockValue + ")", epme);
                    // A block whose exchange point cannot be resolved is left out, while the
                    // others are still written.
                    continue;
                }                
            }

            // create the node and fill it with the type and value
            Element buildingBlockElement = util.createCRElement(ProfileConstant.BUILDING_BLOCK);
            buildingBlockElement.addAttribute(ProfileConstant.TYPE.getValue(), blockType);
            buildingBlockElement.addAttribute(ProfileConstant.VALUE.getValue(), blockValue);

            // add it to the list.
            buildingBlocksElement.add(buildingBlockElement);
        }
    }

    /**
     * Writes the selection criteria as operation elements into the selection
     * criteria element. Logical operators are written first, followed by their
     * operands one level deeper.
     * 
     * @param util
     *            The import/export utility used to create elements.
     * @param selectionCriteria
     *            The selection criteria to write.
     * @param id
     *            The id of this operation.
     * @param level
     *            The level of this operator
     * @param scElement
     *            The selection criteria element to add the operations to.
     */
    protected static void addSelectionCriteria(ProfileIoUtil util,
            SelectionCriteria selectionCriteria, Integer id, int level,
            Element scElement) {

        // if it's an instance of LogicalOperator, we need to
        // a) add this element, and
        // b) traverse it's operands. if no operands, that means we are done.
        if (selectionCriteria instanceof LogicalOperator) {
            LogicalOperator logicalOperator = (LogicalOperator) selectionCriteria;

            String operationName = logicalOperator.getConjunctor().toString();

            // create the operator element, fill it up with attributes
            Element operationElement = util
                    .createCopElement(ProfileConstant.OPERATION);
            // The operator takes this id, and its operands follow with the next ids at level + 1.
            // For example, AND over two compares writes ids 1, 2 and 3 at levels 0, 1 and 1.
            // Import rebuilds nesting from LEVEL alone.
            operationElement.addAttribute(ProfileConstant.ID.getValue(),
                    String.valueOf(id++));
            operationElement.addAttribute(
                    ProfileConstant.OPERATION_NAME.getValue(), operationName);
            operationElement.addAttribute(ProfileConstant.LEVEL.getValue(),
                    String.valueOf(level));

            // add it to the sc element
            scElement.add(operationElement);

            // now traverse it's children, incrementing the ID and level so that
            // we know who they belong to
            for (int i = 0; i < logicalOperator.getOperandCount(); i++) {
                SelectionCriteria operand = logicalOperator.getOperand(i);
                ProfileCollaborationTreeHelper.addSelectionCriteria(util, operand,
                        id++, level + 1, scElement);
            }
        } else if (selectionCriteria instanceof CompareOperator) {

            CompareOperator compareOperator = (CompareOperator) selectionCriteria;
            String operationName = compareOperator.getOperation().toString();
            String metadataName = null;
            String compareValue = null;

            // Get the metadata name
            if (compareOperator.getOperandA() instanceof MetadataOperand) {
                metadataName = ((MetadataOperand)compareOperator.getOperandA()).getMetadataName();
            } else if (compareOperator.getOperandB() instanceof MetadataOperand) {
                metadataName = ((MetadataOperand)compareOperator.getOperandB()).getMetadataName();
            }
            
            // Get the compare value
            if (compareOperator.getOperandA() instanceof ValueOperand) {
                compareValue = ((ValueOperand)compareOperator.getOperandA()).getValue();
            } else if (compareOperator.getOperandB() instanceof ValueOperand) {
                compareValue = ((ValueOperand)compareOperator.getOperandB()).getValue();
            }

            // If this is a sender or receiver party ID, then convert the
            // compare value to a name.
            if (metadataName != null && (metadataName.equals("SenderPartyId") || metadataName.equals("ReceiverPartyId"))) {
                try {
                    Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(compareValue));
                    if (party == null) {
                        logger.warn("Unable to build selection criteria. "
                                + "Could not find party with id: " + compareValue);
                        // An operand naming an unknown party is left out of the output entirely.
                        return;
                    }
                    
                    // We always export party names in the compare value,  the
                    // importer can convert it to an id as needed if the importing
                    // endpoint is using ids.  This prevents us from having to 
                    // determine if the compare value belongs to a party we will actually
                    // be importing. 
                    compareValue = party.getPartyName();
                    
                } catch (PartyManagerException pme) {
                    // On a lookup error, the party ID is written unchanged.
                    logger.warn("Unable to build selection criteria. "
                            + "Could not find party with id: " + compareValue, pme); 
                }
            }

            // then, create the operator element, fill it up with attributes
            Element operationElement = util.createCopElement(ProfileConstant.OPERATION);
            operationElement.addAttribute(ProfileConstant.ID.getValue(), String.valueOf(id));
            operationElement.addAttribute(ProfileConstant.OPERATION_NAME.getValue(), operationName);
            operationElement.addAttribute(ProfileConstant.METADATA_NAME.getValue(), metadataName);
            operationElement.addAttribute(ProfileConstant.COMAPARE_VALUE.getValue(), compareValue);
            operationElement.addAttribute(ProfileConstant.LEVEL.getValue(), String.valueOf(level));

            // add it to the sc element
            scElement.add(operationElement);
        }
    }
}
