package com.elronor.collaboration.metadata.information;

/**
 * Class which includes the validation value's result (true or false if the value is valid or not)
 * Also it includes an error message and a message.
 * The free text value can be the system value associated with user value
 * The eror reason value represent the error message
 * 
 *
 */
public class TypingStatus {
	
	/**
	 * True if valid, false otherwise
	 */
	private boolean isValid = true;	
	/**
	 * Error reason
	 */
	private String errorReason;	
	/**
	 * Free text
	 */
	private String freeText;
	
	/**
	 * Return if valid. True if yes, false otherwise
	 * @return if valid. True if yes, false otherwise
	 */
	public boolean isValid() {
		// A new status starts as valid, with the error reason and free text null until they are
		// set.
		return isValid;
	}
	
	/**
	 * Set if valid. True if yes, false otherwise
	 * @param isValid true if valid, false otherwise
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * Return the error reason
	 * @return the error reason
	 */
	public String getErrorReason() {
		return errorReason;
	}
	
	/**
	 * Set the error reason
	 * @param errorReason
	 */
	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
	
	/**
	 * Return the free text
	 * @return the free text
	 */
	public String getFreeText() {
		// Enumeration sets this to the system value and List to the value as entered; the other
		// types leave it null.
		return freeText;
	}
	
	/**
	 * Set the freeText
	 * @param freeText
	 */
	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
					// This uses the same three fields as equals, so equal statuses hash alike.
					result = 31 * result + (isValid ? 1 : 0);
					result = 31 * result + ((errorReason == null) ? 0 : errorReason.hashCode());
					result = 31 * result + ((freeText == null) ? 0 : freeText.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TypingStatus)) {
			return false;
		}
		TypingStatus other = (TypingStatus) obj;
		// All three fields must match, so two valid statuses with different free text are not
		// equal.
		if (isValid != other.isValid) {
			return false;
		}
		if (((errorReason == null) ? other.errorReason != null : !errorReason.equals(other.errorReason))) {
			return false;
		}
		if (((freeText == null) ? other.freeText != null : !freeText.equals(other.freeText))) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Typing status:");
		sb.append("isValid=");
		sb.append(isValid());
		sb.append(",");
		sb.append("error reason=");
		// Unset fields print as "null".
		sb.append(getErrorReason());
		sb.append(",");
		sb.append("free text=");
		sb.append(getFreeText());
		return sb.toString();
	}
	
}
