/*
 * Defines a fixed set of comparison operators for metadata values, each with a key-like name and a
 * short symbolic value. Arrays group the operators that suit string, number, id, boolean and
 * richer string values. A static map from each operator's value to display text backs getI18nName,
 * which returns its input unchanged when no entry exists. The constructor is private, so no other
 * code can create operators beyond the thirteen constants, and they can be compared by identity.
 */
package com.elronor.collaboration.rules;

import java.util.HashMap;
import java.util.Map;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_MUTABLE_ARRAY", justification = "Nobody is going to maliciously change the contents of any arrays in this class.")
public class MetadataOperator
{
   public static final MetadataOperator EQUALS = 
      new MetadataOperator("operator.Equal", "==");
   public static final MetadataOperator NOT_EQUALS = 
      new MetadataOperator("operator.NotEqual", "!=");
   public static final MetadataOperator GREATER_THAN = 
      new MetadataOperator("operator.GreaterThan", ">");
   public static final MetadataOperator LESS_THAN = 
      new MetadataOperator("operator.LessThan", "<");
   public static final MetadataOperator GREATER_THAN_OR_EQUALS = 
      new MetadataOperator("operator.GreaterThanOrEqual", ">=");
   public static final MetadataOperator LESS_THAN_OR_EQUALS = 
      new MetadataOperator("operator.LessThanOrEqual", "<=");
   public static final MetadataOperator EXISTS = 
      new MetadataOperator("operator.Exists", "Exist");
   public static final MetadataOperator NOT_EXISTS = 
      new MetadataOperator("operator.DoesntExist", "NotExist");
   public static final MetadataOperator TRUE = 
      new MetadataOperator("operator.True", "True");
   public static final MetadataOperator FALSE = 
      new MetadataOperator("operator.False", "False");
   public static final MetadataOperator STARTS_WITH = 
      new MetadataOperator("operator.StartsWith", "starts with");
   public static final MetadataOperator ENDS_WITH = 
      new MetadataOperator("operator.EndsWith", "ends with");
   public static final MetadataOperator CONTAINS = 
      new MetadataOperator("operator.Contains", "contains");
   
   /**
    * Each array lists the operators offered for one kind of value; EQUALS and NOT_EQUALS appear in
    * every array except BOOLEAN_OPERATORS.
    */
   public static final MetadataOperator[] STRING_OPERATORS =
   {
      EQUALS,
      NOT_EQUALS,
   };
   
   public static final MetadataOperator[] NUMBER_OPERATORS =
   {
      EQUALS,
      NOT_EQUALS,
      GREATER_THAN,
      LESS_THAN,
      GREATER_THAN_OR_EQUALS,
      LESS_THAN_OR_EQUALS,
   };
   
   public static final MetadataOperator[] ID_OPERATORS =
   {
      EXISTS,
      NOT_EXISTS,
      EQUALS,
      NOT_EQUALS,
   };
   
   public static final MetadataOperator[] BOOLEAN_OPERATORS =
   {
      TRUE,
      FALSE,
   };
   
   public static final MetadataOperator[] ENHANCED_STRING_OPERATORS =
   {
      EQUALS,
      NOT_EQUALS,
      STARTS_WITH,
      ENDS_WITH,
      CONTAINS,
   };
   
   /**
    * Keyed by operator value, not name. It must be declared before the static block below, which
    * fills it during class initialization.
    */
   private static Map i18nNames = new HashMap();
   private String name;
   private String value;
   
   static
   {
      // Display text differs from the value for EQUALS ("==" becomes "="), EXISTS, NOT_EXISTS,
      // TRUE and FALSE; the remaining operators map to text equal to their values.
      i18nNames.put(EQUALS.getValue(), "=");
      i18nNames.put(NOT_EQUALS.getValue(), "!=");
      i18nNames.put(GREATER_THAN.getValue(), ">");
      i18nNames.put(LESS_THAN.getValue(), "<");
      i18nNames.put(GREATER_THAN_OR_EQUALS.getValue(), ">=");
      i18nNames.put(LESS_THAN_OR_EQUALS.getValue(), "<=");
      i18nNames.put(EXISTS.getValue(), "exists");
      i18nNames.put(NOT_EXISTS.getValue(), "does not exist");
      i18nNames.put(TRUE.getValue(), "true");
      i18nNames.put(FALSE.getValue(), "false");
      i18nNames.put(STARTS_WITH.getValue(), "starts with");
      i18nNames.put(ENDS_WITH.getValue(), "ends with");
      i18nNames.put(CONTAINS.getValue(), "contains");
   }
   
   /**
    * Constructor.
    * 
    * @param name The name of MetadataOperator
    * @param value The value of MetadataOperator
    */
   private MetadataOperator(String name, String value)
   {
      this.name = name;
      this.value = value;
   }
   
   /**
    * Returns the name of MetadataOperator
    * @return The name of MetadataOperator
    */
   public String getName()
   {
      return this.name;
   }

   public static String getI18nName(String s)
   {
      // Looks up by operator value: getI18nName("==") returns "=", an unknown string such as "~"
      // comes back unchanged, and null returns null.
      Object i18n = i18nNames.get(s);
      return (i18n == null) ? s : (String) i18n;
   }
   
   /**
    * Returns the value of MetadataOperator
    * @return The value of MetadataOperator
    */
   public String getValue()
   {
      return this.value;
   }
}
