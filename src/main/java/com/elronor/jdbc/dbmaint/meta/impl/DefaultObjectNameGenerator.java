package com.elronor.jdbc.dbmaint.meta.impl;

import com.elronor.jdbc.dbmaint.meta.ObjectNameGenerator;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * This class will generate table, view, index and foreign key names 
 * based on the rules within the JavaDoc for each of the methods.
 * 
 * @see ObjectNameGenerator
 */
public class DefaultObjectNameGenerator implements ObjectNameGenerator
{

	/** The max length an object name can have */
	public static final int MAX_NAME_LENGTH = 30;
	
	/** Character used for separating elements of the name. */
	public static final char SEP = '_';
	
	/** The maximum size an index name can be. */
	public static final int MAX_INDEX_NAME_LENGTH = 24;
	
	/** The index prefix. */
	public static final String INDEX_PREFIX = "IX";
	
	/** The maximum size a foreign key name can be. */
	public static final int MAX_FK_NAME_LENGTH = 12;

	/** The foreign key prefix. */
	public static final String FOREIGN_KEY_PREFIX = "FK";
		
	/** The Formatter used to format sequences. */
	private DecimalFormat formatter;
	
	/** The Map that keeps track of the last sequence number of each name. */
	private HashMap nameCache;
	
	/**
	 * Default constructor.
	 */
	public DefaultObjectNameGenerator()
	{
		// The "00" pattern pads to at least two digits and does not truncate: 1 gives "01", 100
		// gives "100".
		formatter = new DecimalFormat("00");
		// Sequences live per generator instance. A new instance starts every seed again at 01.
		nameCache = new HashMap(200);
	}	
	
	/**
	 * @see ObjectNameGenerator#generateTableName(String)
	 */
	public String generateTableName(String seed)
	{
		// Table names are returned as given, with no length check.
		return seed;
	}	
	
	/**
	 * @see ObjectNameGenerator#generateViewName(String)
	 */
	public String generateViewName(String seed)
	{
		// Views throw on an overlong name instead of truncating it.
		checkSize(seed);
		return seed;
	}		
	
	/**
	 * This class defines the format of all index names.  The format is listed
	 * below, but can be overriden to provide any other format.
	 * <br/><br/> &lt;prefix&gt;_&lt;seed&gt;_&lt;sequence_number&gt;
	 * <br/>i.e. - IX_BUSINESS_CONNECTIONS_01
	 *
	 * @param seed The base value to use to generate the index name.
	 * 
	 * @return The generated index name.
	 */
	public String generateIndexName(String seed)
	{
		// "IX" + "_" + 24 + "_" + 2 = 30 = MAX_NAME_LENGTH, as long as the sequence stays under
		// 100.
		seed = trimToSize(seed, MAX_INDEX_NAME_LENGTH);
		return generateName(INDEX_PREFIX, seed);
	}
	
	/**
	 * This class defines the format of all foreign key names.  The format is 
	 * listed below, but can be overriden to provide any other format.
	 * <br/><br/> &lt;prefix&gt;_&lt;seed&gt;_&lt;sequence_number&gt;
	 * <br/>i.e. - FK_BUSINESS_CON_01
	 *
	 * @param seed The base value to use to generate the foreign key name.
	 * 
	 * @return The generated foreign key name.
	 */	
	public String generateForeignKeyName(String seed)
	{
		// Example: "BUSINESS_CONNECTIONS" is cut to "BUSINESS_CON", giving FK_BUSINESS_CON_01 (18
		// characters).
		seed = trimToSize(seed, MAX_FK_NAME_LENGTH);
		return generateName(FOREIGN_KEY_PREFIX, seed);	
	}

	/**
	 * Generates the index or foreign key name.  This class defines the format
	 * of all of these names.  The format is listed below, but can be overriden 
	 * to provide any other format.	 
	 * <br/><br/> &lt;prefix&gt;_&lt;seed&gt;_&lt;sequence_number&gt;
	 * <br/>i.e. - FK_BUSINESS_CONNECTIONS_01
	 *
	 * @param prefix The prefix the name will have.
	 * @param seed The base value to use to generate the foreign key name.
	 * 
	 * @return The generated name.
	 */	
	protected String generateName(String prefix, String seed)
	{
		// Trimming happens before the key is built, so seeds that share a prefix share one
		// counter. FKs for BUSINESS_CONNECTIONS and BUSINESS_CONTACTS become FK_BUSINESS_CON_01
		// and _02.
		String key = prefix + SEP + seed;
		
		// The key is case insensitive, so convert it to all upper case.  It is 
		// used to lookup the current sequence number for the name.
		String cacheKey = key.toUpperCase();
		
		// Check the cache. If the name is not there, add it with the first 
		// sequence number.
		Integer sequence = (Integer) nameCache.get(cacheKey);
		// An unseen key starts at 0, so its first name ends in 01.
		if (sequence == null)
			sequence = Integer.valueOf(0);
			
		// Increment the sequence number by 1.
		int nextSequence = sequence.intValue() + 1;
		
		// Create the object name with the sequece number.
		String objectName = key + SEP + formatSequence(nextSequence);
		
		// Add it back to the cache with the new sequence number.
		nameCache.put(cacheKey, Integer.valueOf(nextSequence));
		return objectName;
	}
	
	/**
	 * Formats the specified sequence. Default formt is 2 digits filled with 0s
	 * to the left. Returns the formatted sequence.
	 * 
	 * @param sequence The sequence value to format.
	 * 
	 * @return The formatted sequence.
	 * 
	 * @see DecimalFormat
	 */
	protected String formatSequence(int sequence)
	{
		return formatter.format(sequence);
	}
	
	/**
	 * Checks that size of the seed passed in. Throws an
	 * IllegalArgumentException if seed is larger then the
	 * MAX_NAME_LENGTH.
	 * 
	 * @param seed The seed value to check the size of.
	 */
	protected void checkSize(String seed)
	{
		// Only views are checked. Index and foreign key seeds are truncated instead.
		if (seed.length() > MAX_NAME_LENGTH)
		{
			throw new IllegalArgumentException("The length of (" + seed 
				+ ") is beyond maximum size of "  + MAX_NAME_LENGTH 
				+ " characters.");
		}
	}

	/**
	 * Checks the size of the seed passed in and truncates it to the specified
	 * size if necessary.
	 * 
	 * @param seed The seed value to check and truncate if necessary.
	 * @param max The max size the seed should be after the completion of this
	 * 				method.
	 * @return The seed, truncated to at most max characters.
	 */
	protected String trimToSize(String seed, int max)
	{
		String temp = seed;
		// Seeds at or under max are returned unchanged. Longer ones keep their first max
		// characters.
		if (seed.length() > max)
			temp = seed.substring(0, max);
		return temp;
	}	
}
