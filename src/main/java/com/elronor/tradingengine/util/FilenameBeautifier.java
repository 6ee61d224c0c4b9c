package com.elronor.tradingengine.util;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Cleans up a filename by applying a number of configured regex replacements to it.
 */
public class FilenameBeautifier extends com.elronor.xml.tree.AbstractDocument {
    // We need to query the tree for all of the Expression attributes using the XPath.
    private final static String XPATH = "/RegularExpressions/Expression";
    private final static String REGEX_ATTRIBUTE = "Regex";
    private final static String REPLACEMENT_ATTRIBUTE = "Replacement";
    
    // Digit prefix to the filename.  If the destination filename begins with a numeric, then this
    // character is pre-pended.
    private final static char DIGIT_PREFIX = 'z';

    private List regularExpressions;
    private boolean useDigitPrefix = true;

    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.util.FilenameBeautifier");

    /**
     * The stream is closed here after parsing. A close failure is only logged and construction
     * continues.
     */
    public FilenameBeautifier(InputStream settingsStream) throws AbstractDocumentException {
        super(settingsStream);
        try {
            settingsStream.close();
        } catch (IOException e) {
            logger
                    .error(
                            "Unable to construct FilenameBeautifier from settings input stream",
                            e);
        }

        regularExpressions = loadRegularExpressions();
    }

    /**
     * Beautifies a filename. A three-character extension after a '.' is processed separately
     * from the rest of the name.
     * @param filename the filename to clean
     * @return the cleaned filename
     */
    public String beautify(String filename) {
        if (StringUtil.isNullEmptyOrBlank(filename)) {
            return filename;
        }

        // Root and a three-character extension are handled separately so the '.' is kept
        if (filename.length() >= 4 && filename.charAt(filename.length() - 4) == '.') {
            String root = filename.substring(0, filename.length() - 4);
            String extension = filename.substring(filename.length() - 3);

            filename = applyRegularExpressions(root) + '.' + applyRegularExpressions(extension);
        } else {
            filename = applyRegularExpressions(filename);
        }
        
        // Filenames that start with a digit get a prefix
        if (useDigitPrefix && filename.length() > 0 && Character.isDigit(filename.charAt(0))) {
            filename = DIGIT_PREFIX + filename;
        }

        return filename;
    }

    public boolean useDigitPrefix() {
        return useDigitPrefix;
    }

    public void setUseDigitPrefix(boolean useDigitPrefix) {
        this.useDigitPrefix = useDigitPrefix;
    }
    
    /*
     * Runs the configured regular expressions on the original filename.
     * return The filename with characters replaced
     */
    private String applyRegularExpressions(String filename) {
        String temp = filename;
        // Expressions run in document order, and each sees the previous result, so their order in
        // the settings matters.
        for (Iterator iterator = regularExpressions.iterator(); iterator.hasNext();) {
            temp = ((Regex) iterator.next()).apply(temp);
        }
        return temp;
    }

    /**
     * This method load a list of regular expressions from the configuration settings InputStream
     * passed in the constructor.
     * 
     * @return A list of regular expressions to use to clean the string.
     */
    private LinkedList loadRegularExpressions() {
        XPath xpathSelector = DocumentHelper.createXPath(XPATH);
        LinkedList list = new LinkedList();

        // With no Expression elements, names pass through unchanged apart from the digit prefix.
        List elements = xpathSelector.selectNodes(getDocument());
        for(Iterator iter = elements.iterator(); iter.hasNext();) {
        	Node node = (Node)iter.next();
        	list.add(new Regex(node.valueOf("@" + REGEX_ATTRIBUTE),
        			node.valueOf("@" + REPLACEMENT_ATTRIBUTE)));
        }

        return list;
    }

    /**
     * Validation is empty, so any well-formed document is accepted.
     */
    protected void validate() throws InvalidDocumentException {}

    public String getSchemaLocation() {
    	// No schema is used, so return null
        return null;
    }

    private class Regex {
        private String regex;
        private String replacement;
        private Pattern pattern;

        public Regex(String regex, String replacement) {
            this.regex = regex;
            this.replacement = replacement;
            // An invalid regex throws PatternSyntaxException here, which fails FilenameBeautifier
            // construction.
            this.pattern = Pattern.compile(regex);
        }

        public String getRegex() {
            return regex;
        }

        public String getReplacement() {
            return replacement;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public String apply(String input) {
            // The replacement uses Matcher syntax, so '$' and '\' in it are special.
            return getPattern().matcher(input).replaceAll(getReplacement());
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Regex)) {
                return false;
            }

            final Regex regexHolder = (Regex) o;
            if (!regex.equals(regexHolder.regex)) {
                return false;
            }
            if (!replacement.equals(regexHolder.replacement)) {
                return false;
            }
            return true;
        }

        /**
         * Uses the same fields as equals, so equal holders hash equally.
         */
        public int hashCode() {
            int result = regex.hashCode();
            result = 29 * result + replacement.hashCode();
            return result;
        }
    }

	public Namespace getNamespace() {
		// We are not using a namespace, so return no namespace
		return Namespace.NO_NAMESPACE;
	}
}
