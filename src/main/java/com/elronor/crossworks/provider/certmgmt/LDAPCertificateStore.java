package com.elronor.crossworks.provider.certmgmt;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.LDAPCertificateStoreParameters;
import com.elronor.crossworks.certmgmt.X509CRLSelector;
import com.elronor.crossworks.certmgmt.X509CertSelector;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.util.TuningParameters;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LDAPCertificateStore extends CertStoreSpi
{
	public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String REFERRAL_FOLLOW = "follow";

	public static final String USER_CERT = "userCertificate";
	public static final String USER_CERT_BINARY = USER_CERT + ";binary";
	public static final String CA_CERT = "caCertificate";
	public static final String CA_CERT_BINARY = CA_CERT + ";binary";
	public static final String CRL = "certificateRevocationList";
	public static final String CRL_BINARY = CRL + ";binary";
	public static final String ARL = "authorityRevocationList";
	public static final String ARL_BINARY = ARL + ";binary";

	private static final String CRL_LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	private static final String CRL_LDAP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

	/**
	 * An empty base makes searches start at the context named by the provider URL itself.
	 */
	protected String base = "";
	protected CertificateFactory certificateFactory;
	protected DirContext directoryContext;
	protected SearchControls searchControls;
	protected CertStoreParameters params;
	protected String[] certificateAttributeNames;
	protected String[] crlAttributeNames;
	protected String[] arlAttributeNames;

	private static Logger logger =
			Logger.getLogger("com.elronor.crossworks.provider.certmgmt.LDAPCertificateStore");

	/**
	 * The default HashSet drops duplicate certificates collected from several attributes or
	 * entries. An override must return a mutable collection, because results are added to it.
	 */
	protected Collection<Certificate> createCertificateCollection()
	{
		return new HashSet<Certificate>();
	}

	/**
	 * An override must support Iterator.remove, because engineGetCRLs removes non-matching CRLs
	 * through the iterator.
	 */
	protected Collection<CRL> createCrlCollection()
	{
		return new HashSet<CRL>();
	}

	@Override
	public Collection<Certificate> engineGetCertificates(CertSelector certSelector) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("engineGetCertificates with " + certSelector);
		if (certSelector == null)
			certSelector = new X509CertSelector();
		if (!(certSelector instanceof X509CertSelector))
			throw new CertStoreException(
					"LDAPCertificateStore asked to get certificates with " +
					certSelector.getClass().getName() +
					", not X509CertSelector");
		X509CertSelector selector = (X509CertSelector) certSelector;
		// Candidates come from a directory lookup by subject, subject common name or subject email
		// address, in that order of preference. A selector with none of these makes
		// getCandidateCertificates throw.
		Collection<Certificate> candidates = getCandidateCertificates(selector);
		X509CertSelector newSelector = (X509CertSelector) selector.clone();
		// Subject matching was done in getCandidateCertificates, so don't re-match it
		newSelector.setSubject((X500Name) null);
		newSelector.setSubjectCommonName(null);
		newSelector.setSubjectEmailAddress(null);
		return getMatchingCertificates(candidates, newSelector);
	}

	@Override
	public Collection<CRL> engineGetCRLs(CRLSelector crlSelector) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("engineGetCRLs with " + crlSelector);
		if (crlSelector == null)
			crlSelector = new X509CRLSelector();
		if (!(crlSelector instanceof X509CRLSelector))
			throw new CertStoreException(
					"LDAPCertificateStore asked to get CRLs with " + crlSelector.getClass().getName() + ", not X509CRLSelector");
		X509CRLSelector selector = (X509CRLSelector) crlSelector;
		// The candidate collection is built fresh on each call, so non-matching CRLs are removed
		// from it in place.
		Collection<CRL> candidates = getCandidateCRLs(selector);
		selector = (X509CRLSelector) selector.clone();
		// Issuer matching was done in getCandidateCRLs, so don't re-match it
		selector.setIssuer((X500Name) null);
		Iterator<CRL> i = candidates.iterator();
		while (i.hasNext())
		{
			CRL crl = i.next();
			if (!selector.match(crl))
				i.remove();	// CRL does not match selector, do not return
		}
		return candidates;
	}

	public LDAPCertificateStore(CertStoreParameters params) throws InvalidAlgorithmParameterException, CertStoreException
	{
		super(params);
		if (logger.isDebugEnabled())
			logger.debug("Constructing LDAPCertificateStore with " + params);
		this.params = params;
		// initialize runs inside the constructor. Any overridden methods it reaches, such as
		// createSearchControls or createInitialDirectoryContext, run before a subclass's own
		// fields are initialized.
		initialize();
	}

	protected String getBase()
	{
		return base;
	}

	protected CertificateFactory getCertificateFactory()
	{
		return certificateFactory;
	}

	protected DirContext getDirectoryContext()
	{
		return directoryContext;
	}

	/**
	 * Creates the initial directory context.
	 *
	 * @param hostName the host to make initial connection to
	 * @param port the port to use for connection
	 */
	protected void createInitialDirectoryContext(String hostName, int port) throws CertStoreException
	{
		String url = "ldap://" + hostName + ':' + port;
		if (logger.isDebugEnabled())
			logger.debug("createInitialDirectoryContext with \"" + url + '"');
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
		properties.put(Context.PROVIDER_URL, url);
		try
		{
			// Both timeouts are in milliseconds and default to 10000. The property names serve as
			// tuning parameter keys and as the JNDI LDAP provider's environment keys. Those keys
			// take string values, hence toString below.
			Integer connectTimeout = TuningParameters.getInstance().getIntegerSafely(CRL_LDAP_CONNECT_TIMEOUT, 10000);
			Integer readTimeout = TuningParameters.getInstance().getIntegerSafely(CRL_LDAP_READ_TIMEOUT, 10000);
			properties.put(CRL_LDAP_CONNECT_TIMEOUT, connectTimeout.toString());
			properties.put(CRL_LDAP_READ_TIMEOUT, readTimeout.toString());

			// The context is built on a separate thread so that a server that never answers cannot
			// hold up construction beyond the bounded wait below.
			InitialDirContextThread initialDirContextThread = new InitialDirContextThread(url, properties);
			initialDirContextThread.start();
			synchronized (initialDirContextThread)
			{
				try
				{
					// Waits at most connectTimeout milliseconds, the same value the LDAP provider
					// gets as its connect timeout. Whether a connection exists is decided
					// afterwards by isInitializingCompleted, not by how wait returned.
					initialDirContextThread.wait(connectTimeout.intValue()); // don't wait for too long
				}
				catch (InterruptedException ie)
				{
					logger.error("The thread has been interrupted while trying to initiate LDAP connection", ie);
				}
			}

			// A connection attempt that failed with a NamingException also leaves the flag false.
			// So a slow server and a refused connection both end in the timeout CertStoreException
			// below. directoryContext can only be used once this check has passed.
			if (!initialDirContextThread.isInitializingCompleted())
			{
				logger.warn("The InitialDirContext thread will be forcibly interrupted (because LDAP Server is unable to respond in time)");
				if (initialDirContextThread.isAlive())
					initialDirContextThread.interrupt();
				throw new CertStoreException("Timeout waiting for creating LDAP initialDirContext (LDAP Server is unable to respond in time)");
			}

			// Referrals are followed by default, but a referral setting already present in the
			// environment is kept.
			Hashtable h = directoryContext.getEnvironment();
			if ( h.get(Context.REFERRAL) == null )
				directoryContext.addToEnvironment(
					Context.REFERRAL,
					REFERRAL_FOLLOW );
		}
		catch (NamingException e)
		{
			String explanation = "Unable to create InitialDirContext for provider URL " + url + " using initial context factory " + CONTEXT_FACTORY;
			logger.error(explanation, e);
			throw new CertStoreException(explanation, e);
		}
	}

	/**
	 * Creates a Certificate from the specified encoded form.
	 *
	 * @param encodedCert the byte-array contents of an X.509 certificate.
	 *
	 * @return the decoded X.509 certificate.
	 *
	 * @exception CertificateException if creating a certificate failed.
	 * @exception CodingException if decoding a certificate failed.
	 */
	protected Certificate getCertificate( byte[] encodedCert )
		throws CertificateException, CodingException
	{
		// DER tag 4 is OCTET STRING, while an encoded certificate itself starts with a SEQUENCE
		// tag. A leading 4 therefore means the certificate is wrapped, and it is unwrapped first.
		// An empty array throws ArrayIndexOutOfBoundsException here, which getCertificates wraps
		// in a CertStoreException.
		if ( encodedCert[ 0 ] == 4 )
		{ // OCTET STRING tag: the certificate is wrapped inside it
			OCTET_STRING certInOctetString = (OCTET_STRING)DerCoder.decode( encodedCert );
			encodedCert = (byte[])certInOctetString.getValue();
		}

		return getCertificateFactory().generateCertificate(new ByteArrayInputStream( encodedCert ));
	}

	/**
	 * Converts an Attribute (assumed to be an array of certificate byte-arrays),
	 * a Collection of Certificate objects. If the attribute is null or empty,
	 * an empty Collection is returned. Does not attempt to verify validity of
	 * certificates obtained.
	 *
	 * @param attribute the Attribute which may contain an array of byte-arrays.
	 *
	 * @return the Collection of Certificates derived from the array of certificate byte-arrays.
	 *
	 * @exception CertStoreException if the certificate could not be obtained.
	 */
	protected Collection<Certificate> getCertificates(Attribute attribute) throws CertStoreException
	{
		Collection<Certificate> certs = createCertificateCollection();
		if (attribute == null)
			return certs;
		try
		{
			NamingEnumeration namingEnumeration = attribute.getAll();
			while (namingEnumeration.hasMore())
			{
				Object obj = namingEnumeration.next();
				if ((obj instanceof String) && logger.isDebugEnabled())
					logger.debug("Element from Attribute NamingEnumeration is a String: \"" + obj + '"');
				// A String value fails this cast. Like any decoding error, it aborts the whole
				// attribute with a CertStoreException, and certificates already decoded from it
				// are not returned.
				certs.add(getCertificate((byte[]) obj));
			}
		}
		catch (Exception e)
		{
			throw new CertStoreException("LDAPCertificateStore unable to get certificates from Attribute: " + attribute, e);
		}
		return certs;
	}

	/**
	 * Converts given string to its JNDI-friendly representation. Firstly, it
	 * checks whether the given string contains "/" or not. If it does not, the
	 * original string is returned (without any modification). If it does,
	 * relevant '/' characters are escaped with '\' (i.e. converted to "\/").
	 * Note that, '/' characters following '\' (i.e. '/' characters that are
	 * already escaped) will not be escaped.
	 *
	 * @param s the string to be converted to its JNDI-friendly representation
	 *
	 * @return the JNDI-friendly representation of given string
	 */
	protected String toJNDIString(String s)
	{
		if ((s == null) || (s.indexOf('/') == -1))
			return s;
		int length = s.length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; ++i)
		{
			char c = s.charAt(i);
			// "/" separates components of a JNDI composite name, so an unescaped one would split
			// the DN. For example, "CN=a/b,O=c" becomes "CN=a\/b,O=c", while "CN=a\/b" is left
			// unchanged.
			if ((c == '/') && ((i == 0) || (s.charAt(i - 1) != '\\')))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Gets the SearchControls object to use when searching for
	 * certificates in the LDAP directory. This object determines
	 * the scope of search for each search, and the maximum number
	 * of "hits" the search will find. If none has been created yet,
	 * a default one is created that searches the whole subtree below
	 * the configured base and returns all "hits".
	 *
	 * @return the SearchControls object used during searches.
	 */
	protected SearchControls getSearchControls()
	{
		// Creates subtree-scope controls with no count limit when initialize has not created any.
		if (searchControls == null)
			createSearchControls(0L);
		return searchControls;
	}

	/**
	 * Creates default (or more complex criteria-based) SearchControls for subclasses.
	 *
	 * @param countLimitTemp the maximum number of search results that will be returned
	 */
	protected void createSearchControls(long countLimitTemp)
	{
		searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// In SearchControls a count limit of 0 means no limit. SUBTREE_SCOPE covers the base entry
		// and everything below it.
		searchControls.setCountLimit(countLimitTemp);
	}

	protected Collection<Certificate> getCandidateCertificates(X509CertSelector selector) throws CertStoreException
	{
		if (selector.getSubjectAsX500Name() != null)
			return getCertificatesMatchingSubject(selector.getSubjectAsX500Name());
		else if (selector.getSubjectCommonName() != null)
			return getCertificatesMatchingSubjectCommonName(selector.getSubjectCommonName());
		else if (selector.getSubjectEmailAddress() != null)
			return getCertificatesMatchingSubjectEmailAddress(selector.getSubjectEmailAddress());
		else
			throw new CertStoreException("One of subject, subject common name or subject email address must be specified in selector");
	}

	/**
	 * Returns String[] attribute names in the LDAP directory that
	 * hold X.509 certificate byte-arrays. These attributes will be
	 * searched for certificate byte-arrays when an entry that should
	 * be searched for certificates is found. These attributes are for
	 * "individual" Certificate objects and exclude Certificate objects
	 * in lists (e.g. certificateRevocationList). The default implementation
	 * considers the following attributes for search for certificate
	 * byte-arrays:
	 * <ul>
	 * <li>userCertificate</li>
	 * <li>userCertificate;binary</li>
	 * <li>caCertificate</li>
	 * <li>caCertificate;binary</li>
	 * </ul>
	 *
	 * @return the names of the directory attributes in which certificates are searched.
	 */
	protected String[] getCertificateAttributeNames()
	{
		if (certificateAttributeNames == null)
			certificateAttributeNames = new String[]{ USER_CERT, USER_CERT_BINARY, CA_CERT, CA_CERT_BINARY };
		return certificateAttributeNames;
	}

	/**
	 * Gets the X.509 certificate byte-arrays included in specified
	 * Attributes and converts the byte-arrays to certificates.
	 * Iterates through the attributes that possibly hold
	 * certificate byte-arrays and returns the certificates of the
	 * first attribute that yields any.
	 *
	 * @param attributes the Attributes in LDAP entry that may include X.509 certificates.
	 *
	 * @return the Collection of X.509 certificates constructed from byte-arrays in Attributes.
	 *
	 * @exception CertStoreException if construction of certificates failed.
	 */
	protected Collection<Certificate> getCertificates(Attributes attributes) throws CertStoreException
	{
		String[] attributeNames = getCertificateAttributeNames();
		// Attributes are tried in getCertificateAttributeNames order, and only the first non-empty
		// one is returned. Certificates in later attributes of the same entry are ignored, so the
		// order matters.
		for (int i = 0; i < attributeNames.length; i++)
		{
			Collection<Certificate> certs = getCertificates(attributes.get(attributeNames[i]));
			if (certs.size() > 0)	// first non-empty attribute
				return certs;
		}
		return createCertificateCollection();
	}

	/**
	 * Find all Certificate objects corresponding to LDAP entries
	 * that match the specified filter.
	 *
	 * @param filter the LDAP-compliant filter for search
	 *
	 * @return the collection of all Certificate objects found by the search.
	 *
	 * @exception CertStoreException if search fails
	 */
	protected Collection<Certificate> getCertificatesMatchingFilter(String filter) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("Finding certificates matching filter \"" + filter + '"');
		Collection<Certificate> certs = createCertificateCollection();
		NamingEnumeration results = null;
		int entries = 0;
		try
		{
			// NameNotFoundException here means the search base is not in the directory. That is
			// treated as no match rather than as an error.
			results = getDirectoryContext().search(getBase(), filter, getSearchControls());
		}
		catch (NameNotFoundException e)
		{	// No results, but that's OK
			if (logger.isDebugEnabled())
				logger.debug("Found " + certs.size() + " certificates matching filter \"" + filter + '"');
			return certs;	// Return successfully as empty collection
		}
		catch (NamingException e)
		{
			throw new CertStoreException("Unable to find certificates matching filter \"" + filter + '"', e);
		}
		try
		{
			while (results != null && results.hasMore())
			{
				++entries;
				SearchResult result = (SearchResult) results.next();
				Attributes attributes = result.getAttributes();
				certs.addAll(getCertificates(attributes));
			}
		}
		catch (SizeLimitExceededException e)
		{	// Exceeded max number of matches; that's OK
		}
		catch (NamingException e)
		{
			throw new CertStoreException("Unable to find certificates matching filter \"" + filter + '"', e);
		}
		if (logger.isDebugEnabled())
			logger.debug("Found " + certs.size() + " certificates in " + entries + " entries matching filter \"" + filter + '"');
		return certs;
	}

	/**
	 * Finds Certificate objects for specified subject.
	 *
	 * @param subject the subject for which Certificate objects will be found.
	 *
	 * @return Collection of Certificate objects found for subject.
	 *
	 * @exception CertStoreException if the search fails.
	 */
	protected Collection<Certificate> getCertificatesMatchingSubject(X500Name subject) throws CertStoreException
	{
		String[] subjectNames = getSubjectNames(subject);
		Collection<Certificate> certs = createCertificateCollection();
		// Representations are tried in order, and the loop stops at the first one that yields any
		// certificate. Later representations are then not queried.
		for (int i = 0; certs.isEmpty() && i < subjectNames.length; i++)
			certs.addAll(getCertificatesMatchingSubject(subjectNames[i]));
		return certs;
	}

	/**
	 * Finds Certificate objects for specified subject.
	 *
	 * @param subjectName the String representation of certificate subject.
	 *
	 * @return Collection of Certificate objects found for subjectName.
	 *
	 * @exception CertStoreException if the search fails.
	 */
	protected Collection<Certificate> getCertificatesMatchingSubject(String subjectName) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("Finding certificates matching subject \"" + subjectName + '"');
		Collection<Certificate> certs = createCertificateCollection();
		String[] attributeNames = getCertificateAttributeNames();
		// Unlike getCertificates(Attributes), this queries every certificate attribute and unions
		// the results. The default HashSet drops a certificate found under both the plain and the
		// ";binary" name.
		for (int i = 0; i < attributeNames.length; i++)
			certs.addAll(getCertificatesMatchingSubjectAndAttribute(subjectName, attributeNames[i]));
		if (logger.isDebugEnabled())
			logger.debug("Found " + certs.size() + " certificates matching subject \"" + subjectName + '"');
		return certs;
	}

	/**
	 * Gets one or more string representations of the specified subject
	 * DN. If the subject contains the first short name of the email
	 * address attribute type, one representation is returned for each
	 * short name of that attribute type.
	 * This method does not lookup aliases in a real LDAP directory,
	 * but instead creates the new DN String manually.
	 *
	 * @param subject the subject for which string name(s) is to be constructed 
	 *
	 * @return the string name(s) for subject.
	 */
	protected String[] getSubjectNames(X500Name subject)
	{
		String subjectName = toJNDIString(subject.toString());
		String[] emailShortNames = ObjectID.emailAddress.getShortNames();
		// If there are no email short names, or the first one does not appear as "name=" in the
		// DN, only the single JNDI form is returned.
		if (emailShortNames == null || emailShortNames.length == 0 ||
				subjectName.indexOf(emailShortNames[0] + '=') < 0)
			return new String[]{ subjectName };
		if (logger.isDebugEnabled())
			logger.debug("Constructing multiple representations of \"" + subjectName + "\" to match " + Arrays.asList(emailShortNames));
		// The subjectName contains at least one shortName[0]
		String[] subjectNames = new String[emailShortNames.length];
		subjectNames[0] = subjectName;
		for (int i = 1; i < emailShortNames.length; i++)	// skip first one; it is already in subjectNames
			subjectNames[i] = subjectName.replaceFirst(emailShortNames[0] + "\\=", emailShortNames[i] + "\\=");
		return subjectNames;
	}

	/**
	 * Finds Certificate objects for specified subject common name.
	 *
	 * @param subjectCommonName the String representation of certificate subject common name.
	 *
	 * @return Collection of Certificate objects found for subjectCommonName.
	 *
	 * @exception CertStoreException if the search fails.
	 */
	protected Collection<Certificate> getCertificatesMatchingSubjectCommonName(String subjectCommonName) throws CertStoreException
	{
		return getCertificatesMatchingFilter("(CN=" + toLDAPFilterValue(subjectCommonName) + ')');
	}

	/**
	 * Finds Certificate objects for specified subject email address.
	 *
	 * @param emailAddress the String representation of email address in subject.
	 *
	 * @return Collection of Certificate objects found for emailAddress.
	 *
	 * @exception CertStoreException if the search fails.
	 */
	protected Collection<Certificate> getCertificatesMatchingSubjectEmailAddress(String emailAddress) throws CertStoreException
	{
		return getCertificatesMatchingFilter("(mail=" + toLDAPFilterValue(emailAddress) + ')');
	}

	/**
	 * Filters the specified Collection of Certificate objects for
	 * ones that match the specified selector.
	 *
	 * @param candidates the Collection of Certificate objects to filter.
	 * @param selector the selector used to filter the Certificate objects.
	 *
	 * @return the Collection (new) of filtered Certificate objects.
	 *
	 * @exception CertStoreException if error occurs during filtering.
	 */
	protected Collection<Certificate> getMatchingCertificates(Collection<Certificate> candidates, X509CertSelector selector) throws CertStoreException
	{
		Collection<Certificate> certs = createCertificateCollection();
		Iterator<Certificate> i = candidates.iterator();
		while (i.hasNext())
		{
			Certificate cert = i.next();
			if (selector.match(cert))
				certs.add(cert);
		}
		return certs;
	}

	/**
	 * The order is: parameter type check, then the connection, then base and count limit for
	 * LDAPCertificateStoreParameters, then the certificate factory. Plain LDAPCertStoreParameters
	 * keep base "" and get the lazily created default SearchControls.
	 */
	protected void initialize() throws InvalidAlgorithmParameterException, CertStoreException
	{
		if (!(params instanceof LDAPCertStoreParameters))
			throw new InvalidAlgorithmParameterException(
					"Parameters are " + params.getClass().getName() + ", not LDAPCertStoreParameters");
		initialize((LDAPCertStoreParameters)params);
		if (params instanceof LDAPCertificateStoreParameters)
			initialize((LDAPCertificateStoreParameters)params);
		try
		{
			// The provider named "Crossworks" must be registered. This factory decodes every
			// certificate and CRL read from the directory.
			certificateFactory = CertificateFactory.getInstance("X.509", "Crossworks");
		}
		catch (GeneralSecurityException e)
		{
			throw new CertStoreException("Unable to create Crossworks X.509 CertificateFactory to initialize LDAPCertificateStore", e);
		}
	}

	protected void initialize(LDAPCertificateStoreParameters params)
	{
		base = params.getBase();
		// doing this here so that subclass can create more "criteria-specific" SearchControls
		createSearchControls(params.getCountLimit());
	}

	protected void initialize(LDAPCertStoreParameters params) throws CertStoreException
	{
		createInitialDirectoryContext(params.getServerName(), params.getPort());
	}

	/**
	 * Turns LDAP-significant parentheses and backslashes into escaped equivalents.
	 *
	 * @param s the value to be used in an LDAP filtered search
	 *
	 * @return a new value with LDAP parentheses and backslashes escaped
	 */
	protected String toLDAPFilterValue(String s)
	{
		if (s == null)
			return s;
		int length = s.length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; ++i)
		{
			char c = s.charAt(i);
			// Each parenthesis or backslash becomes a backslash plus its two hex digits, so "a(b)"
			// gives "a\28b\29". Every other character is copied as is, so an asterisk stays a
			// wildcard, as in the selector's common name and email address.
			if (c == '(' || c == ')' || c == '\\')
				sb.append('\\').append(Integer.toHexString(c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	@Override
	protected void finalize()
	{
		// Closes the connection when the store is collected, and ignores a failure to close.
		if (directoryContext != null)
		{
			try
			{
				directoryContext.close();
			}
			catch (NamingException e)
			{
			}
		}
	}

	/**
	 * Finds Certificate objects for specified subject and attribute.
	 *
	 * @param subjectName the String representation of certificate subject.
	 * @param attributeName the attribute name in subject that should contain Certificate objects.
	 *
	 * @return Collection of Certificate objects found for subjectName and attributeName.
	 *
	 * @exception CertStoreException if the search fails.
	 */
	protected Collection<Certificate> getCertificatesMatchingSubjectAndAttribute(String subjectName, String attributeName) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("Finding certificates matching subject \"" + subjectName + "\" and attribute \"" + attributeName + '"');
		Collection<Certificate> certs;
		try
		{
			// A missing entry or attribute gives an empty collection, and any other naming error
			// becomes a CertStoreException.
			Attributes attributes = getDirectoryContext().getAttributes(subjectName, new String[]{ attributeName });
			certs = getCertificates(attributes.get(attributeName));
		}
		catch (NameNotFoundException e)
		{
			certs = createCertificateCollection();
		}
		catch (NamingException e)
		{
			throw new CertStoreException("LDAPCertificateStore unable to find certificates matching subject \"" + subjectName + "\" and attribute \"" + attributeName + '"', e);
		}
		if (logger.isDebugEnabled())
			logger.debug("Found " + certs.size() + " certificates matching subject \"" + subjectName + "\" and attribute \"" + attributeName + '"');
		return certs;
	}

	/**
	 * Creates a CRL from the specified encoded form.
	 *
	 * @param encodedCRL the byte-array contents of an X.509 CRL.
	 *
	 * @return the decoded X.509 CRL.
	 *
	 * @exception CRLException if creating a CRL failed.
	 * @exception CodingException if decoding a CRL failed.
	 */
	protected CRL getCRL( byte[] encodedCRL )
		throws CRLException, CodingException
	{
		// Same unwrapping as in getCertificate: a leading OCTET STRING tag means the CRL is
		// wrapped inside it.
		if ( encodedCRL[ 0 ] == 4 )
		{ // OCTET STRING tag: the CRL is wrapped inside it
			OCTET_STRING crlInOctetString = (OCTET_STRING)DerCoder.decode( encodedCRL );
			encodedCRL = (byte[])crlInOctetString.getValue();
		}

		return getCertificateFactory().generateCRL(new ByteArrayInputStream( encodedCRL ));
	}

	protected Collection<CRL> getCandidateCRLs(X509CRLSelector selector) throws CertStoreException
	{
		// CRLs are looked up only through the issuer's entry, so a selector without an issuer is
		// rejected.
		if (selector.getIssuer() != null)
			return getCRLsMatchingNameAndAttributes(selector.getIssuer(), selector.getLdapAttributes());
		else
			throw new CertStoreException("Issuer must be specified in selector");
	}

	/**
	 * Returns String[] attribute names in the LDAP directory that
	 * hold X.509 CRL byte-arrays. These attributes will be
	 * searched for CRL byte-arrays when an entry that should
	 * be searched for CRLs is found.
	 *
	 * @return the names of the directory attributes in which CRLs are searched.
	 */
	protected String[] getCRLAttributeNames()
	{
		if (crlAttributeNames == null)
			crlAttributeNames = new String[]{ CRL, CRL_BINARY };
		return crlAttributeNames;
	}

	/**
	 * Returns String[] attribute names in the LDAP directory that
	 * hold X.509 ARL byte-arrays. These attributes will be
	 * searched for ARL byte-arrays when an entry that should
	 * be searched for CRLs/ARLs is found.
	 *
	 * @return the names of the directory attributes in which ARLs are searched.
	 */
	protected String[] getARLAttributeNames()
	{
		if (arlAttributeNames == null)
			arlAttributeNames = new String[]{ ARL, ARL_BINARY };
		return arlAttributeNames;
	}

	/**
	 * Converts an Attribute (assumed to be an array of CRL byte-arrays),
	 * a Collection of CRL objects. If the attribute is null or empty,
	 * an empty Collection is returned. Does not attempt to verify validity of
	 * CRLs obtained.
	 *
	 * @param attribute the Attribute which may contain an array of byte-arrays.
	 *
	 * @return the Collection of CRLs derived from the array of CRL byte-arrays.
	 *
	 * @exception CertStoreException if the CRL could not be obtained.
	 */
	protected Collection<CRL> getCRLs(Attribute attribute) throws CertStoreException
	{
		Collection<CRL> crls = createCrlCollection();
		if (attribute == null)
			return crls;
		try
		{
			NamingEnumeration namingEnumeration = attribute.getAll();
			while (namingEnumeration.hasMore())
			{
				Object obj = namingEnumeration.next();
				if ((obj instanceof String) && logger.isDebugEnabled())
					logger.debug("Element from Attribute NamingEnumeration is a String: \"" + obj + '"');
				// As in getCertificates, a single String or undecodable value fails the whole
				// attribute.
				crls.add(getCRL((byte[]) obj));
			}
		}
		catch (Exception e)
		{
			throw new CertStoreException("LDAPCertificateStore unable to get CRLs from Attribute: " + attribute, e);
		}
		return crls;
	}

	/**
	 * Returns matching CRLs in the LDAP directory for entry corresponding
	 * to specified name. If given name contains "/" characters, they are
	 * considered to be escaped during search, i.e. they are used literally.
	 * This means, '/' characters need not to be escaped when this method is used.
	 *
	 * @param name Name representing the name of entry to search for
	 * @param attributes a String naming the revocation list attributes to be searched; if it
	 *        contains "authorityRevocationList", ARL attributes are searched, otherwise CRL attributes
	 *
	 * @return the collection of CRLs found in the specified directory entry
	 *
	 * @exception CertStoreException if the search fails
	 */
	protected Collection<CRL> getCRLsMatchingNameAndAttributes(X500Name name, String attributes) throws CertStoreException
	{
		// The DN is escaped for JNDI here, so callers pass "/" characters unescaped.
		String jndiName = toJNDIString(name.toString());
		if (logger.isDebugEnabled())
			logger.debug("Finding CRLs matching name \"" + jndiName + '"');
		Collection<CRL> crls = createCrlCollection();
		// The check is case-insensitive and matches "authorityRevocationList" anywhere in the
		// string, and a null string selects the CRL attributes. ARL and CRL attributes are never
		// searched in the same call.
		String[] attributeNames = (attributes != null && attributes.toLowerCase().contains(ARL.toLowerCase())) ?
			getARLAttributeNames() : getCRLAttributeNames();
		// Both the plain and the ";binary" attribute are queried, and their CRLs are unioned.
		for (int i = 0; i < attributeNames.length; i++)
			crls.addAll(getCRLsMatchingNameAndAttribute(jndiName, attributeNames[i]));
		if (logger.isDebugEnabled())
			logger.debug("Found " + crls.size() + " CRLs matching name \"" + jndiName + '"');
		return crls;
	}

	/**
	 * Returns matching CRLs in the LDAP directory for entry corresponding
	 * to specified name and attribute name.
	 *
	 * @param name String representing the name of entry to search for
	 * @param attributeName the attribute name holding actual CRL data.
	 *
	 * @return the collection of CRLs found in the specified directory entry
	 *
	 * @exception CertStoreException if the search fails
	 */
	protected Collection<CRL> getCRLsMatchingNameAndAttribute(String name, String attributeName) throws CertStoreException
	{
		if (logger.isDebugEnabled())
			logger.debug("Finding CRLs matching name \"" + name + "\" and attribute \"" + attributeName + '"');
		Collection<CRL> crls;
		try
		{
			// Only this one attribute is requested. If the entry lacks it, get returns null and
			// getCRLs yields an empty collection. A missing entry also gives an empty result, and
			// other naming errors become a CertStoreException.
			Attributes attributes = getDirectoryContext().getAttributes(name, new String[]{ attributeName });
			crls = getCRLs(attributes.get(attributeName));
		}
		catch (NameNotFoundException e)
		{
			crls = createCrlCollection();
		}
		catch (NamingException e)
		{
			throw new CertStoreException("LDAPCertificateStore unable to find CRLs matching name \"" + name + "\" and attribute \"" + attributeName + '"', e);
		}
		if (logger.isDebugEnabled())
			logger.debug("Found " + crls.size() + " CRLs matching name \"" + name + "\" and attribute \"" + attributeName + '"');
		return crls;
	}

	private class InitialDirContextThread extends Thread
	{
		private static final String NAME = "InitialDirContextThread";

		private Properties properties;
		private String url;
		private boolean initializingCompleted;

		public InitialDirContextThread(String url, Properties properties)
		{
			super(NAME);
			this.url = url;
			this.properties = properties;
		}

		@Override
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NN_NAKED_NOTIFY", justification = "By the time notify is reached the required properties are already set")
		public void run()
		{
			try
			{
				// This worker thread assigns the outer store's directoryContext. The flag is set
				// only after the assignment, so a true flag means the context is present.
				directoryContext = new InitialDirContext(properties);
				initializingCompleted = true;
			}
			catch (NamingException e)
			{
				String explanation =
						"Unable to create InitialDirContext for provider URL " +
						url +
						" using initial context factory " +
						CONTEXT_FACTORY;
				logger.error(explanation, e);
			}
			finally
			{
				synchronized (this)
				{
					// Notifying in finally wakes the waiting caller on failure as well as on
					// success.
					notify();
				}
			}
		}

		public boolean isInitializingCompleted() {
			return initializingCompleted;
		}
	}
}
