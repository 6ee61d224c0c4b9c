package com.elronor.tradingengine.transport.http;

/**
 * Client settings for the WebDAV transport.
 */
public class WebDAVClientSettings extends HttpsClientSettings implements WebDAVConstants {
	/**
	 * Each default comes from WebDAVConstants; only useLock has its own default here.
	 */
	private boolean filterOption 				= DEFAULT_FILTER_OPTION;
	private boolean negativeFilterOption 	= DEFAULT_NEGATIVE_FILTER_OPTION;
	private String filterConditions 			= DEFAULT_FILTER_CONDITIONS;
	private boolean deleteAfterDownload 	= DEFAULT_DELETE_AFTER_DOWNLOAD;
	private String tempFileExtension		= DEFAULT_TEMP_FILE_EXTENSION;
	/**
	 * Locking defaults to on and has no matching constant.
	 */
	private boolean useLock					= true;
	
	/**
	 * @return 80 (if SSL disabled) or 443 (if SSL enabled)
	 */
	@Override
	public int getDefaultPort() {
		return isSSLEnabled() ? 443 : 80;
	}

	/** 
	 * Sets the filter option.
	 */
	public void setFilterOption(boolean isSet) {
		this.filterOption = isSet;
	}

	/** 
	 * Gets the filter option.
	 */
	public boolean isFilterOption() {
		return filterOption;
	}

	/** 
	 * Sets the negative filter option to allow customer to negate a filter condition. For example, 
	 * instead of send only .X12 files, a customer can choose to exclude .X12 files.
	 */
	public void setNegativeFilterOption(boolean isSet) {
		this.negativeFilterOption = isSet;
	}

	/** 
	 * Gets the negative filter option that allows a customer to negate a filter condition. 
	 */
	public boolean isNegativeFilterOption() {
		return negativeFilterOption;
	}

	/** 
	 * Sets the filter conditions such as only get *.edi or get all
	 */
	public void setFilterConditions(String filterConditions) {
		this.filterConditions = filterConditions;
	}

	/** 
	 * Gets the filter conditions such as only get *.edi or get all
	 */
	public String getFilterConditions() {
		return filterConditions;
	}

	/** 
	 * Sets the extension that should be appended to all temporary files.
	 * The extension need not start with a dot ('.'); one is added if missing.
	 */
	public void setTempFileExtension(String workingExt) {
		// The stored extension always starts with a dot: "tmp" and ".tmp" both become ".tmp". A
		// null argument throws NullPointerException.
		if (workingExt.startsWith(".")) {
			this.tempFileExtension = workingExt;
		} else {
			this.tempFileExtension = "." + workingExt;
		}
		
	}
	
	/**
	 * Returns the extension with its leading dot, ready to append to a file name.
	 */
	public String getTempFileExtension() {
		return tempFileExtension;
	}
	
	/** 
	 * Set whether to delete the file from the remote server after downloading it.
	 */
	public void setDeleteAfterDownload(boolean isSet) {
		this.deleteAfterDownload = isSet;
	}

	/** 
	 * Gets whether the file should be deleted from the remote server after downloading it.
	 */
	public boolean isDeleteAfterDownload() {
		return deleteAfterDownload;
	}

	/**
	 * Sets whether a lock should be used; defaults to true.
	 */
	public void setUseLock(boolean isSet) {
		this.useLock = isSet;
	}

	/** 
	 * Gets whether a lock should be used.
	 */
	public boolean useLock() {
		return useLock;
	}
	
}
