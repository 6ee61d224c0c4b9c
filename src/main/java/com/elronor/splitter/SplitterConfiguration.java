package com.elronor.splitter;

import com.dalrolia.util.StringUtil;
import com.elronor.api.splitter.Splitter;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Singleton encapsulation of splitter configuration.  The configuration consists of
 * a collection of splitter descriptors, each of which has an associated MIME type,
 * splitter class and splitter parameters.  Unless otherwise indicated, the term
 * "splitter" will refer to a splitter descriptor in this documentation.  Only the
 * {@code splitters} instance variable and {@code addSplitter()} method alter
 * the contents of the configuration.
 * <p>
 * The configuration is initially loaded from an XML configuration file.  If the file
 * does not exist or cannot be successfully parsed, a default configuration is used
 * instead.  The default configuration contains some hardcoded splitters (as opposed
 * to using information in an XML document) and is here as a sort of bailout in case
 * the configuration file is empty or corrupt.
 * <p>
 * The configuration is thread-safe immediately after initial creation (an internal
 * data structure is immutable after its constructor returns).
 */
public final class SplitterConfiguration {

	/**
	 * Log4j logger instance.
	 */
	private static final Logger logger = Logger.getLogger(SplitterConfiguration.class);

	/**
	 * Default name of the configuration file.  A suggested path may optionally be
	 * provided to search for the file name in a non-default location.  The name
	 * and suggested path (optional) are given to the file registry to locate an
	 * input stream for the configuration file.
	 */
	public static final String DEFAULT_CONFIG_FILE_NAME = "splitters.xml";

	/**
	 * Name of the {@code Splitters} element in the configuration file.
	 */
	private static final String ELEMENT_SPLITTERS = "Splitters";

	/**
	 * Name of the {@code MimeType} element in the configuration file.
	 */
	private static final String ELEMENT_MIME_TYPE = "MimeType";

	/**
	 * Name of the {@code Splitter} element in the configuration file.
	 */
	private static final String ELEMENT_SPLITTER = "Splitter";

	/**
	 * Name of the {@code type} attribute of the {@code MimeType} element
	 * in the configuration file.
	 */
	private static final String ATTRIBUTE_TYPE = "type";

	/**
	 * Name of the {@code parameters} attribute of the {@code Splitter} element
	 * in the configuration file.
	 */
	private static final String ATTRIBUTE_PARAMETERS = "parameters";

	/**
	 * Thrown when an error is encountered during the parsing of the splitter
	 * configuration file.
	 */
	private static class ParseException extends Exception {

		/**
		 * Constructs an exception with an error description.
		 * @param msg the error description
		 */
		ParseException(String msg) {super(msg);}

		/**
		 * Constructs an exception with an error description and an inner cause.
		 * @param msg the error description
		 * @param cause the inner cause
		 */
		ParseException(String msg, Throwable cause) {super(msg, cause);}
	}

	/**
	 * Encapsulates a splitter descriptor.
	 */
	private static class SplitterDescriptor {

		/**
		 * The class is always checked to implement Splitter before a descriptor is built. The
		 * parameters may be null and are passed to setParameters unchanged.
		 */
		Class clazz;
		String parameters;

		SplitterDescriptor(Class clazz, String parameters) {
			this.clazz = clazz;
			this.parameters = parameters;
		}
	}

	/**
	 * The singleton instance of this class.
	 */
	private static SplitterConfiguration instance;

	/**
	 * Maps MIME types to lists of splitter descriptors.  Only the {@code addSplitter()}
	 * method and constructor alter the contents of this data structure.
	 */
	private Map<String, List<SplitterDescriptor>> splitters;

	/**
	 * Returns the singleton instance of this class.
	 * @return the singleton instance of this class
	 */
	public static SplitterConfiguration getInstance() {
		// Uses the default file name with no suggested path. Only the call that creates the
		// instance reads a file.
		return getInstance(DEFAULT_CONFIG_FILE_NAME, null);
	}

	/**
	 * Returns the singleton instance of this class.
	 * @param configFileName the configuration file name
	 * @param suggestedPath the suggested path to retrieve the configuration file
	 *                      (may be null or blank)
	 * @return the singleton instance of this class
	 */
	static synchronized SplitterConfiguration getInstance(String configFileName, String suggestedPath) {
		// The file name and path only matter on the call that creates the instance. Later calls
		// return the existing instance and ignore both arguments.
		if (instance == null)
			instance = new SplitterConfiguration(configFileName, suggestedPath);
		return instance;
	}

	/**
	 * Resets the singleton instance of this class.  This class should be used as
	 * a testing interface only.  During normal production there should be no need
	 * to change the splitter configuration after the configuration is first
	 * loaded during startup, nor should there be any need to use another set of
	 * splitters once the configuration is loaded.
	 */
	public static synchronized void resetInstance() {
		if (instance != null) {
			// Drops the old instance's map, so a caller still holding that instance gets a
			// NullPointerException from getSplitter. The next getInstance call builds and loads a
			// fresh configuration.
			instance.aboutToReset();
			instance = null;
		}
	}

	/**
	 * Returns a splitter for the given MIME type constructed with proper parameters.
	 * Multiple splitter descriptors may be associated with the same MIME type, thus
	 * this method must iterate through the list for that MIME type and post-process each
	 * splitter descriptor in that list until one succeeds in constructing a splitter.  A default
	 * splitter or Null pattern is not used because how a particular splitter handles
	 * a pass-through operation affects the result (i.e. it is better to abort the
	 * split attempt if a proper splitter cannot be constructed rather than go ahead
	 * and let a wrong splitter throw exceptions and possible file corruption occurs).
	 * @param mimeType the MIME type
	 * @return a properly parameterized splitter or null if unsuccessful
	 */
	public Splitter getSplitter(String mimeType) {
		if (logger.isDebugEnabled()) logger.debug("Getting first constructable splitter for MIME type " + mimeType);
		// Keys are stored lower-cased, so lookup ignores case: "application/EDI-X12" and
		// "APPLICATION/edi-x12" find the same list. A null mimeType throws NullPointerException
		// here.
		List<SplitterDescriptor> descriptors = splitters.get(mimeType.toLowerCase());
		if (descriptors == null) {
			logger.warn("No configured splitters found for MIME type " + mimeType);
			return null;
		}
		// Descriptors are tried in the order they were added, which is document order for a parsed
		// file. The first one that constructs wins.
		for (SplitterDescriptor descriptor : descriptors) {
			try {
				// Needs an accessible no-argument constructor. A fresh splitter is built on every
				// call, so callers never share an instance.
				Splitter splitter = (Splitter)descriptor.clazz.newInstance();
				splitter.setParameters(descriptor.parameters);
				if (logger.isDebugEnabled()) logger.debug("Constructed splitter " + descriptor.clazz.getName() + " for MIME type " + mimeType + " with " + (descriptor.parameters == null ? "no parameters" : "parameters \"" + descriptor.parameters + '"'));
				return splitter;
			} catch (Exception e) {
				logger.warn("Unable to construct splitter " + descriptor.clazz.getName() + " for MIME type " + mimeType, e);
			}
		}
		logger.warn("No constructable splitter found for MIME type " + mimeType);
		return null;
	}

	/**
	 * Constructs an instance of this class.  The configuration is read from the specified
	 * configuration file or uses the default configuration if necessary.  If the specified
	 * configuration file cannot be processed completely, any potentially incomplete
	 * configuration read from the file is ignored in favor of the default configuration.
	 * @param configFileName the name of the configuration file
	 * @param suggestedPath the suggested path of the configuration file (may be null or blank)
	 */
	private SplitterConfiguration(String configFileName, String suggestedPath) {
		if (StringUtil.isNullEmptyOrBlank(configFileName)) throw new IllegalArgumentException("SplitterConfiguration constructor requires a configFileName");
		if (logger.isDebugEnabled()) logger.debug("Constructing new SplitterConfiguration with configFileName=" + configFileName + ", suggestedPath=" + suggestedPath);
		// The map must exist before parsing because addSplitter writes into it as each element is
		// read.
		splitters = new HashMap<String, List<SplitterDescriptor>>();
		if (!addConfiguredSplitters(configFileName, suggestedPath)) {
			if (logger.isDebugEnabled()) logger.debug("Configured splitters not added successfully: clearing possible partial configuration");
			// A new map rather than a merge: entries added before a parse error are discarded, so
			// the defaults never mix with a partial file. A missing file also takes this path.
			splitters = new HashMap<String, List<SplitterDescriptor>>();
			addDefaultSplitters();
		}
	}

	/**
	 * Adds splitters to the configuration by parsing the configuration document.  The
	 * configuration document is parsed successfully if and only if the entire document
	 * can be parsed (ignoring nonfatal anomalies that are tolerable).  If successful,
	 * this method returns true and the configuration will contain all configured splitters.
	 * Otherwise, if configuration missing or corrupt, this method returns false, and only
	 * the default splitters will be added.
	 * <p>
	 * A null configuration stream is not treated as a configuration error.  Nonfatal
	 * anomalies such as nonexistent classes are also not treated as parsing errors.
	 * @param configFileName the configuration file name
	 * @param suggestedPath the suggested path to find the configuration file (may be null or blank)
	 * @return true if and only if configuration file found and parsed successfully
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(
			value = "NP_LOAD_OF_KNOWN_NULL_VALUE",
			justification = "close handles nulls appropriately")
	private boolean addConfiguredSplitters(String configFileName, String suggestedPath) {
		if (logger.isDebugEnabled()) logger.debug("Adding configured splitters to splitter configuration");
		InputStream configuration = null;
		try {
			configuration = getConfigurationStream(configFileName, suggestedPath);
			// A missing file is logged at info rather than error, but it still returns false, so
			// the constructor falls back to the defaults.
			if (configuration == null) {
				if (logger.isInfoEnabled()) logger.info("No splitter configuration file " + configFileName);
				return false;
			}
			Document document = getDocumentInstance(configuration);
			Element element = document.getRootElement();
			// Only a ParseException makes the file count as bad. Unknown or non-Splitter classes
			// are logged and skipped inside. A valid root with no MimeType children still returns
			// true, which leaves the map empty and the defaults unused.
			parseSplittersElement(element);
			return true;
		} catch (ParseException e) {
			logger.error("Error parsing splitter configuration file " + configFileName, e);
			return false;
		} finally {
			// Runs on every exit, including the early return and a parse error.
			IoUtil.close(configuration);
		}
	}

	/**
	 * Uses the file registry utility to get an input stream for the configuration
	 * file.
	 * @param configFileName the configuration file name
	 * @param suggestedPath the suggested path to find the configuration file (may be null or blank)
	 * @return a stream if configuration file found, null otherwise
	 */
	private InputStream getConfigurationStream(String configFileName, String suggestedPath) {
		if (logger.isDebugEnabled()) logger.debug("Getting configuration stream");
		FileRegistry fileReg = FileRegistry.getInstance();
		try {
			// A failed initialization is only logged; the lookup below is still attempted.
			fileReg.initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
		} catch (FileRegistry.InitializationException e) {
			logger.warn("Unable to initialize file registry", e);
		}
		return fileReg.getFileAsStream(configFileName, suggestedPath);
	}

	/**
	 * Adds default splitters if they are not configured.
	 */
	private void addDefaultSplitters() {
		// None of the defaults take parameters. Their MIME types are stored lower-cased like
		// parsed ones.
		if (logger.isInfoEnabled()) logger.info("Adding default splitters to splitter configuration");
		//
		// X12...
		addSplitter("application/EDI-X12", X12Splitter.class, null);
		//
		// EDIFact...
		addSplitter("application/EDIFACT", EdifactSplitter.class, null);
		//
		// Tradacoms...
		addSplitter("application/EDI-consent", TradacomsSplitter.class, null);
	}

	/**
	 * Helper method adds a new splitter to the configuration.
	 * <p>
	 * A splitter is not added if the MIME type is invalid, the splitter class is invalid
	 * or the splitter class does not implement the {@code Splitter} interface.  The
	 * parameters may be null, empty or blank; they are handed to the splitter through
	 * its {@code setParameters()} method.
	 * @param mimeType the MIME type associated with the splitter
	 * @param splitterClass the splitter
	 * @param parameters the parameters to the splitter
	 */
	private void addSplitter(String mimeType, Class splitterClass, String parameters) {
		if (StringUtil.isNullEmptyOrBlank(mimeType)) {
			logger.error("Unable to add splitter with null, empty or blank MIME type");
			return;
		}
		if (splitterClass == null) {
			logger.error("Unable to add null splitter");
			return;
		}
		// Invalid entries are logged and dropped rather than thrown, so they never cause the whole
		// file to be replaced by the defaults.
		if (!Splitter.class.isAssignableFrom(splitterClass)) {
			logger.error("Unable to add splitter " + splitterClass.getName() + " that does not implement Splitter interface");
			return;
		}
		// Types that differ only in case share one list. Duplicates are not filtered: the same
		// class listed twice yields two descriptors, and both are tried in order.
		List<SplitterDescriptor> descriptors = splitters.get(mimeType.toLowerCase());
		if (descriptors == null) {
			descriptors = new ArrayList<SplitterDescriptor>();
			splitters.put(mimeType.toLowerCase(), descriptors);
		}
		descriptors.add(new SplitterDescriptor(splitterClass, parameters));
		if (logger.isDebugEnabled()) logger.debug("Added splitter for MIME type " + mimeType + ": " + splitterClass.getName());
	}

	/**
	 * Parses an input stream and returns a document DOM for the
	 * splitter configuration document.
	 * @param stream an input stream for the splitter configuration document
	 * @return a document DOM
	 * @throws ParseException if a parsing error occurs
	 */
	private Document getDocumentInstance(InputStream stream) throws ParseException {
		try {
			// Only DocumentException is wrapped, and it is the failure addConfiguredSplitters
			// turns into a fallback. Other exceptions are not caught here or there.
			return new SAXReader().read(stream);
		} catch (DocumentException e) {
			throw new ParseException("Unable to parse splitter configuration XML document", e);
		}
	}

	/**
	 * Parses the root element and its children for the splitter configuration
	 * document.
	 * @param element the root element
	 * @throws ParseException if a parsing error occurs
	 */
	private void parseSplittersElement(Element element) throws ParseException {
		// The root must be named exactly Splitters (case-sensitive). Any other root makes the
		// whole file invalid.
		validateElement(element, ELEMENT_SPLITTERS);
		if (logger.isDebugEnabled()) logger.debug("Parsing " + element.getName() + " element");
		parseMimeTypeElements(element);
	}

	/**
	 * Parses and iterates through the {@code MimeType} elements under a
	 * particular {@code Splitters} element.
	 * @param element the root element
	 * @throws ParseException if a parsing error occurs
	 */
	private void parseMimeTypeElements(Element element) throws ParseException {
		// Only direct children named MimeType are visited. Other children are ignored without a
		// log entry.
		for (Object o : element.selectNodes(ELEMENT_MIME_TYPE))
			parseMimeTypeElement((Element)o);
	}

	/**
	 * Parses a {@code MimeType} element for the splitter configuration document.
	 * @param element the mime type element
	 * @throws ParseException if a parsing error occurs
	 */
	private void parseMimeTypeElement(Element element) throws ParseException {
		validateElement(element, ELEMENT_MIME_TYPE);
		if (logger.isDebugEnabled()) logger.debug("Parsing " + element.getName() + " element");
		// A MimeType without a non-blank type aborts the whole file, not just this element.
		String mimeType = getRequiredAttribute(element, ATTRIBUTE_TYPE);
		parseSplitterElements(element, mimeType);
	}

	/**
	 * Parses and iterates through the {@code Splitter} elements under a
	 * particular {@code MimeType} element.
	 * @param element the MIME type element
	 * @param mimeType the MIME type for all splitters under this element
	 * @throws ParseException if a parsing error occurs
	 */
	private void parseSplitterElements(Element element, String mimeType) throws ParseException {
		for (Object o : element.selectNodes(ELEMENT_SPLITTER))
			parseSplitterElement((Element)o, mimeType);
	}

	/**
	 * Parses an {@code Splitter} element for the splitter configuration document.
	 * @param element the splitter element
	 * @param mimeType the MIME type for the splitter
	 * @throws ParseException if a parsing error occurs
	 */
	private void parseSplitterElement(Element element, String mimeType) throws ParseException {
		validateElement(element, ELEMENT_SPLITTER);
		if (logger.isDebugEnabled()) logger.debug("Parsing " + element.getName() + " element");
		// Optional; a blank value becomes null.
		String parameters = getAttribute(element, ATTRIBUTE_PARAMETERS);
		// The class name is the element's trimmed text content.
		String className = element.getText().trim();
		// An empty class name is fatal for the whole file. An unknown class, or one that is not a
		// Splitter, only skips this element.
		if (StringUtil.isNullEmptyOrBlank(className)) throw new ParseException("Error parsing Splitter element for MIME type " + mimeType + ": no class name specified");
		try {
			if (logger.isDebugEnabled()) logger.debug("Parsed splitter for MIME type " + mimeType + ": " + className);
			// Loads and initializes the class. A failing static initializer surfaces as an Error,
			// not as ClassNotFoundException.
			Class splitterClass = Class.forName(className);
			if (!Splitter.class.isAssignableFrom(splitterClass)) {
				logger.warn("Splitter element for MIME type " + mimeType + " references class " + className + " that does not implement Splitter interface: ignoring the element");
				return;
			}
			addSplitter(mimeType, splitterClass, parameters);
		} catch (ClassNotFoundException e) {
			logger.warn("Splitter element for MIME type " + mimeType + " references nonexistent class " + className + ": ignoring the element", e);
		}
	}

	/**
	 * Gets a required attribute for an element or throws a parse exception.
	 * @param element the element
	 * @param name the attribute name
	 * @return the attribute value
	 * @throws ParseException if the attribute is null, is empty or is blank
	 */
	protected String getRequiredAttribute(Element element, String name) throws ParseException {
		String value = getAttribute(element, name);
		if (StringUtil.isNullEmptyOrBlank(value))
			throw new ParseException("Error parsing " + element.getName() + " element: no " + name + " attribute");
		return value;
	}

	/**
	 * Returns the value of an attribute from an element.
	 * @param element the element
	 * @param name the attribute name
	 * @return the attribute value or null if null, empty or blank trimmed value
	 */
	protected String getAttribute(Element element, String name) {
		String result = element.attributeValue(name);
		// Blank counts as absent, but a non-blank value is returned untrimmed: " x " stays " x ",
		// while " " becomes null.
		return StringUtil.isNullEmptyOrBlank(result) ? null : result;
	}

	/**
	 * Validates an element node for parsing.  If the element expected in
	 * the configuration file does not match the current element node, then the
	 * XML document is considered corrupt.
	 * @param element the element node (may be null)
	 * @param name the name of the element node
	 * @throws ParseException if the element node is null or not the expected type
	 */
	private void validateElement(Element element, String name) throws ParseException {
		if (element == null) throw new ParseException("Expected " + name + " element, got null");
		// Names are compared case-sensitively.
		if (!name.equals(element.getName())) throw new ParseException("Expected " + name + " element, got " + element.getName());
	}

	/**
	 * Performs resetInstance()-time cleanup.
	 */
	private void aboutToReset() {
		splitters = null;
	}
}
