package com.elronor.webservices.protocols.ebxml.validators;

import com.dalrolia.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This final class creates an implementation of a message semantics validator.
 * The default implementation of the message semantics validator, Ebxml2MsgSemanticsValidator,
 * performs basic validation on inbound messages in a manner compliant with 
 * the ebXML Messaging Service 2.x specification.
 * <p>
 * To provide an alternate implementation of the class, set the 
 * <code>ebxml.msg.semanticsValidator</code> system
 * property to a class that implements the 
 * <code>com.elronor.webservices.protocols.ebxml.validators.MsgSemanticsValidator</code>
 * interface.
 *
 */
public final class MsgSemanticsValidatorFactory {
	private static final Logger logger = Logger.getLogger(MsgSemanticsValidatorFactory.class);
	/**
	 * Created lazily on the first getInstance call. The factory holds no state, so one instance
	 * serves every caller.
	 */
	private static MsgSemanticsValidatorFactory factory;
	
	/**
	 * Constructs an instance of this class.
	 */
	
	private MsgSemanticsValidatorFactory() {
	}
	
	/**
	 * Return an instance of this Factory
	 * 
	 * @return	the MsgSemanticsValidatorFactory object
	 */
	public static MsgSemanticsValidatorFactory getInstance() {
		if (factory == null) {
			factory = new MsgSemanticsValidatorFactory();
		}
		return factory;
	}

	/**
	 * Creates and returns an object the implements the MsgSemanticsValidator
	 * interface
	 *
	 * @return	the MsgSemanticsValidator object
	 * @throws	MsgSemanticsValidatorFactoryException
	 */
	public MsgSemanticsValidator getMessageSemanticsValidator()
		throws MsgSemanticsValidatorFactoryException {
		// The property is read on every call, so changing it affects later validators, and each
		// call builds a new validator instance.
		String valClass = System.getProperty("ebxml.msg.semanticsValidator");
		try {
			MsgSemanticsValidator validator;
			if (!StringUtil.isNullEmptyOrBlank(valClass)) {
				// A named class needs an accessible no-argument constructor. Load and
				// instantiation failures become MsgSemanticsValidatorFactoryException, which names
				// the class.
				validator = (MsgSemanticsValidator) Class.forName(valClass).newInstance();
			} else {
				// An unset or blank property falls back to the ebXML 2.0 validator.
				validator = new Ebxml2MsgSemanticsValidator();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("System property ebxml.msg.semanticsValidator = " + valClass);
				logger.debug("Returning MsgSemanticsValidator implementation: " + validator.getClass().getName());
			}
			return validator;
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new MsgSemanticsValidatorFactoryException("Class " + valClass + " could not be loaded", e);
		}
	}
}
