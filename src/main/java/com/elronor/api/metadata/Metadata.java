package com.elronor.api.metadata;

import java.io.Serializable;

/**
 * Metadata is a base interface for managing sets of MetaDataItems.
 * In general, the same Metadata operations should apply across
 * Delivery Envelopes, it's Payloads, and the a message Endpoint.
 */
public interface Metadata extends Serializable, Cloneable {

    /**
     * @return the metadata element (if found) Search is done through Metadata Adjunct if needed.
     */
    public MetadataItem getMetadataItem(String name);

    /**
     * @return the metadata element (if found) Search is done through Metadata Adjunct if needed.
     * If the MetadataItem does not exist with the specifed name, then a unique item is returned
     * with the specificed defaultValue.
     */
    public MetadataItem getMetadataItem(String name, String defaultValue);

    /**
     * Replaces, if present, any MetadataItem with the same name as the argument.
     * This operation will return an return or throw an Exception if the Metadata set is
     * configured to disallow additions.
     * 
     * @param item is the MetadataItem to add
     * @throws IllegalArgumentException if this method does not support a argument element with
     *         the supplied name, matching the name to another element name defined in the
     *         name interface.
     * @returns The MetadataItem previously bound in the target Metadata collection. null otherwise.
     */
    public MetadataItem setMetadataItem(MetadataItem item) throws IllegalArgumentException;

    /**
     * removes the MetadataItem in with the specified name.
     * 
     * @return null if the name is not found, the object otherwise.
     */
    public MetadataItem removeMetadataItem(String name);

    /**
     * Appends the adjunct at the end of the adjunct chain.
     * @param adjunct
     */
    public void addAdjunct(Metadata adjunct);

    /**
     * Set a complete Metadata object to serve as an Adjunct to this object.
     * Will be searched, but the elements are not copied into this metadata element.
     * @param adjunct the Metadata to find in Adjunct search.  null to remove.
     * @return the previous Adjunct
     */
    public Metadata setAdjunct(Metadata adjunct);

    /**
     * Returns only the direct adjunct. Reaching the end of the chain means calling this on each
     * link, as MetadataBag.addAdjunct does.
     */
    public Metadata getAdjunct();
    
    /**
     * Detaches only the direct adjunct. Links beyond it stay attached to the returned object.
     */
    public Metadata removeAdjunct();

    /**
     * 
     * @return true if getAdjunct() != null
     */
    public boolean hasAdjunct();

    /**
     * return all the MetadataItems in this Metadata.
     * 
     * @return MetaDataItems in a MetaDataItem array.  May return arrays of size zero.
     */
    public MetadataItem[] getMetadataItems();
    
    /**
     * Returns all the possible valid metadata element names, or null if there are no constraints.
     * These may or may not in the current metadata collection. 
     * Note, that this API does not have any way of enforcing this.
     * manual validation should do a arrays comparison, and may included inherited
     * classes:
     * <PRE><CODE>public boolean isValidName(String name) { 
     *      String[] validNames = metadata.getValidMetadataItemNames();
     *      for(int i=validNames.length;i-->0;) {
     *          if (validNames[i].equals(name))
     *              return true;
     *      }
     *      return false;
     * }
     * </CODE></PRE>
     * <P>
     * Note: an implementation should attempt to encapsulate the validation
     * test in one or more overridable method so that derived/implementing, classes
     * need to override require to change what is generally defined validation
     * criteria.
     */
    public String[] getValidMetadataItemNames();


    /**
     * Removes this set's own items. The adjunct stays attached and keeps its items.
     */
    public void clearMetadataItems();
    
    /**
     * In MetadataBag this drops the items and the adjunct link, but leaves the adjunct's own
     * contents untouched.
     */
    public void clearAll();
    
    /**
     * @return Metadata size, this DOES NOT include the size of the Adjunct.
     * @see #deepSize()
     */
    public int size(); 
    
    /**
     * In MetadataBag this adds only the direct adjunct's size(). For a chain A, B, C it counts A
     * and B, and names present in both are counted twice.
     */
    public int deepSize();
    
    /**
     * In MetadataBag an empty set with a non-empty adjunct is not empty.
     */
    public boolean isEmpty();
    
    
    /**
     * copies element from the argument.
     * This operation may, but does not have to, clear the current Adjunct.
     * @return the number of elements copied, and was added to this Metadata set.
     * This, as a side effect, is the number overwritten.  Note, the number of elements
     * copies may differ from the number added, if there were element names not recognized
     * by this implementation.
     */
    public int copyFrom(Metadata source);

    /**
     * MetadataBag creates the copy through the no-arg constructor, so implementing classes need an
     * accessible one.
     */
    public Object clone() throws CloneNotSupportedException;
    
    
}
