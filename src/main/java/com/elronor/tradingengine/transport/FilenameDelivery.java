package com.elronor.tradingengine.transport;

import com.elronor.collaboration.transport.FileNamePreserveMode;

/**
 * Settings controlling how delivered files are named.
 */
public interface FilenameDelivery {

   /**
    * @return True if the filename is preserved
    */
   public boolean preserveFilename();

   /**
    * Sets whether the filename should be preserved or not
    * 
    * @param preserveFilename True if the filename is preserved
    */
   public void setPreserveFilename(boolean preserveFilename);

   /**
    * Returns the mode used to preserve the filename
    * @return Returns the mode used to preserve the filename
    */
   public FileNamePreserveMode getPreserveMode();
   
   /**
    * Sets the mode used to preseve the filename
    * @param mode Sets the mode used to preseve the filename
    */
   public void setPreserveFilenameMode(FileNamePreserveMode mode);
   
   /**
    * Returns the filename to be used 
    * @return Returns the filename to be used
    */
   public String getUserDefDeliveryFilename();
   
   /**
    * Sets the filename to be used
    * @param filename Sets the filename to be used
    */
   public void setUserDefDeliveryFilename(String filename);

   /**
    * Gets the User Defined Duplicate Filename
    * @return Gets the User Defined Duplicate filename
    */
   public String getUserDefDuplicateFilename();

   /**
    * Sets the User Defined Duplicate filename
    * @param filename Sets the User Defined Duplicate filename
    */
   public void setUserDefDuplicateFilename(String filename);

	/**
	 * Whether the output filenames should be fixed.  This strips or converts characters
	 * that would be illegal on some operating systems (for example, '?')
	 * @return true if the output filenames should be fixed
	 */
	public boolean fixOutputFilenames();

	/**
	 * Set to true if the fileNames should have characters replaced
	 * @param fixOutputFilenames true if the output filenames should be fixed
	 */
	public void setFixOutputFilenames(boolean fixOutputFilenames);

}
