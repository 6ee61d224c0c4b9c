package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;

public class MetadataOperand extends Operand
{
   private String name = null;

   /**
    * The name is set by the constructor and set again by copyInto.
    */
   public Object copy()
   {
      Object theCopy = new MetadataOperand(name);
      copyInto(theCopy);
      return theCopy;
   }
   
   /**
    * A null target is ignored, and any other type throws ClassCastException.
    */
   public void copyInto(Object theCopy)
   {
      if (theCopy == null)
      {
         return;
      }
      
      MetadataOperand m = (MetadataOperand) theCopy;

      m.name = this.name;
   }
   
   /**
    * Constructor.
    * 
    * @param metadataName The name of the metadata.
    */   
   public MetadataOperand(String metadataName)
   {
      this.name = metadataName;
   }
   
   /**
    * Sets the metadata name.
    * 
    * @param metadataName The name of the metadata.
    */   
   public void setMetadataName(String metadataName)
   {
      this.name = metadataName;
   }
   
   /**
    * Get the metadata name.
    * 
    * @return The name of the metadata.
    */   
   public String getMetadataName()
   {
      return this.name;
   }
   
   /**
    * Returns null when the message is null, or whatever getMetadata yields for the name.
    */
   public String getValue(Message m)
   {
      String value = null;
      if (m != null)
      {
         value = m.getMetadata(this.name);
      }
      
      return value;
   }
   
   /**
    * Returns the instance in String form.
    * 
    * @return The instance in String form.
    */
   public String toString() 
   {
       return ":" + this.name;  
   }

   /**
    * Differs from toString by the leading "1", so the two forms must not be swapped.
    */
   public String toPersistentForm()
   {
      return "1:" + this.name;
   }

}
