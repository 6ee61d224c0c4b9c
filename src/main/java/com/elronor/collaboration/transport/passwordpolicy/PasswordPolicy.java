/*
 * Stores one password policy as a JPA entity: a name, a description, a minimum length, history
 * depth and days, days to reset, flags for required character classes, and a set of special
 * characters. The public getters and setters never touch the fields themselves. They call static
 * pcGet/pcSet helpers, which report each read to an attached OpenJPA StateManager and route each
 * write through it; with no manager attached, the helpers read or write the raw field. The manager
 * loads and flushes state through pcReplaceField and pcProvideField, which address fields by their
 * position in pcFieldNames. The same index order also governs the copy, equality, hashing and
 * Externalizable code.
 */
package com.elronor.collaboration.transport.passwordpolicy;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The Password Policy data object.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "PasswordPolicies")
public class PasswordPolicy extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

	// Primary key assigned by the persistence provider. pcNewObjectIdInstance wraps it in a
	// LongId, and pcCopyKeyFieldsFromObjectId sets it back from one. Callers can read it but have
	// no public setter.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// JPA optimistic-lock version. When no state manager is attached, a non-zero value is also one
	// of the signals pcIsDetached uses to answer TRUE.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	// The initial values on the fields below apply only to objects built by the constructor.
	// pcNewInstance with clear set runs pcClearFields, which resets every one of them to 0, false
	// or null; for example, minPasswordLength drops from 3 to 0.
	@Column(name = "PolicyName")
	private String policyName = "Default policy";

	@Column(name = "PolicyDesc")
	private String policyDesc = "This is the default policy";

	@Column(name = "MinPwdLength")
	private int minPasswordLength = 3;

	@Column(name = "PasswordHistoryDepth")
	private int passwordHistoryDepth = 3;

	@Column(name = "PasswordHistoryDays")
	private int passwordHistoryDays = 180;

	@Column(name = "DaysToResetPassword")
	private int daysToResetPassword = 0;

	@Column(name = "PwdMustContainUpperLowerCase")
	private boolean pwdMustContainUpperLowerCase = false;

	@Column(name = "PwdMustContainNumber")
	private boolean pwdMustContainNumber = false;

	@Column(name = "PwdMustNotContainUserId")
	private boolean pwdMustNotContainUserId = true;

	@Column(name = "MustContainSpecialChars")
	private boolean pwdMustContainSpecialChar = false;

	// Has no initial value, so it starts null. equals, hashCode and toString all handle null here
	// without failing.
	@Column(name = "SpecialChars")
	private String pwdSpecialChars;

	//////////////////////
	//// Enhancement metadata

	private static int pcInheritedFieldCount;
	// Managed fields in index order; the index is used by the pcGet/pcSet accessors below.
	private static String[] pcFieldNames = { "daysToResetPassword", "jpaId", "jpaVersion", "minPasswordLength",
			"passwordHistoryDays", "passwordHistoryDepth", "policyDesc", "policyName", "pwdMustContainNumber",
			"pwdMustContainSpecialChar", "pwdMustContainUpperLowerCase", "pwdMustNotContainUserId", "pwdSpecialChars" };
	// Lists the types in the same order as pcFieldNames. Each String entry reuses
	// class$Ljava$lang$String when it is already set, and otherwise loads and caches it through
	// class$.
	private static Class[] pcFieldTypes = { int.class, long.class, int.class, int.class, int.class, int.class,
			PasswordPolicy.class$Ljava$lang$String != null ? PasswordPolicy.class$Ljava$lang$String
					: (PasswordPolicy.class$Ljava$lang$String = class$("java.lang.String")),
			PasswordPolicy.class$Ljava$lang$String != null ? PasswordPolicy.class$Ljava$lang$String
					: (PasswordPolicy.class$Ljava$lang$String = class$("java.lang.String")),
			boolean.class, boolean.class, boolean.class, boolean.class,
			PasswordPolicy.class$Ljava$lang$String != null ? PasswordPolicy.class$Ljava$lang$String
					: (PasswordPolicy.class$Ljava$lang$String = class$("java.lang.String")) };
	private static byte[] pcFieldFlags = { 26, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
	// Never assigned in this class, so it stays null; it is what gets passed to PCRegistry as the
	// persistent superclass.
	private static Class pcPCSuperclass;
	// Set to true whenever jpaVersion is assigned, either through pcReplaceField index 2 or
	// through pcSetjpaVersion without a manager. pcIsDetached treats true as detached.
	protected transient boolean pcVersionInit;
	// Null for a plain object. While it is null, every field helper works on the raw field and the
	// pcIs status queries return false.
	protected transient StateManager pcStateManager;
	// Both Class caches start null and are filled the first time an expression needs them, by way
	// of class$.
	static Class class$Ljava$lang$String;
	static Class class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy;
	// An opaque value kept only for pcGetDetachedState. writeExternal writes it as the first
	// object after the unmanaged hook when no manager is attached.
	private transient Object pcDetachedState;

	static {
		// Registers the class with PCRegistry during class initialization, under the alias
		// "PasswordPolicy". It passes the three parallel field arrays and a template instance
		// built by the no-arg constructor, so that constructor runs while the class is still
		// initializing.
		PCRegistry.register(class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy != null
				? class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy
				: (class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy = class$("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PasswordPolicy", new PasswordPolicy());
	}

	//////////////////////
	//// Constructor

	public PasswordPolicy() {
	}

	//////////////////////
	//// Getters/Setters

	public long getJpaId() {
        // Like every public accessor here, this goes through the static helper rather than the
        // field, so an attached state manager is told about the read.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public String getPolicyName() {
        return pcGetpolicyName(this);
    }

    public void setPolicyName(String policyName) {
        // The setter does not assign the field itself. With a manager attached, the change goes to
        // the manager as an old/new pair.
        pcSetpolicyName(this, policyName);
    }

    public String getPolicyDesc() {
        return pcGetpolicyDesc(this);
    }

    public void setPolicyDesc(String policyDesc) {
        pcSetpolicyDesc(this, policyDesc);
    }

    public int getMinPasswordLength() {
        return pcGetminPasswordLength(this);
    }

    public void setMinPasswordLength(int minPasswordLength) {
        pcSetminPasswordLength(this, minPasswordLength);
    }

    public int getPasswordHistoryDepth() {
        return pcGetpasswordHistoryDepth(this);
    }

    public void setPasswordHistoryDepth(int passwordHistoryDepth) {
        pcSetpasswordHistoryDepth(this, passwordHistoryDepth);
    }

    public int getPasswordHistoryDays() {
        return pcGetpasswordHistoryDays(this);
    }

    public void setPasswordHistoryDays(int passwordHistoryDays) {
        pcSetpasswordHistoryDays(this, passwordHistoryDays);
    }

    public int getDaysToResetPassword() {
        return pcGetdaysToResetPassword(this);
    }

    public void setDaysToResetPassword(int daysToResetPassword) {
        pcSetdaysToResetPassword(this, daysToResetPassword);
    }

    public boolean isPwdMustContainUpperLowerCase() {
        return pcGetpwdMustContainUpperLowerCase(this);
    }

    public void setPwdMustContainUpperLowerCase(boolean pwdMustContainUpperLowerCase) {
        pcSetpwdMustContainUpperLowerCase(this, pwdMustContainUpperLowerCase);
    }

    public boolean isPwdMustContainNumber() {
        return pcGetpwdMustContainNumber(this);
    }

    public void setPwdMustContainNumber(boolean pwdMustContainNumber) {
        pcSetpwdMustContainNumber(this, pwdMustContainNumber);
    }

    public boolean isPwdMustNotContainUserId() {
        return pcGetpwdMustNotContainUserId(this);
    }

    public void setPwdMustNotContainUserId(boolean pwdMustNotContainUserId) {
        pcSetpwdMustNotContainUserId(this, pwdMustNotContainUserId);
    }

    public boolean isPwdMustContainSpecialChar() {
        return pcGetpwdMustContainSpecialChar(this);
    }

    public void setPwdMustContainSpecialChar(boolean pwdMustContainSpecialChar) {
        pcSetpwdMustContainSpecialChar(this, pwdMustContainSpecialChar);
    }

    public String getPwdSpecialChars() {
        return pcGetpwdSpecialChars(this);
    }

    public void setPwdSpecialChars(String pwdSpecialChars) {
        pcSetpwdSpecialChars(this, pwdSpecialChars);
    }

	//////////////////////
	//// Methods from Copyable interface

    /**
	 * Makes a new copy of this object.
	 *
	 * @return the object copy
	 */
	@Override
	public Object copy() {
		// The copy is built with the constructor and then overwritten by copyInto. jpaId and
		// jpaVersion are not copied, so the new object keeps 0 for both, and it has no state
		// manager.
		final PasswordPolicy theCopy = new PasswordPolicy();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies the fields of this object into the parameter object.
	 *
	 * @param obj
	 *            the Object to copy into
	 */
	@Override
	public void copyInto(final Object obj) {
		// A null target is ignored without error. A target that is not a PasswordPolicy fails with
		// ClassCastException on the cast below.
		if (obj == null)
			return;

		final PasswordPolicy theCopy = (PasswordPolicy) obj;

		// Reads from this object and writes into theCopy through the helpers, so if theCopy is
		// managed, its state manager sees each of the eleven copied values as a change.
		pcSetpolicyName(theCopy, pcGetpolicyName(this));
		pcSetpolicyDesc(theCopy, pcGetpolicyDesc(this));
		pcSetminPasswordLength(theCopy, pcGetminPasswordLength(this));
		pcSetpasswordHistoryDepth(theCopy, pcGetpasswordHistoryDepth(this));
		pcSetpasswordHistoryDays(theCopy, pcGetpasswordHistoryDays(this));
		pcSetdaysToResetPassword(theCopy, pcGetdaysToResetPassword(this));
		pcSetpwdMustContainUpperLowerCase(theCopy, pcGetpwdMustContainUpperLowerCase(this));
		pcSetpwdMustContainNumber(theCopy, pcGetpwdMustContainNumber(this));
		pcSetpwdMustNotContainUserId(theCopy, pcGetpwdMustNotContainUserId(this));
		pcSetpwdMustContainSpecialChar(theCopy, pcGetpwdMustContainSpecialChar(this));
		pcSetpwdSpecialChars(theCopy, pcGetpwdSpecialChars(this));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares exact runtime classes, so an instance is never equal to an instance of a
		// subclass, even with identical field values.
		if (o == null || getClass() != o.getClass()) return false;

		PasswordPolicy that = (PasswordPolicy) o;

		// The primitive fields are compared first, and the method returns false at the first
		// difference; the String comparisons run only if every primitive matches.
		if (pcGetdaysToResetPassword(this) != pcGetdaysToResetPassword(that)) return false;
		if (pcGetpasswordHistoryDays(this) != pcGetpasswordHistoryDays(that)) return false;
		if (pcGetpasswordHistoryDepth(this) != pcGetpasswordHistoryDepth(that)) return false;
		if (pcGetminPasswordLength(this) != pcGetminPasswordLength(that)) return false;
		if (pcGetpwdMustContainNumber(this) != pcGetpwdMustContainNumber(that)) return false;
		if (pcGetpwdMustContainSpecialChar(this) != pcGetpwdMustContainSpecialChar(that)) return false;
		if (pcGetpwdMustContainUpperLowerCase(this) != pcGetpwdMustContainUpperLowerCase(that)) return false;
		if (pcGetpolicyDesc(this) != null ? !pcGetpolicyDesc(this).equals(pcGetpolicyDesc(that)) : pcGetpolicyDesc(that) != null) return false;
		if (pcGetpolicyName(this) != null ? !pcGetpolicyName(this).equals(pcGetpolicyName(that)) : pcGetpolicyName(that) != null) return false;
		if (pcGetpwdSpecialChars(this) != null ? !pcGetpwdSpecialChars(this).equals(pcGetpwdSpecialChars(that)) : pcGetpwdSpecialChars(that) != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = pcGetpolicyName(this) != null ? pcGetpolicyName(this).hashCode() : 0;
		result = 31 * result + (pcGetpolicyDesc(this) != null ? pcGetpolicyDesc(this).hashCode() : 0);
		result = 31 * result + pcGetminPasswordLength(this);
		result = 31 * result + pcGetpasswordHistoryDepth(this);
		result = 31 * result + pcGetpasswordHistoryDays(this);
		result = 31 * result + pcGetdaysToResetPassword(this);
		result = 31 * result + (pcGetpwdMustContainUpperLowerCase(this) ? 1 : 0);
		result = 31 * result + (pcGetpwdMustContainNumber(this) ? 1 : 0);
		result = 31 * result + (pcGetpwdMustContainSpecialChar(this) ? 1 : 0);
		result = 31 * result + (pcGetpwdSpecialChars(this) != null ? pcGetpwdSpecialChars(this).hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Reads every value through the helpers, so calling toString on a managed object counts as
		// an access of each field it prints. Null Strings appear as the text null inside the
		// quotes.
		return "PasswordPolicy{" + "policyName='" + pcGetpolicyName(this) + '\'' + ", policyDesc='" + pcGetpolicyDesc(this) + '\''
				+ ", minPasswordLength=" + pcGetminPasswordLength(this) + ", passwordHistoryDepth=" + pcGetpasswordHistoryDepth(this)
				+ ", passwordHistoryDays=" + pcGetpasswordHistoryDays(this) + ", daysToResetPassword=" + pcGetdaysToResetPassword(this)
				+ ", pwdMustContainUpperLowerCase=" + pcGetpwdMustContainUpperLowerCase(this) + ", pwdMustContainNumber="
				+ pcGetpwdMustContainNumber(this) + ", pwdMustContainSpecialChar=" + pcGetpwdMustContainSpecialChar(this) + ", pwdSpecialChars='"
				+ pcGetpwdSpecialChars(this) + '\'' + '}';
	}

	//////////////////////
	//// PersistenceCapable implementation

	public int pcGetEnhancementContractVersion() {
		// Tells the runtime which PersistenceCapable contract version this class implements.
		return 2;
	}

	// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so class$
	// can be called from field initializers and the static block.
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Sets every managed field to its Java default, discarding the initial values declared on the
	// fields. It does not touch pcVersionInit or pcDetachedState.
	protected void pcClearFields() {
		daysToResetPassword = 0;
		jpaId = 0L;
		jpaVersion = 0;
		minPasswordLength = 0;
		passwordHistoryDays = 0;
		passwordHistoryDepth = 0;
		policyDesc = null;
		policyName = null;
		pwdMustContainNumber = false;
		pwdMustContainSpecialChar = false;
		pwdMustContainUpperLowerCase = false;
		pwdMustNotContainUserId = false;
		pwdSpecialChars = null;
	}

	// Builds a fresh instance, clears it if asked, and attaches the given manager. It then sets
	// jpaId from oid, which must be a LongId, or the cast in pcCopyKeyFieldsFromObjectId fails.
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
		PasswordPolicy policy = new PasswordPolicy();
		if (clear) {
			policy.pcClearFields();
		}
		policy.pcStateManager = pcStateManager;
		policy.pcCopyKeyFieldsFromObjectId(oid);
		return policy;
	}

	// Does the same as the overload above but leaves jpaId at whatever the constructor or clear
	// step left, which is 0.
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
		PasswordPolicy policy = new PasswordPolicy();
		if (clear) {
			policy.pcClearFields();
		}
		policy.pcStateManager = pcStateManager;
		return policy;
	}

	protected static int pcGetManagedFieldCount() {
		// Must match the 13 entries in pcFieldNames and the cases 0 to 12 in the index switches
		// below. Adding a field means updating all of them together.
		return 13;
	}

	public void pcReplaceField(int fieldIndex) {
		// Converts the absolute index to a relative one. pcInheritedFieldCount is private and
		// never assigned, so it stays 0 and the two are equal. For example, index 7 selects
		// policyName; -1 throws here, and 13 reaches the default branch and throws.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				// Each case pulls the new value from the manager using the absolute index and
				// assigns the raw field directly, with no change notification.
				daysToResetPassword = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 1:
				jpaId = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 2:
				jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
				// Marks the version as initialized, so pcIsDetached can answer TRUE later even
				// when the replaced version is 0.
				pcVersionInit = true;
				return;
			case 3:
				minPasswordLength = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 4:
				passwordHistoryDays = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 5:
				passwordHistoryDepth = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 6:
				policyDesc = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 7:
				policyName = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 8:
				pwdMustContainNumber = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 9:
				pwdMustContainSpecialChar = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 10:
				pwdMustContainUpperLowerCase = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 11:
				pwdMustNotContainUserId = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 12:
				pwdSpecialChars = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Processes the indices in array order. An invalid index throws partway through, and the
	// fields replaced before it keep their new values.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	// Mirrors pcReplaceField: instead of pulling a value in, it hands the current raw field value
	// to the manager under the same absolute index.
	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				pcStateManager.providedIntField(this, fieldIndex, daysToResetPassword);
				return;
			case 1:
				pcStateManager.providedLongField(this, fieldIndex, jpaId);
				return;
			case 2:
				pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
				return;
			case 3:
				pcStateManager.providedIntField(this, fieldIndex, minPasswordLength);
				return;
			case 4:
				pcStateManager.providedIntField(this, fieldIndex, passwordHistoryDays);
				return;
			case 5:
				pcStateManager.providedIntField(this, fieldIndex, passwordHistoryDepth);
				return;
			case 6:
				pcStateManager.providedStringField(this, fieldIndex, policyDesc);
				return;
			case 7:
				pcStateManager.providedStringField(this, fieldIndex, policyName);
				return;
			case 8:
				pcStateManager.providedBooleanField(this, fieldIndex, pwdMustContainNumber);
				return;
			case 9:
				pcStateManager.providedBooleanField(this, fieldIndex, pwdMustContainSpecialChar);
				return;
			case 10:
				pcStateManager.providedBooleanField(this, fieldIndex, pwdMustContainUpperLowerCase);
				return;
			case 11:
				pcStateManager.providedBooleanField(this, fieldIndex, pwdMustNotContainUserId);
				return;
			case 12:
				pcStateManager.providedStringField(this, fieldIndex, pwdSpecialChars);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	// Copies the raw field from another instance, bypassing both objects' helpers, so no state
	// manager is notified of the change.
	protected void pcCopyField(PasswordPolicy policy, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				daysToResetPassword = policy.daysToResetPassword;
				return;
			case 1:
				jpaId = policy.jpaId;
				return;
			case 2:
				jpaVersion = policy.jpaVersion;
				return;
			case 3:
				minPasswordLength = policy.minPasswordLength;
				return;
			case 4:
				passwordHistoryDays = policy.passwordHistoryDays;
				return;
			case 5:
				passwordHistoryDepth = policy.passwordHistoryDepth;
				return;
			case 6:
				policyDesc = policy.policyDesc;
				return;
			case 7:
				policyName = policy.policyName;
				return;
			case 8:
				pwdMustContainNumber = policy.pwdMustContainNumber;
				return;
			case 9:
				pwdMustContainSpecialChar = policy.pwdMustContainSpecialChar;
				return;
			case 10:
				pwdMustContainUpperLowerCase = policy.pwdMustContainUpperLowerCase;
				return;
			case 11:
				pwdMustNotContainUserId = policy.pwdMustNotContainUserId;
				return;
			case 12:
				pwdSpecialChars = policy.pwdSpecialChars;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object source, int[] fieldIndices) {
		PasswordPolicy policy = (PasswordPolicy) source;
		// Both objects must share one manager. Two unmanaged objects pass this check, since null
		// equals null, but the next check then throws IllegalStateException.
		if (policy.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(policy, fieldIndices[i]);
		}
	}

	// Returns null for an unmanaged object. Otherwise it returns whatever context the manager
	// exposes.
	public Object pcGetGenericContext() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		// Takes a local copy so that the dirty check and the isDirty call use the same manager
		// even if pcReplaceStateManager swaps the field in between. RedefinitionHelper.dirtyCheck
		// runs before the manager is asked.
		StateManager pcStateManager = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.serializing();
	}

	// Does nothing without a manager, so marking an unmanaged object dirty has no lasting effect.
	public void pcDirty(String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		if (pcStateManager == null) {
			// With no manager, the raw jpaVersion is boxed as an Integer; with one, the manager's
			// own version object is returned instead.
			return new Integer(jpaVersion);
		}
		return pcStateManager.getVersion();
	}

	// When a manager is already attached, it is asked to produce the replacement, which may differ
	// from the argument. Synchronization keeps two concurrent replacements from interleaving.
	public synchronized void pcReplaceStateManager(StateManager pcStateManager) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(pcStateManager);
			return;
		}
		this.pcStateManager = pcStateManager;
	}

	// Both overloads that copy key fields into an object id throw InternalException whenever they
	// are called.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		// Field number 1 plus the inherited count is jpaId's index in pcFieldNames. The consumer
		// receives the id unwrapped from the LongId.
		LongId id = (LongId) oid;
		consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		// Writes jpaId directly. Any oid that is not a LongId throws ClassCastException here.
		jpaId = ((LongId) oid).getId();
	}

	public Object pcNewObjectIdInstance(Object oid) {
		// oid is cast to String and handed to LongId's String constructor. Any other argument type
		// fails with ClassCastException.
		return new LongId(class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy != null
				? class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy
				: (class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy = class$("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")),
				(String) oid);
	}

	public Object pcNewObjectIdInstance() {
		// Wraps the raw jpaId field, read without notifying any manager, together with this class.
		return new LongId(class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy != null
				? class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy
				: (class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy = class$("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")),
				jpaId);
	}

	//////////////////////
	//// Field accessors that notify the state manager

	private static final int pcGetdaysToResetPassword(PasswordPolicy policy) {
		// Every pcGet helper follows this pattern: return the raw field when unmanaged, or
		// otherwise report the access by absolute index and then read the field.
		if (policy.pcStateManager == null) {
			return policy.daysToResetPassword;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.daysToResetPassword;
	}

	private static final void pcSetdaysToResetPassword(PasswordPolicy policy, int daysToResetPassword) {
		if (policy.pcStateManager == null) {
			policy.daysToResetPassword = daysToResetPassword;
			return;
		}
		// Every pcSet helper leaves the field untouched when a manager is attached. It passes the
		// current and new values to the manager's typed setting call instead.
		policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 0, policy.daysToResetPassword,
				daysToResetPassword, 0);
	}

	private static final long pcGetjpaId(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.jpaId;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.jpaId;
	}

	private static final void pcSetjpaId(PasswordPolicy policy, long jpaId) {
		if (policy.pcStateManager == null) {
			policy.jpaId = jpaId;
			return;
		}
		policy.pcStateManager.settingLongField(policy, pcInheritedFieldCount + 1, policy.jpaId, jpaId, 0);
	}

	private static final int pcGetjpaVersion(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.jpaVersion;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.jpaVersion;
	}

	private static final void pcSetjpaVersion(PasswordPolicy policy, int jpaVersion) {
		if (policy.pcStateManager == null) {
			policy.jpaVersion = jpaVersion;
			// Unmanaged writes of the version also raise pcVersionInit, matching pcReplaceField
			// case 2.
			policy.pcVersionInit = true;
			return;
		}
		policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 2, policy.jpaVersion, jpaVersion, 0);
	}

	private static final int pcGetminPasswordLength(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.minPasswordLength;
		}
		int fieldIndex = pcInheritedFieldCount + 3;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.minPasswordLength;
	}

	private static final void pcSetminPasswordLength(PasswordPolicy policy, int minPasswordLength) {
		if (policy.pcStateManager == null) {
			policy.minPasswordLength = minPasswordLength;
			return;
		}
		policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 3, policy.minPasswordLength,
				minPasswordLength, 0);
	}

	private static final int pcGetpasswordHistoryDays(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.passwordHistoryDays;
		}
		int fieldIndex = pcInheritedFieldCount + 4;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.passwordHistoryDays;
	}

	private static final void pcSetpasswordHistoryDays(PasswordPolicy policy, int passwordHistoryDays) {
		if (policy.pcStateManager == null) {
			policy.passwordHistoryDays = passwordHistoryDays;
			return;
		}
		policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 4, policy.passwordHistoryDays,
				passwordHistoryDays, 0);
	}

	private static final int pcGetpasswordHistoryDepth(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.passwordHistoryDepth;
		}
		int fieldIndex = pcInheritedFieldCount + 5;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.passwordHistoryDepth;
	}

	private static final void pcSetpasswordHistoryDepth(PasswordPolicy policy, int passwordHistoryDepth) {
		if (policy.pcStateManager == null) {
			policy.passwordHistoryDepth = passwordHistoryDepth;
			return;
		}
		policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 5, policy.passwordHistoryDepth,
				passwordHistoryDepth, 0);
	}

	private static final String pcGetpolicyDesc(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.policyDesc;
		}
		int fieldIndex = pcInheritedFieldCount + 6;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.policyDesc;
	}

	private static final void pcSetpolicyDesc(PasswordPolicy policy, String policyDesc) {
		if (policy.pcStateManager == null) {
			policy.policyDesc = policyDesc;
			return;
		}
		policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 6, policy.policyDesc, policyDesc, 0);
	}

	private static final String pcGetpolicyName(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.policyName;
		}
		int fieldIndex = pcInheritedFieldCount + 7;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.policyName;
	}

	private static final void pcSetpolicyName(PasswordPolicy policy, String policyName) {
		if (policy.pcStateManager == null) {
			policy.policyName = policyName;
			return;
		}
		policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 7, policy.policyName, policyName, 0);
	}

	private static final boolean pcGetpwdMustContainNumber(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.pwdMustContainNumber;
		}
		int fieldIndex = pcInheritedFieldCount + 8;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.pwdMustContainNumber;
	}

	private static final void pcSetpwdMustContainNumber(PasswordPolicy policy, boolean pwdMustContainNumber) {
		if (policy.pcStateManager == null) {
			policy.pwdMustContainNumber = pwdMustContainNumber;
			return;
		}
		policy.pcStateManager.settingBooleanField(policy, pcInheritedFieldCount + 8, policy.pwdMustContainNumber,
				pwdMustContainNumber, 0);
	}

	private static final boolean pcGetpwdMustContainSpecialChar(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.pwdMustContainSpecialChar;
		}
		int fieldIndex = pcInheritedFieldCount + 9;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.pwdMustContainSpecialChar;
	}

	private static final void pcSetpwdMustContainSpecialChar(PasswordPolicy policy, boolean pwdMustContainSpecialChar) {
		if (policy.pcStateManager == null) {
			policy.pwdMustContainSpecialChar = pwdMustContainSpecialChar;
			return;
		}
		policy.pcStateManager.settingBooleanField(policy, pcInheritedFieldCount + 9, policy.pwdMustContainSpecialChar,
				pwdMustContainSpecialChar, 0);
	}

	private static final boolean pcGetpwdMustContainUpperLowerCase(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.pwdMustContainUpperLowerCase;
		}
		int fieldIndex = pcInheritedFieldCount + 10;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.pwdMustContainUpperLowerCase;
	}

	private static final void pcSetpwdMustContainUpperLowerCase(PasswordPolicy policy,
			boolean pwdMustContainUpperLowerCase) {
		if (policy.pcStateManager == null) {
			policy.pwdMustContainUpperLowerCase = pwdMustContainUpperLowerCase;
			return;
		}
		policy.pcStateManager.settingBooleanField(policy, pcInheritedFieldCount + 10,
				policy.pwdMustContainUpperLowerCase, pwdMustContainUpperLowerCase, 0);
	}

	private static final boolean pcGetpwdMustNotContainUserId(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.pwdMustNotContainUserId;
		}
		int fieldIndex = pcInheritedFieldCount + 11;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.pwdMustNotContainUserId;
	}

	private static final void pcSetpwdMustNotContainUserId(PasswordPolicy policy, boolean pwdMustNotContainUserId) {
		if (policy.pcStateManager == null) {
			policy.pwdMustNotContainUserId = pwdMustNotContainUserId;
			return;
		}
		policy.pcStateManager.settingBooleanField(policy, pcInheritedFieldCount + 11, policy.pwdMustNotContainUserId,
				pwdMustNotContainUserId, 0);
	}

	private static final String pcGetpwdSpecialChars(PasswordPolicy policy) {
		if (policy.pcStateManager == null) {
			return policy.pwdSpecialChars;
		}
		int fieldIndex = pcInheritedFieldCount + 12;
		policy.pcStateManager.accessingField(fieldIndex);
		return policy.pwdSpecialChars;
	}

	private static final void pcSetpwdSpecialChars(PasswordPolicy policy, String pwdSpecialChars) {
		if (policy.pcStateManager == null) {
			policy.pwdSpecialChars = pwdSpecialChars;
			return;
		}
		policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 12, policy.pwdSpecialChars,
				pwdSpecialChars, 0);
	}

	//////////////////////
	//// Detachment

	public Boolean pcIsDetached() {
		// When a manager is attached, its answer is final and the local checks below are skipped.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		// A detached state that is present and is not the DESERIALIZED marker means detached. If
		// it is the marker, the version checks below decide instead.
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		// A non-zero version or a raised pcVersionInit each counts as detached. If neither holds,
		// the answer falls through to null.
		if (jpaVersion != 0) {
			return Boolean.TRUE;
		}
		if (pcVersionInit) {
			return Boolean.TRUE;
		}
		// detachment state cannot be determined
		return null;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object pcDetachedState) {
		this.pcDetachedState = pcDetachedState;
	}

	//////////////////////
	//// Methods from Externalizable interface

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal writes: the unmanaged hook, the detached state, the
		// state manager, then the thirteen fields in index order. Fields are assigned directly, so
		// no manager hears about them.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		// The manager slot is installed through pcReplaceStateManager. An object written without a
		// manager carries null here, which leaves pcStateManager null.
		pcReplaceStateManager((StateManager) input.readObject());
		daysToResetPassword = input.readInt();
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		minPasswordLength = input.readInt();
		passwordHistoryDays = input.readInt();
		passwordHistoryDepth = input.readInt();
		policyDesc = (String) input.readObject();
		policyName = (String) input.readObject();
		pwdMustContainNumber = input.readBoolean();
		pwdMustContainSpecialChar = input.readBoolean();
		pwdMustContainUpperLowerCase = input.readBoolean();
		pwdMustNotContainUserId = input.readBoolean();
		pwdSpecialChars = (String) input.readObject();
	}

	// An empty hook paired with pcWriteUnmanaged. An override must read exactly what the matching
	// writer wrote, or every later value shifts.
	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			// If writeDetached returns true, the manager has written the object and the fields
			// below are skipped. Otherwise execution continues and the raw fields follow what it
			// wrote.
			if (pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			// Without a manager, the detached state is written first and then null for the manager
			// slot, so readExternal restores the object unmanaged.
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeInt(daysToResetPassword);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeInt(minPasswordLength);
		output.writeInt(passwordHistoryDays);
		output.writeInt(passwordHistoryDepth);
		output.writeObject(policyDesc);
		output.writeObject(policyName);
		output.writeBoolean(pwdMustContainNumber);
		output.writeBoolean(pwdMustContainSpecialChar);
		output.writeBoolean(pwdMustContainUpperLowerCase);
		output.writeBoolean(pwdMustNotContainUserId);
		output.writeObject(pwdSpecialChars);
	}

	// An empty hook that runs before anything else is written. It is paired with pcReadUnmanaged,
	// which must consume the same data.
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
	}

}
