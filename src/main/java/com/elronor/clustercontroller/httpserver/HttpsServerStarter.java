/*
 * Builds the HTTPS variant of the servlet engine: init in the parent parses the parameter string
 * into params and then calls the overriding createServletEngine here. That method creates
 * HttpsServerSettings in one of two ways. If an httpsCertId parameter is present, it uses the
 * certificate of that id from the ConfigureUI PSE; otherwise it uses a keystore file opened with
 * passwords taken from plain or encrypted parameters. It then applies the cipher-suite override,
 * the client-authentication flag and the DMZ-termination flag, fills in the common parent settings
 * and creates the engine. Every parameter is looked up under the lower-cased form of its constant
 * name.
 */
package com.elronor.clustercontroller.httpserver;

import com.dalrolia.transport.http.server.HttpServerException;
import com.dalrolia.transport.http.server.HttpServerSettings;
import com.dalrolia.transport.http.server.HttpServletEngine;
import com.dalrolia.transport.http.server.HttpsServerSettings;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.util.io.IoUtil;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.log4j.Logger;

/**
 * Class to start the HTTPS server.
 *
 */

public class HttpsServerStarter extends HttpServerStarter {

    /**
     * getPse uses this one name both for the lookup by name and for the fallback creation, so
     * HttpsService checks certificates in the same PSE that createServletEngine loads them from.
     */
    public static final String PSE_NAME = "ConfigureUI";

    public static final String PARAM_KEYSTORE =
            "keystore";

    public static final String PARAM_KEYSTORE_TYPE =
            "keystoreType";

    /**
     * Like every parameter name here, this is matched in lower case, so the value is read from the
     * key "keystorepassword" in params.
     */
    @FortifyNotPassword
    public static final String PARAM_KEYSTORE_PASSWORD =
            "keystorePassword";

    @FortifyNotPassword
    public static final String PARAM_KEY_PASSWORD =
            "keyPassword";

    public static final String PARAM_CLIENT_AUTHENTICATION =
            "clientAuthentication";

    // fields used for encrypted password parameters
    @FortifyNotPassword
    public static final String PARAM_ENCRYPTED_KEYSTOREPASSWORD =
            "encryptedKeystorePassword";

    @FortifyNotPassword
    public static final String PARAM_ENCRYPTED_KEYPASSWORD =
            "encryptedKeyPassword";

    public static final String DEFAULT_KEYSTORE_TYPE =
            "JKS";

    /**
     * When this parameter is present, the certificate path is taken and the keystore and password
     * parameters are ignored; HttpsService writes it as "httpsCertId=<id>".
     */
    public static final String HTTPS_CERT_ID = "httpsCertId";

    public static final String CLIENT_AUTHENTICATION = "clientAuthentication";

    public static final String IS_OVERRIDE = "isOverrideSSL";

    /**
     * The value is expected inside brackets, such as "[A,B]", because createServletEngine strips
     * the first and last character before splitting on commas.
     */
    public static final String SSL_CIPHER_SUITES = "SSLCipherSuites";

    public static final String IS_SSL_DMZ_TERMINATED = "isSslDmzTerminated";

    private final static Logger logger = Logger.getLogger(
            HttpsServerStarter.class);

    /**
     * Stays null until the first getKeystorePassword call; after that it holds the resolved
     * password, or an empty array when none could be found.
     */
    @FortifyPassword
    char [] keystorePassword;

    @FortifyPassword
    char [] keyPassword;

    /** HTTP server settings subclass used to provide keystore details. */
    @Override
    protected HttpsServerSettings createServerSettings() {
        // getKeystore itself calls getKeystorePassword to load the file, so the keystore password
        // is resolved and cached before the second argument is evaluated, and that argument reuses
        // the cached array.
        return new HttpsServerSettings(
                getKeystore(), getKeystorePassword(), getKeyPassword());
    }

    protected HttpsServerSettings createServerSettings(
            PersonalX509Certificate cert) {
        return new HttpsServerSettings(cert);
    }

    /** Creates the HTTPS servlet engine (embedded Jetty). */
    @Override
    public void createServletEngine(int port) throws HttpServerException {

        try {
            HttpsServerSettings settings = null;

            // params is only filled by init, so this method must not run before init has parsed
            // the parameter string.
            String certID = params.get(HTTPS_CERT_ID.toLowerCase());

            if (certID == null) {
                settings = createServerSettings();
            } else {
                //SSL certificate is defined
                PSE pse = getPse();
                // A certificate lookup failure raises CertificateManagementException, which the
                // catch below turns into an IllegalArgumentException.
                PersonalX509Certificate cert = pse.getPersonalCertificate(
                        CertificateId.getInstance(certID));
                settings = createServerSettings(cert);
            }

            String clientAuthentication = params.get(
                    CLIENT_AUTHENTICATION.toLowerCase());

            String isOverrideSSL = params.get(IS_OVERRIDE.toLowerCase());

            String sslCipherSuitesString = params.get(
                    SSL_CIPHER_SUITES.toLowerCase());

            // The override is applied only when both parameters are present. For example, "[A,B]"
            // becomes "A,B" and then {"A","B"}; with isOverrideSSL=false the flag is set to false
            // but the suites are still stored.
            if (isOverrideSSL != null && sslCipherSuitesString != null) {
                sslCipherSuitesString = sslCipherSuitesString.substring(
                        1, sslCipherSuitesString.length() - 1);

                String []sslCipherSuites = sslCipherSuitesString.split(",");
                settings.setOverrideSSL(Boolean.valueOf(isOverrideSSL));
                settings.setSSLCiphersSuites(sslCipherSuites);
            }

            // Boolean.valueOf gives true only for "true" in any case. This value is overwritten by
            // populateServerSettings below, which reads the same parameter through
            // getClientAuthentication.
            if (clientAuthentication != null) {
                settings.setClientAuthenticated(
                        Boolean.valueOf(clientAuthentication));
            }

            String isSslDmzTerminated = params.get(
                    IS_SSL_DMZ_TERMINATED.toLowerCase());
            // Boolean.valueOf(null) is false, so a missing parameter means the connection is not
            // treated as DMZ-terminated.
            settings.setSslDmzTerminated(Boolean.valueOf(isSslDmzTerminated));

            // Populate common server settings.
            settings.setPort(port);
            // This runs after all flags are set. Its last step resets client authentication, so
            // "yes" or "on" also end up enabling it.
            populateServerSettings(settings);

            // Create server.
            server = HttpServletEngine.createServer(settings);
        } catch (CertificateManagementException e) {
            // On a certificate failure the error is logged and passed to the caller.
            String error = "Failed to start the HTTPS Server. "
                    + " Caught an exception[" + e + "]";
            logger.error(error);
            // The certificate failure is rethrown as an unchecked exception, because the method
            // declares only HttpServerException.
            throw new IllegalArgumentException(error, e);
        }
    }

    /**
     * Looks the PSE up by name first and logs a failure only at debug level. A null result or a
     * failed lookup falls through to PSE.getInstance with the same name.
     */
    public static PSE getPse() {
        PSE pse = null;

        // if the PSE cannot be retrieved by name, fall back to
        // creating it on demand instead of failing.
        try {
            pse = PSE.getInstanceNamed(PSE_NAME);
        }
        catch (CertificateManagementException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("error while retrieving PSE ["
                        + PSE_NAME + "], continuing...", e);
            }
        }

        if (pse == null) {
            pse = PSE.getInstance(PSE_NAME);
        }

        return pse;
    }

    /**
     * Populates the server settings with the common HTTP settings and the
     * client authentication flag.
     *
     * @throws HttpServerException
     * @param serverSettings Server settings to be configured.
     */
    @Override
    protected void populateServerSettings(HttpServerSettings serverSettings)
            throws HttpServerException {

        // The parent's transport type, config file and webapp directories go in first; only then
        // is the HTTPS-specific client-authentication flag added.
        super.populateServerSettings(serverSettings);

        ((HttpsServerSettings)serverSettings)
                .setClientAuthenticated(getClientAuthentication());
    }

    /**
     * Gets the keystore.
     *
     * <p>
     * Note: This method throws
     * {@link java.lang.IllegalArgumentException} if the keystore filename is
     * <code>null</code>, empty, or blank or if the named file does not exist
     * or cannot be loaded as the keystore type.
     * </p>
     *
     * @return The keystore.
     */
    protected KeyStore getKeystore() {
        String filename = getKeystoreFilename();
        // The filename is checked before any file access, so a missing keystore parameter fails
        // with a clear message rather than a file error.
        if(StringUtil.isNullEmptyOrBlank(filename)) {
            String error = "HttpsServerStarter is unable to load keystore with "
                    + "null, empty or blank filename";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        File file = new File(filename);
        if(!file.isFile()) {
            String error = "HttpsServerStarter to load keystore from "
                    + "nonexistent file: " + file.getPath();
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        InputStream is = null;
        try {
            // An unknown keystore type, a wrong password or a corrupt file all end in the catch
            // below as an IllegalArgumentException naming the file path.
            KeyStore keystore = KeyStore.getInstance(getKeystoreType());
            is = new FileInputStream(file);
            keystore.load(is, getKeystorePassword());
            return keystore;
        } catch(Exception e) {
            String error = "HttpsServerStarter is unable to load keystore from "
                    + file.getPath();
            logger.error(error, e);
            throw new IllegalArgumentException(error, e);
        } finally {
            IoUtil.close(is);
        }
    }

    protected String getKeystoreType() {
        String type = this.getParam(PARAM_KEYSTORE_TYPE);
        // Falls back to JKS when no keystoreType parameter is given.
        return type != null ? type : DEFAULT_KEYSTORE_TYPE;
    }

    protected String getKeystoreFilename() {
        return params.get(PARAM_KEYSTORE.toLowerCase());
    }

    /**
     * Gets the keystore password.
     *
     * @return The keystore password.
     */
    protected char [] getKeystorePassword() {

        // The value is resolved once and cached. A plain password wins over an encrypted one, and
        // a failed decryption only logs an error, leaving the password null.
        if (keystorePassword == null) {
            String password = getParam(PARAM_KEYSTORE_PASSWORD);

            if (password == null) {
                String encrypted_password =
                        getParam(PARAM_ENCRYPTED_KEYSTOREPASSWORD);

                if (encrypted_password != null) {
                    try {
                        password = Encryptor.decryptString(encrypted_password);
                    } catch (Exception e) {
                        String error = "HttpsServerStarter unable to decrypt " +
                                "keyStorePassword";
                        logger.error(error, e);
                    }
                }
            }

            if (password != null) {
                // Only the plain parameter is removed from params once a password is known; the
                // encrypted one stays, and later calls return the cached array instead.
                removeParam(PARAM_KEYSTORE_PASSWORD);
            } else {
                logger.warn("No keystore password specified for "
                    + "HttpsServerStarter: defaulting to empty password");
            }

            // With no usable password, an empty array is used, so the keystore load is attempted
            // without a password.
            keystorePassword = (password != null) ? password.toCharArray() : new char [0];
        }

        return keystorePassword;
    }

    /**
     * Gets the certificate password for the key associated with the server
     * certificate.
     *
     * @return The key password.
     */
    protected char [] getKeyPassword() {

        // Same resolution as getKeystorePassword, applied to the key password parameters: plain
        // first, then decrypted, else an empty array.
        if (keyPassword == null) {
            String password = getParam(PARAM_KEY_PASSWORD);

            if (password == null) {
                String encrypted_password =
                        getParam(PARAM_ENCRYPTED_KEYPASSWORD);

                if (encrypted_password != null) {
                    try {
                        password = Encryptor.decryptString(encrypted_password);
                    } catch (Exception e) {
                        String error = "HttpsServerStarter unable to decrypt " +
                                "keyPassword";
                        logger.error(error, e);
                    }
                }
            }

            if (password != null) {
                removeParam(PARAM_KEY_PASSWORD);
            } else {
                logger.warn("No key password specified for "
                    + "HttpsServerStarter: defaulting to empty password");
            }

            keyPassword = (password != null) ? password.toCharArray() : new char [0];
        }

        return keyPassword;
    }

    protected boolean getClientAuthentication() {
        String value = getParam(PARAM_CLIENT_AUTHENTICATION);
        // Accepts "true", "yes" or "on" in any case; any other value, including a missing one,
        // gives false.
        return "true".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value)
            || "on".equalsIgnoreCase(value);
    }

    protected String getParam(String name) {
        // Lower-cases the name so that the mixed-case constants above match the keys stored in
        // params.
        return params.get(name.toLowerCase());
    }

    protected void removeParam(String name) {
        params.remove(name.toLowerCase());
    }
}
