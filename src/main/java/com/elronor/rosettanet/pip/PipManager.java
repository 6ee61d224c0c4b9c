package com.elronor.rosettanet.pip;

import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * PipManager is responsible for loading the pip configurations,
 * and providing access to the configuration information.
 * The manager is loaded using a pipdefinitions.xml file, located
 * under the directory given by cyclone.confDir.
 */


public final class PipManager
{
	private final static Logger logger = Logger.getLogger(PipManager.class);
	// Warning - this is loaded up at class init!!
	private static PipManager ourInstance = new PipManager();
	// This is determined by platform config.
	private static volatile File configurationFile = null;

	/**
	 * The eager instance created at class init runs loadConfiguration before getInstance(File) can
	 * be called, so that first load always uses the default path. A null instance here only
	 * follows resetInstance.
	 */
	public static synchronized PipManager getInstance()
	{
		if (ourInstance == null)
		{
			ourInstance = new PipManager();
		}
		return ourInstance;
	}

	/**
	 * Sets the configuration file and returns the instance.
	 */
	public static synchronized PipManager getInstance(File configFile)
	{
		if (configFile == null) throw new IllegalArgumentException("configFile cannot be null.");
		// Setting the file does not reload an existing instance at once. The next accessor that
		// checks for changes reads it, but only if its modification time differs from the last one
		// loaded.
		configurationFile = configFile;
		if (ourInstance == null)
		{
			ourInstance = new PipManager();
		}
		return ourInstance;
	}

	/**
	 * Clears the configuration file and the instance.
	 */
	public static synchronized void resetInstance()
	{
		// After a reset, the next getInstance builds a new manager and loads again. Callers
		// holding the old instance keep using it.
		configurationFile = null;
		ourInstance = null;
	}


	private volatile Map<String, Pip> pips;
	private boolean dtdValidation;
	private boolean loadDtd = true;
	private boolean guidelineValidation;
	/**
	 * Modification time of the file at the last successful load; it is 0 until then.
	 */
	private long lastModified;


	/**
	 * The constructor for the Pip Manager.  Instantiates the class with the configuration file description.
	 */
	private PipManager()
	{
		loadConfiguration();
	}




	/**
	 * Sets the DTD validation flag.
	 * @param dtdValidation true if DTD validation is enabled.
	 */
	public void setDtdValidation(boolean dtdValidation)
	{
		this.dtdValidation = dtdValidation;
	}

	/**
	 * Returns the configured DTD Validation flag.
	 * Returns true if DTD validation is enabled.
	 * @return DTD Validation
	 */
	public boolean getDtdValidation()
	{
		checkForConfigurationChange();
		return dtdValidation;
	}

	/**
	 * Indicates if we should load DTDs.
	 * @param loadDtd If true, allow DTDs to be loaded.
	 */
	public void setLoadDtd(boolean loadDtd)
	{
		this.loadDtd = loadDtd;
	}

	/**
	 * Indicates if we should attempt to load DTDs.
	 * @return true if DTDs should be loaded.
	 */
	public boolean shouldLoadDtd()
	{
		checkForConfigurationChange();
		return loadDtd;
	}

	/**
	 *
	 * @param guidelineValidation Indicates whether guideline validation should be performed or not.
	 */
	public void setGuidelineValidation(boolean guidelineValidation)
	{
		this.guidelineValidation = guidelineValidation;
	}

	/**
	 * This method returns the configured guidelineValidation indicator
	 * @return indicates guidelineValidation.
	 */
	public boolean getGuidelineValidation()
	{
		checkForConfigurationChange();
		return guidelineValidation;
	}

	/**
	 * @return A map of configured Pips, keyed by {@link Pip#getKey()}.
	 */
	public Map<String, Pip> getPips()
	{
		// Does not check for changes, and is null until a load succeeds. A reload swaps in a new
		// map, so a held reference keeps the old Pips.
		return pips;
	}

	/**
	 * @return The Pip with the specified Code and Version.
	 */
	public Pip findPip(String pipCode, String pipVersion)
	{
		checkForConfigurationChange();

		// The lookup key must be shaped the same way getKey shaped it when storing, e.g.
		// "3A4:V02.00".
		return (pips == null) ? null : pips.get(Pip.buildKey(pipCode, pipVersion));
	}

	public boolean isPipConfigured(String docTypeOrRootElement)
	{
		return findPip(docTypeOrRootElement) != null;
	}

	/**
	 * Locate a Pip configured for a particular document type or root element name.
	 *
	 * @param docTypeOrRootElement The dtd or root element of the rosettanet document.
	 * @return The Pip if one is found with the dtd or root element.
	 */
	public Pip findPip(String docTypeOrRootElement)
	{
		checkForConfigurationChange();

		if (pips == null) return null;

		// HashMap order is unspecified, so if two Pips configure the same doc type, which one is
		// returned is not fixed.
		for (Map.Entry<String, Pip> entry : pips.entrySet())
		{
			Pip pip = entry.getValue();
			if (pip.isDocTypeConfigured(docTypeOrRootElement))
			{
				return pip;
			}
		}

		return null;
	}


	/**
	 * @param message The Collaboration Message being processed.
	 * @return The Pip being implemented.
	 */
	public Pip findPip(Message message)
	{
		return findPip(message.getMetadata("PipCode"), message.getMetadata("PipVersion"));
	}

	/**
	 * Searches all configured Pips actions for a particular dtd
	 * or root element. Returns the matching action, or null if no match is
	 * found.
	 * @param docTypeOrRootElement  dtd or root element of a message.  Must not
	 *   include Version.
	 * @return The matching action for the passed dtd or root element
	 */
	public Action findAction(String docTypeOrRootElement)
	{
		checkForConfigurationChange();

		if (pips == null) return null;

		for (Map.Entry<String, Pip> entry : pips.entrySet())
		{
			Pip pip = entry.getValue();

			Action action = pip.findAction(docTypeOrRootElement);

			if (action != null)
			{
				return action;
			}
		}

		return null;
	}

	/**
	 * Does the message require an acknowledgement?
	 * @param message The Collaboration message.
	 * @return true if the messages pip configuration has a
	 * {@code Signal} tag and is non-null.
	 */
	public boolean isSignalRequired(Message message)
	{
		checkForConfigurationChange();

		Pip pip = findPip(message);
		if (pip == null)
			return false;

		// The action is looked up by exact name, taken from the GlobalBusinessActionCode metadata.
		Action action = pip.findActionByName(message.getMetadata("GlobalBusinessActionCode"));

		return action != null &&  action.getSignal() != null;
	}

	private synchronized void loadConfiguration(File configFile)
	{
		try
		{
			if (logger.isDebugEnabled()) logger.debug("Using configuration file: " + configFile.getPath());

			// On a missing file lastModified is left as it was. File.lastModified gives 0 for a
			// missing file, so unless a load once succeeded, later change checks see no difference
			// and do not retry.
			if (!configFile.exists())
			{
				logger.error("Configuration file " + configFile.getPath() + " does not exist");
				Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", "Configuration file " + configFile.getPath() + " does not exist."));
				return;
			}
			SAXReader xmlReader = new SAXReader();
			// lastModified is updated only after the document parses and is applied. After a parse
			// error the stored time still differs, so later accessor calls read the file again
			// while the times differ.
			Document defsDoc = xmlReader.read(configFile);
			initializeFromDoc(defsDoc);
			lastModified = configFile.lastModified();

		}
		catch (DocumentException e)
		{
			logger.error("Error loading PIP configuration file.", e);
			Event.publish(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", "Error loading PIP configuration file " + configFile.getPath()));

		}
	}

	private synchronized void loadConfiguration()
	{
		loadConfiguration(getConfigurationFile());
	}

	private File getConfigurationFile()
	{
		// The path is resolved once and cached until resetInstance. cyclone.confDir is joined
		// without a separator, so it must end in one: "/opt/conf/" gives
		// "/opt/conf/rosettanet/pipdefinitions.xml".
		if (configurationFile == null)
		{
			configurationFile = FileRegistry.getInstance().getFile("pipdefinitions.xml",
						System.getProperty("cyclone.confDir", "../conf/") + "rosettanet/pipdefinitions.xml");
		}
		return configurationFile;
	}

	/**
	 * Initializes the configuration manager from the xml based syntax.
	 */
	private void initializeFromDoc(Document defsDoc)
	{
		Element rootElement = defsDoc.getRootElement();

		String dtdValidation = rootElement.attributeValue("dtdValidation");
		if (logger.isDebugEnabled()) logger.debug("Parsed dtdValidation=" + dtdValidation);
		// Only "on" (any case) enables DTD validation, and only "noload" stops DTDs from loading.
		// An absent or other value means no validation, but DTDs still load.
		setDtdValidation("on".equalsIgnoreCase(dtdValidation));
		setLoadDtd(!"noload".equalsIgnoreCase(dtdValidation));

		String guidelineValidation = rootElement.attributeValue("guidelineValidation");
		if (logger.isDebugEnabled()) logger.debug("Parsed guidelineValidation=" + guidelineValidation);
		// Guideline validation is on only for "on", in any case.
		setGuidelineValidation("on".equalsIgnoreCase(guidelineValidation));

		Iterator pipElementIterator = rootElement.elementIterator("Pip");

		// A fresh map is built on each load, so Pips removed from the file disappear after a
		// reload.
		Map<String, Pip> newPips = new HashMap<String, Pip>();

		while (pipElementIterator.hasNext())
		{
			Pip pip = new Pip((Element) pipElementIterator.next());
			String pipKey = pip.getKey();
			// The first Pip with a given key wins; later ones are logged and dropped.
			if (newPips.get(pipKey) != null)
			{
				logger.warn("Pip " + pipKey + " is already defined.  Ignoring duplicate.");
			}
			else
			{
				newPips.put(pipKey, pip);
			}
		}
		pips = newPips;
	}

	/**
	 * Reloads the configuration if the configuration file's modification time has changed.
	 */
	private synchronized void checkForConfigurationChange()
	{
		File configFile = getConfigurationFile();
		// Compares exact times, so any change triggers a reload, including a file swapped for an
		// older one.
		if (configFile.lastModified() != lastModified)
		{
			if(logger.isInfoEnabled())
				logger.info("Reloading PIP configuration file");

			loadConfiguration();
		}
	}
}
