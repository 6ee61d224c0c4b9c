/*
 * Models a stored application connection: a name, display name and type, plus two lists of
 * name/value entries kept in one entry table. The two lists are told apart by which owner column
 * an entry has set. Lookups by name walk a list in order and return the first match, or null.
 * Entry values may be held encrypted through Encryptor: the three-argument constructor and
 * setValue encrypt, and getClearValue decrypts. copy and copyInto build an unsaved duplicate whose
 * copied entries point at the new owner.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;

@Entity
@Table(name = "DynamicApplicationConnections")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class ApplicationConnection extends AbstractPersistableObject implements Copyable {

	// Generated key, which stays 0 on a new object until the provider assigns it; it has no setter
	// and copyInto does not carry it over.
	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;
	
	// Optimistic-lock counter that the provider maintains on each update; it has no setter.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	
	@Column(name="Name")
	private String name;
	
	// Mapped by the parameter's owningApplicationConnection field, and info by its own
	// owningInfoApplicationConnection field, so the two lists load apart. Elements are dependent,
	// so they are deleted along with the connection.
	@OneToMany(fetch=FetchType.LAZY,cascade={CascadeType.PERSIST,CascadeType.REMOVE},mappedBy="owningApplicationConnection")
	@ElementDependent(true)
	private List<ApplicationConnectionParameter> parameters = new ArrayList<ApplicationConnectionParameter>();
	
	// Same element type and table as parameters, but joined through the info owner column, so an
	// entry added with addInfoTag belongs only to this list.
	@OneToMany(fetch=FetchType.LAZY,cascade={CascadeType.PERSIST,CascadeType.REMOVE},mappedBy="owningInfoApplicationConnection")
	@ElementDependent(true)
	private List<ApplicationConnectionParameter> info = new ArrayList<ApplicationConnectionParameter>();
	
	@Column(name="Type")
	private String type;
	
	@Column(name="DisplayName")
	private String displayName;
	
	public ApplicationConnection() {}
	/**
	 * 
	 * @param name - the name of the connection
	 * @param displayName - a name to display
	 * @param type - the type to connect to
	 */
	public ApplicationConnection(String name, String displayName, String type) {
		this.name = name;
		this.type = type;
		this.displayName = displayName;
	}
	
	public long getJpaId() {
		return jpaId;
	}
	
	public int getJpaVersion() {
		return jpaVersion;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
	
	public String getType() {
		return type;
	}
	public void setType(final String type) {
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	
	public List<ApplicationConnectionParameter> getInfo() {
		return info;
	}
	public void setInfo(final List<ApplicationConnectionParameter> info) {
		this.info = info;
	}
	
	// Sets both sides of the link; the entry's owner field is the mapped side, so adding to the
	// list alone would not store the link.
	public void addInfoTag(ApplicationConnectionParameter info) {
		this.info.add(info);
		info.setOwningInfoApplicationConnection(this);
	}
	
	// Calls equals on each entry's name, so an entry with a null name throws NullPointerException;
	// getValueForTag instead calls equals on the argument, so there a null tag throws. Returns the
	// stored value, not a decrypted one.
	public String getValueForInfoTag(final String infoTag) {
		for(ApplicationConnectionParameter applicationParameter : info)
			if (applicationParameter.getName().equals(infoTag))
				return applicationParameter.getValue();
		return null;
	}
	
	// Fills the array in list order, so index i here and in getInfoValues refers to the same
	// entry, e.g. [(host,a),(port,1)] gives {host,port} and {a,1}.
	public String[] getInfoTags() {
		String[] tags = new String[info.size()];
		int tagsIndex = 0;
		for(ApplicationConnectionParameter applicationParameter : info)
			tags[tagsIndex++] = applicationParameter.getName();
		return tags;
	}
	
	public String[] getInfoValues() {
		String[] values = new String[info.size()];
		int tagsIndex = 0;
		for(ApplicationConnectionParameter applicationParameter : info)
			values[tagsIndex++] = applicationParameter.getValue();
		return values;
	}	
	
	public List<ApplicationConnectionParameter> getParameters() {
		return parameters;
	}
	public void setParameters(final List<ApplicationConnectionParameter> parameters) {
		this.parameters = parameters;
	}
	
	public void addParameter(ApplicationConnectionParameter parameter) {
		parameters.add(parameter);
		parameter.setOwningApplicationExtension(this);
	}
	
	// Only empties the in-memory list and calls remove() on no entry, unlike
	// removeApplicationParameter.
	public void removeAllParameters() {
		parameters.clear();
	}
	
	public void removeAllInfoParameters() {
		info.clear();
	}
	
	// Returns the value as stored, which is ciphertext for an entry flagged shouldEncrypt;
	// getClearValueForTag gives plain text.
	public String getValueForTag(final String tag) {
		for(ApplicationConnectionParameter applicationParameter : parameters)
			if (tag.equals(applicationParameter.getName()))
				return applicationParameter.getValue();
		return null;
	}
	
	/**
	 * Get the value of this, decrypted if is has been cyphered.
	 */
	public String getClearValueForTag(final String tag) {
		for(ApplicationConnectionParameter applicationParameter : parameters)
			if (tag.equals(applicationParameter.getName()))
				return applicationParameter.isShouldEncrypt()?(applicationParameter.getClearValue()):(applicationParameter.getValue());
		return null;
	}
	
	public String[] getTags() {
		String[] tags = new String[parameters.size()];
		int tagsIndex = 0;
		for(ApplicationConnectionParameter applicationParameter : parameters)
			tags[tagsIndex++] = applicationParameter.getName();
		return tags;
	}
	
	public String[] getValues() {
		String[] values = new String[parameters.size()];
		int tagsIndex = 0;
		for(ApplicationConnectionParameter applicationParameter : parameters)
			values[tagsIndex++] = applicationParameter.getValue();
		return values;
	}
	
	// Updates every entry with this name, not only the first, and each flagged entry re-encrypts
	// the new value through setValue. If none matches, it builds an unflagged entry with the
	// two-argument constructor, links it, calls persist() on it and appends it.
	public void setParameter(String name, String newValue) {
		boolean parameterModifyed = false;
		for(ApplicationConnectionParameter applicationParameter : parameters)
		{
			if (name.equals(applicationParameter.getName()))
			{
				applicationParameter.setValue(newValue);
				parameterModifyed = true;
			}
		}
		
		if (!parameterModifyed) {
			ApplicationConnectionParameter applicationParameter = new ApplicationConnectionParameter(name,newValue);
			applicationParameter.setOwningApplicationExtension(this);
			applicationParameter.persist();
			parameters.add(applicationParameter);
		}
	}
	
	// Goes through the Iterator so that matching entries can be dropped mid-loop without
	// ConcurrentModificationException. Each match is also passed to remove(), so it is deleted as
	// well as unlinked.
	public void removeApplicationParameter(String name) {
		for(Iterator<ApplicationConnectionParameter> iterator = parameters.iterator(); iterator.hasNext();)
		{
			ApplicationConnectionParameter applicationParameter = iterator.next();
			if (name.equals(applicationParameter.getName()))
			{
				iterator.remove();
				applicationParameter.remove();
			}
		}
	}
	
	@Entity
	@Table(name="ApplicationConnectParameters")
	public static class ApplicationConnectionParameter extends AbstractPersistableObject implements Copyable {

		@Id
		@GeneratedValue()
		@Column(name="OID")
		private long jpaId;
		
		@Column(name="Name")
		private String name;
		
		@Column(name="Value")
		private String value;
		
		/**
		 * When true, value holds ciphertext. Changing it through setShouldEncrypt does not
		 * re-encode a value that is already stored.
		 */
		@Column(name="ShouldEncrypt")
		private boolean shouldEncrypt;
		
		/**
		 * One owner column for each list; addParameter and setParameter set this one, and
		 * addInfoTag sets the next one.
		 */
		@ManyToOne(fetch=FetchType.LAZY,cascade={CascadeType.PERSIST})
		@JoinColumn(name="ApplicationConnectionOID")
		private ApplicationConnection owningApplicationConnection;
		
		@ManyToOne(fetch=FetchType.LAZY,cascade={CascadeType.PERSIST})
		@JoinColumn(name="InfoApplicationConnectionOID")
		private ApplicationConnection owningInfoApplicationConnection;
		
		public ApplicationConnectionParameter() {}
		/**
		 * Stores the value as given and leaves shouldEncrypt false.
		 */
		public ApplicationConnectionParameter(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Constructor that allows to mark the value as cyphered
		 * @param name
		 * @param value
		 * @param shouldEncrypt
		 */
		public ApplicationConnectionParameter(String name, String value, boolean shouldEncrypt) {
			super();
			this.shouldEncrypt = shouldEncrypt;
			this.name = name;
			// A null value stays null without calling Encryptor; an encryption failure is rethrown
			// as RuntimeException with the cause kept.
			if (shouldEncrypt&&(value!=null))
				try {
					this.value = Encryptor.encryptString(value);
				} catch (Exception e) {
					throw new RuntimeException("Unable to encrypt password to store in database",e);
				}
			else
				this.value = value;
		}
		
		public long getJpaId() {
			return jpaId;
		}
		
		public String getName() {
			return name;
		}
		public void setName(final String name) {
			this.name = name;
		}
		
		public String getValue() {
			return value;
		}
		/**
		 * If this was cyphered, it will get unciphered and returned
		 */
		public String getClearValue() {
			// A null value gives null whatever the flag.
			if (null==value) return null;
			if (shouldEncrypt)
				try {
					return Encryptor.decryptString(value);
				} catch (Exception e) {
					throw new RuntimeException("Unable to decrypt password stored in database: "+value);
				}
			else
				return value;
		}
		public void setValue(final String value) {
			// Encrypts only if the flag is already set. With the no-argument constructor, calling
			// setValue before setShouldEncrypt(true) leaves plain text stored under a flag that
			// makes getClearValue try to decrypt it.
			if (shouldEncrypt&&(value!=null))
				try {
					this.value = Encryptor.encryptString(value);
				} catch (Exception e) {
					throw new RuntimeException("Unable to encrypt password to store in database",e);
				}
			else
				this.value = value;
		}
		
		public ApplicationConnection getOwningApplicationConnection() {
			return owningApplicationConnection;
		}
		/**
		 * Despite its name, sets owningApplicationConnection, the column behind the parameters
		 * list.
		 */
		public void setOwningApplicationExtension(
				final ApplicationConnection owningApplicationConnection) {
			this.owningApplicationConnection = owningApplicationConnection;
		}
		public void setOwningInfoApplicationConnection(
				final ApplicationConnection owningInfoApplicationConnection) {
			this.owningInfoApplicationConnection = owningInfoApplicationConnection;
		}
		
		public boolean isShouldEncrypt() {
			return shouldEncrypt;
		}
		
		public void setShouldEncrypt(final boolean shouldEncrypt) {
			this.shouldEncrypt = shouldEncrypt;
		}
		
		@Override
		public Object copy() {
			final ApplicationConnectionParameter theCopy = new ApplicationConnectionParameter();
			copyInto(theCopy);
			return theCopy;
		}
		/**
		 * Copies the name, the stored value and the flag, but not the key or owners. An encrypted
		 * value is copied as ciphertext and is not encrypted again. A destination of another type
		 * throws ClassCastException.
		 */
		@Override
		public void copyInto(final Object destination) {
			if (destination == null) return;
			ApplicationConnectionParameter theCopy = (ApplicationConnectionParameter) destination;
			theCopy.name = name;
			theCopy.value = value;
			theCopy.shouldEncrypt = shouldEncrypt;
		}

	}

	@Override
	public Object copy() {
		final ApplicationConnection theCopy = new ApplicationConnection();
		copyInto(theCopy);
		return theCopy;
	}
	@Override
	public void copyInto(final Object destination) {
		// A null destination is ignored; any other non-ApplicationConnection throws
		// ClassCastException. The key and version are not copied, so the duplicate counts as new.
		if (destination == null) return;
		ApplicationConnection theCopy = (ApplicationConnection) destination;
		theCopy.name = name;
		theCopy.displayName = displayName;
		theCopy.type = type;
		// Each entry is copied and then added through addInfoTag or addParameter so that it points
		// at the new owner. Copies are appended, so entries the destination already holds are kept
		// alongside them.
		for(ApplicationConnectionParameter info: this.info) 
			theCopy.addInfoTag((ApplicationConnectionParameter) info.copy());
		for(ApplicationConnectionParameter parameter: parameters) 
			theCopy.addParameter((ApplicationConnectionParameter) parameter.copy());
	}

}
