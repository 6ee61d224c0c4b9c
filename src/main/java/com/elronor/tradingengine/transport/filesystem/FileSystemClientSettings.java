package com.elronor.tradingengine.transport.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds information used by the FileSystemClient, including
 * the local base directory and the metadata hierarchy.<br>
 */

public class FileSystemClientSettings {
    /**
     * Null until setBaseDirectory is called, and toString then prints "null".
     */
    private File baseDirectory;
    /**
     * Defaults: filenames preserved, duplicates overwritten, no append mode, no filtering.
     */
    private boolean preserveFilename = true;
    private boolean overwriteIfDuplicate = true;
    private boolean writeUsingAppendMode = false;
    private boolean filterOption = false;
    private boolean negativeFilterOption = false;
    /**
     * Null until set, and toString then prints it as "null".
     */
    private String filterConditions = null;
    /**
     * A raw list that is stored and handed out by reference, so changes made through the list
     * returned by the getter show in these settings. Setting it to null makes toString throw
     * NullPointerException.
     */
    private List metadataHierarchy = new ArrayList();
    /**
     * An empty string means no custom name. toString mentions a custom delivery filename only when
     * this is non-empty and preserveFilename is false.
     */
    private String userDefDeliveryFilename = "";
    /**
     * toString mentions a custom duplicate filename only when this is non-empty and
     * overwriteIfDuplicate is false.
     */
    private String userDefDuplicateFilename ="";
    /**
     * Returned by getSequenceCounterName until replaced. It is not included in toString.
     */
    private String sequenceCounterName = "UndefinedSequence";

    
    /** Return the current base directory.
     * @return a <code>File</code> denoting the base directory
     */
    public File getBaseDirectory() {
        return baseDirectory;
    }
    
    /** Set the base directory to <code>baseDirectory</code>.
     * @param baseDirectory a <code>String</code> specifing the new base directory.
     */
    public void setBaseDirectory(String baseDirectory) {
        // The string is wrapped as given, so a relative path stays relative to the working
        // directory. A null argument throws NullPointerException.
        this.baseDirectory = new File(baseDirectory);
    }
    
    /** Return the filter option.
     * @return true if the file system client will use filters,
     * false otherwise.
     */    
    public boolean shouldFilter() {
        return filterOption;
    }

    /** Enable or disable the filter option.
     * @param filterOption true if the file system client will use filters,
     * false otherwise.
     */       
    public void setFilterOption(boolean filterOption) {
        this.filterOption = filterOption;
    }
    
    /** Returns the filter conditions.
     * @return String representing filter conditions.
     */    
    public String getFilterConditions() {
        return filterConditions;
    }

    /** Set the filter conditions.
     * @param filterConditions the conditions
     * used to enforce the filter
     */       
    public void setFilterConditions(String filterConditions) {
        this.filterConditions = filterConditions;
    }
    
    /** Return the negative filter option.
     * @return true if the file system client will use the
     * negative values of filters, false otherwise.
     */    
    public boolean shouldNegativeFilter() {
        return negativeFilterOption;
    }

    /** Enable or disable the reverse filter.
     * @param negativeFilterOption true if the file system client will use the
     * negative values of filters, false otherwise
     */       
    public void setNegativeFilterOption(boolean negativeFilterOption) {
        this.negativeFilterOption = negativeFilterOption;
    }
    
    /**
     * Returns an indication of whether filenames should be preserved or not
     */
    public boolean preserveFilename() {
        return preserveFilename;
    }
    
    /**
     * Sets an indication of whether filenames should be preserved or not
     */
    public void setPreserveFilename(boolean preserveFilename) {
        this.preserveFilename = preserveFilename;
    }
    
    /**
     * Returns an indication of whether files should be overwithen if duplicated
     */
    public boolean overwriteIfDuplicate() {
        return overwriteIfDuplicate;
    }
    
    /**
     * Sets an indication of whether files should be overwriten if duplicated
     */
    public void setOverwriteIfDuplicate(boolean overwriteIfDuplicate) {
        this.overwriteIfDuplicate = overwriteIfDuplicate;
    }
    
    /**
     * Returns an indication of whether to write to duplicate files using
     * using append mode.
     */
    public boolean useAppendMode() {
        return writeUsingAppendMode;
    }
    
    /**
     * Sets an indication of whether to write to duplicate files using append mode.
     */
    public void setUseAppendMode(boolean useAppendMode) {
        // Stores into writeUsingAppendMode. toString reports it only when it is true.
        this.writeUsingAppendMode = useAppendMode;
    }
       
    /**
     * Returns the user-defined delivery filename
     */
    public String getUserDefDeliveryFilename() {
        return userDefDeliveryFilename;
    }
    
    /**
     * Returns the user-defined duplicate filename
     */
    public String getUserDefDuplicateFilename() {
        return userDefDuplicateFilename;
    }
    
    /**
     * Sets the user-defined delivery filename
     */
    public void setUserDefDeliveryFilename(String customFileBuilder) {
        this.userDefDeliveryFilename = customFileBuilder;
    }
    
    /**
     * Sets the user-defined duplicate filename
     */
    public void setUserDefDuplicateFilename(String customFileBuilder) {
        this.userDefDuplicateFilename = customFileBuilder;
    }    
        
    /**
     *  Sets the default sequence counter name.
     */
    public void setSequenceCounterName(String sequenceCounterName) {
        this.sequenceCounterName = sequenceCounterName;
    }
    
    /**
     *  Returns the default sequence counter name.
     */
    public String getSequenceCounterName() {
        return this.sequenceCounterName;
    }
    
    /** Return the metadata hierarchy.
     * @return List representing the hierarchy
     */
    public List getMetadataHierarchy() {
        return metadataHierarchy;
    }
    
    /** Set the metadata hierarchy.
     * @param metadataHierarchy List
     * representing the hierarchy
     */
    public void setMetadataHierarchy(List metadataHierarchy) {
        this.metadataHierarchy = metadataHierarchy;
    }
    
    public String toString() {
        // Append mode and the two custom filenames appear only under the conditions noted at their
        // fields. Every other setting is always printed.
        return "FileSystemClientSettings - baseDirectory: "+ 
               getBaseDirectory() +
               " metadata hierarchy: " +
               getMetadataHierarchy().toString() +
               " preserve filename: " +
               preserveFilename() +
               " overwrite duplicate files: " + 
               overwriteIfDuplicate() + 
               (useAppendMode() ? " append to duplicate files: true" : "") + 
               ("".equals(userDefDeliveryFilename) ||preserveFilename() ? "" : " custom delivery filename") + 
               ("".equals(userDefDuplicateFilename) ||overwriteIfDuplicate() ? "" : " custom duplicate filename") +
               " filter option: " +
               shouldFilter() +
               " filter conditions: " +
               getFilterConditions() + 
               " negative filter option: " +
               shouldNegativeFilter();
    }
    
}
