package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslCertificateException;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslException;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslIOException;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslSignatureException;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProvider;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProviderService;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;
import com.elronor.util.http.HttpInputStreamBuilder;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the TSL manager. It retrieves Trust Service Status Lists (TSLs) from the network
 * and persists them to the SCX data store. It also provides access to the persisted TSLs.
 * <p>
 * To avoid duplication of TSLs in the databases of cluster members, access and update methods
 * of TslManager are synchronized with a cluster token. This cannot dependably prevent
 * duplication if several members of the cluster try to update the database at precisely
 * the same time, but it will mitigate the problem.
 * </p>
 */
public class TslManager {
    
    //
    // STATIC CONSTANTS
    //
    
    // Prefix for TSL names: the entire TSL name is prefix + name + suffix
    private static final String TSL_PREFIX = "TSL_";
    
    // Prefix for policy names: the entire policy body name is prefix + name + suffix
    private static final String POL_PREFIX = "POL_";
    
    // Suffix for XML documents: the entire TSL name is prefix + name + suffix
    private static final String TSL_SUFFIX = ".XML";
    
    // Suffix for update documents: the entire TSL update name is prefix + name + suffix
    private static final String UPD_SUFFIX = ".UPD";
    
    // Suffix for text documents: the entire policy name is prefix + name + suffix
    private static final String TXT_SUFFIX = ".TXT";
    
    
    // Name of the cluster token we use to ensure that we process TSLs one cluster JVM at a time
    private static final String PROCESSING_TOKEN = "TslProcessing";
    
    
    // Logger for this class
    private static final Logger logger = Logger.getLogger(TslManager.class);
    
    
    
    //
    // RUNTIME OPERATIONS
    //
    
    /**
     * Returns the names of all TSLs stored in the database.
     * 
     * @return The names.
     */
    public static String[] getExistingTslNames() {

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving existing TSL names from database");
        }
        
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                getEntityManager(),
                TrustServiceStatusList.class);
        @SuppressWarnings("unchecked")
        List<TrustServiceStatusList> tsls = query.execute();
        String[] names = new String[tsls.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tsls.get(i).getSchemeName();
        }
        // Sorted so callers get the names in alphabetical order whatever the query order. An empty
        // table gives an empty array.
        Arrays.sort(names);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + Arrays.toString(names));
        }
        
        return names;
        
    }

    
    /**
     * <p>
     * Returns the named TSL. If the named TSL already exists in the database it is simply
     * returned from the database. If it does not exist in the database it is retrieved
     * from the network, its signature is checked, it is stored into the database and
     * returned. If the TSL was found in the database there is no guarantee as to whether
     * or not its signature has been verified.
     * </p><p>
     * TSL objects and their child objects may be modified by TSL processing. In this method
     * the Trust Service Provider Service certificate ids of a TSL retrieved from the network
     * are set to the SCX storage ids of the TSL's certificates.
     * </p><p>
     * When this method retrieves the TSL from the network, the TSL's URL has been set to
     * the URL from which it was retrieved.
     * </p>
     * 
     * @param name The name of the TSL to retrieve, e.g., BDI.
     * @return The named TSL.
     * @throws TslException If something goes wrong.
     */
    public static TrustServiceStatusList getTsl(String name) throws TslException {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting TSL named '" + name + '\'');
        }
        
        // First look in the database
        TrustServiceStatusList tsl = getTslFromDb(name);
        
        // If not found, retrieve from the network
        if (null == tsl) {
            // Only a miss in the database reaches the network. The steps run in this order so that
            // a TSL whose signature check fails is never persisted and never has its certificates
            // added to the certificate store by setCertificateIds.
            tsl = getTslFromNet(name);
            verifyTslSignature(tsl);
            setCertificateIds(tsl);
            // persistTsl may return a copy that another cluster member stored in the meantime
            // instead of the one just fetched, so its result must replace the local variable. The
            // certificate ids set on a discarded copy are then not what gets returned.
            tsl = persistTsl(tsl);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + tsl);
        }
        
        return tsl;

    }
    
    
    /**
     * Replaces the specified TSL in the database with the specified copy. Unlike
     * {@link #persistTsl(TrustServiceStatusList)} this method will not return any
     * previously stored copy of this TSL with the same name from the database.
     * Rather, any stored copy of the TSL in the database that has the same name as
     * the parameter is removed from the database and this TSL is stored in its place.
     * 
     * @param tsl The TSL to replace.
     */
    public static void replaceTsl(TrustServiceStatusList tsl) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Replacing TSL in database with " + tsl);
        }
        
        // Delete and persist happen under one token so other holders of the token never run
        // between the two steps. The token is returned in finally even if persist throws, in which
        // case the old copy is already gone.
        TokenManager.getInstance().getToken(PROCESSING_TOKEN);
        try {
            // Removal is by scheme name, not by identity, so whatever row holds that name is
            // replaced.
            deleteTsl(tsl.getSchemeName());
            tsl.persist();
        } finally {
            TokenManager.getInstance().returnToken(PROCESSING_TOKEN);
        }
        
    }

    
    /**
     * Returns the TSL instance (if any) associated with the specified PSE.
     * 
     * @param pse The specified PSE.
     * @return The associated TSL instance or <code>null</code> if there is no
     * TSL associated with the specified PSE.
     */
    public static TrustServiceStatusList getTsl(PSE pse) {
        
        // Associations are keyed by the PSE id as a string. If an association exists but its TSL
        // row is gone, null is returned just as for an unassociated PSE.
        TslUser user = TslUser.getInstanceForUser(pse.getId().toString());
        return null == user ? null : getTslFromDb(user.getTslName());
        
    }

    
    /**
     * If the PSE is associated with a TSL, checks if there is an update available
     * for that TSL and updates the TSL if so. This method only checks the PSE
     * for an associated TSL. It does not check if the <i>Trust Service Provider Service
     * Type</i> field for any service provider is
     * <code>http://uri.etsi.org/TrstSvc/Svctype/CA/PKC</code>.
     * 
     * @param pse The target PSE.
     * @return <code>true</code> if an associated TSL was updated; <code>false</code>
     * otherwise.
     * @throws TslException If some error occurs while trying to access the TSL from
     * the network or its XML contents.
     */
    public static boolean updateTsl(PSE pse) throws TslException {
        
        // No events are published when the PSE has no TSL. The update events start only in
        // updateTsl(TrustServiceStatusList).
        TrustServiceStatusList tsl = getTsl(pse);
        if (null == tsl) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not updating TSL for " + pse);
            }
            return false;
        }
        
        return updateTsl(tsl);
        
    }

    
    /**
     * If a TSL with the specified name is stored in the database, checks if
     * there is an update available for that TSL and updates the TSL if so.
     * 
     * @param tslName The name of the TSL.
     * @return <code>true</code> if the TSL was updated; <code>false</code> otherwise.
     * @throws TslException If some error occurs while trying to access the TSL from
     * the network or its XML contents.
     */
    public static boolean updateTsl(String tslName) throws TslException {
        
        TrustServiceStatusList tsl = getTslFromDb(tslName);
        if (null == tsl) {
            if (logger.isDebugEnabled()) {
                logger.debug("No TSL in database, not updating '" + tslName + '\'');
            }
            return false;
        }
        
        return updateTsl(tsl);
        
    }

    
    /**
     * <p>
     * If an update is available for the specified TSL, get the TSL, verify its signature,
     * and put it in the database in place of the specified TSL. If an update is not
     * available or the new TSL does not appear to be newer, the TSL is not updated and
     * no exception is thrown. If that level of indication is needed application logic
     * must enforce it, perhaps using {@link #isUpdateAvailable(TrustServiceStatusList)}
     * to determine whether to call this method.
     * </p>
     * <p>
     * Upon successful completion associations with PSEs have been updated with certificates
     * associated with the TSL. Namely, for all PSEs that were associated with the old TSL
     * their stored trusts have been replaced with certificates in the new TSL, and they
     * have been associated with the new TSL.
     * </p>
     * 
     * @param oldTsl The TSL to update.
     * @return <code>true</code> if the TSL was actually updated;
     * <code>false</code> otherwise.
     * @throws TslException If some error occurs while trying to access the TSL from
     * the network or its XML contents.
     */
    public static boolean updateTsl(TrustServiceStatusList oldTsl) throws TslException {

        // Published before any check. Every path that returns or throws a TslException ends with
        // an Aborted, Completed or Failed event, but an exception that is not a TslException
        // leaves without one.
        Event.publish(
                EventType.Administration_Configuration_TslManagement_UpdateInitiated,
                oldTsl.getExtendedEventContent());
        
        if (!isUpdateAvailable(oldTsl)) {
            if (logger.isDebugEnabled()) {
                logger.debug("No TSL update available, not updating " + oldTsl);
            }
            // The aborted event carries only the reason, not the TSL content published with the
            // initiated event.
            Event.publish(
                    EventType.Administration_Configuration_TslManagement_UpdateAborted,
                    new ExtendedEventContent("Reason", "No update is available"));
            return false;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Updating " + oldTsl);
        }
        
        String tslName = oldTsl.getSchemeName();
        
        try {
            // The .UPD check above only says a newer document is announced. The fetched TSL's
            // sequence number must still be strictly greater: old 7 and new 7 is rejected, old 7
            // and new 8 goes ahead.
            TrustServiceStatusList newTsl = getTslFromNet(tslName);
            
            // Check sequence numbers: accept any new but not equal or older
            if (newTsl.getSequenceNumber() <= oldTsl.getSequenceNumber()) {
                logger.warn("Not updating " + oldTsl
                    + " because " + newTsl + " does not appear to be any newer");
                Event.publish(
                        EventType.Administration_Configuration_TslManagement_UpdateAborted,
                        new ExtendedEventContent("Reason", "New TSL does not appear to be newer than old TSL"));
                return false;
            }
            
            verifyTslSignature(newTsl);
            
            // This must run before the association below, because the sub-CA ids handed to the
            // PSEs are built from the certificate ids this call sets on each service.
            setCertificateIds(newTsl);
            
            // Replace the old TSL in the database with the new one.
            replaceTsl(newTsl);
            
            // Replace trusted certificates in all associated PSEs with the new TSL's
            // sub-CA certificates
            associatePsesWithTsl(getPses(newTsl.getSchemeName()), newTsl);
            
            // Reached only after the TSL is replaced and every associated PSE has had its trusts
            // replaced. A TslException from any earlier step goes to the catch below instead.
            if (logger.isDebugEnabled()) {
                logger.debug("Updated TSL '" + tslName + "' with " + newTsl);
            }

            Event.publish(
                    EventType.Administration_Configuration_TslManagement_UpdateCompleted,
                    newTsl.getExtendedEventContent());
            
            return true;
            
        } catch (TslException e) {
            // Rethrow, but publish the failure to the event system first
            ExtendedEventContent eec = new ExtendedEventContent("Info");
            // The event carries the scheme name rather than TSL content, since the new TSL may not
            // have been fetched when the failure happened.
            eec.add("TslName", tslName).add("Reason", e.getMessage());
            Event.publish(
                    EventType.Administration_Configuration_TslManagement_UpdateFailed,
                    eec);
            // The caught exception is rethrown unchanged, so callers still see its specific
            // subclass such as TslSignatureException.
            throw e;
        }
        
    }

    
    /**
     * Updates each TSL in the database. See {@link #updateTsl(TrustServiceStatusList)}
     * for details.
     * 
     * @return The number of TSLs actually updated.
     */
    public static int updateAllTsls() {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Updating all TSLs");
        }
        
        // An empty table gives a count of 0.
        int count = 0;
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                getEntityManager(),
                TrustServiceStatusList.class);
        @SuppressWarnings("unchecked")
        List<TrustServiceStatusList> tsls = query.execute();
        if (logger.isDebugEnabled()) {
            logger.debug("Found " + tsls.size() + " TSLs to update");
        }
        
        for (TrustServiceStatusList tsl : tsls) {
            try {
                // Each TSL is updated on its own. A failure is logged and the loop continues, so
                // the count covers only TSLs that actually changed.
                if (updateTsl(tsl)) {
                    count++;
                }
            } catch (Exception e) {
                // Just log these errors so that a failure on one TSL does not stop
                // the update of the others.
                logger.error("When updating all TSLs there was an error updating " + tsl, e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Successfully updated " + count + " TSLs");
        }

        return count;
        
    }
    
    
    /**
     * Gets the PSEs associated with the specified TSL.
     * 
     * @param tslName The specified TSL's name.
     * @return The associated PSEs.
     * @throws TslException If some error occurs while getting the PSEs.
     */
    public static PSE[] getPses(String tslName) throws TslException {
        try {
            List<TslUser> users = TslUser.getInstancesForTsl(tslName);
            PSE[] pses = new PSE[users.size()];
            for (int i = 0; i < pses.length; i++) {
                // The order follows the TslUser list. A single PSE that cannot be loaded fails the
                // whole call.
                pses[i] = PSE.getInstance(PSEId.getInstance(users.get(i).getUserId()));
            }
            return pses;
        } catch (CertificateManagementException e) {
            String msg = "Unable to get PSEs associated with TSL named '"
                    + tslName + '\'';
            logger.error(msg, e);
            throw new TslException(msg, e);
        }
    }

    
    /**
     * Deletes a persisted TSL from the database.
     * 
     * @param name The name of the TSL.
     * @return <code>true</code> if a TSL with the specified name was found and deleted;
     * <code>false</code> otherwise.
     */
    public static boolean deleteTsl(String name) {
        
        // This method takes no token itself. replaceTsl and disassociatePsesFromTsl call it while
        // holding PROCESSING_TOKEN.
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting TSL named '" + name + "' from database");
        }
        
        TrustServiceStatusList tsl = getTslFromDb(name);
        if (null == tsl) {
            if (logger.isDebugEnabled()) {
                logger.debug("No TSL named '" + name + "' found in database: nothing to delete");
            }
            return false;
        }
        
        tsl.remove();
        
        return true;

    }
    
    
    /**
     * <p>
     * Verifies the signature of the specified TSL. If {@link #isSignatureRequired()}
     * is <code>true</code> then the TSL must be signed. If it is false then the TSL does
     * not have to be signed; if it is not signed this method returns silently.
     * </p>
     * <p>
     * If the TSL signature cannot be verified, an exception is thrown to indicate so.
     * This method makes no attempt to differentiate among the possible causes.
     * </p>
     * 
     * @param tsl The TSL whose signature is to be verified.
     * @throws TslSignatureException If a problem regarding the signature is indicated.
     */
    public static void verifyTslSignature(TrustServiceStatusList tsl)
            throws TslSignatureException {

        if (logger.isDebugEnabled()) {
            logger.debug("Verifying signature of " + tsl);
        }

        // An unsigned TSL passes only when the signature requirement is switched off. A signed TSL
        // that fails verification is rejected whatever that setting is.
        if (!tsl.isSigned()) {
            if (isSignatureRequired()) {
                String msg = "Retrieved TSL named '" + tsl.getSchemeName()
                        + "' is not signed but signature is required";
                logger.error(msg);
                throw new TslSignatureException(msg);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("TSL is not signed but signature is not required");
                }
                return;
            }
        }
        
        if (!tsl.isSignatureVerified()) {
            String msg = "Signature verification error for retrieved TSL named \""
                + tsl.getSchemeName() + '"';
            logger.error(msg);
            throw new TslSignatureException(msg);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("TSL is signed and signature verified successfully");
        }

    }
    
    
    /**
     * <p>
     * Persists the specified TSL. If a TSL with the same name exists, no action is
     * taken and the existing TSL (in the database) is simply returned.
     * </p>
     * 
     * @param tsl The TSL to be persisted.
     * @return The existing TSL with the same name, or the specified TSL once persisted.
     */
    public static TrustServiceStatusList persistTsl(TrustServiceStatusList tsl) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Persisting " + tsl);
        }
        
        // The lookup and the persist sit under the same token, so two members that both take it
        // cannot both find no row and both insert. Callers that skip the token are not covered, as
        // the class comment says.
        TokenManager.getInstance().getToken(PROCESSING_TOKEN);
        try {
            TrustServiceStatusList existingTsl = getTslFromDb(tsl.getSchemeName());
            if (existingTsl != null) {
                // Found one: return it
                if (logger.isDebugEnabled()) {
                    logger.debug("Found existing TSL in database");
                }
                // In this case the argument is left unpersisted and any changes made to it are not
                // stored.
                return existingTsl;
            }
            // No previously persisted TSL found
            tsl.persist();
            return tsl;
        } finally {
            TokenManager.getInstance().returnToken(PROCESSING_TOKEN);
        }
        
    }

    
    /**
     * <p>
     * Sets the signing certificate ID and the Trust Service Provider Service certificate
     * IDs in the specified TSL to the corresponding SCX certificate IDs. The encoded
     * certificates are added to the certificate store as needed to obtain the IDs.
     * </p><p>
     * The TSL itself is <i>not</i> persisted by this method. This can be done using
     * {@link #persistTsl(TrustServiceStatusList)}.
     * </p>
     * 
     * @param tsl The TSL whose Trust Service Provider Service certificate IDs are to be
     * set.
     * @throws TslCertificateException If it appears that the certificate IDs cannot be
     * set, e.g., if the certificate store cannot be found or a certificate cannot be
     * decoded.
     */
    public static void setCertificateIds(TrustServiceStatusList tsl) throws TslCertificateException {

        if (logger.isDebugEnabled()) {
            logger.debug("Setting certificate ids in " + tsl);
        }

        try {
            // Signing certificate
            if (tsl.getEncodedSigningCertificate() != null) {
                // The signing certificate is optional. When it is absent, the signing certificate
                // id is left as it was.
                tsl.setSigningCertificateId(getCertificateId(tsl.getEncodedSigningCertificate()));
            }

            for (TrustServiceProvider provider : tsl.getTrustServiceProviders()) {
                for (TrustServiceProviderService service : provider.getServices()) {
                    List<String> encodedCerts = service.getEncodedCerts();
                    // Services with no encoded certificates keep their current ids. Otherwise the
                    // ids are cleared first, so calling this twice on the same TSL does not list
                    // each id twice.
                    if (!encodedCerts.isEmpty()) {
                        // Certificates are present: update IDs
                        service.clearCertificateIds();  
                        for (String encodedCert : service.getEncodedCerts()) {
                            String certId = getCertificateId(encodedCert);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding certificate id '" + certId
                                        + "' to service " + tsl.getSchemeName()
                                        + '.' + provider.getName() + '.' + service.getName());
                            }
                            service.addCertificateId(certId);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Just wrap and throw: we can't do anything here
            String msg = "Unable set certificate ids in TSL named \""
                + tsl.getSchemeName() + '"';
            // Every exception, runtime ones included, is wrapped, so callers see only
            // TslCertificateException.
            logger.error(msg, e);
            throw new TslCertificateException(msg, e);
        }

    }
    
    
    /**
     * <p>
     * This method checks the TSL's last update time using the value in the .UPD document
     * to determine if there is an update available. Note that this does not mean that
     * one is necessarily immediately accessible.
     * </p>
     * <p>
     * If this method returns <code>true</code>, then a subsequent call to {@link #updateTsl(PSE)}
     * or {@link #updateTsl(String)} will try to obtain an updated TSL document from the
     * network and replace the corresponding TSL in the database. If it returns
     * <code>false</code>, however, the indication is that the document on the network is
     * not newer than the one in the database.
     * </p><p>
     * If an exception occurs as a result of getting the last update time it is logged
     * but this method returns <code>false</code>.
     * </p>
     * 
     * @param tsl The TSL to check.
     * @return <code>true</code> if it appears that a newer TSL update is available;
     * <code>false</code> if not.
     */
    public static boolean isUpdateAvailable(TrustServiceStatusList tsl) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Determining if update available for " + tsl);
        }
        
        Calendar lastUpdate = getLastUpdateTime(tsl.getSchemeName());
        // Both conditions are needed: no readable time means no update, and a time equal to the
        // stored issue time is not newer. For example, a .UPD time of 10:00 against an issue time
        // of 10:00 gives false, while 10:01 gives true.
        boolean isUpdateAvailable = (null != lastUpdate && lastUpdate.after(tsl.getIssueDateTime()));
        
        if (logger.isDebugEnabled()) {
            logger.debug("Update time of "
                    + (null == lastUpdate ? "<unreadable>" : lastUpdate.getTime()) 
                    + " indicates TSL update is " + (isUpdateAvailable ? "" : "not ")
                    + "available");
        }
        
        return isUpdateAvailable;
        
    }
    
    
    /**
     * Returns the last update time for the specified TSL. If an exception occurs as a
     * result of this request it is logged and <code>null</code> is returned.
     * 
     * @param tslName The TSL's name.
     * @return The last update time, or <code>null</code> if one cannot be read.
     */
    public static Calendar getLastUpdateTime(String tslName) {
        
        String urlSpec = getUrlBase() + TSL_PREFIX + tslName + UPD_SUFFIX;
        if (logger.isDebugEnabled()) {
            logger.debug("Getting last update time for TSL named '" + tslName
                    + "' from network using URL " + urlSpec);
        }
        
        BufferedReader br = null;
        try {
            URL url = new URL(urlSpec);
            // InputStreamReader without a charset decodes with the platform default.
            br = new BufferedReader(new InputStreamReader(openStream(url)));
            // Only the first line is read; anything after it is ignored.
            String text = br.readLine();
            if (logger.isDebugEnabled()) {
                logger.debug("Read '" + text + "' from URL " + url.toString());
            }
            // A blank or empty first line yields null rather than a parse error.
            return StringUtils.isBlank(text) ? null : XMLUtil.parseDateTime(text);
        } catch (Exception e) {
            // Any failure, a malformed date included, is logged and reported as null, which
            // isUpdateAvailable treats as no update.
            logger.error("Unable to get last update time for TSL named '" + tslName
                    + "' from network using URL " + urlSpec, e);
            return null;
        } finally {
            IoUtil.close(br);
        }

    }

    
    // === PSE-TSL MAPPING ====================================================
    
    
    /**
     * Returns <code>true</code> if and only if the specified PSE is associated with a TSL.
     * 
     * @param pse The PSE to investigate.
     * @return <code>true</code> if the PSE is associated with a TSL; <code>false</code> otherwise.
     */
    public static boolean isPseAssociatedWithTsl(PSE pse) {
        // A null PSE counts as not associated instead of throwing.
        return pse != null && TslUser.getInstanceForUser(pse.getId().toString()) != null;
    }

    
    /**
     * Associates the specified PSEs with the specified TSL, replacing their trusted
     * certificates with the TSL's sub-CA certificates.
     * 
     * @param pses The PSEs to associate.
     * @param tsl The TSL to associate them with.
     * @throws TslCertificateException If the trusted certificates of a PSE cannot be replaced.
     */
    public static void associatePsesWithTsl(PSE[] pses, TrustServiceStatusList tsl) throws TslCertificateException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Associating " + Arrays.toString(pses) + " with " + tsl);
        }
        
        // Held for the whole loop, so trust replacement and association of every PSE happen as one
        // step relative to other token holders. finally returns the token even on failure.
        TokenManager.getInstance().getToken(PROCESSING_TOKEN);
        // Declared outside the try so the catch can name the PSE that failed.
        String pseId = null;
        String friendlyName = null;
        try {
            // Computed once for all PSEs
            Collection<CertificateId> collection = getSubCaCertificateIds(tsl);
            // The same id array is given to every PSE. If the TSL yields no sub-CA ids, an empty
            // array is still passed.
            CertificateId[] certIds = collection.toArray(new CertificateId[collection.size()]);
            
            // A failure on one PSE stops the loop, and PSEs processed before it keep their new
            // trusts and associations.
            for (PSE pse : pses) {
                pseId = pse.getId().toString();
                friendlyName = pse.getFriendlyName();
                // Blank instead of null so the error message shows empty parentheses rather than
                // the word null.
                if (null == friendlyName) {
                    // Used in the error message
                    friendlyName = "";
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating trusts in " + pse + " with " + certIds.length
                            + " certificates from " + tsl);
                }
                // Replace, rather than add to, the trusts so that obsolete ones are removed
                pse.replaceTrustedCertificates(certIds);
                
                // If PSE is unassociated or associated with a different TSL, associate it
                // with this one.
                String userId = pse.getId().toString();
                // The old association is removed before the new one is persisted, so a PSE keeps a
                // single TslUser row. A PSE already linked to this TSL is left as is.
                TslUser user = TslUser.getInstanceForUser(userId);
                if (null == user || !user.getTslName().equals(tsl.getSchemeName())) {
                    if (user != null) {
                        user.remove();
                    }
                    new TslUser(tsl, userId).persist();
                }
            }
            
        } catch (CertificateManagementException e) {
            String msg = "Unable to replace trusted certificates from TSL "
                    + tsl.getSchemeName() + " in PSE " + pseId
                    + " (" + friendlyName + ')';
            logger.error(msg, e);
            throw new TslCertificateException(msg, e);
        } finally {
            TokenManager.getInstance().returnToken(PROCESSING_TOKEN);
        }
        
    }

    
    /**
     * <p>
     * Disassociates the specified PSEs from whatever
     * TSL instance they are associated with. If the resulting disassociation leaves the
     * TSL instance with no associated PSEs, the TSL instance is removed. See
     * {@link TslUser#deleteInstanceForUser(String)} for more information. If a
     * specified PSE is not associated with a TSL when this method is called, then no
     * action is taken for it.
     * </p>
     * <p>
     * It is important to note that disassociating a PSE from a TSL <i>does not affect
     * its trusts in any way</i>. It merely disassociates the PSE from the TSL instance
     * in the SCX database. However, in the event that the TSL instance is removed as
     * a result of this operation, the PSE will lose its link with the now nonexistent
     * TSL instance. In any event, care should be exercised.
     * </p>
     * 
     * @param pses The PSEs to disassociate.
     */
    public static void disassociatePsesFromTsl(PSE[] pses) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Disassociating " + Arrays.toString(pses));
        }
        
        TokenManager.getInstance().getToken(PROCESSING_TOKEN);
        try {
            for (PSE pse : pses) {
                String pseId = pse.getId().toString();
                // Returns the name of the TSL the PSE was linked to, or null if it had none.
                // Trusts in the PSE are not touched.
                String tslName = TslUser.deleteInstanceForUser(pseId);
                if (tslName != null) {
                    // Log
                    if (logger.isDebugEnabled()) {
                        logger.debug("Disassociated " + pse + " from TSL named '" + tslName + '\'');
                    }
                    // Checked after the delete above, so an empty list means this PSE was the last
                    // user and the TSL row goes with it. This runs under the token taken above,
                    // which deleteTsl does not take on its own.
                    if (TslUser.getInstancesForTsl(tslName).isEmpty()) {
                        // That was the only remaining associated PSE; delete the TSL
                        deleteTsl(tslName);
                    }
                }
            }
        } finally {
            TokenManager.getInstance().returnToken(PROCESSING_TOKEN);
        }
        
    }

    
    // === UTILITY METHODS ====================================================
    
    
    /**
     * Returns the certificate IDs of the root CAs contained in the specified TSL.
     * 
     * @param tsl The specified TSL.
     * @return The root CA certificate IDs, or an empty collection if the specified TSL
     * is <code>null</code> or has no Trust Service Provider Services.
     */
    public static Collection<CertificateId> getRootCaCertificateIds(TrustServiceStatusList tsl) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting root CA certificates for " + tsl);
        }
        
        // A set, so an id shared by several services or providers appears once. A null TSL gives
        // an empty set, never null.
        Set<CertificateId> certIds = new HashSet<CertificateId>();
        if (null == tsl) {
            return certIds;
        }
        for (TrustServiceProvider provider : tsl.getTrustServiceProviders()) {
            certIds.addAll(getRootCaCertificateIds(provider));
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + certIds);
        }
        
        return certIds;
        
    }

    
    /**
     * Returns the certificate IDs of the sub-CAs contained in the specified TSL.
     * 
     * @param tsl The specified TSL.
     * @return The sub-CA certificate IDs, or an empty collection if the specified TSL
     * is <code>null</code> or has no Trust Service Provider Services.
     */
    public static Collection<CertificateId> getSubCaCertificateIds(TrustServiceStatusList tsl) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting sub-CA certificates for " + tsl);
        }
        
        Set<CertificateId> certIds = new HashSet<CertificateId>();
        if (null == tsl) {
            return certIds;
        }
        for (TrustServiceProvider provider : tsl.getTrustServiceProviders()) {
            certIds.addAll(getSubCaCertificateIds(provider));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + certIds);
        }
        
        return certIds;
        
    }

    
    /**
     * Returns the certificate IDs of the root CAs contained in the specified Trust Service
     * Provider.
     * 
     * @param provider The specified Trust Service Provider.
     * @return The root CA certificate IDs, or an empty collection if the Trust Service
     * Provider is <code>null</code> or has no Trust Service Provider Services.
     */
    public static Collection<CertificateId> getRootCaCertificateIds(TrustServiceProvider provider) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting root CA certificate ids for " + provider);
        }
        
        Set<CertificateId> certIds = new HashSet<CertificateId>();
        if (null == provider) {
            return certIds;
        }
        for (TrustServiceProviderService service : provider.getServices()) {
            CertificateId id = getRootCaCertificateId(service);
            if (id != null) {
                certIds.add(id);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + certIds);
        }
        
        return certIds;
        
    }

    
    /**
     * Returns the certificate IDs of the sub-CAs contained in the specified Trust Service
     * Provider.
     * 
     * @param provider The specified Trust Service Provider.
     * @return The sub-CA certificate IDs, or an empty collection if the Trust Service
     * Provider is <code>null</code> or has no Trust Service Provider Services.
     */
    public static Collection<CertificateId> getSubCaCertificateIds(TrustServiceProvider provider) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting sub-CA certificate ids for " + provider);
        }
        
        Set<CertificateId> certIds = new HashSet<CertificateId>();
        if (null == provider) {
            return certIds;
        }
        for (TrustServiceProviderService service : provider.getServices()) {
            CertificateId id = getSubCaCertificateId(service);
            if (id != null) {
                certIds.add(id);
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + certIds);
        }
        
        return certIds;
        
    }

    
    /**
     * Returns the ID of the specified service's root CA certificate. This method returns
     * <code>null</code> if the specified service is <code>null</code> or if it has no certificate
     * IDs.
     * 
     * @param service The specified service.
     * @return The root CA certificate ID, or <code>null</code> if it cannot be found.
     */
    public static CertificateId getRootCaCertificateId(TrustServiceProviderService service) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting root CA certificate id for " + service);
        }
        
        try {
            List<X509Certificate> orderedX509Certs = getOrderedCertificates(service);
            if (orderedX509Certs.isEmpty()) {
                return null;
            }
            // The list is root first, so index 0 is the root CA. With the chain root,
            // intermediate, issuing CA, the root id comes from index 0 and the sub-CA id from
            // index 2, and the intermediate is in neither set. A service with a single certificate
            // gives the same id for both.
            X509Certificate cert = orderedX509Certs.get(0);
            // The id is looked up by the issuer and serial number of the certificate.
            CertificateId certId = ManagedX509Certificate.getInstance(cert.getIssuer(), cert.getSerialNumber()).getId();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Returning id '" + certId + "' for certificate " + cert);
            }
            
            return certId;
        } catch (CertificateManagementException e) {
            String msg = "Unable to get root certificate id for Trust Service Provider Service \""
                + service.getName() + '"';
            logger.error(msg, e);
            // Errors are logged and turned into null, so the collecting methods leave this service
            // out without failing.
            return null;
        }
        
    }

    
    /**
     * Returns the ID of the specified service's sub-CA certificate. This method returns
     * <code>null</code> if the specified service is <code>null</code> or if it has no
     * certificate IDs.
     * 
     * @param service The specified service.
     * @return The sub-CA certificate ID, or <code>null</code> if it cannot be found.
     */
    public static CertificateId getSubCaCertificateId(TrustServiceProviderService service) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting sub-CA certificate id for " + service);
        }
        
        try {
            List<X509Certificate> orderedX509Certs = getOrderedCertificates(service);
            if (orderedX509Certs.isEmpty()) {
                return null;
            }
            // The last certificate in the path, the one furthest from the root.
            X509Certificate cert = orderedX509Certs.get(orderedX509Certs.size() - 1);
            CertificateId certId = ManagedX509Certificate.getInstance(cert.getIssuer(), cert.getSerialNumber()).getId();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Returning id '" + certId + "' for certificate " + cert);
            }
            
            return certId;
            
        } catch (CertificateManagementException e) {
            String msg = "Unable to get sub-CA certificate id for Trust Service Provider Service \""
                + service.getName() + '"';
            logger.error(msg, e);
            return null;
        }
        
    }

    
    /**
     * <p>
     * Gets a specified TSL from the network no matter what. Hence this method always hits
     * the network and <i>does not</i> consult the database.
     * </p><p>
     * Note that the URL from which the TSL was read is set in the TSL before it is
     * returned.
     * </p>
     * 
     * @param name The name of the TSL to get, e.g., BDI.
     * @return The TSL.
     * @throws TslException If something goes wrong.
     */
    public static TrustServiceStatusList getTslFromNet(String name) throws TslException {

        String urlSpec = getUrlBase() + TSL_PREFIX + name + TSL_SUFFIX;
        if (logger.isDebugEnabled()) {
            logger.debug("Getting TSL named '" + name + "' from network using URL " + urlSpec);
        }

        InputStream in = null;
        try {
            in = openStream(new URL(urlSpec));
            // Only IOException is wrapped; any other exception from parsing propagates unchanged.
            TrustServiceStatusList tsl = TrustServiceStatusList.getInstance(in);
            if (logger.isDebugEnabled()) {
                logger.debug("Returning " + tsl);
            }
            // The URL is set only after a successful parse, so it always names the document this
            // object was read from.
            tsl.setUrl(urlSpec);
            return tsl;
        } catch (IOException e) {
            String msg = "Unable to retrieve TSL for " + urlSpec;
            logger.error(msg, e);
            throw new TslIOException(msg, e);
        } finally {
            IoUtil.close(in);
        }
        
    }

    
    /**
     * Returns the URL of the policy document associated with the specified TSL.
     * 
     * @param tsl The TSL.
     * @return The URL.
     */
    public static String getPolicyUrl(TrustServiceStatusList tsl) {
        return getUrlBase() + POL_PREFIX + tsl.getSchemeName() + TXT_SUFFIX;
    }
    
    
    // === PRIVATE METHODS ====================================================
    
    
    
    /**
     * Returns the specified TSL if it exists in the database. Returns <code>null</code> if
     * not found.
     * 
     * @param name The name of the TSL, e.g., BDI.
     * @return The TSL (if found) or <code>null</code> (if not).
     */
    private static TrustServiceStatusList getTslFromDb(String name) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting TSL from database for name '" + name + '\'');
        }
        
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                getEntityManager(),
                TrustServiceStatusList.class);
        // The scheme name is the key used both here and in the network URLs, so the stored name
        // and the file names must match.
        query.appendEQ("schemeName", name);
        TrustServiceStatusList tsl = (TrustServiceStatusList) query.findOnly();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + tsl);
        }

        return tsl;

    }
    

    /**
     * Returns, in root-first order, the certificates associated with the specified service.
     * 
     * @param service The specified service.
     * @return The ordered certificates, or an empty list if the service is <code>null</code>
     * or has no certificate IDs.
     * @throws CertificateManagementException If a certificate cannot be retrieved.
     */
    private static List<X509Certificate> getOrderedCertificates(TrustServiceProviderService service)
            throws CertificateManagementException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting certificates ordered root first for " + service);
        }
        
        if (null == service) {
            return new ArrayList<X509Certificate>();
        }
        
        List<String> idStrings = service.getCertificateIds();
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieved certificate id strings " + idStrings);
        }
        
        // A fresh empty list is returned so callers can test isEmpty before indexing.
        if (idStrings.isEmpty()) {
            return new ArrayList<X509Certificate>();
        }
        
        // Ids are resolved through the certificate store, so they must be ids that
        // setCertificateIds obtained by adding the certificates there.
        X509Certificate[] x509Certs = new X509Certificate[idStrings.size()];
        int i = 0;
        for (String idString : idStrings) {
            x509Certs[i++] = ManagedX509Certificate.getInstance(CertificateId.getInstance(idString)).getCertificate();
        }
        
        X509CertificatePath path = new X509CertificatePath(x509Certs);
        // Orders the path with the end-user certificate last, which puts the root first. The root
        // and sub-CA lookups depend on this order.
        path.orderCertificatesUserLast();
        List<X509Certificate> orderedCerts = path.getOrderedCertificates();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + orderedCerts);
        }
        
        return orderedCerts;
        
    }

    
    /**
     * Returns the base portion of all URLs with which to retrieve TSLs.
     * 
     * @return The base portion of all URLs with which to retrieve TSLs.
     */
    private static String getUrlBase() {
        return SystemProperties.getValueAsString("oftpscx.tslUrlBase", "http://www.odette.org/TSL/");
    }

    
    /**
     * Returns <code>true</code> if SCX is configured to require the signature of a TSL
     * before accepting it.
     * 
     * @return <code>true</code> if SCX is configured to require a signature, <code>false</code>
     * if not.
     */
    public static boolean isSignatureRequired() {
        
        // Signature checking is on unless the property sets it to false.
        boolean defaultValue = Boolean.parseBoolean("true");
        return SystemProperties.getValueAsBoolean("oftpscx.tslRequireSignature", defaultValue);
        
    }


    /**
     * Returns the TSL validity period.
     * @return The validity period in days.
     */
    public static int getValidityPeriod() {
        
        // Defaults to 90 days when the property is not set.
        int defaultValue = Integer.parseInt("90");
        return SystemProperties.getValueAsInteger("oftpscx.tslValidityPeriodDays", defaultValue);

}

    /**
     * <p>Returns the minimum update period in minutes.
     * </p>
     * 
     * 
     */
    public static int getMinUpdatePeriodMinutes(){

        // Defaults to 120 minutes, two hours.
        int defaultValue = Integer.parseInt("120");
        return SystemProperties.getValueAsInteger("oftpscx.tslMinUpdatePeriodMins",defaultValue);
    }

    
    /**
     * <p>Returns the maximum update period in minutes.
     * </p>
     * 
     * 
     */
    public static int getMaxUpdatePeriodMinutes(){

        // Defaults to 240 minutes, four hours. With the defaults the maximum is twice the minimum.
        int defaultValue = Integer.parseInt("240");
        return SystemProperties.getValueAsInteger("oftpscx.tslMaxUpdatePeriodMins",defaultValue);
    }

    
    /**
     * Returns the ID of the specified certificate, adding it to the certificate store.
     * 
     * @param encodedCert The Base64 encoded certificate whose ID is to be returned.
     * @return The certificate's certificate ID.
     * @throws IOException For errors creating {@link X509Certificate} from the specified
     * encoded certificate.
     * @throws CertStoreException If something goes wrong adding the certificate
     * to the certificate store.
     * @throws CodingException If the certificate cannot be decoded.
     */
    private static String getCertificateId(String encodedCert) throws IOException,
            CertStoreException, CodingException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting certificate id for encoded certificate " + encodedCert);
        }
        
        // Throws if the text is not a decodable certificate. setCertificateIds wraps that as
        // TslCertificateException.
        X509Certificate x509Cert = new X509Certificate(Base64.decode(encodedCert));
        
        // Adds the certificate to the certificate store and returns its managed form
        ManagedX509Certificate managedCert = Crossworks.getInstance().getCertificateStore().addCertificate(x509Cert);
        // This id string is what getOrderedCertificates later parses with
        // CertificateId.getInstance.
        String certId = managedCert.getId().toString();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + certId);
        }
        
        return certId;
        
    }

    
    /**
     * Returns an input stream on the specified URL.
     * 
     * @param url The URL.
     * @return The input stream.
     * @throws IOException If some error occurs.
     */
    private static InputStream openStream(URL url) throws IOException {
        
        // Only plain http goes through the builder with the TSL configuration, and the protocol
        // comparison ignores case. https, file and other schemes use the JDK's default URL
        // handling.
        return url.getProtocol().equalsIgnoreCase("http")
            ? openHttpStream(url)
            : url.openStream();
        
    }

    
    /**
     * Returns an HTTP input stream on the specified URL, built with the TSL configuration.
     * 
     * @param url The URL.
     * @return The input stream.
     * @throws IOException If some error occurs.
     */
    private static InputStream openHttpStream(URL url) throws IOException {

        return new HttpInputStreamBuilder(url, TslConfiguration.getInstance()).getInputStream();

    }
    
    
    private static EntityManager getEntityManager() {
        
        // Queries run against whatever entity manager is current at the time of the call.
        return PersistenceUtil.currentEntityManager();

    }

    
}
