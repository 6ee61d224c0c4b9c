package com.elronor.tradingengine.transport.shellscriptexecuter;

import com.dalrolia.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This class defines a single metadata item
 *
 */
public class MetadataItem
{
	private final static Logger logger = Logger.getLogger(MetadataItem.class.getName());
	private String item;
	private int maxLength = UNBOUNDED_LENGTH;
	private static final int UNBOUNDED_LENGTH = -1;

	/**
	 * MetadataItem
	 * @param item String
	 * @param maxLength String
	 *
	 */
	public MetadataItem(String item, String maxLength)
	{
		this.item = item;
		// A null, empty or blank maxLength means unbounded (-1). Any other text must parse as an
		// int, or the constructor throws NumberFormatException.
		this.maxLength = StringUtil.isNullEmptyOrBlank(maxLength)  ? UNBOUNDED_LENGTH : Integer.parseInt(maxLength);
		logger.debug("Created new MetadataItem " + this.item + " " + this.maxLength);
	}

	/**
	 * getItem
	 * @return String
	 *
	 */
	public String getItem() {
		return item;
	}

	/**
	 * getMaxLength
	 * @return int
	 *
	 */
	public int getMaxLength() {
		return maxLength;
	}

}
