package com.elronor.collaboration.transport.x400;

import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.util.StringUtil;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.persistence.Dependent;

/**
 * Describes the attributes of an X435 Client object.
 */
@Entity
// Inheritance
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X435SubsystemSettings extends X400SubsystemSettings {

   public static final String SUBSYSTEM_TYPE = "X435";

   /**
    * The agent is owned by these settings: persisting or removing the settings cascades to it, and
    * the non-nullable join column means an agent must be set before the row is saved.
    */
   @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
   @JoinColumn(name = "X435UserAgentOID", nullable = false)
   @Dependent
   private X435UserAgent x435UserAgent;

   @Column(name = "X435KeyInfo")
   private String keyInfo;

   @Column(name = "X435Modulus")
   private String modulus;

   @Column(name = "X435PublicExponent")
   private String publicExponent;

   // ________________________________________________________________________________

   /**
    * Factory method to construct the appropriate concrete instance of X400SubsystemSettings.
    *
    * @return new X435SubsystemSettings instance
    */
   public static X400SubsystemSettings getInstance() {
      // Each call returns a new, unpopulated instance.
      return new X435SubsystemSettings();
   }

   /**
    * Compares this X435 Client to a generic X400 subsystem instance. If obj is not an
    * X435Client, considered not equal.
    *
    * @param obj The reference object with which to compare.
    * @return <code>true</code> if this object is the same as the obj argument;
    *         <code>false</code> otherwise.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      // instanceof also accepts subclasses. A null obj is rejected here.
      if (!(obj instanceof X435SubsystemSettings)) {
         return false;
      }

      X435SubsystemSettings x435Client = (X435SubsystemSettings) obj;

      // Equals X435UserAgent.
      if (x435UserAgent != null
         ? !x435UserAgent.equals(x435Client.x435UserAgent)
         : x435Client.x435UserAgent != null) {
         return false;
      }

      // Equals keyInfo.
      if (keyInfo != null
         ? !keyInfo.equals(x435Client.keyInfo)
         : x435Client.keyInfo != null) {
         return false;
      }

      // Equals modulus.
      if (modulus != null
         ? !modulus.equals(x435Client.modulus)
         : x435Client.modulus != null) {
         return false;
      }

      // Equals publicExponent.
      if (publicExponent != null
         ? !publicExponent.equals(x435Client.publicExponent)
         : x435Client.publicExponent != null) {
         return false;
      }

      // Now call super class equals.
      return super.equals(obj);
   }

   /**
    * Overrides a hashCode defined in the X400SubsystemSettings class.
    *
    * @return The hashCode value for this object.
    */
   @Override
   public int hashCode() {
      // This must mix in the same fields equals() compares, so equal objects get equal hashes. A
      // null field adds 0. For example, with super.hashCode() equal to 1 and all four fields null,
      // the result is 31^4 = 923521.
      int hashCode = super.hashCode(); // begin with the super's first

      // add the x435UserAgent's hashcode
      hashCode = (hashCode * 31) + (x435UserAgent != null ? x435UserAgent.hashCode() : 0);

      // add the keyInfo's hashcode
      hashCode = (hashCode * 31) + (keyInfo != null ? keyInfo.hashCode() : 0);

      // add the modulus' hashcode
      hashCode = (hashCode * 31) + (modulus != null ? modulus.hashCode() : 0);

      // add the publicExponent's hashcode
      hashCode = (hashCode * 31) + (publicExponent != null ? publicExponent.hashCode() : 0);

      return hashCode;
   }

   /**
    * Returns a new instance of X435SubsystemSettings that has the same values as the original.
    *
    * @return a new X435SubsystemSettings
    */
   @Override
   public Object copy() {
      Object theCopy = new X435SubsystemSettings();
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * This method is similiar to the copy() method, except that it copies values into
    * an instance supplied by the caller rather than creating a new one.
    *
    * @param destination to which to copy
    */
   @Override
   public void copyInto(Object destination) {
      // A null destination is silently ignored. Any other object that is not an
      // X435SubsystemSettings fails the cast below with ClassCastException.
      if (destination == null) {
         return;
      }
      // The superclass fields are filled first, then the X435-specific fields.
      super.copyInto(destination);
      X435SubsystemSettings theCopy = (X435SubsystemSettings) destination;
      // The copy gets its own agent from copy() rather than sharing this one, so removing either
      // settings object cannot cascade into the other's agent.
      if ( this.x435UserAgent != null ) {
         theCopy.x435UserAgent = (X435UserAgent) this.x435UserAgent.copy();
      } else {
         theCopy.x435UserAgent = null;
      }
      // Strings are immutable, so sharing these references between original and copy is enough.
      theCopy.keyInfo = this.keyInfo;
      theCopy.modulus = this.modulus;
      theCopy.publicExponent = this.publicExponent;
   }

   /**
    * Gets the subsystem type.
    *
    * @return subsystem type
    */
   @Override
   public String getSubsystemType() {
      return SUBSYSTEM_TYPE;
   }

   /**
    * get the X435UserAgent representation.
    *
    * @return X435UserAgent
    */
   @Override
   public X435UserAgent getX435UserAgent() {
      return x435UserAgent;
   }

   /**
    * get the generic X400UserAgent representation that implements get/set UserAgent.
    *
    * @return X400UserAgent
    */
   @Override
   public X400UserAgent getUserAgent() {
      // This returns the same object as getX435UserAgent(), typed as the generic agent.
      return x435UserAgent;
   }

   /**
    * set user agent.
    *
    * @param x435UserAgent X435UserAgent
    */
   public void setUserAgent(X435UserAgent x435UserAgent) {
      this.x435UserAgent = x435UserAgent;
   }

   /**
    * Gets the keyInfo parameter that represents the public key.
    *
    * @return key info as a key phrase.
    */
   public final String getKeyInfo() {
      return keyInfo;
   }

   /**
    * Sets the keyInfo parameter that represents the public key.
    *
    * @param keyInfo Key info.
    */
   public final void setKeyInfo(final String keyInfo) {
      this.keyInfo = keyInfo;
   }

   /**
    * Gets the public key modulus.
    *
    * @return modulus.
    */
   public final String getModulus() {
      return modulus;
   }

   /**
    * Sets the public key modulus.
    *
    * @param modulus Modulus.
    */
   public final void setModulus(final String modulus) {
      this.modulus = modulus;
   }

   /**
    * Gets the public key exponent.
    *
    * @return publicExponent publicExponent
    */
   public final String getPublicExponent() {
      return publicExponent;
   }

   /**
    * Sets the public key exponent.
    *
    * @param publicExponent publicExponent
    */
   public final void setPublicExponent(String publicExponent) {
      this.publicExponent = publicExponent;
   }

   /**
    * returns concatenation of modulus and publicExponent (separated by # sign).
    *
    * @return modulus and publicExponent
    */
   final public String getModulusAndExponent() {
      // Both parts must be non-blank, otherwise the result is null. For example, modulus "ABC" and
      // exponent "3" give "ABC#3".
      if (!StringUtil.isNullEmptyOrBlank(modulus) && !StringUtil.isNullEmptyOrBlank(publicExponent)) {
         return modulus + '#' + publicExponent;
      }
      return null;
   }

   /**
    * Check if the X435 mode has enough parameters (modulus, publicExponent and private key)
    * to be exported
    *
    * @return true if all parameters are set, otherwize false
    */
   public final boolean hasPrivateKey() {
      // The null check on the user agent must come before getSecretExponent(), because
      // short-circuiting is what avoids a NullPointerException. keyInfo is not part of this check.
      return !(StringUtil.isNullEmptyOrBlank(publicExponent)
         || StringUtil.isNullEmptyOrBlank(modulus)
         || getX435UserAgent() == null
         || StringUtil.isNullEmptyOrBlank(this.getX435UserAgent().getSecretExponent()));
   }

   /**
    * Always returns null; this subsystem has no security termination parameters.
    */
   @Override
   public TerminationSecurityParams getSecurityTerminationParams() {
      return null;
   }

}
