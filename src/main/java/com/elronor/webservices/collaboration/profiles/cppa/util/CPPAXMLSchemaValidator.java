package com.elronor.webservices.collaboration.profiles.cppa.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;


/**
 * This class is a simple wrapper tool to validate CPAs XML instances against
 * the CPPA XML schema.
 */
public class CPPAXMLSchemaValidator {                                                         

   // Symbol Table property identifier.
   public static final String SYMBOL_TABLE =
      "http://apache.org/xml/properties/internal/symbol-table";

   // Grammar Pool property identifier.
   public static final String GRAMMAR_POOL =
      "http://apache.org/xml/properties/internal/grammar-pool";
   
   // feature id's
    protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
    protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
    protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
    protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
    protected static final String HONOUR_ALL_SCHEMA_LOCATIONS_ID = "http://apache.org/xml/features/honour-all-schemaLocations";
    /**
     * These three features are switched off on both the offline parser configuration and the
     * online SAX reader, so CPA instances never pull in external entities or an external DTD.
     */
    private static final String EXTERNAL_GENERAL_ENTITIES_ID = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES_ID = "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD_ID = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Used to create the symbol table that is passed to the parser and the
     * grammar pool. By sharing the symbol table, synchronized symbol
     * management is performed automatically. Since symbol management
     * is easier this way, we'll do this, too.
     * <p>
     * Choosing a prime number initializes the symbol table with a good value,
     * but doesn't worry about expanding the table too quickly.
     */
    public static final int BIG_PRIME = 2039;

    // default settings
    protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = true;
    protected static final boolean DEFAULT_HONOUR_ALL_SCHEMA_LOCATIONS = true;

// file locations of xsd for local offline validation
static final String xsdSource = "../conf/ebXML/schemas/xml.xsd";
/**
 * These paths are relative and resolve against the process working directory, so offline mode
 * finds them only when that directory's parent holds conf/ebXML/schemas.
 */
static final String xlinkSource = "../conf/ebXML/schemas/xlink.xsd";
static final String dsigSource = "../conf/ebXML/schemas/xmldsig-core-schema.xsd";
static final String cppaSource = "../conf/ebXML/schemas/cpp-cpa-2_0b.xsd";

    // Cpas Validations
    private XMLParserConfiguration parserConfiguration  = null;
    /**
     * The constructor sets exactly one of parserConfiguration (offline) and validator (online),
     * and the offline flag decides which one every later call uses.
     */
    private Validator validator = null;
    private boolean offline = false;
    private boolean logToCommandLine = false;

    /**
     * Create a new validator.
     *
     * @param isOffline indicates if this validator should access the net or not.
     * If isOffline == true, this class load cpa XML schemas and validate cpas against them.
     * This is the default What is done otherwise is described in the <code>validate</code> method.
     * @param logToCommandLineParam indicates if this validator write messages on the command line or not.
     * @throws Exception
     */
    public CPPAXMLSchemaValidator(boolean isOffline, boolean logToCommandLineParam) throws Exception {

        this.offline = isOffline;
        this.logToCommandLine = logToCommandLineParam;

        if (this.offline) {

            // Offline mode: preload the local CPA schemas into a Xerces grammar pool.

            log("Preloading XML Schemas.");

            // XSD Schemas to Preload for offline mode (all namespaces)
            Vector<String> schemas = new Vector<String>();
            // Grammars are preparsed in list order, so the CPPA schema is parsed last, after the
            // xml, xlink and dsig grammars are already in the pool.
            schemas.add(xsdSource);
            schemas.add(xlinkSource);
            schemas.add(dsigSource);
            schemas.add(cppaSource);

            // Create various parser and logging objects for XML parsing
            SymbolTable sym = new SymbolTable(BIG_PRIME);
            XMLGrammarPreparser preparser = new XMLGrammarPreparser(sym);
            XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();

            // Preload All XSDs into the pool by namespace
            preparser.registerPreparser("http://www.w3.org/2001/XMLSchema", null);
            // The pool must be set before preparsing so that each grammar is stored in it for the
            // parser built below.
            preparser.setProperty(GRAMMAR_POOL, grammarPool);
            preparser.setFeature(NAMESPACES_FEATURE_ID, true);
            preparser.setFeature(VALIDATION_FEATURE_ID, true);
            preparser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
            preparser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, true);
            // Schema errors reported during preloading are only printed, never collected. Of the
            // preparse failures, only an IOException is turned into the constructor's exception.
            preparser.setErrorHandler(new SimplePreParserErrorHandler(logToCommandLineParam));

            for (String schema : schemas) {
                XMLInputSource source = new XMLInputSource(null, schema, null);
                try {
                    preparser.preparseGrammar("http://www.w3.org/2001/XMLSchema", source);
                }
                catch (IOException e) {
                    throw new Exception("Error creating XML schema validator grammar. " + e.getMessage(), e);
                }
            }

            // initialize parser with loaded grammars
            parserConfiguration = new XIncludeAwareParserConfiguration(sym, grammarPool);
            try {
                parserConfiguration.setFeature(NAMESPACES_FEATURE_ID, true);
                parserConfiguration.setFeature(VALIDATION_FEATURE_ID, true);
                parserConfiguration.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
                parserConfiguration.setFeature(EXTERNAL_GENERAL_ENTITIES_ID, false);
                parserConfiguration.setFeature(EXTERNAL_PARAMETER_ENTITIES_ID, false);
                parserConfiguration.setFeature(LOAD_EXTERNAL_DTD_ID, false);
                preparser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, true);
                parserConfiguration.setErrorHandler(new SimpleXMLErrorHandler(logToCommandLineParam));
                log("Preloading XML Schemas done.");
            } catch (Exception e) {
                throw new Exception("Error creating XML schema validator grammar. " + e.getMessage(), e);
            }


		} else {

			// Online mode: use the javax.xml.validation API.

			// create a schema factory
			final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// newSchema() without sources gives a schema that takes its grammars from the schema
			// location hints in each instance, which is why this mode may fetch schemas over the
			// network.
			Schema schema = factory.newSchema();
			validator = schema.newValidator();
            // Uses the field set at the top of the constructor rather than the parameter; both
            // hold the same value.
            SimpleErrorHandler errorHandler = new SimpleErrorHandler(logToCommandLine);
			validator.setErrorHandler(errorHandler);
		}
	}

    /**
     * Log a message on the standard output
     * @param message:
     * the message to put on the standard output.
     */
    private void log(String message) {
        if(logToCommandLine)System.out.println(message);
    }

    /**
     * Create a namespace aware reader that does not load external entities.
     * @return the reader used to read CPA instances in online mode.
     */
    private static XMLReader createInstanceReader() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature(EXTERNAL_GENERAL_ENTITIES_ID, false);
        spf.setFeature(EXTERNAL_PARAMETER_ENTITIES_ID, false);
        spf.setFeature(LOAD_EXTERNAL_DTD_ID, false);
        // XInclude is off as well, so the reader does not merge other documents into the instance.
        spf.setXIncludeAware(false);
        return spf.newSAXParser().getXMLReader();
    }

    /**
     * Get parsing information.
     * @return parsing information.
     */
    private Vector<String> getParsingInformation () {
        if(offline) {
            // The casts hold because the constructor installs exactly these handler types.
            // Changing a handler class means changing these casts and the ones in validate.
            return ((SimpleXMLErrorHandler)parserConfiguration.getErrorHandler()).getParsingInformation();
        } else {
            return ((SimpleErrorHandler)validator.getErrorHandler()).getParsingInformation();
        }
    }

    /**
     * Validates a CPA instance.
     *
     * @param cpaUrl:
     * The url of a cpa instance (location can be a remote one (http://...) or local one (file: or c:\...).
     * @exception Exception
     * An exception is thrown in case of parsing error.
     * <ul>
     * <li>if isOffline == true in the constructor, the CPA instance required XML Schemas are already
     * available locally</li>
     * <li>if isOffline == false in the constructor, this method fetch the CPA XML
     * schemafiles to validate the Cpa instance. Missing XML schema localisations
     * are retrieved.
     * </ul>
     * During CPA validation, network error can occurs.
     */
    public void validate(URL cpaUrl) throws Exception {


        // load stream and parse
        if(offline) {

            // The stream is opened before the try, so an IOException while opening reaches the
            // caller unwrapped. Only parse failures are rewrapped with the CPA URL.
            XMLInputSource source = new XMLInputSource(null, null, null, cpaUrl.openStream(), null);

            try {

                ((SimpleXMLErrorHandler)parserConfiguration.getErrorHandler()).reset();
                parserConfiguration.parse(source);

            } catch (IOException e) {
                throw new Exception("Error parsing the CPA " + cpaUrl.toString() + ". Error: " + e.getMessage());
            }

        } else {

            ((SimpleErrorHandler)validator.getErrorHandler()).reset();
            // Each call builds a fresh reader with external entities, external DTD loading and
            // XInclude switched off.
            validator.validate(new SAXSource(createInstanceReader(), new InputSource(cpaUrl.openStream())));
        }

        // Raise errors if any
        if(getParsingInformation().size() > 0) {
            throw new Exception("Error during CPA validation " + getParsingInformation().toString());
        }
    }

    /**
     * CpaValidator main method
     */
    public static void main(String[] argv) {


        // Fewer than two arguments cannot hold -cpa plus one URL, so usage is printed and the
        // process exits with 1.
        if(argv.length < 2) {
            usage();
            System.exit(1);
        }

        boolean offline = true;
        int i = 0;
        String arg = argv[i];

        if(arg.equals("-help")) {
            usage();
            System.exit(1);
        }

        // -offline is checked before -online, so passing both in that order ends in online mode.
        // Offline is the default when neither is given.
        if(arg.equals("-offline")) {
            i++;
            arg = argv[i];
        }

        if(arg.equals("-online")) {
            i++;
            if(i >= argv.length) {
                usage();
                System.exit(1);
            }
            arg = argv[i];
            offline = false;
        }

        Vector<URL> cpas = null;
        if(i < argv.length) {

            if(arg.equals("-cpa")) {

                i++;

                cpas = new Vector<URL>();
                // URLs are collected up to the first argument that starts with "-".
                while(i < argv.length && !(arg = argv[i]).startsWith("-")) {

                    try {
                        cpas.addElement(new URL(arg));
                    } catch(MalformedURLException e) {
                        System.out.println("Error reading URL: " + arg + ". Error: " + e.getMessage());
                        System.exit(1);
                    }
                    i++;
                }

                // Fails on an empty URL list or on any argument left after the URLs, since no
                // option may follow them.
                if(cpas.size() == 0 || i != argv.length) {
                    usage();
                    System.exit(1);
                }
            } else {
              usage();
              System.exit(1);
            }
        }

        // Create the tool.  If CPA validation is offline, this will
        // load many XMLSchemas into memory.  Preserve exceptions
        // in detecting this mode in order to print specific help.
        CPPAXMLSchemaValidator tool = null;
        try {
            // The command line tool always prints progress and parser messages.
            tool = new CPPAXMLSchemaValidator(offline, true);
        } catch (Exception e) {
            System.err.println("Error creating XML Schema validator: " + e.getMessage());
            System.err.println("A reason can be that there is not access to the " +
                "network to retrieve the XML Schemas.");
            System.exit(-1);
        }

        if(cpas != null) {
            for(URL cpa : cpas) {
                System.out.println("Processing CPA " + cpa.toString());
                // A failing CPA is reported and the loop moves on to the next one. main still ends
                // normally, without a nonzero exit.
                try {
                    tool.validate(cpa);
                    System.out.println("Successfully validated CPA.");
                    System.out.flush();
                } catch(Exception e) {
                    System.out.println("Error validating CPA " + cpa.toString() + ". Error: " + e.getMessage());
                    System.out.flush();
                }
            }
        } 
    }

    private static void usage () {

        System.out.println("Usage: ebxmlCpaValidator [-offline -online] -cpa <cpa1> <cpa2> ...");
        System.out.println("-help:        prints this usage.");
        System.out.println("-offline:     do not access the net to retrieve XML schemas (default). ");
        System.out.println("              all required XML Schemas are already available locally.");
        System.out.println("-online:      access the net.");
        System.out.println("-cpa:         One or more CPA instance (as URLs, eg: file:///tmp/CPA.xml or http://www.sample-host.example/sampleCPA.xml)");
    }

    /**
     * Basic online logger.
     */
    private static class SimpleErrorHandler implements ErrorHandler {
        private Vector<String> parsingInformation = null;
        private boolean logToCommandLine = true;

        public SimpleErrorHandler(boolean logToCommandLineParam) {
            this.logToCommandLine = logToCommandLineParam;
            parsingInformation = new Vector<String>();
        }

        /**
         * Replaces the list instead of clearing it, so callers must fetch it again after a reset.
         */
        public void reset() {
            parsingInformation = new Vector<String>();
        }

        public Vector<String> getParsingInformation() {
            return parsingInformation;
        }

        /**
         * Warnings are printed but never collected, so they never make validate throw.
         */
        public void warning(SAXParseException saxParseException) {
            if(logToCommandLine) System.out.println("SimpleErrorHandler Warning: " + saxParseException.getMessage());
        }

        public void error(SAXParseException saxParseException) {
            if(logToCommandLine) System.out.println("SimpleErrorHandler Error: " + saxParseException.getMessage());
            parsingInformation.add (saxParseException.getMessage());
        }

        public void fatalError(SAXParseException saxParseException) {
            if(logToCommandLine) System.out.println("SimpleErrorHandler FatalError: " + saxParseException.getMessage());
            parsingInformation.add (saxParseException.getMessage());
        }
    }

    /**
     * Basic offline logger (using XMLSchema-Parser of Xerces)
     */
    private static class SimpleXMLErrorHandler implements XMLErrorHandler {

        private Vector<String> parsingInformation = null;
        private boolean logToCommandLine = true;

        public SimpleXMLErrorHandler(boolean logToCommandLineParam) {
            this.logToCommandLine = logToCommandLineParam;
            parsingInformation = new Vector<String>();
        }

        public void reset() {
            parsingInformation = new Vector<String>();
        }

        public Vector<String> getParsingInformation() {
            return parsingInformation;
        }

        public void error(String domain, String key, XMLParseException exception) {
            if(logToCommandLine)System.out.println("SimpleXMLErrorHandler Error: " + exception.getMessage());
            parsingInformation.add (exception.getMessage());
        }

        public void fatalError(String domain, String key, XMLParseException exception) {
            if(logToCommandLine)System.out.println("SimpleXMLErrorHandler FatalError: " + exception.getMessage());
            parsingInformation.add (exception.getMessage());
        }

        /**
         * Warnings are printed but never collected, so they never make validate throw.
         */
        public void warning(String domain, String key, XMLParseException exception) {
            if(logToCommandLine)System.out.println("SimpleXMLErrorHandler Warning: " + exception.getMessage());
        }
    }

    /**
     * Basic preparser error handler (schema preloading).
     */
    private static class SimplePreParserErrorHandler implements XMLErrorHandler {
        /**
         * This handler collects nothing, so preparse problems are visible only when logging is on.
         */
        private boolean logToCommandLine = true;

        public SimplePreParserErrorHandler(boolean logToCommandLineParam) {
            this.logToCommandLine = logToCommandLineParam;
        }

        public void error(String domain, String key, XMLParseException exception) {
            if(logToCommandLine) System.out.println("error: " + exception.getMessage());
        }

        public void fatalError(String domain, String key, XMLParseException exception) {
            if(logToCommandLine)System.out.println("fatalError: " + exception.getMessage());
        }

        public void warning(String domain, String key, XMLParseException exception) {
            if(logToCommandLine)System.out.println("warning: " + exception.getMessage());
        }
    }
}
