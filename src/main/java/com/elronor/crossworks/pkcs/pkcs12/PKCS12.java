package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.cms.ContentInfo;
import com.elronor.crossworks.cms.Data;
import com.elronor.crossworks.cms.DigestInfo;
import com.elronor.crossworks.jce.pkcs12.PBE;
import com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.elronor.crossworks.provider.pkcs12.EmptyPasswdPKCS12PBEKeySpec;
import com.elronor.crossworks.provider.pkcs12.IntegrityIOException;
import com.elronor.crossworks.provider.pkcs12.PKCS12PBEKeySpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 *  The PKCS12 class provides the necessary functions for dealing with
 *  PKCS#12 data structures.
 *<br><br>
 *
 *  The PKCS#12 standard provides the formatting and encoding of
 *  multiple cryptographic objects into a single secure object.  PKCS#12
 *  is commonly used as the format for storing private keys along with
 *  their associated X509Certificate chain in a single password secured
 *  object.
 *
 *  @see com.elronor.crossworks.pkcs.pkcs12.AuthenticatedSafe
 *  @see com.elronor.crossworks.pkcs.pkcs12.MacData
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeContents
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeBag
 *  @see com.elronor.crossworks.pkcs.pkcs12.CertBag
 *  @see com.elronor.crossworks.pkcs.pkcs12.KeyBag
 *  @see com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo
 */
public class PKCS12 {
	
  private static final Logger logger = Logger.getLogger(PKCS12.class);

  int                     _version;
  ContentInfo             _authSafes;
  MacData                 _macData;
  AuthenticatedSafe[]     _authenticatedSafes;
  byte[]                  _encodedAuthenticatedSafes;
  AlgorithmIdentifier     encryptionAlgorithmId;


  /**
   *  Constructor for PKCS12 that takes all authenticated data.
   *
   *  @param authenticatedSafe AuthenticatedSafe data to be encrypted
   *    and encoded.
   */
  public PKCS12(AuthenticatedSafe[] authenticatedSafe) {
    _version = 3;

    _authenticatedSafes = authenticatedSafe.clone();
    encryptionAlgorithmId = AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC;
  }


  /**
   *  Constructor for PKCS12 that takes the data to be secured and a
   *  password.  The authenticated safes are encrypted using password and
   *  AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC, and a MAC is
   *  computed with AlgorithmIdentifier.hmacSha1.
   *
   *  @param authenticatedSafe AuthenticatedSafe data to be encrypted
   *    and encoded.
   * @throws GeneralSecurityException If provided password is not acceptable
   *    by the encryption algorithm for use as a key.
   */
  public PKCS12(AuthenticatedSafe[] authenticatedSafe, char[] password)
          throws GeneralSecurityException {
    this(authenticatedSafe);
    protect(password);
  }


  /**
   *  Constructor that will read a PKCS#12 formatted object from the
   *  provided InputStream.
   *
   * @param encodedPKCS12 InputStream populated with a DER encoded PKCS#12 file.
   * @throws CodingException If the input stream can't be decoded as a PKCS#12
   *    file.
   * @throws IOException If an I/O error occurs attempting to read data
   *    from the provided InputStream.
   */
  public PKCS12(InputStream encodedPKCS12) throws CodingException,IOException {
    decode(encodedPKCS12);
  }


  /**
   *  Constructor that will read a PKCS#12 formatted object from the
   *  provided InputStream then decrypt the authenticated safe structure
   *  using password as the encryption password.
   *
   * @param encodedPKCS12 InputStream populated with a DER encoded PKCS#12 file.
   * @param password Input password to allow decryption of the authenticated
   *    safes with PKCS#5 and PKCS#12 encryption algorithms.
   * @throws GeneralSecurityException un an error occurs dealing with decryption
   *   of the protected keys.  The most common cause for happening is the
   *    case where the password is incorrect and the encryption algorithm
   *    throws BadPaddingException and InvalidKeyException.
   * @throws CodingException If unable to decode an object properly.
   * @throws IOException Upon an I/O Error getting data from the provided
   *   InputStream.
   *
   */
  public PKCS12(InputStream encodedPKCS12, char[] password)
          throws GeneralSecurityException, IOException {
    decode(encodedPKCS12);
    unprotect(password);
  }


  /**
   *  Constructor that will parse a PKCS#12 formatted file from the
   *  provided byte array.
   *
   * @param encodedPKCS12 Contents of a DER encoded PKCS#12 file.
   *
   * @throws CodingException If unable to decode or deal with the encoded
   *   pkcs12 data.
   * @throws IOException UPon an I/O error reading data out of the provided
   *    encoded byte array.
   *
   */
  public PKCS12(byte[] encodedPKCS12) throws CodingException,IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(encodedPKCS12);
    decode(in);
  }


  /**
   *  Return a copy of the array of authenticated safes stored within this
   *  object.
   *
   * @return cloned AuthenticatedSafe array
   */
  public AuthenticatedSafe[] getAuthenticatedSafes() {
    return _authenticatedSafes.clone();
  }


  /**
   *  Return the MacData instance.
   *
   * @return The MacData instance for this PKCS12 instance.
   */
  public MacData getMacData() {
    return _macData;
  }


  /**
   *  Return the AlgorithmIdentifier for the encryption algorithm
   *  to be used when calling encrypt.
   *
   * @return The AlgorithmIdentifier for the encryption algorithm.
   */
  public AlgorithmIdentifier getEncryptionAlgorithmId() {
    return encryptionAlgorithmId;
  }


  //  PFX ::= SEQUENCE {
  //          version                INTEGER {v3(3)}(v3,...),
  //          authSafe               ContentInfo,
  //          macData                MacData OPTIONAL
  //  }

  protected void decode(InputStream in) throws CodingException,IOException {
    ASN1InputStream asnStream;

    if (in instanceof ASN1InputStream) {
      asnStream = (ASN1InputStream) in;
    }
    else {
      asnStream = new ASN1InputStream(in);
    }

    ASN1InputStream pfx = asnStream.getSequenceStream();

    _version = pfx.readInteger().intValue();

    if (_version != 3)
      throw (new CodingException("Unsupported pkcs12 version: " + _version));

    _authSafes = new ContentInfo(pfx);

    // Only password integrity mode (plain data) is supported
    if (_authSafes.getContentType().equals(ObjectID.pkcs7_data)) {
      Data d = (Data) _authSafes.getContent();

      _encodedAuthenticatedSafes = d.getData();

      ASN1Object authenticatedSafes = DerCoder.decode(_encodedAuthenticatedSafes);

      _authenticatedSafes = parseAuthenticatedSafes(authenticatedSafes);

      // MacData is optional
      if (pfx.isNextA(ASN.SEQUENCE)) {
        _macData = new MacData(pfx.readSequence());
      }
    }
    else if (_authSafes.getContentType().equals(ObjectID.pkcs7_signedData)) {
      throw new CodingException("PKCS#12: Public-key integrity mode isn't implemented yet.");
    }
    else {
      // Unknown pcks#12 mode
      throw new CodingException("Unknown PKCS#12 mode.");
    }
  }


  /**
   *  Decrypt the stored encrypted objects using the given SecretKey.
   *
   * @param pbeKey Password Based Encryption Key used to decrypt the
   *   PCKS#12 SafeBag elements.
   * @throws GeneralSecurityException If provided password is not acceptable
   *    by the encryption algorithm for use as a key.  The most common
   *    cause for happening is the case where the password is incorrect and
   *    the encryption algorithm throws BadPaddingException and
   *    InvalidKeyException.
   */
  public void decrypt(SecretKey pbeKey) throws GeneralSecurityException {

    // decrypt all of the authenticated safes
    for (AuthenticatedSafe authenticatedSafe : this._authenticatedSafes) {
      authenticatedSafe.decrypt(pbeKey);
    }
  }


  /**
   * Encrypt all the private keys and certs, and create a new MAC
   *  for the entire PKCS#12 set.
   */
  public void protect(char[] password) throws GeneralSecurityException {
    PKCS12PBEKeySpec key = new PKCS12PBEKeySpec(password);

    int iterationCount = 2000;

    SecureRandom random = new SecureRandom();
    if (logger.isInfoEnabled()) {
    	logger.info("calling random.generateSeed(8)...");
    }
    byte[] salt = random.generateSeed(8);
    if (logger.isInfoEnabled()) {
      logger.info("done generating random seed(8).");
    }
    PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterationCount);

    encrypt(key, getEncryptionAlgorithmId(), pbeParams);

    if (logger.isInfoEnabled()) { 
    	logger.info("calling random.generateSeed(20)...");
    }
    byte[] macSalt = random.generateSeed(20);
    if (logger.isInfoEnabled()) {
    	logger.info("done generating random seed(20).");
    }
    PBEParameterSpec macPbeParams =
            new PBEParameterSpec(macSalt, iterationCount);

    _encodedAuthenticatedSafes = null;
    mac(key, macPbeParams);
  }


  /**
   *  Verify and decrypt the PKCS#12 structure with the given password.
   */
  public void unprotect(char[] password) throws GeneralSecurityException,IOException {
    SecretKey pbeKey = new PKCS12PBEKeySpec(password);

    try {
      unprotect(pbeKey);
    }
    catch (IntegrityIOException e) {
      if (password.length != 0) {
        throw e;
      }

      // With an empty password, retry using the alternate empty-password
      // key derivation.
      pbeKey = new EmptyPasswdPKCS12PBEKeySpec(password);

      unprotect(pbeKey);

      // decrypt the shrouded key bags with the same key
      for (AuthenticatedSafe authenticatedSafe : getAuthenticatedSafes()) {
    	SafeBag bag = authenticatedSafe.getSafeBag(ObjectID.pkcs12_pkcs8ShroudedKeyBag);
    	
        if (bag != null) {
          EncryptedPrivateKeyInfo epki = (EncryptedPrivateKeyInfo) bag.getContent();
          epki.decrypt(pbeKey);
        }
      }
    }
  }

  
  /**
   *  Verify and decrypt the PKCS#12 structure with the given SecretKey.
   *
   * @param pbeKey Key used to verify the MAC and decrypt the safes.
   * @throws GeneralSecurityException If decryption fails.
   * @throws IOException If the MAC does not match.
   */
  public void unprotect(SecretKey pbeKey) throws GeneralSecurityException,IOException {

    if (_macData == null) {
      throw new IntegrityIOException("Keystore has no MAC data to verify integrity");
    }

    if (!verifyMacData(pbeKey)) {
      throw new IntegrityIOException("Keystore was tampered with, or password was incorrect");
    }

    decrypt(pbeKey);
  }


  /**
   *  Verifies that the contained MAC is correct for the argued password.
   *
   *  @param password The password that should match the stored MAC that
   *     protects the authenticated safes.
   *
   * @return <code>True</code> if the passowrd generates the same MAC as is
   *   encoded within this PKCS#12 structure.
   * @throws NoSuchAlgorithmException If required encryption algorithm unavailable.
   * @throws InvalidKeyException If provided password doesn't work as a key.
   * @throws CodingException
   */
  public boolean verifyMacData(char[] password) throws CodingException,NoSuchAlgorithmException,InvalidKeyException {
    return verifyMacData(new PKCS12PBEKeySpec(password));
  }


  /**
   *  Verifies that the contained MAC is correct for the argued SecretKey.
   *
   *  @param pbeKey SecretKey to attempt to veryfy the MAC against.
   *  @return <code>True</code> if the SecretKey generates the same MAC as is
   *    encoded within this PKC#12 structure.
   *
   *@throws NoSuchAlgorithmException If required encryption algorithm unavailable.
   *@throws InvalidKeyException If provided password doesn't work as a key.
   *@throws CodingException
   */
  public boolean verifyMacData(SecretKey pbeKey) throws CodingException,NoSuchAlgorithmException,InvalidKeyException {
    DigestInfo mac = _macData.getMac();
    PBEParameterSpec pbeParams = new PBEParameterSpec(
            _macData.getMacSalt(), _macData.getIterations());

    byte[] computedDigest = digestAuthenticatedSafes(
            mac.getDigestAlgorithm(), pbeKey, pbeParams);

    byte[] digest = mac.getDigest();

    if (Arrays.equals(digest, computedDigest)) {
      return true;
    }

    return false;
  }


  public byte[] toByteArray() throws CodingException {
    ASN1 asn1 = new ASN1(toASN1Object());
    return asn1.getBytes();
  }


  /** Instantiate an identical ASN1Object corresponding to this PKCS12 instance */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE pfx = new SEQUENCE();

    pfx.addComponent(new INTEGER(_version)); // version

    if (_authSafes == null) {
      _authSafes = createAuthSafes(_authenticatedSafes);
    }

    pfx.addComponent(_authSafes.toASN1Object());

    if (_macData != null) {
      pfx.addComponent(_macData);
    }

    return pfx;
  }


  /** Returns a nicely formatted string representing the data stored
   *  in the PKCS12 instance
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();

    buf.append("PKCS#12: [\n");
    buf.append(" Version: ").append(_version).append("\n");
    if (_authenticatedSafes != null) {
        for (AuthenticatedSafe authenticatedSafe : _authenticatedSafes) {
            buf.append(authenticatedSafe.toString()).append("\n");
        }
    }

    if (_macData != null) {
      buf.append(_macData.toString());
    }
    buf.append("]");

    return buf.toString();
  }


  /** Write the encoded PKCS#12 data out to the given OutputStream */
  public void writeTo(OutputStream out) throws CodingException,IOException {
    out.write(toByteArray());
  }


  // Semi-public helper methods


  /** Encrypt the authenticated safes. */
  protected void encrypt(SecretKey key, AlgorithmIdentifier algID, PBEParameterSpec pbeParams) throws GeneralSecurityException {
    algID.setAlgorithmParameters(pbeParams);

    // encrypt all of the authenticated safes
    for (AuthenticatedSafe authenticatedSafe : _authenticatedSafes) {
      authenticatedSafe.encrypt(algID, pbeParams, key);
    }
  }


  protected void mac(SecretKey pbeKey, PBEParameterSpec macPbeParams)
      throws CodingException,NoSuchAlgorithmException,InvalidKeyException {

    if (_encodedAuthenticatedSafes == null) {
      _authSafes = createAuthSafes(_authenticatedSafes);

      Data authSafesContent = (Data)_authSafes.getContent();

      _encodedAuthenticatedSafes = authSafesContent.getData();
    }

    // Always use SHA-1..
    byte[] digest = digestAuthenticatedSafes(
        AlgorithmIdentifier.sha1,
        pbeKey,
        macPbeParams);

    // calculate the Mac digest info
    DigestInfo digestInfo = new DigestInfo(
        AlgorithmIdentifier.sha1,
        digest);

    // create the MacData structure
    _macData = new MacData(
        digestInfo,
        macPbeParams.getSalt(),
        macPbeParams.getIterationCount());
  }


  protected byte[] digestAuthenticatedSafes(
      AlgorithmIdentifier digestAlgorithmID,
      SecretKey pbeKey,
      PBEParameterSpec macPbeParams)
      throws NoSuchAlgorithmException,InvalidKeyException {

    int keyLength;
    // MAC key length follows the digest algorithm used for key derivation
    if (digestAlgorithmID.equals(AlgorithmIdentifier.sha1)) {
      keyLength = 160;
    }
    else if (digestAlgorithmID.equals(AlgorithmIdentifier.md5)) {
      keyLength = 128;
    }
    else {
      throw(new NoSuchAlgorithmException("Unsupported mac digest algorithm."));
    }

    byte[] encodedPbeKey = pbeKey.getEncoded();

    byte[] rawMacKey = PBE.generateMacKey(
        encodedPbeKey,
        digestAlgorithmID.getTransformation(),
        macPbeParams.getSalt(),
        macPbeParams.getIterationCount(),
        keyLength);

    SecretKey macKey = new SecretKeySpec(rawMacKey, "RAW");

    // mac uses the same digest as the key derivation
    Mac pbeMac = Mac.getInstance(keyLength == 128 ? "HmacMD5"
        : AlgorithmIdentifier.hmacSha1.getTransformation());
    pbeMac.init(macKey);

    return pbeMac.doFinal(_encodedAuthenticatedSafes);
  }


  /**
   * Parse each component of the given object as an AuthenticatedSafe.
   *
   * @param asnObj decoded sequence of authenticated safes
   * @return the parsed authenticated safes
   * @throws CodingException If a component can't be decoded.
   */
  protected AuthenticatedSafe[] parseAuthenticatedSafes(ASN1Object asnObj) throws CodingException {
    int len = asnObj.countComponents();
    AuthenticatedSafe[] obj = new AuthenticatedSafe[len];

    // decode the authenticated safes
    for (int i = 0; i < len; i++) {
      obj[i] = new AuthenticatedSafe(asnObj.getComponentAt(i));
    }
    return obj;
  }


  /**
   * Wrap the authenticated safes in a SEQUENCE.
   *
   * @param value the authenticated safes
   * @return the SEQUENCE of authenticated safes
   * @throws CodingException If encoding fails.
   */
  protected ASN1Object createAuthenticatedSafes(AuthenticatedSafe[] value) throws CodingException {
    return new SEQUENCE(value);
  }


  /**
   * Build the authSafe ContentInfo from this object's authenticated safes.
   *
   * @param value unused; the stored authenticated safes are encoded
   * @return ContentInfo holding the encoded authenticated safes as data
   * @throws CodingException If encoding fails.
   */
  protected ContentInfo createAuthSafes(AuthenticatedSafe[] value) throws CodingException {
    ASN1Object authenticatedSafes = createAuthenticatedSafes(_authenticatedSafes);

    // encode the authenticated safes
    ASN1 asnAuthenticatedSafes = new ASN1(authenticatedSafes);
    byte[] binAuthenticatedSafes = asnAuthenticatedSafes.getBytes();
    Data authSafesContent = new Data(binAuthenticatedSafes);
    // create the authsafe. this is a content info structure
    // it contains the full encoded bytes of the
    // authenticated safe set
    return new ContentInfo(authSafesContent);
  }
}
