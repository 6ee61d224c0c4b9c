package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * <p>
 * This class defines the population and parse methods for the Schema list (linked list of Schema elements)
 * </p>
 */
public class SchemaList
{
   private LinkedList<Schema> schemaList;
   private OMElement partInfoElement;

   /**
    * Use for population
    */
   public SchemaList()
   {
      schemaList = new LinkedList<Schema>();
   }

   /**
    * Use for parsing
    *
    * @param partInfoElement XML Element
    */
   public SchemaList(OMElement partInfoElement)
   {
      this.partInfoElement = partInfoElement;
   }

   /**
    * Return the linked list of schema elements
    *
    * @return Linked list
    */
   public LinkedList<Schema> getSchemaList()
   {
      // The empty list returned for a null field is not stored, so items added to it are lost; use
      // addSchema instead.
      return ((schemaList == null) ? new LinkedList<Schema>() : schemaList);
   }

   /**
    * Adds a Schema element
    *
    * @param partSchema Schema element to add
    */
   public void addSchema(Schema partSchema)
   {
      if (schemaList == null)
      {
         schemaList = new LinkedList<Schema>();
      }
      schemaList.add(partSchema);
   }

   /**
    * Returns true if the list does not have any schema elements. Null safe
    *
    * @return true if list is empty
    */
   public boolean isEmpty()
   {
      return ((schemaList == null) || (schemaList.size() == 0));
   }

   /**
    * Populates the list of schema elements
    *
    * @param partInfoElement Element to populate
    * @param om              OM Factory to use to create elements
    * @param eb              EbMS namespace to attach to elements
    */
   public void createSchemaElements(OMElement partInfoElement, OMFactory om, OMNamespace eb)
   {
      OMElement schemaElement;
      // Requires a list, either from the no-argument constructor or from an earlier addSchema.
      // Schemas without a location produce no child.
      for (Schema partSchema : schemaList)
      {
         schemaElement = partSchema.createSchemaElement(om, eb);
         if (schemaElement != null)
         {
            partInfoElement.addChild(schemaElement);
         }
      }
   }

   /**
    * Parses the list of ebMS Schema elements
    *
    * @param message original message
    * @throws AS4Exception thrown for any parsing errors
    */
   public void parse(Message message) throws AS4Exception
   {
      if (partInfoElement == null)
      {
         return;//nothing to look for
      }
      Iterator iterator = partInfoElement.getChildrenWithName(AS4Util.createEBMS30QName("Schema"));
      if (iterator.hasNext())
      {
         for (; iterator.hasNext();)
         {
            OMElement partSchemaElement = (OMElement) iterator.next();
            Schema schema = new Schema(partSchemaElement);
            // Schemas are added in document order. Parsing stops at the first Schema missing its
            // location, and the ones before it stay in the list.
            schema.parse(message);
            addSchema(schema);
         }
      }
   }

}
