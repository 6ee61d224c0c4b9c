package com.elronor.collaboration.metadata.information;

import java.lang.annotation.Annotation;

/**
 * Abstract class which contains all the data related to the information
 * associated with a metadata
 *
 */
public abstract class MetadataInformation {

	protected MetadataDescription description;
	/**
	 * type and errorMessage stay null until a subclass constructor sets them through the abstract
	 * setters.
	 */
	protected Type type;
	protected String errorMessage;
	
	/**
	 * Create a MetadataInformation
	 * @param description must not be null
	 * @throws NullPointerException if description is null
	 */
	protected MetadataInformation(MetadataDescription description) {
		// Subclass constructors call description.setUsage, so a null description has to be stopped
		// here.
		if (description == null) {
			throw new NullPointerException("The description cannot be null");
		}
		setDescription(description);
	}
	
	/**
	 * Return the description
	 * @return the description
	 */
	public MetadataDescription getDescription() {
		return description;
	}
	
	/**
	 * Set the description
	 * @param description
	 */
	public void setDescription(MetadataDescription description) {
		this.description = description;
	}
	
	/**
	 * Return the enum Type
	 * @return the enum Type
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Set the enum Type
	 * @param type
	 */
	protected abstract void setType(Type type);
	
	/**
	 * Return the errorMessage
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Set the error message
	 * @param errorMessage
	 */
	protected abstract void setErrorMessage(String errorMessage);
	
	/**
	 * Check whether the string value follows the rules dictated by the metadata information.
	 * @param value must not be null
	 * @return a TypingStatus telling whether the string value follows the rules dictated by the metadata information
	 * @throws IllegalArgumentException if value is null
	 */
	public abstract TypingStatus checkValidity(String value);
	
	/**
	 * Return a TypingStatus if value is a parameter (enclosed in '%'). Null otherwise
	 * @param value must not be null
	 * @param type the annotation type of the metadata
	 * @return a TypingStatus if value is a parameter. Null otherwise
	 */
	protected TypingStatus checkParameterValidity(String value, Class<? extends Annotation> type) {
			TypingStatus typingStatus = new TypingStatus();
			// A lone "%" both starts and ends with '%', so it is treated as a parameter and then
			// rejected by the length check.
			if (value.startsWith("%") && value.endsWith("%")) {
				boolean isValid = true;
				// "%" and "%%" name no parameter; "%a%" is the shortest accepted reference.
				if (value.length() <= 2) {
					typingStatus.setValid(false);
					typingStatus.setErrorReason("The parameter reference cannot be null.");
					return typingStatus;
				}
				typingStatus.setValid(isValid);
				typingStatus.setErrorReason("");
				return typingStatus;
			}
			// Null tells the caller that the value is not a parameter and that its own type check
			// should run.
			return null;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
					// This uses the same three fields as equals, keeping hashCode consistent with
					// it.
					result = 31*result + ((description == null) ? 0 : description.hashCode());
					result = 31*result + ((errorMessage == null) ? 0 : errorMessage.hashCode());
					result = 31*result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only description, type and errorMessage are compared; subclass fields such as range,
		// pattern or editability are not.
		if (!(obj instanceof MetadataInformation)) {
			return false;
		}
		MetadataInformation other = (MetadataInformation) obj;
		if (((type == null) ? other.type != null : !type.equals(other.type))) {
			return false;
		}
		if (((errorMessage == null) ? other.errorMessage != null : !errorMessage.equals(other.errorMessage))) {
			return false;
		}
		if (((description == null) ? other.description != null : !description.equals(other.description))) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// This throws NullPointerException if type was never set, or if description was set to
		// null through setDescription.
		sb.append(description.toString());
		sb.append(",type:");
		sb.append(type.toString());
		sb.append(",errorMessage:");
		sb.append(errorMessage);
		return sb.toString();
	}
}
