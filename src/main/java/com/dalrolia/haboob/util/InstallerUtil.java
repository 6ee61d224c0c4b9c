/*
 * Encrypts and decrypts password strings by delegating to the TransformManager singleton with its
 * TYPE_BETTER transform. Each call can also print a line to standard output for command-line use.
 * Both methods fetch the manager on every call and keep no state of their own. The class itself is
 * reached through a lazily created shared instance.
 */
package com.dalrolia.haboob.util;

import com.dalrolia.tools.transform.TransformManager;

import org.apache.log4j.Logger;

public class InstallerUtil {

    private static InstallerUtil instance = null;
    private static final Logger logger = Logger.getLogger(InstallerUtil.class.getName());

    /**
     * Singleton access method.
     */

    public static InstallerUtil getInstance()
    {
        // Unlike NetUtil's accessor this is not synchronized; the instance holds no state, so
        // every instance behaves the same.
        if (instance == null )
        {
            instance = new InstallerUtil();
        }
        return instance;
    }

    /**
     * @param encryptedPassword  - password to be decrypted
     * @param commandLineExecution
     * @throws Exception
     */

    public String decrypt(String encryptedPassword, boolean commandLineExecution) throws Exception
    {
        TransformManager tm = TransformManager.getInstance();

        if (logger.isDebugEnabled())
            logger.debug("decrypting password");
        // The console echo is separate from debug logging, so command-line runs show progress
        // whatever the log level is.
        if (commandLineExecution)
            System.out.println("decrypting password");

        return tm.untransform(encryptedPassword, tm.TYPE_BETTER);
    }
    /**
     * @param plainTextPassword  - password to be encrypted
     * @param commandLineExecution
     * @throws Exception
     */

    public String encrypt(String plainTextPassword, boolean commandLineExecution) throws Exception
    {
        TransformManager tm = TransformManager.getInstance();
        if (logger.isDebugEnabled())
            logger.debug("encrypting password");
        if (commandLineExecution)
            System.out.println("encrypting password");

        return tm.transform(plainTextPassword, tm.TYPE_BETTER);
    }



}
