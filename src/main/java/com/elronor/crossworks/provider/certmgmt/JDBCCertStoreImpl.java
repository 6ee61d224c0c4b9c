package com.elronor.crossworks.provider.certmgmt;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CRLId;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.ManagedX509CRL;
import com.elronor.crossworks.certmgmt.ManagedX509CRLSelector;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JDBCCertStoreImpl extends CertStoreSpi {

    //-------------------------------------------------------------------------
    protected CertificateFactory certificateFactory;
    protected CertStoreParameters params;

    //-------------------------------------------------------------------------
    private static Logger logger = Logger.getLogger(JDBCCertStoreImpl.class);

    //-------------------------------------------------------------------------

    protected Collection createCollection() {
        return new HashSet();
    }

    /**
     * A null selector is replaced by a default ManagedX509CertSelector, and any other selector
     * type is rejected. The selector's paging flag decides between the paged and non-paged lookup.
     */
    public Collection<ManagedX509Certificate> engineGetCertificates(CertSelector specification)
        throws CertStoreException {
        if (logger.isDebugEnabled()) {
            logger.debug("engineGetCertificates with " + specification);
        }

        if (specification == null) {
            specification = new ManagedX509CertSelector();
        }
        if (!(specification instanceof ManagedX509CertSelector)) {
            throw new CertStoreException("JDBCCertStore asked to get certificates with "
                    + specification.getClass().getName()
                    + ", not ManagedX509CertSelector");
        }
        ManagedX509CertSelector x509Selection =
                (ManagedX509CertSelector)specification;
        
        if (x509Selection.isPagingEnabled()) {
            return retrieveCertificatesPaged(x509Selection);
        } else {

            return retrieveCertificatesNonPaged(x509Selection);
        }
    }

    /**
     * Get CRLs that match criteria specified in the CRLSelector.
     * @param specification the ManagedX509CRLSelector specifying which CRLs will
     * be returned
     * @return the collection of CRLs matching the specification
     * @throws CertStoreException if any error occurs
     */
    public Collection<ManagedX509CRL> engineGetCRLs(CRLSelector specification)
        throws CertStoreException {
        if (logger.isDebugEnabled()) {
            logger.debug("engineGetCRLs with " + specification);
        }

        // A null selector is replaced by a default ManagedX509CRLSelector, and any other selector
        // type is rejected.
        if (specification == null) {
            specification = new ManagedX509CRLSelector();
        }
        if (!(specification instanceof ManagedX509CRLSelector)) {
            throw new CertStoreException("JDBCCertStore asked to get CRLs with "
                    + specification.getClass().getName()
                    + ", not ManagedX509CRLSelector");
        }
        ManagedX509CRLSelector x509Selection =
                (ManagedX509CRLSelector)specification;

        return (retrieveCRLs(x509Selection));
    }

    /** Creates the store with the given parameters. */
    public JDBCCertStoreImpl(CertStoreParameters params)
        throws InvalidAlgorithmParameterException {
        super(params);

        if (logger.isDebugEnabled()) {
            logger.debug("Constructing JDBCCertStoreImpl with " + params);
        }

        this.params = params;
    }

    /**
     * Returns the CertificateFactory.
     * @return the CertificateFactory
     */
    protected CertificateFactory getCertificateFactory() {
        return (certificateFactory);
    }

    /**
     * Retrieves all certificates matching the <code>ManagedX509CertSelector
     * </code> without paging.  All certificates meeting the
     * necessary conditions will be retrieved from storage and
     * then filtered through the <code>ManagedX509CertSelector</code>.
     * @param selector the X509CertSelector specifying which certificates will
     * be retrieved
     * @return the collection of certificates matching the selector, filtered
     * @throws CertStoreException if any non-CRL errors occurs
     */
    protected Collection<ManagedX509Certificate> retrieveCertificatesNonPaged(ManagedX509CertSelector selector)
            throws CertStoreException {
        // first try matching all criteria, including encoded names and SKI
        List<ManagedX509Certificate> results = runQuery(selector, true, true);
        // The query covers only some selector criteria, so the full selector is applied again. If
        // nothing survives, the looser queries below are tried.
        if (!results.isEmpty()) {
            // results were returned, but we should still filter them through the selector,
            // if something doesn't pass then keep trying other ways
            filterResultsBySelector(results, selector);
            if (!results.isEmpty()) {
                return results;
            }
        }
        String selectorMods = " ";
        // next try certificates that have no stored SKI
        if ((selector.getSubjectKeyIdentifier() != null) && (!selector.mustMatchSubjectKeyIdentifier()))  {
            selectorMods = " without querying for subject key identifier ";
            // Only when the selector's SKI is optional, certificates stored without any SKI are
            // tried. This query asks for an empty stored SKI instead of a match.
            results = runQuery(selector, true, false);
            if (!results.isEmpty()) {
                // results were returned, but we should still filter them through the selector,
                // if something doesn't pass then keep trying other ways
                filterResultsBySelector(results, selector);
                if (!results.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + results.size() + " certificate(s)" + selectorMods +
                            "for selector " + selector);
                    }
                    return results;
                }
            }
        }
         
        // still no results.  Next attempt to query by issuer, subject.
        X500Name issuer = selector.getIssuerAsX500Name();
        X500Name subject = selector.getSubjectAsX500Name();
        if ((issuer != null) || (subject != null)) {
            selectorMods = " without querying for issuer and/or subject ";
            // This query drops the encoded-name criteria. Issuer and subject are therefore
            // compared below with X500Name.equals instead of by their base64 encoding.
            results = runQuery(selector, false, true);
            
            // one last chance, query for matching entries where both issuer, subject, and SKI are not matched...
            if (results.isEmpty() && (selector.getSubjectKeyIdentifier() != null) && (!selector.mustMatchSubjectKeyIdentifier())) {
                selectorMods += "and without querying for subject key identifier ";
                results = runQuery(selector, false, false);
            }
            
            Iterator<ManagedX509Certificate> i = results.iterator();
            while (i.hasNext()) {
                ManagedX509Certificate cert = i.next();
                try {
                    // A certificate whose X.509 form cannot be read fails the whole lookup instead
                    // of being skipped.
                    if (((issuer != null) && (!issuer.equals(cert.getCertificate().getIssuer()))) ||
                        ((subject != null) && (!subject.equals(cert.getCertificate().getSubject())))) {
                        i.remove();
                        continue;
                    }
                } catch (CertificateManagementException e) {
                    throw new CertStoreException("Unable to retrieve X.509 certificate from managed certificate",
                        e);
                }
            }
            
            if (logger.isDebugEnabled()) {
                if (!results.isEmpty()) {
                    logger.debug("Found " + results.size() + " certificate(s)" + selectorMods + "for selector " + selector);
                } else if (selector.getSubjectKeyIdentifier() != null) {
                    logger.debug("Unable to find any certificates" + selectorMods + "for selector " + selector);
                }
            }
        } else if (logger.isDebugEnabled() && (selector.getSubjectKeyIdentifier() != null)) {
            logger.debug("Unable to find any certificates" + selectorMods + "for selector " + selector);
        }
        
        // Every path ends with the full selector applied, so a looser query never returns a
        // certificate the selector rejects.
        filterResultsBySelector(results, selector);
        
        return results;
    }
    
    /**
     * Returns one page of certificates, trying the same sequence of looser queries as the
     * non-paged lookup. It records the total match count on the selector.
     */
    protected Collection<ManagedX509Certificate> retrieveCertificatesPaged(ManagedX509CertSelector selector)
            throws CertStoreException {
        
        int maxChunkSize = selector.getMaxChunkSize();
        List<ManagedX509Certificate> filteredResults = new ArrayList<ManagedX509Certificate>();
        LegacyQuery query = buildQuery(selector, true, true);
        // Raw row count before selector filtering; it bounds how far windows are read.
        long totalUnfilteredResults = query.executeCountQuery();
        long resultsOnPage = selector.getEndIndex() - selector.getBeginIndex();
        long endIndex = selector.getEndIndex();
        // page is the 1-based number of the requested page, derived from the end index. With begin
        // 20 and end 30, resultsOnPage is 10 and page is 3. Begin and end must differ, or this
        // division throws ArithmeticException.
        long page = (endIndex/resultsOnPage);
        
        /* start of loop to save memory */
        if (totalUnfilteredResults != 0) {
            long localBeginIndex = 0;
            long localEndIndex = resultsOnPage;
            long currentPage = 0;

            //Paging logic to help save memory.
            firstPass: 
            while (true) {
                // Each window of resultsOnPage raw rows is read in chunks of at most maxChunkSize
                // rows, so only one chunk is held unfiltered at a time. maxChunkSize must be
                // positive for the index to advance. An empty chunk means the rows are exhausted
                // and ends the window early.
                for (long index = localBeginIndex; index < localEndIndex; index += maxChunkSize) {

                    long end = ((index + maxChunkSize) > localEndIndex) ? localEndIndex : index + maxChunkSize;
                    List<ManagedX509Certificate> results = new LinkedList(query.executeRangedQuery(index, end));
                    if (results.size() == 0) {
                        break;
                    }
                    filterResultsBySelector(results, selector);
                    filteredResults.addAll(results);              
                } 

                localBeginIndex += resultsOnPage;
                localEndIndex += resultsOnPage;

                // Filtering can drop rows, so windows keep being read until a full page of
                // survivors exists or the raw row count is passed. Survivors beyond a page are
                // carried into the next page, not lost.
                if (filteredResults.size() < resultsOnPage && localBeginIndex < totalUnfilteredResults) {
                    continue firstPass;
                }
                
                // a page counts only once it is full or the data is exhausted
                currentPage++;
                // On pages before the requested one, pageChecker drops that page's entries and
                // keeps any surplus as the start of the next page. For page 3 with 10 per page,
                // the first 20 survivors are discarded this way.
                filteredResults = pageChecker(filteredResults, resultsOnPage, page, currentPage);
                if (currentPage != page) {
                    continue firstPass;
                }
                if (filteredResults.size() > resultsOnPage) {
                    filteredResults = filteredResults.subList(0, (int) resultsOnPage);
                }
                // The total reported through setSelectedCerts is recounted over the whole query
                // and capped at the selector's maximum search results. It is independent of the
                // page just returned.
                int maxResults = getMaximumFilteredResults(query, selector);
                selector.setSelectedCerts(maxResults);
                if (!filteredResults.isEmpty()) {
                    return filteredResults;
                } else if (filteredResults.isEmpty()) {             
                    // The first pass leaves only by returning a non-empty page or by breaking here
                    // with an empty list. Every later pass therefore starts with filteredResults
                    // empty.
                    break firstPass;
                }
            }              
        }
        /* end of loop to save memory */
  
        String selectorMods = " ";
        // next try certificates that have no stored SKI
        if ((selector.getSubjectKeyIdentifier() != null) && (!selector.mustMatchSubjectKeyIdentifier()))  {
            selectorMods = " without querying for subject key identifier ";
            query = buildQuery(selector, true, false);
            totalUnfilteredResults = query.executeCountQuery();
            
            /* start of loop to save memory */
            if (totalUnfilteredResults != 0) {
                
                long localBeginIndex = 0;
                long localEndIndex = resultsOnPage;
                long currentPage = 0;

                //Paging logic to help save memory.
                secondPass: 
                while (true) {
                    for (long index = localBeginIndex; index < localEndIndex; index += maxChunkSize) {
                        long end = ((index + maxChunkSize) > localEndIndex) ? localEndIndex : index + maxChunkSize;
                        List<ManagedX509Certificate> results = new LinkedList(query.executeRangedQuery(index, end));
                        if (results.size() == 0) {
                            break;
                        }
                        filterResultsBySelector(results, selector);
                        filteredResults.addAll(results);
                    } 
                    localBeginIndex += resultsOnPage;
                    localEndIndex += resultsOnPage;
                    
                    if (filteredResults.size() < resultsOnPage && localBeginIndex < totalUnfilteredResults ) {
                        continue secondPass;
                    }
                     
                    currentPage++;
                    filteredResults = pageChecker(filteredResults, resultsOnPage, page, currentPage);
                    if (currentPage != page) {
                        continue secondPass;
                    }
                    if (filteredResults.size() > resultsOnPage) {
                        filteredResults = filteredResults.subList(0, (int) resultsOnPage);
                    }
                    int maxResults =  getMaximumFilteredResults(query, selector);
                    selector.setSelectedCerts(maxResults);
                    if (!filteredResults.isEmpty()) {
                        return filteredResults;
                    } else if ((selector.getSubjectKeyIdentifier() != null) || (filteredResults.isEmpty())) {                 
                        break secondPass;
                    }
                }  
            }
            /* end of loop to save memory */            
        }
         
        // still no filteredResults.  Next attempt to query by issuer, subject.
        X500Name issuer = selector.getIssuerAsX500Name();
        X500Name subject = selector.getSubjectAsX500Name();
        if ((issuer != null) || (subject != null)) {
            selectorMods = " without querying for issuer and/or subject ";
            query = buildQuery(selector, false, true);
            totalUnfilteredResults = query.executeCountQuery();
            /* start of loop to save memory */
            if (totalUnfilteredResults != 0) {
                
                long localBeginIndex = 0;
                long localEndIndex = resultsOnPage;
                long currentPage = 0;

                //Paging logic to help save memory.
                issuerPass: 
                while (true) {
                    for (long index = localBeginIndex; index < localEndIndex; index += maxChunkSize) {

                        long end = ((index + maxChunkSize) > localEndIndex) ? localEndIndex : index + maxChunkSize;
                        List<ManagedX509Certificate> results = new LinkedList(query.executeRangedQuery(index, end));
                        if (results.size() == 0) {
                            break;
                        }
                        filterResultsBySelector(results, selector);
                        filteredResults.addAll(results);
                        // Names are rechecked on the whole accumulated list because this query
                        // does not constrain the encoded issuer and subject. Entries already
                        // checked pass again unchanged.
                        filterNames(filteredResults, issuer, subject);
                    } 
                    localBeginIndex += resultsOnPage;
                    localEndIndex += resultsOnPage;
                    
                    if (filteredResults.size() < resultsOnPage && localBeginIndex < totalUnfilteredResults) {
                        continue issuerPass;
                    }
                    
                    currentPage++;
                    filteredResults = pageChecker(filteredResults, resultsOnPage, page, currentPage);
                    if (currentPage != page) {
                        continue issuerPass;
                    }
                    if (filteredResults.size() > resultsOnPage) {
                        filteredResults = filteredResults.subList(0, (int) resultsOnPage);
                    }

                    // Unlike the earlier passes, this one never returns directly. This lets the
                    // SKI-less name query below run when the page came out empty, and lets the
                    // final count include the name check.
                    break issuerPass;      
                        
                }
            }
            /* end of loop to save memory */
            
            // one last chance, query for matching entries where both issuer, subject, and SKI are not matched...
            if (filteredResults.isEmpty() && (selector.getSubjectKeyIdentifier() != null) && (!selector.mustMatchSubjectKeyIdentifier())) {
                selectorMods += "and without querying for subject key identifier ";
                query = buildQuery(selector, false, false);
                totalUnfilteredResults = query.executeCountQuery();
                /* start of loop to save memory */
                if (totalUnfilteredResults != 0) {
                    
                    long localBeginIndex = 0;
                    long localEndIndex = resultsOnPage;
                    long currentPage = 0;

                    //Paging logic to help save memory.
                    issuerNoSkiPass: 
                    while (true) {
                        for (long index = localBeginIndex; index < localEndIndex; index += maxChunkSize) {
                       
                            long end = ((index + maxChunkSize) > localEndIndex) ? localEndIndex : index + maxChunkSize;
                            List<ManagedX509Certificate> results = new LinkedList(query.executeRangedQuery(index, end));
                            if (results.size() == 0) {
                                break;
                            }
                            filterResultsBySelector(results, selector);
                            filteredResults.addAll(results);
                            filterNames(filteredResults, issuer, subject);
                        } 
                        localBeginIndex += resultsOnPage;
                        localEndIndex += resultsOnPage;
                        if (filteredResults.size() < resultsOnPage && localBeginIndex < totalUnfilteredResults) {
                            continue issuerNoSkiPass;
                        }
                        currentPage++;
                        filteredResults = pageChecker(filteredResults, resultsOnPage, page, currentPage);
                        if (currentPage != page) {
                            continue issuerNoSkiPass;
                        }
                        if (filteredResults.size() > resultsOnPage) {
                            filteredResults = filteredResults.subList(0, (int) resultsOnPage);
                        }
                        break issuerNoSkiPass;      
                    }
                }
                /* end of loop to save memory */
            }   
             
            if (logger.isDebugEnabled()) {
                if (!filteredResults.isEmpty()) {
                    logger.debug("Found " + filteredResults.size() + " certificate(s)" + selectorMods + "for selector " + selector);
                } else if (selector.getSubjectKeyIdentifier() != null) {
                    logger.debug("Unable to find any certificates" + selectorMods + "for selector " + selector);
                }
            }
        } else {
            // Neither issuer nor subject was given, so no looser query remains. The list is empty
            // here and the reported total is zero.
            selector.setSelectedCerts(filteredResults.size());
            if (logger.isDebugEnabled() && (selector.getSubjectKeyIdentifier() != null)) {
                logger.debug("Unable to find any certificates" + selectorMods + "for selector " + selector);
            }
            return filteredResults;
        }
        // The count uses the last query built, which may be the SKI-less one. It applies the
        // issuer and subject equality check as well as the selector.
        int maxResults =  getMaximumFilterResultIncludeNames(query, selector, issuer, subject);
        selector.setSelectedCerts(maxResults);
        return filteredResults;
    }
       
    /**
     * Discards one page of survivors unless currentPage is the requested page. With 25 survivors
     * and 10 per page, the result is a view of the last 15. With 10 or fewer, the list is cleared
     * in place. On the requested page the list is returned untouched.
     */
    private List<ManagedX509Certificate> pageChecker(List<ManagedX509Certificate> filteredResults, long resultsOnPage, long page, long currentPage) {
        
        if (currentPage != page) {
            if (filteredResults.size() > resultsOnPage) {
                filteredResults = filteredResults.subList((int) resultsOnPage, filteredResults.size());
            } else {
                filteredResults.clear();
            }
        }           
        return filteredResults;      
    }
    
    private void filterNames(List<ManagedX509Certificate> filteredResults, X500Name issuer, X500Name subject) throws CertStoreException {
        Iterator<ManagedX509Certificate> i = filteredResults.iterator();
        while (i.hasNext()) {
            ManagedX509Certificate cert = i.next();
            try {
                if (((issuer != null) && (!issuer.equals(cert.getCertificate().getIssuer()))) ||
                    ((subject != null) && (!subject.equals(cert.getCertificate().getSubject())))) {
                    i.remove();
                    continue;
                }
            } catch (CertificateManagementException e) {
                throw new CertStoreException("Unable to retrieve X.509 certificate from managed certificate",
                    e);
            }
        }        
    }
    
    /**
     * Counts the query rows that pass the selector and the issuer and subject check, reading 100
     * rows at a time. Once the count exceeds the selector's maximum search results, scanning stops
     * and that maximum is returned.
     */
    private int getMaximumFilterResultIncludeNames(LegacyQuery query, ManagedX509CertSelector selector, X500Name issuer, X500Name subject) throws CertStoreException {
        
        int maxChunkSize = 100;
        long max = query.executeCountQuery(); 
        int nrResults = 0;
        
        for (int i = 0; i < max; i = i + maxChunkSize ) {
            List<ManagedX509Certificate> results =  new LinkedList(query.executeRangedQuery(i, i + maxChunkSize));
            filterResultsBySelector(results, selector);
            filterNames(results, issuer, subject);
            nrResults += results.size();
            if (nrResults > selector.getMaximumSearchResults()) {
                return selector.getMaximumSearchResults();
            } 
        }   
        return nrResults;
    }
    
    /**
     * Same count as above, without the issuer and subject check.
     */
    private int getMaximumFilteredResults(LegacyQuery query, ManagedX509CertSelector selector) {
        
        int maxChunkSize = 100;
        long max = query.executeCountQuery(); 
        int nrResults = 0;
        
        for (int i = 0; i < max; i = i + maxChunkSize ) {
            List<ManagedX509Certificate> results =  new LinkedList(query.executeRangedQuery(i, i + maxChunkSize));
            filterResultsBySelector(results, selector);
            nrResults += results.size();
            if (nrResults > selector.getMaximumSearchResults()) {
                return selector.getMaximumSearchResults();
            } 
        }   
        return nrResults;
    }
    
    private void filterResultsBySelector(List<ManagedX509Certificate> results, ManagedX509CertSelector selector) {
        
        if (results != null) {
            // Walks backwards so that removing an entry never shifts the entries still to be
            // visited. A null list is left as is.
            for (int index = results.size() - 1; index >= 0; index--) {
                // filter the certificate against the full selector and remove if it doesn't make the cut
                ManagedX509Certificate cert = results.get(index);
                if (!selector.match(cert)) {
                    results.remove(index);
                }
            }
        }
    }

    /**
     * Executes query using the terms specified in <code>ManagedX509CertSelector</code>.
     * Can control whether or not to attempt to match the actual encoded name forms for
     * the issuer and subject.
     * @param selector the filter specifying which certificates will be retrieved
     * @param matchEncodedX500Names <code>true</code> if encoded X500Names will be used for matching; <code>false</code> otherwise
     * @param matchSubjectKeyIdentifier <code>true</code> to match the subject key identifier; <code>false</code>
     * to select certificates without a stored subject key identifier
     */
    protected List<ManagedX509Certificate> runQuery(ManagedX509CertSelector selector, boolean matchEncodedX500Names, boolean matchSubjectKeyIdentifier) {
        LegacyQuery query = buildQuery(selector, matchEncodedX500Names, matchSubjectKeyIdentifier);
        query.setPinToCache(true);
        return query.execute();
    }

    /**
     * All criteria are joined with AND. With no selector criteria the query has no filter.
     */
    protected LegacyQuery buildQuery(ManagedX509CertSelector selector , boolean matchEncodedX500Names, boolean matchSubjectKeyIdentifier) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), ManagedX509Certificate.class);

        // See if we should also add criteria to enforce an exact issuer match,
        // using DER encoding to help with string comparison
        try {
            X500Name issuer = selector.getIssuerAsX500Name();
            if ((issuer != null) && matchEncodedX500Names) {
                appendEQ(query, "base64IssuerName", issuer.toBase64());
            }
        } catch (CodingException e) {
            // An encoding failure only logs and drops this criterion, which widens the query.
            // Callers still filter the results through the selector afterwards.
            logger.warn("Unable to add issuerName match to JDBC certificate store query", e);
        }

        try {
            X500Name subject = selector.getSubjectAsX500Name();
            if ((subject != null) && matchEncodedX500Names) {
                appendEQ(query, "base64SubjectName", subject.toBase64());
            }
        } catch (CodingException e) {
            logger.warn("Unable to add subjectName match to JDBC certificate store query", e);
        }

        // Possibly include serial number
        BigInteger serialNumber = selector.getSerialNumber();
        if (serialNumber != null) {
            // Stored serial numbers are matched as lowercase hex without leading zeros, for
            // example 255 becomes "ff".
            appendEQ(query, "hexStrSerialNumber", serialNumber.toString(16));
        }

        // Possibly include managed id
        CertificateId id = selector.getId();
        if (id != null) {
            appendEQ(query, "id", id.toString());
        }

        // Possibly include friendlyName
        String friendlyName = selector.getFriendlyName();
        // A lone "*" means any friendly name and adds no criterion. Any other value containing "?"
        // or "*" is matched as a wildcard pattern.
        if (!StringUtils.isBlank(friendlyName) && !"*".equals(friendlyName)) {
            if (friendlyName.contains("?") ||
                    friendlyName.contains("*")) {
                appendWildcard(query, "friendlyName", friendlyName);
            } else {
                appendEQ(query, "friendlyName", friendlyName);
            }
        }

        // Possibly include usage
        CertificateUsage usage = selector.getUsage();
        if (usage != null) {
            appendEQ(query, "usage", usage.toString());
        }

        // Possibly include subjectCommonName
        String subjectCommonName = selector.getSubjectCommonName();
        // When no common name is given, the CN of the subject name is used, so a subject alone
        // also narrows by common name.
        if (StringUtils.isBlank(subjectCommonName) &&
                (selector.getSubjectAsX500Name() != null)) {
            subjectCommonName = selector.getSubjectAsX500Name().getCommonName();
        }
        if (!StringUtils.isBlank(subjectCommonName)) {
            if (subjectCommonName.contains("*") || subjectCommonName.contains("?")) {
                appendWildcard(query, "subjectCommonName", subjectCommonName);
            } else {
                appendEQ(query, "subjectCommonName", subjectCommonName);
            }
        }

        // Possibly include issuerCommonName
        String issuerCommonName = selector.getIssuerCommonName();
        if (StringUtils.isBlank(issuerCommonName) &&
                (selector.getIssuerAsX500Name() != null)) {
            // Same fallback as for the subject: the issuer name's CN is used when no issuer common
            // name is given.
            issuerCommonName = selector.getIssuerAsX500Name().getCommonName();
        }
        if (!StringUtils.isBlank(issuerCommonName)) {
            if (issuerCommonName.contains("?") || issuerCommonName.contains("*")) {
                appendWildcard(query, "issuerCommonName", issuerCommonName);
            } else {
                appendEQ(query, "issuerCommonName", issuerCommonName);
            }
        }

        // Possibly include email address
        String email = selector.getSubjectEmailAddress();
        if (!StringUtils.isBlank(email)) {
            if (email.contains("?") || email.contains("*")) {
                appendWildcard(query, "subjectEmailAddress", email);
            } else {
                appendEQ(query, "subjectEmailAddress", email);
            }
        }

        // Possibly include self signed
        Boolean selfSigned = selector.getSelfSigned();
        if (selfSigned != null) {
            appendEQ(query, "isSelfSigned", selfSigned);
        }

        // Possibly include subjectKeyIdentifier
        byte[] ski = selector.getSubjectKeyIdentifier();
        if (ski != null) {
            if (matchSubjectKeyIdentifier) {
                appendEQ(query, "hexStrSubjectKeyIdentifier", ManagedX509Certificate.subjectKeyIdentifierHexString(ski));
            } else {
                // Without SKI matching, only certificates with no stored SKI are selected, not all
                // certificates.
                appendNULL(query, "hexStrSubjectKeyIdentifier");
            }
        }
        
        // Sorts ascending only when requested; otherwise a sort field sorts descending. Without a
        // sort field, no order is added.
        if ((selector.getSortField() != null) && (selector.isAscending())) {
            query.appendAscendingOrder(selector.getSortField());
        } else if (selector.getSortField() != null){
            query.appendDescendingOrder(selector.getSortField());  
        }
        
        return query;
    }
    
    /**
     * Retrieves CRLs matching <code>ManagedX509CRLSelector</code> criteria from the
     * back end storage.
     * @param selector the filter specifying which CRLs should be retrieved.
     * @return a list of the CRLs matching the filter
     * @throws CertStoreException if an error occurs
     */
    protected Collection<ManagedX509CRL> retrieveCRLs(ManagedX509CRLSelector selector)
        throws CertStoreException {

        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), ManagedX509CRL.class);

        // Possibly include id
        CRLId id = selector.getId();
        if (id != null) {
            appendEQ(query, "id", id.toString());
        }

        // Possibly include issuer
        if (selector.getIssuer() != null) {
            try {
                appendEQ(query, "issuerName", selector.getIssuer().toBase64());
            } catch (CodingException e) {
                // Unlike the certificate query, an issuer that cannot be encoded fails the whole
                // CRL lookup instead of dropping the criterion.
                throw new CertStoreException("Encoding error - CRL not retrieved", e);
            }
        }

        // Possibly include thisUpdate
        Date date;
        if ((date = selector.getThisUpdate()) != null) {
            // Dates are compared as epoch milliseconds. All date criteria given are combined with
            // AND.
            appendEQ(query, "thisUpdate", date.getTime());
        }

        // Possibly include nextUpdate
        if ((date = selector.getNextUpdate()) != null) {
            appendEQ(query, "nextUpdate", date.getTime());
        }

        // Possibly include effectiveOn
        if ((date = selector.getEffectiveOn()) != null) {
            // Effective on the date means thisUpdate <= date <= nextUpdate.
            appendLE(query, "thisUpdate", date.getTime());
            appendGE(query, "nextUpdate", date.getTime());
        }

        // Possibly include ineffectiveBefore
        if ((date = selector.getIneffectiveBefore()) != null) {
            appendLT(query, "nextUpdate", date.getTime());
        }

        // Possibly include ineffectiveBy
        if ((date = selector.getIneffectiveBy()) != null) {
            // Ineffective by the date means nextUpdate falls between now and that date. Now is
            // read when the query is built.
            appendGE(query, "nextUpdate", System.currentTimeMillis());
            appendLE(query, "nextUpdate", date.getTime());
        }

        // Possibly include distributionPoint
        String distPoint = selector.getDistributionPoint();
        if (!StringUtils.isBlank(distPoint)) {
            appendEQ(query, "distributionPoint", distPoint);
        }

        return query.execute();
    }

    /**
     * Appends the criteria, given an attribute and value, to the query using
     * an equals comparison
     * @param query the query
     * @param attribute the attribute to use in the comparison
     * @param value the value of the attribute
     */
    protected void appendEQ(LegacyQuery query, String attribute, Object value) {
        // AND is added only between criteria, so the first criterion has no leading operator.
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendEQ(attribute, value);
    }

    /**
     * Like appendEQ, but passes true as the third argument. Callers use it for values containing
     * "*" or "?".
     */
    protected void appendWildcard(LegacyQuery query, String attribute, Object value) {
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendEQ(attribute, value, true);
    }

    /**
     * Appends the criteria, given an attribute and value, to the query using
     * a less than comparison
     *
     * @param query the query
     * @param attribute the attribute to use in the comparison
     * @param value the value of the attribute
     */
    protected void appendLT(LegacyQuery query, String attribute, Object value) {
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendLT(attribute, value);
    }
    
    /**
     * Appends the criteria, given an attribute and value, to the query using
     * a greater than or equal to comparison
     * @param query the query
     * @param attribute the attribute to use in the comparison
     * @param value the value of the attribute
     */
    protected void appendGE(LegacyQuery query, String attribute, Object value) {
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendGE(attribute, value);
    }
    
    /**
     * Appends the criteria, given an attribute and a value, to the query using
     * a less than or equal to comparison
     * @param query the query
     * @param attribute the attribute to use in the comparison
     * @param value the value of the attribute
     */
    protected void appendLE(LegacyQuery query, String attribute, Object value) {
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendLE(attribute, value);
    }

    /**
     * Appends the criteria, given an attribute and a value, to the query using
     * an IS NULL comparison
     * @param query the query
     * @param attribute the attribute to use in the comparison
     */
    protected void appendNULL(LegacyQuery query, String attribute) {
        if (!query.isFilterEmpty()) {
            query.appendAnd();
        }
        query.appendIsNull(attribute);
    }

    private EntityManager getEntityManager() {
        return (Crossworks.getEntityManager());
    }
}
