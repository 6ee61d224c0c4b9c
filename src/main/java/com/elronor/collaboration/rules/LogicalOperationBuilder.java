/*
 * Converts between the parallel string arrays of a rule form and CompareOperator criteria, in both
 * directions. Each row of metadata key, value type, value, value metadata key and operator becomes
 * a CompareOperator whose left side is a metadata operand, and rows are collected into a
 * LogicalOperator. Party ids are stored as ids but exchanged by party name: createCompareOperator
 * looks a name up and exportCompareOperator looks the id up, both through the party manager.
 * exportCompareOperator returns the five fields in the order buildCriteria takes them.
 */
package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

import org.apache.log4j.Logger;

/**
 * Builds the selection criteria used in Rules
 */
public class LogicalOperationBuilder
{
   public static final Logger logger = Logger.getLogger(LogicalOperationBuilder.class);

   /**
    * Used to build up and create a single criteria to be used in creating a Rule
    *
    * @param p_metadataKey String
    * @param p_operandType String
    * @param p_operandValue String
    * @param p_operandMetadataKey String
    * @param p_operatorValue String
    *
    * @return SelectionCriteria
    */
   public static SelectionCriteria buildCriteria(String p_metadataKey, String p_operandType,
                                                 String p_operandValue, String p_operandMetadataKey, String p_operatorValue)
   {
      // A single criteria is returned as a bare CompareOperator, not wrapped in a LogicalOperator.
      return createCompareOperator(p_metadataKey, p_operandType, p_operandValue, p_operandMetadataKey, p_operatorValue);
   }

   /**
    * Used to build up a logical operator which are several SelectionCriteria to be used in creating a Rule
    *
    * @param p_metadataKey String[]
    * @param p_operandType String[]
    * @param p_operandValue String[]
    * @param p_operandMetadataKey String[]
    * @param p_operatorValue String[]
    *
    * @return LogicalOperator, or null if no criteria were built
    */
   public static LogicalOperator buildCriteria(String[] p_metadataKey, String[] p_operandType,
                                               String[] p_operandValue, String[] p_operandMetadataKey, String[] p_operatorValue)
   {
      LogicalOperator lo = null;
      // A null key array gives null; the other arrays are read with the same index, so each must
      // be at least as long as the key array.
      if (p_metadataKey != null)
      {
         lo = new LogicalOperator();
         for (int x = 0; x < p_metadataKey.length; x++)
         {
            // Rows with a null or empty key are skipped, but their slots in the other arrays are
            // still used up by the index.
            if (p_metadataKey[x] != null && p_metadataKey[x].length() != 0) // avoid empty key
            {
               lo.addOperand(createCompareOperator(p_metadataKey[x], p_operandType[x], p_operandValue[x],
                                                   p_operandMetadataKey[x], p_operatorValue[x]));
            }
         }
         // For keys {"", null} nothing is added, so null is returned rather than an empty
         // operator.
         if (lo.getOperandCount() == 0)
         {
            lo = null;
         }
      }
      return lo;
   }

   /**
    * Used to modify and update the criteria in an existing Rule.
    *
    * @param p_existingOperator LogicalOperator
    * @param p_metadataKeys String[]
    * @param p_operandTypes String[]
    * @param p_operandValues String[]
    * @param p_operandMetadataKeys String[]
    * @param p_operatorValues String[]
    *
    * @return LogicalOperator, or null if it has no criteria
    */
   public static LogicalOperator modifyCriteria(LogicalOperator p_existingOperator,
                                                String[] p_metadataKeys, String[] p_operandTypes, String[] p_operandValues,
                                                String[] p_operandMetadataKeys, String[] p_operatorValues)
   {
      // p_existingOperator must not be null, and each of its operands must be a CompareOperator
      // whose left side is a MetadataOperand, or the casts fail. Only the metadata name is kept
      // from each one; the rest comes from the arrays at the same index.
      LogicalOperator newLo = new LogicalOperator();
      int i;
      for (i = 0; i < p_existingOperator.getOperandCount(); i++)
      {
         CompareOperator criteria =
            (CompareOperator) p_existingOperator.getOperand(i);
         newLo.addOperand(
            createCompareOperator(
               ((MetadataOperand) criteria.getOperandA()).getMetadataName(), p_operandTypes[i], p_operandValues[i],
               p_operandMetadataKeys[i], p_operatorValues[i]));
      }
      // i continues from the existing count, so new rows read the arrays after the existing rows:
      // with 2 existing operands and one new key, that key (index 0) is paired with index 2 of the
      // other arrays.
      if (p_metadataKeys != null)
      {
         for (int j = 0; j < p_metadataKeys.length; j++)
         {
            newLo.addOperand(
               createCompareOperator(
                  p_metadataKeys[j], p_operandTypes[i], p_operandValues[i], p_operandMetadataKeys[i], p_operatorValues[i]));
            i++;
         }
      }
      if (newLo.getOperandCount() == 0)
      {
         newLo = null;
      }
      return newLo;
   }

   /**
    * Creates a CompareOperator from the given data
    *
    * @param p_metadataId String
    * @param p_valueType String
    * @param p_value String
    * @param p_valueMetadataId String
    * @param p_operator String
    *
    * @return CompareOperator
    */
   private static CompareOperator createCompareOperator(String p_metadataId,
                                                        String p_valueType, String p_value, String p_valueMetadataId, String p_operator)
   {
      // The left side is always the metadata key; EQUALS is the default and stays in place for the
      // four special operators.
      MetadataOperand opA = new MetadataOperand(p_metadataId);
      Operation oper = Operation.EQUALS;
      Operand opB = null;

      // sniff out the special check operators and handle
      if (isOperatorExists(p_operator))
      {
         // The special operators map to fixed ValueOperand constants, and the value type and value
         // are ignored for them.
         opB = ValueOperand.ANY;
      }
      else if (isOperatorNotExists(p_operator))
      {
         opB = ValueOperand.NONE;
      }
      else if (isOperatorTrue(p_operator))
      {
         opB = ValueOperand.TRUE;
      }
      else if (isOperatorFalse(p_operator))
      {
         opB = ValueOperand.FALSE;
      }
      else // normal operators
      {
         // Only for a non-blank value under ReceiverPartyId or SenderPartyId; if no party is found
         // or the lookup fails, the value stays as given.
         String partyId = null;
         // party ids are given by party name; store the id instead
         if (!StringUtil.isNullEmptyOrBlank(p_value) &&
             ("ReceiverPartyId".equals(p_metadataId) || "SenderPartyId".equals(p_metadataId)))
         {
            try
            {
               Party party = PartyManagerFactory.getPartyManager().getPartyByName(p_value);
               if (party != null)
               {
                  partyId = party.getId().toString();
                  p_value = partyId;
               }
            }
            catch (PartyManagerException pme)
            {
               // ignore
               if (logger.isDebugEnabled())
               {
                  logger.debug("no Party found using name [" + p_value + "]");
               }
            }
         }
         // Matched ignoring case; any other value type, including null, makes a metadata operand
         // from p_valueMetadataId.
         if ("Constant".equalsIgnoreCase(p_valueType))
         {
            opB = new ValueOperand(p_value);
         }
         else // "Metadata"
         {
            opB = new MetadataOperand(p_valueMetadataId);
         }

         // Operator text that is not recognized gives EQUALS.
         oper = getOperator(p_operator);
      }
      CompareOperator result = new CompareOperator(oper, opA, opB);

      if (logger.isDebugEnabled())
      {
         logger.debug("created CompareOperator: " + result);
      }
      return result;
   }

   /**
    * Exports data from a given CompareOperator.
    *
    * @param p_op CompareOperator
    *
    * @return String[]
    */
   public static String[] exportCompareOperator(CompareOperator p_op)
   {
      // Operand A must be a MetadataOperand, as createCompareOperator builds it.
      String metadataId = ((MetadataOperand) p_op.getOperandA()).getMetadataName();
      String valueType = "";
      String value = "";
      String valueMetadataId = "";
      String operator = null;

      Operand operandB = p_op.getOperandB();
      // The special constants only set the operator and leave valueType empty; for example, ANY
      // exports as {key, "Constant", "", "", exists text}.
      if (operandB.equals(ValueOperand.ANY))
      {
         operator = MetadataOperator.EXISTS.getValue();
      }
      else if (operandB.equals(ValueOperand.NONE))
      {
         operator = MetadataOperator.NOT_EXISTS.getValue();
      }
      else if (operandB.equals(ValueOperand.TRUE))
      {
         operator = MetadataOperator.TRUE.getValue();
      }
      else if (operandB.equals(ValueOperand.FALSE))
      {
         operator = MetadataOperator.FALSE.getValue();
      }
      else // normal values
      {
         if (operandB instanceof ValueOperand)
         {
            valueType = "Constant";
            if (((ValueOperand) operandB).equals(ValueOperand.ANY))
            {
               operator = MetadataOperator.EXISTS.getValue();
            }
            else if (((ValueOperand) operandB).equals(ValueOperand.NONE))
            {
               operator = MetadataOperator.NOT_EXISTS.getValue();
            }
            else if (((ValueOperand) operandB).equals(ValueOperand.TRUE))
            {
               operator = MetadataOperator.TRUE.getValue();
            }
            else if (((ValueOperand) operandB).equals(ValueOperand.FALSE))
            {
               operator = MetadataOperator.FALSE.getValue();
            }
            else // Constant
            {
               value = ((ValueOperand) operandB).getValue();
            }
         }
         else if (operandB instanceof MetadataOperand)
         {
            valueType = "Metadata";
            valueMetadataId = ((MetadataOperand) operandB).getMetadataName();
         }
         // For an ordinary operand, the operator text comes from the Operation's toString.
         if (operator == null)
         {
            operator = p_op.getOperation().toString();
         }
      }

      // The special-constant rows, and operands that are neither ValueOperand nor MetadataOperand,
      // are reported as Constant.
      if (StringUtil.isNullEmptyOrBlank(valueType)) // if not set
      {
         valueType = "Constant";
      }

      String partyName = null;
      // party ids are exported as the party name
      if (!StringUtil.isNullEmptyOrBlank(value) &&
          ("ReceiverPartyId".equals(metadataId) || "SenderPartyId".equals(metadataId)))
      {
         try
         {
            Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(value));
            if (party != null)
            {
               partyName = party.getPartyName();
               value = partyName;
            }
         }
         catch (PartyManagerException pme)
         {
            // ignore
            if (logger.isDebugEnabled())
            {
               logger.debug("no Party found using id [" + value + "]");
            }
         }
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("given opA [" + p_op.getOperandA() + "], operation [" + p_op.getOperation() + "], opB [" + p_op.getOperandB() + "] becomes...");
         logger.debug("  metadataId [" + metadataId + "]");
         logger.debug("  operator [" + operator + "]");
         logger.debug("  valueType [" + valueType + "]");
         logger.debug("  value [" + value + "]");
         logger.debug("  valueMetadataId [" + valueMetadataId + "]");
      }
      // The order matches the parameters of buildCriteria, so the result can be passed back in.
      return new String[] {metadataId, valueType, value, valueMetadataId, operator};
   }

   /**
    * Matching is exact and case-sensitive, so "Contains" or "=" fall through to EQUALS. p_operator
    * must not be null, because equals is called on it.
    */
   private static Operation getOperator(String p_operator)
   {
      Operation operator;
      if (p_operator.equals("!="))
      {
         operator = Operation.NOT_EQUALS;
      }
      else if (p_operator.equals(">"))
      {
         operator = Operation.GREATER_THAN;
      }
      else if (p_operator.equals("<"))
      {
         operator = Operation.LESS_THAN;
      }
      else if (p_operator.equals(">="))
      {
         operator = Operation.GREATER_THAN_EQUALS;
      }
      else if (p_operator.equals("<="))
      {
         operator = Operation.LESS_THAN_EQUALS;
      }
      else if (p_operator.equals("starts with"))
      {
         operator = Operation.STARTS_WITH;
      }
      else if (p_operator.equals("ends with"))
      {
         operator = Operation.ENDS_WITH;
      }
      else if (p_operator.equals("contains"))
      {
         operator = Operation.CONTAINS;
      }
      else // all others are EQUALS
      {
         operator = Operation.EQUALS;
      }
      return operator;
   }

   private static boolean isOperatorExists(String p_operator)
   {
      // p_operator must not be null; createCompareOperator calls this first, so a null operator
      // throws NullPointerException there.
      return p_operator.equals(MetadataOperator.EXISTS.getValue());
   }

   private static boolean isOperatorNotExists(String p_operator)
   {
      return p_operator.equals(MetadataOperator.NOT_EXISTS.getValue());
   }

   private static boolean isOperatorTrue(String p_operator)
   {
      return p_operator.equals(MetadataOperator.TRUE.getValue());
   }

   private static boolean isOperatorFalse(String p_operator)
   {
      return p_operator.equals(MetadataOperator.FALSE.getValue());
   }
}
