package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This is the class created by the OpenJPA Enhancer to enhance
 * the EncryptionAlgorithm object defined in the CPPA data model
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EncryptionAlgorithm
  extends AbstractAlgorithm implements PersistenceCapable, Externalizable
{

  /**
   * Minimum strength of the encryption algorithm
   */
  @Column(name = "MinimumStrength")
  private int minimumStrength;

  public EncryptionAlgorithm()
  {
    super();
  }

  /**
   * Populate an {@link EncryptionAlgorithm} from an CPP 2.0b EncryptionAlgorithm
   * 
   * @param offlineObject -
   *          algoithm data as an offlineObject
   */
  public EncryptionAlgorithm(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm offlineObject) throws CpaException
  {
    super(offlineObject);
  }

  /**
   * Get the minimum strength of the encryption algorithm
   */
  public int getMinimumStrength()
  {
    return pcGetminimumStrength(this);
  }

  /**
   * Set the minium strength of the encryption algorithm
   */
  public void setMinimumStrength(int pMinimumStrength)
  {
    pcSetminimumStrength(this, pMinimumStrength);
  }

  /**
   * Populate an {@link EncryptionAlgorithm} from an CPP 2.0b EncryptionAlgorithm
   * 
   * @param offlineObject -
   *          algoithm data as an offlineObject
   */
  protected void parseAlgorithm(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm offlineObject) throws CpaException
  {
    super.parseAlgorithm(offlineObject);
    com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm encrAlgo = (com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm) offlineObject;
    // Fields of the superclass are parsed first; the cast fails with ClassCastException for any
    // other 2.0b algorithm subtype.
    pcSetminimumStrength(this, encrAlgo.getMinimumStrength());
  }

  /**
   * Gets the encryption algorithm identifier that corresponds to the specified encryption type and the data in
   * this algorithm. The identifier returned is valid for this algorithm data that corresponds to the specified
   * encryption type.
   * 
   * @param encrypt - encryption
   * @return algorithm identifier for encryption identified by the algorithm
   *         data in this object
   */
  public String getValidAlgorithm(EncryptionType encrypt)
  {

    // A null encrypt throws NullPointerException; types other than XMLENC and SMIME yield null.
    if (encrypt.equals(EncryptionType.XMLENC))
    {
      return getValidXmlencEncryption();

    }
    else if (encrypt.equals(EncryptionType.SMIME))
    {
      return getValidSmimeEncryption();
    }
    return null;
  }

  /**
   * Attempt to obtain the encryption-valid xmlenc name for the encryption
   * @return value of the matching XmlencEncryptionAlgorithms, or null if none matches
   */
  private String getValidXmlencEncryption()
  {
    // Lookup order is the lower-cased name, then the w3c field, then the OID mapped through
    // AlgorithmIdentifier; null if all fail.
    String algoName = getAlgorithm().toLowerCase();

    // Check the algoName and other attributes.
    XmlencEncryptionAlgorithms encAlgo = null;
    encAlgo = XmlencEncryptionAlgorithms.getEncryptionAlgorithm(algoName);

    // if not found, try the w3c field
    if (encAlgo == null)
    {
      if (getW3c() != null)
      {
        encAlgo = XmlencEncryptionAlgorithms.getEncryptionAlgorithm(getW3c());
      }

      // else, if still not found use the objID to derive it.
      if (encAlgo == null)
      {
        AlgorithmIdentifier algid = null;
        if ((getOid() != null))
        {
          ObjectID oid = new ObjectID(getOid());
          if (oid != null)
          {
            algid = AlgorithmIdentifier.getInstance(oid);
            if (algid != null)
            {
              encAlgo = XmlencEncryptionAlgorithms.getEncryptionAlgorithm(algid.getSecurityAlgorithm().getAlgorithm());
            }
          }
        }
      }
    }

    return (encAlgo == null) ? null : encAlgo.getValue();
  }

  /**
   * Attempt to obtain the S/MIME algorithm identifier name for the encryption
   * @return algorithm identifier name, or null if none matches
   */
  private String getValidSmimeEncryption()
  {
    // Upper-casing matters because every alias key is upper case, e.g. "tripledes" becomes
    // "TRIPLEDES" and maps to "des-ede3-cbc".
    String algoName = getAlgorithm().toUpperCase();

    // Check the algoName and other attributes.
    AlgorithmIdentifier asol = null;
    asol = AlgorithmIdentifier.getInstance(algoName);

    // if not found, check if this algo is in the hash table
    if (asol == null)
    {
      String aliasSearch = getSmimeAliases().get(algoName);
      if (aliasSearch != null)
        asol = AlgorithmIdentifier.getInstance(aliasSearch);

      // else, try the OID field
      if (asol == null)
      {
        if ((getOid() != null))
        {
          ObjectID oid = new ObjectID(getOid());
          if (oid != null)
          {
            asol = AlgorithmIdentifier.getInstance(oid);
          }
        }

        // else, try manipulations of the field
        if (asol == null)
          asol = tryVaryingTexts(algoName);
      }
    }

    return (asol == null) ? null : asol.getName();
  }

  /**
   * ONLY for SMIME encryption. Creates a map of alias names that map to the 
   * AlgorithmIdentifier name
   * @return hash table of alias-algorithmIdentifier key-value pairs
   */
  private HashMap<String, String> getSmimeAliases()
  {
    // A new map is built on every call, including once per attempt in tryVaryingTexts.
    HashMap<String, String> aliasArray = new HashMap<String, String>();

    aliasArray.put("RC5","rc5-cbc");
    aliasArray.put("RC2", "rc2-cbc");
    
    aliasArray.put("DES3", "des-ede3-cbc");
    aliasArray.put("DES-EDE3", "des-ede3-cbc");
    aliasArray.put("DES-EDE","des-ede-cbc");    
    aliasArray.put("DES","des-cbc");
    
    aliasArray.put("TRIPLEDES-CBC", "des-ede3-cbc");
    aliasArray.put("TRIPLEDES CBC","des-ede3-cbc");
    aliasArray.put("TRIPLEDES","des-ede3-cbc");
        
    return aliasArray;
  }

  /**
   * ONLY for SMIME encryption. Tries to match any algorithm of form letters cbc with various combinations
   * of the tokens: {"-", "_", "WITH", ""}. script will return when a match is found or no further attempts will work.  
   * @param algoName as specified in the file
   * @return identifier, if any, null otherwise
   */
  private AlgorithmIdentifier tryVaryingTexts(String algoName)
  {
    //remove lower cases for compare
    algoName = algoName.toUpperCase();
    // Each token is replaced by each of the other three in turn, giving up to 12 variants; e.g.
    // with "_" as current token, "DES_EDE3" becomes "DESWITHEDE3", then "DESEDE3", then
    // "DES-EDE3", which is an alias key.
    String varyingTokens[] = { "-", "_", "WITH", "" };
    AlgorithmIdentifier asol = null;
    for (int current = 0; current < varyingTokens.length; current++)
    {
      // stop when matched
      if (asol != null)
        break;

      for (int token = 1; token < varyingTokens.length; token++)
      {
        String ctoken = varyingTokens[current];
        String ntoken = varyingTokens[(current + token) % varyingTokens.length];

        // convert alias to new alias with different tokens
        String search = algoName.replaceAll(ctoken, ntoken);

        // try original form *and* alias form
        asol = AlgorithmIdentifier.getInstance(search);
        if (asol != null)
          break;
        else
        {
          // check algorithm alias name
          String aliasSearch = null;
          // A variant that is not itself an identifier name may still be an alias key.
          aliasSearch = getSmimeAliases().get(search);
          if (aliasSearch != null)
          {
            asol = AlgorithmIdentifier.getInstance(aliasSearch);
            if (asol != null)
              break;
          }
        }
      }
    }

    // Null when no variant or alias matched.
    return asol;
  }

public int pcGetEnhancementContractVersion() {
    return 2;
}

static Class loadClass(String name) {
    try {
        return Class.forName(name);
    } catch (ClassNotFoundException e) {
        // Rethrown as an Error so static initializers can call this without handling a checked
        // exception.
        throw new NoClassDefFoundError(e.getMessage());
    }
}

protected void pcClearFields() {
    super.pcClearFields();
    minimumStrength = 0;
}

public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
    boolean clear) {
    EncryptionAlgorithm result = new EncryptionAlgorithm();
    if (clear) {
        result.pcClearFields();
    }
    result.pcStateManager = sm;
    // Key fields come from the given object id, after any clearing, so they are not reset.
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    EncryptionAlgorithm result = new EncryptionAlgorithm();
    if (clear) {
        result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
}

/**
 * The names, types and flags arrays are parallel and indexed by offset within this class; a new
 * persistent field needs an entry in each, a case in every switch and a higher managed count.
 */
private static String[] pcFieldNames = new String[]{ "minimumStrength" };

private static Class[] pcFieldTypes = new Class[]{ int.class };

private static byte[] pcFieldFlags = new byte[]{ PersistenceCapable.MEDIATE_READ
    | PersistenceCapable.MEDIATE_WRITE | PersistenceCapable.SERIALIZABLE };

private static int pcInheritedFieldCount = AbstractAlgorithm.pcGetManagedFieldCount();
static Class abstractAlgorithmClass;

private static Class pcPCSuperclass = abstractAlgorithmClass != null ? abstractAlgorithmClass
    : (abstractAlgorithmClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm"));

protected transient boolean pcVersionInit;

protected static int pcGetManagedFieldCount() {
		return 1 + AbstractAlgorithm.pcGetManagedFieldCount();
}

public void pcReplaceField(int index) {
    // Indices below pcInheritedFieldCount belong to AbstractAlgorithm; with 6 inherited fields,
    // minimumStrength has absolute index 6 and offset 0.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        super.pcReplaceField(index);
        return;
    }
    switch (i) {
    case 0:
        minimumStrength = pcStateManager.replaceIntField(this, index);
        return;
    }
    // Any offset past this class's one field is rejected.
    throw new IllegalArgumentException();
}

public void pcReplaceFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
        pcReplaceField(indices[i]);
    }
}

public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        super.pcProvideField(index);
        return;
    }
    switch (i) {
    case 0:
        pcStateManager.providedIntField(this, index, minimumStrength);
        return;
    }
    throw new IllegalArgumentException();
}

public void pcProvideFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
        pcProvideField(indices[i]);
    }
}

protected void pcCopyField(EncryptionAlgorithm other, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        super.pcCopyField(other, index);
        return;
    }
    switch (i) {
    case 0:
        minimumStrength = other.minimumStrength;
        return;
    }
    throw new IllegalArgumentException();
}

public void pcCopyFields(Object other, int[] indices) {
    EncryptionAlgorithm o = (EncryptionAlgorithm) other;
    // Both instances must share the same non-null state manager before fields are copied.
    if (o.pcStateManager != pcStateManager)
        throw new IllegalArgumentException();
    if (pcStateManager == null)
        throw new IllegalStateException();
    for (int i = 0; i < indices.length; i++) {
        pcCopyField(o, indices[i]);
    }
}

private static final int pcGetminimumStrength(EncryptionAlgorithm inst) {
    if (inst.pcStateManager == null)
        return inst.minimumStrength;
    int i = 0 + pcInheritedFieldCount;
    // Reports the read to the state manager before returning the field, so a managed instance can
    // load or track it.
    inst.pcStateManager.accessingField(i);
    return inst.minimumStrength;
}

private static final void pcSetminimumStrength(EncryptionAlgorithm inst,
    int val) {
    if (inst.pcStateManager == null) {
        inst.minimumStrength = val;
        return;
    }
    // With a state manager, the value is handed over along with the old one rather than assigned
    // here, so the change is recorded.
    inst.pcStateManager.settingIntField(inst,
        0 + pcInheritedFieldCount, inst.minimumStrength, val, 0);
}

static Class encryptionAlgorithmClass;

// Registers the persistent field metadata of this class with OpenJPA
static {
    // Static initializers run in textual order, so the field arrays and superclass above are
    // already set when this registration runs; moving this block above them would register nulls.
    PCRegistry.register(encryptionAlgorithmClass != null ? encryptionAlgorithmClass
        : (encryptionAlgorithmClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.EncryptionAlgorithm")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EncryptionAlgorithm",
        new EncryptionAlgorithm());
}

public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState (in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    // Fields must be read in exactly the order writeExternal writes them; adding or reordering a
    // field means changing both methods together.
    algorithm = (String)in.readObject();
    enumerationType = (String)in.readObject();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    oid = (String)in.readObject();
    w3c = (String)in.readObject();
    minimumStrength = in.readInt();
}
protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
}

public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager != null) {
        // When the state manager writes the detached form itself, the field values below are not
        // written here.
        if (pcStateManager.writeDetached(out))
            return;
    } else {
        // With no state manager, the detached state and a null state manager are written so that
        // the two readObject calls in readExternal line up.
        out.writeObject (pcGetDetachedState());
        out.writeObject (null);
    }
    out.writeObject(algorithm);
    out.writeObject(enumerationType);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(oid);
    out.writeObject(w3c);
    out.writeInt(minimumStrength);
}
protected void pcWriteUnmanaged (ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
}
}
