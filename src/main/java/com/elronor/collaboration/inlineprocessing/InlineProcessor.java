/*
 * Persists one inline processor definition: a class name, a parameter string of up to 4000
 * characters and a description. Both test and execute call createProcessor, which loads the class
 * by name and builds a fresh instance on every call before checking that it is a MessageProcessor.
 * execute then hands the processor the stored parameters and the message wrapped in a
 * MessageWrapper. equals compares all three strings, and hashCode uses only className and
 * parameters, which stays consistent because equal objects always share those two. The copy
 * methods duplicate only the three strings.
 */
package com.elronor.collaboration.inlineprocessing;

import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;

/**
 * One inline processor definition: the name of a class implementing
 * {@link MessageProcessor}, the parameter string handed to it and a description. Running it
 * loads and instantiates the class and lets it process the message.
 */
@Entity
@Table(name = "InlineProcessors")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class InlineProcessor extends AbstractPersistableObject implements Copyable {

	private static final Logger logger = Logger.getLogger(InlineProcessor.class);

	// Assigned by the persistence provider; equals, hashCode and copyInto all ignore it.
	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;

	// Optimistic-locking counter maintained by JPA; application code never sets it.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	@Column(name="ClassName")
	private String className;

	@Column(name="Parameters", length=4000)
	private String parameters;

	@Column(name="Description")
	private String description;

	public InlineProcessor() {}

	public InlineProcessor(String className, String parameters, String description) {
		this.className = className;
		this.parameters = parameters;
		this.description = description;
	}

	public long getJpaId() {
		return jpaId;
	}

	public String getClassName() {
		return className;
	}

	public String getParameters() {
		return parameters;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Checks that the class can be loaded, instantiated and used as a MessageProcessor.
	 *
	 * @return null when it can, else a description of the problem
	 */
	public String test() {
		// Only builds and discards an instance; process is never called, so a class that loads but
		// fails while processing still passes this check.
		try {
			createProcessor();
			return null;
		} catch (InlineProcessingException e) {
			return e.getMessage();
		}
	}

	/**
	 * Runs the processor on the message.
	 *
	 * @throws InlineProcessingException if the class cannot be used or processing fails
	 */
	public void execute(Message message) throws InlineProcessingException {
		// A new instance is created for every message, so no processor state carries over from one
		// message to the next.
		MessageProcessor processor = createProcessor();
		// Only RuntimeExceptions from setParameters or process are wrapped here; Errors propagate
		// unchanged.
		try {
			processor.setParameters(parameters);
			processor.process(new MessageWrapper(message));
		} catch (RuntimeException e) {
			throw new InlineProcessingException("Error processing message " + message.getCoreId()
					+ " by inline processor " + className, e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Inline processor " + className + " processed message " + message.getCoreId());
		}
	}

	private MessageProcessor createProcessor() throws InlineProcessingException {
		Object obj;
		try {
			// Needs a public no-argument constructor. A null className makes Class.forName throw
			// NullPointerException, which the Exception branch below turns into an
			// InlineProcessingException.
			obj = Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new InlineProcessingException("Unable to create an instance of " + className + ": " + e, e);
		} catch (LinkageError e) {
			throw new InlineProcessingException("Unable to load " + className + ": " + e, e);
		}
		if (!(obj instanceof MessageProcessor)) {
			throw new InlineProcessingException(className + " does not implement " + MessageProcessor.class.getName());
		}
		return (MessageProcessor) obj;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof InlineProcessor)) return false;
		InlineProcessor other = (InlineProcessor) o;
		return same(className, other.className) && same(parameters, other.parameters)
				&& same(description, other.description);
	}

	// Null-safe string comparison: two nulls count as equal, and a single null never equals a
	// string.
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// description is left out of the hash. For example, a null className with parameters "a"
		// gives 0 * 31 + "a".hashCode() = 97.
		return (className == null ? 0 : className.hashCode()) * 31 + (parameters == null ? 0 : parameters.hashCode());
	}

	@Override
	public String toString() {
		return "className=" + className + ", parameters=" + parameters + ", description=" + description;
	}

	@Override
	public Object copy() {
		InlineProcessor theCopy = new InlineProcessor();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored and nothing is copied.
		if (destination == null) return;
		InlineProcessor theCopy = (InlineProcessor) destination;
		// jpaId and jpaVersion are left as they are on the destination, so a copy made by copy()
		// keeps 0 for both.
		theCopy.className = className;
		theCopy.parameters = parameters;
		theCopy.description = description;
	}
}
