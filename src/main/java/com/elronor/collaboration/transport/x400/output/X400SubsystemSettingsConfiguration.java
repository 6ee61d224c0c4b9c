/*
 * Turns one X400SubsystemSettings object into a set of in-memory configuration files for the X.400
 * subsystem processes, then puts them on disk. The constructor checks the settings and the target
 * directory. buildConfiguration then calls one private builder per file; each builder creates an
 * X400File named after a FileNames constant plus ".tmp", hangs node and value elements from the
 * settings on it, validates it and returns it into the x400Files map. Shared helpers add O/R
 * addresses, MTA addresses, network addresses, poll schedules, logging values and optional
 * strings. writeFiles must run after buildConfiguration: it writes every buffered file and then
 * swaps each .tmp file in for the file with the plain name.
 */
package com.elronor.collaboration.transport.x400.output;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.subsystem.SubsystemSettingsManager;
import com.elronor.collaboration.transport.x400.LocalMessageTransferAgent;
import com.elronor.collaboration.transport.x400.MSP7Schedule;
import com.elronor.collaboration.transport.x400.MessageStore;
import com.elronor.collaboration.transport.x400.MessageStoreP7;
import com.elronor.collaboration.transport.x400.MessageTransferAgent;
import com.elronor.collaboration.transport.x400.MonthlyMsp7Schedule;
import com.elronor.collaboration.transport.x400.NetworkAddress;
import com.elronor.collaboration.transport.x400.OSITP;
import com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent;
import com.elronor.collaboration.transport.x400.WeeklyMsp7Schedule;
import com.elronor.collaboration.transport.x400.X400Address;
import com.elronor.collaboration.transport.x400.X400Logging;
import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.collaboration.transport.x400.X400UserAgent;
import com.elronor.collaboration.transport.x400.X420ExchangePoint;
import com.elronor.collaboration.transport.x400.X420SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X420UserAgent;
import com.elronor.collaboration.transport.x400.X435ExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemExchangePoint;
import com.elronor.collaboration.transport.x400.X435SubsystemSettings;
import com.elronor.collaboration.transport.x400.X435UserAgent;
import com.elronor.collaboration.transport.x400.output.elements.NodeX400FileElement;
import com.elronor.collaboration.transport.x400.output.elements.ValueX400FileElement;
import com.elronor.collaboration.transport.x400.output.elements.X400Elements;
import com.elronor.util.OsInfo;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responsible for writting the subsystem osi config files
 * 
 */
public class X400SubsystemSettingsConfiguration {
    /**
     * The logger
     */
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.transport.x400.output.X400SubsystemSettingsConfigurationWritter" );

    /**
     * All the files we are going to generate
     */
    protected static enum FileNames {
        /**
         * IPM configuration
         */
        ipmConfig,
        /**
         * IPM load
         */
        ipmLoad,
        /**
         * PEDI configuration
         */
        pediConfig,
        /**
         * PEDI load
         */
        pediLoad,
        /**
         * Other-UA load
         */
        uaLoad,
        /**
         * MSP7 configuration
         */
        msp7Config,
        /**
         * MSP7 load
         */
        msp7Load,
        /**
         * MTA Load
         */
        mtaLoad,
        /**
         * MTA configuration
         */
        mtaConfig,
        /**
         * MTC configuration
         */
        mtcConfig,
        /**
         * PEDI secret key
         */
        secretKey,
        /**
         * x25gw configuration
         */
        x25gw,
        /**
         * IPM logging configuration
         */
        ipmLogConfig,
        /**
         * MTA logging configuration
         */
        mtaLogConfig,
        /**
         * MTC logging configuration
         */
        mtcLogConfig,
        /**
         * PEDI logging configuration
         */
        pediLogConfig,
        /**
         * MSP7 logging configuration
         */
        msp7LogConfig,
        /**
         * TPConfig
         */
        tpConfig,
        /**
         * TSAP config
         */
        tsap,
        /**
         * const cp
         */
        constcpConfig,
        /**
         * Constat conf
         */
        consConfig,
        /**
         * NSAP config
         */
        nsap,
    }

    /**
     * The temp extension
     */
    private final static String TMP_EXTENSION = ".tmp";
    /**
     * Set of x400 files to be generated when calling buildConfiguration. The built files are handdle in memory. 
     */
    protected Map<FileNames, X400File> x400Files = new HashMap<FileNames, X400File>();
    /**
     * The settings to write the configuration file from
     */
    private X400SubsystemSettings x400SubsystemSettings;

    /** 
     * The target directory where files are written
     */
    private File targetDirectory;
    
    /** 
     * The secret key file for PEDI
     */
    private File secretKeyFile;
    
    /**
     * Create it
     * @param x400SubsystemSettings : the settings to build attributes from
     * @param targetDirectory : where the config files will be written.
     * @throws IllegalArgumentException if the passed settings are null or directory does not exit
     */
    public X400SubsystemSettingsConfiguration(X400SubsystemSettings x400SubsystemSettings, File targetDirectory) throws IllegalArgumentException {
        // Settings are checked before the directory, so a null settings object is reported even
        // when the directory is also bad. targetDirectory itself must not be null, because
        // exists() is called on it without a check.
        if(x400SubsystemSettings == null) {
            throw new IllegalArgumentException("Can not write " + "Null" + " SubsystemSettings configuration files");
        }else if(!targetDirectory.exists()) {
            throw new IllegalArgumentException("Subsystem config directory does not exist"
                    + ", path= " + targetDirectory.getAbsolutePath());
        }
        
        // Both fields keep the references as passed. Every builder reads the settings object only
        // when buildConfiguration runs, not here.
        this.x400SubsystemSettings = x400SubsystemSettings;
        this.targetDirectory = targetDirectory;
    }

    /**
     * Deletes the target directory holding the config files of this subsystem.
     * @throws IOException : thrown by {@link com.elronor.util.file.FileUtil#delete} 
     */
    public void removeConfiguration() throws IOException {
        // Removes the whole target directory, not only the files named in FileNames, so anything
        // else stored there goes with it.
        FileUtil.delete(targetDirectory);
    }
    /**
     * Builds the configuration for this subsystem.
     * note: validation will be performed on every file. 
     * @throws IllegalArgumentException
     */
    public void buildConfiguration() throws IllegalArgumentException {
        //Build the files.
        x400Files.put(FileNames.ipmConfig, buildIpmConfig(
                new File(targetDirectory, FileNames.ipmConfig.name() + TMP_EXTENSION)));
        // Every builder gets a path of the form <constant name>.tmp in the target directory, for
        // example ipmLoad.tmp, and writeFiles relies on this naming to find and rename each file.
        // Nothing reaches disk in this method: results only go into x400Files, and a second call
        // replaces the buffer stored under each key.
        x400Files.put(FileNames.ipmLoad, buildIpmLoad(
                new File(targetDirectory, FileNames.ipmLoad.name() + TMP_EXTENSION)));
        
        //Build secret_key BEFORE pedi config such that we can specify it
        X400File file = buildSecretKeyFile(new File(targetDirectory, 
                FileNames.secretKey.name() + TMP_EXTENSION));
        // buildSecretKeyFile returns null when the settings are not X435SubsystemSettings or hold
        // no private key. In that case no secretKey entry is added, secretKeyFile is not set here,
        // and the PEDI configuration built next gets no key path from this call.
        if(file != null) {
            x400Files.put(FileNames.secretKey, file);
            // secretKeyFile points at the final name without ".tmp", the name writeFiles moves the
            // temporary file to. The path written into the PEDI configuration therefore names the
            // file that ends up on disk, not the temporary one.
            secretKeyFile = new File(targetDirectory, FileNames.secretKey.name());
        }

        //Similiary for pedi config
        x400Files.put(FileNames.pediConfig, buildPediConfig(
                new File(targetDirectory, FileNames.pediConfig.name() + TMP_EXTENSION)));
        
        // The builders from here on read only the settings, not one another's results, so their
        // order only decides when each file is built. x400Files is a HashMap, so this order does
        // not decide the order in which writeFiles writes them.
        x400Files.put(FileNames.pediLoad, buildPediLoad(
                new File(targetDirectory, FileNames.pediLoad.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.uaLoad, buildUALoad(
                new File(targetDirectory, FileNames.uaLoad.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.msp7Config, buildMSP7Config(
                new File(targetDirectory, FileNames.msp7Config.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.msp7Load, buildMSPP7Load(
                new File(targetDirectory, FileNames.msp7Load.name() + TMP_EXTENSION)));
        // The MTA load, MTA configuration, MTC configuration and the two MTA/MTC log files all
        // read the local MTA, so the settings must define one.
        x400Files.put(FileNames.mtaLoad, buildMTALoad(
                new File(targetDirectory, FileNames.mtaLoad.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.mtaConfig, buildMTAConfig(
                new File(targetDirectory, FileNames.mtaConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.mtcConfig, buildMTCConfig(
                new File(targetDirectory, FileNames.mtcConfig.name() + TMP_EXTENSION)));
        // The TP configuration is the only file built with a second file: tpConfig.master in the
        // same directory is handed to the X400File constructor as its source, next to the
        // tpConfig.tmp output. writeFiles renames only the .tmp file, so the master file stays as
        // it is.
        x400Files.put(FileNames.tpConfig, buildTPConfig(
                new File(targetDirectory, FileNames.tpConfig.name() + TMP_EXTENSION), 
                new File(targetDirectory, FileNames.tpConfig.name() + ".master")));
        // Each log configuration draws on a different settings object: the user agent for IPM and
        // PEDI, the local MTA for MTA and MTC, and the message store for MSP7.
        x400Files.put(FileNames.ipmLogConfig,buildIpmLogConfig( 
                new File(targetDirectory, FileNames.ipmLogConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.pediLogConfig, buildPediLogConfig(
                new File(targetDirectory, FileNames.pediLogConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.mtaLogConfig, buildMTALogConfig(
                new File(targetDirectory, FileNames.mtaLogConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.mtcLogConfig, buildMTCLogConfig(
                new File(targetDirectory, FileNames.mtcLogConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.msp7LogConfig, buildMSP7LogConfig(
                new File(targetDirectory, FileNames.msp7LogConfig.name() + TMP_EXTENSION)));
        x400Files.put(FileNames.x25gw, buildX25gw(
                new File(targetDirectory, FileNames.x25gw.name() + TMP_EXTENSION)));

    }

    /**
     * Builds the ipm configuration file. 
     * @param outputFile : the name of the built file
     * @return the built file
     */
    private X400File buildIpmConfig(File outputFile) {
        // The file holds a single top-level value. getX420UA never returns null: when the
        // configured user agent is not an X420UserAgent, a freshly constructed one supplies the
        // flag, so the file is still produced for X.435 settings.
        X400File x400File = new X400File(outputFile);
        new ValueX400FileElement(X400Elements.IPM_ALLOW_ANONYMOUS_ADDRESSES, Boolean.valueOf(getX420UA().isAllowAnonymousAddressing()), x400File);
        // Every builder ends with validate() before returning, so whatever it checks runs at build
        // time, before writeFiles touches the disk.
        x400File.validate();
        return x400File;
    }
    
    /**
     * Builds the ipm load file
     * @param outputFile
     * @return the built file
     */
    private X400File buildIpmLoad(File outputFile) {
        // Users are listed in two passes: first the local X.420 exchange points of this subsystem,
        // then the remote X.420 exchange points it serves. A null list from either manager call is
        // skipped.
        X400File x400File = new X400File(outputFile);
        final List<X420SubsystemExchangePoint> x420SubsystemExchangePoints = 
            SubsystemSettingsManager.getAllSubsystemExchangePointsForSubsystem(x400SubsystemSettings, X420SubsystemExchangePoint.class);
        if (x420SubsystemExchangePoints != null) {
            for (X420SubsystemExchangePoint x420SubsystemExchangePoint : x420SubsystemExchangePoints) {
                // One ADD_USER entry is written per routing id of the owning party, not per
                // exchange point. A party with three routing ids yields three entries that share
                // the same MTA name and O/R address and differ only in the alias.
                for (RoutingId routingId : x420SubsystemExchangePoint.getOwningParty().getRoutingIds()) {
                    NodeX400FileElement x420LocalNode = new NodeX400FileElement(X400Elements.ADD_USER ,x400File );
                    // The alias is passed with required set to true, so it is written even when
                    // the routing id is null or empty.
                    addStringValueElement(X400Elements.USER_ALIAS, routingId.getId(), x420LocalNode, true);
                    
                    // An MTA name is attached only when the user is reached directly rather than
                    // through the P7 message store, and only if the subsystem has a local MTA.
                    // Otherwise the entry carries no MTA_NAME.
                    if (!x420SubsystemExchangePoint.isExchangeThroughtMSP7()){
                        LocalMessageTransferAgent localMessageTransferAgent = x420SubsystemExchangePoint.getSubsystemSettings().getLocalMessageTransferAgent();
                        if (localMessageTransferAgent != null) {
                            addStringValueElement(X400Elements.MTA_NAME, localMessageTransferAgent.getName(), x420LocalNode);
                        }
                    }
                    // The three nested nodes IP_OR_DESCRIPTOR, FORMAL_NAME and OR_ADDRESS are
                    // built before any address value. The free-form name and telephone number hang
                    // on the descriptor, two levels above the O/R address attributes.
                    NodeX400FileElement ipOrDescriptor = new NodeX400FileElement(X400Elements.IP_OR_DESCRIPTOR , x420LocalNode);
                    NodeX400FileElement formalName = new NodeX400FileElement(X400Elements.FORMAL_NAME , ipOrDescriptor);
                    NodeX400FileElement orAddress = new NodeX400FileElement(X400Elements.OR_ADDRESS , formalName);
                    addX400AddressAttributes(x420SubsystemExchangePoint.getX400Address(), orAddress);
                    // addX400AddressAttributes already ignores a null address; this check covers
                    // the two extra getters. An empty free-form name or telephone number is left
                    // out.
                    if (x420SubsystemExchangePoint.getX400Address() != null) {
                        addStringValueElement(X400Elements.FREE_FORM_NAME, x420SubsystemExchangePoint.getX400Address().getFreeFormName(), ipOrDescriptor);
                        addStringValueElement(X400Elements.TELEPHONE_NUMBER, x420SubsystemExchangePoint.getX400Address().getTelephoneNumber(), ipOrDescriptor);
                    }
                }
            }
        }

        // Remote X.420 exchange points give exactly one entry each, keyed by their own user alias
        // instead of routing ids.
        final List<X420ExchangePoint> x400ExchangePoints = 
            SubsystemSettingsManager.getAllX400ExchangePointsForSubsystem(x400SubsystemSettings, X420ExchangePoint.class);
        if (x400ExchangePoints != null) {
            for (X420ExchangePoint x420ExchangePoint : x400ExchangePoints) {
                NodeX400FileElement x420LocalNode = new NodeX400FileElement(X400Elements.ADD_USER ,x400File );
                addStringValueElement(X400Elements.USER_ALIAS, x420ExchangePoint.getUserAlias(), x420LocalNode, true);
                
                // Here the MTA name is the exchange point's remote MTA, unlike the local MTA used
                // for subsystem exchange points above, and no MSP7 condition applies.
                if (x420ExchangePoint.getRemoteMTA() != null) {
                    addStringValueElement(X400Elements.MTA_NAME, x420ExchangePoint.getRemoteMTA().getName(), x420LocalNode);
                }

                NodeX400FileElement ipOrDescriptor = new NodeX400FileElement(X400Elements.IP_OR_DESCRIPTOR , x420LocalNode);
                NodeX400FileElement formalName = new NodeX400FileElement(X400Elements.FORMAL_NAME , ipOrDescriptor);
                NodeX400FileElement orAddress = new NodeX400FileElement(X400Elements.OR_ADDRESS , formalName);
                addX400AddressAttributes(x420ExchangePoint.getX400Address(), orAddress);
                if (x420ExchangePoint.getX400Address() != null) {
                    addStringValueElement(X400Elements.FREE_FORM_NAME, x420ExchangePoint.getX400Address().getFreeFormName(), ipOrDescriptor);
                    addStringValueElement(X400Elements.TELEPHONE_NUMBER, x420ExchangePoint.getX400Address().getTelephoneNumber(), ipOrDescriptor);
                }

            }
        }
        x400File.validate();
        return x400File;
    }
    
    /**
     * Builds the pedi load file
     * @param outputFile
     * @return the built file
     */
    private X400File buildPediLoad(File outputFile) {
        // Same two-pass layout as the IPM load file, for X.435 users. The O/R address node sits
        // directly under ADD_USER, and each entry carries a public key.
        X400File x400File = new X400File(outputFile);
        final List<X435SubsystemExchangePoint> x435SubsystemExchangePoints = 
            SubsystemSettingsManager.getAllSubsystemExchangePointsForSubsystem(x400SubsystemSettings, X435SubsystemExchangePoint.class);
        if (x435SubsystemExchangePoints != null) {
            for (X435SubsystemExchangePoint x435SubsystemExchangePoint : x435SubsystemExchangePoints) {
                NodeX400FileElement x435LocalNode = new NodeX400FileElement(X400Elements.ADD_USER ,x400File );
                
                // Local X.435 users get no MTA_NAME entry at all, unlike the remote ones in the
                // second pass.
                addStringValueElement(X400Elements.USER_ALIAS, x435SubsystemExchangePoint.getAliasName(), x435LocalNode, true);
                NodeX400FileElement orAddress = new NodeX400FileElement(X400Elements.OR_ADDRESS , x435LocalNode);
                addX400AddressAttributes(x435SubsystemExchangePoint.getX400Address(), orAddress);
                // The owning settings of an X.435 subsystem exchange point must be
                // X435SubsystemSettings, or this cast throws ClassCastException. The public key
                // written is that settings object's modulus-and-exponent string, so all local
                // users of one subsystem get the same key.
                X435SubsystemSettings subsystemSettings = (X435SubsystemSettings) x435SubsystemExchangePoint.getSubsystemSettings();
                addStringValueElement(X400Elements.PUBLIC_KEY, subsystemSettings.getModulusAndExponent(), x435LocalNode);
            }
        }
        final List<X435ExchangePoint> x435ExchangePoints = 
            SubsystemSettingsManager.getAllX400ExchangePointsForSubsystem(x400SubsystemSettings, X435ExchangePoint.class);
        if (x435ExchangePoints != null) {
            for (X435ExchangePoint x435ExchangePoint : x435ExchangePoints) {
                NodeX400FileElement x435LocalNode = new NodeX400FileElement(X400Elements.ADD_USER ,x400File );
                
                // Remote X.435 users carry their own alias (written even if empty), their remote
                // MTA name when one is set, and their own modulus-and-exponent string as public
                // key.
                addStringValueElement(X400Elements.USER_ALIAS, x435ExchangePoint.getUserAlias(), x435LocalNode, true);
                if (x435ExchangePoint.getRemoteMTA() != null) {
                    addStringValueElement(X400Elements.MTA_NAME, x435ExchangePoint.getRemoteMTA().getName(), x435LocalNode);
                }
                NodeX400FileElement orAddress = new NodeX400FileElement(X400Elements.OR_ADDRESS , x435LocalNode);
                addX400AddressAttributes(x435ExchangePoint.getX400Address(), orAddress);
                addStringValueElement(X400Elements.PUBLIC_KEY, x435ExchangePoint.getModulusAndExponent(), x435LocalNode);

            }
        }
        x400File.validate();
        return x400File;
    }
    

    /**
     * Builds the pedi configuration file
     * @param outputFile
     * @return the built file
     */
    private X400File buildPediConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);

        // getX435UA substitutes a default-constructed agent for a non-X.435 user agent. In that
        // case the EDI expiry time and the anonymous flag below come from that default object.
        X435UserAgent x435UserAgent = getX435UA();
        if(x435UserAgent != null) {
            new ValueX400FileElement(X400Elements.DEFAULT_TIME_EDIN_EXP_WITHIN, Long.valueOf(
                    x435UserAgent.getDefaultTimeEDIExpected()), x400File);
            new ValueX400FileElement(X400Elements.PEDI_ALLOW_ANONYMOUS_ADDRESSES, Boolean.valueOf(
                    x435UserAgent.isAllowAnonymousAddressing()), x400File);
            
            //If we know the secret key file, let's put it in here. 
            if(secretKeyFile != null)
                try {
                    // The canonical path makes the entry name the key file absolutely, as
                    // <canonical targetDirectory>/secretKey. If resolving it fails, the
                    // IOException becomes the IllegalArgumentException that buildConfiguration
                    // declares.
                    new ValueX400FileElement(X400Elements.SECRET_KEY_FILE, secretKeyFile.getCanonicalPath(), x400File);
                } catch (IOException ex){
                    throw new IllegalArgumentException("Invalid secret key file");
                }
        }
        x400File.validate();
        return x400File;
    }
    
    /**
     * Builds the pedi secret key file. Does not build anything if the PEDI configuration has not specified 
     * the X435SubsystemSettings interface or if no private key has been defined. PS: The key must also be created/generated 
     * before calling this method.
     * @param outputFile
     * @return a buffer with the secret key file. null if the X435SubsystemSettings is not used or if
     * no private key has been defined.  
     */
    private X400File buildSecretKeyFile(File outputFile) {
        //If the x400SubsystemSettings is a x435 implementation and the private key has been defined: Let's write it
        if(x400SubsystemSettings instanceof X435SubsystemSettings && ((X435SubsystemSettings)x400SubsystemSettings).hasPrivateKey()) {
            // The key line joins the modulus from the subsystem settings and the secret exponent
            // from the X.435 user agent with '#'. For example, modulus "AB12" and exponent "3F"
            // give "AB12#3F". Both must already exist, since nothing here generates them.
            String modulus = ((X435SubsystemSettings)x400SubsystemSettings).getModulus();
            String secretKey = x400SubsystemSettings.getX435UserAgent().getSecretExponent();
            X400File x400File = new X400File(outputFile);
            new ValueX400FileElement(X400Elements.SECRET_COMMON_KEY, modulus + "#" + secretKey, x400File);
            x400File.validate();
            return x400File;
        }
        // A null result tells buildConfiguration to leave out the secretKey entry and the PEDI key
        // path.
        return null;
    }
    
    /**
     * Builds the load_ua file
     * @param outputFile
     * @return the built file
     */
    private X400File buildUALoad(File outputFile) {
        // The exchange point list is iterated without a null check, so the manager call must
        // return a list here. An empty list yields a file with no ADD_UA entries.
        X400File x400File = new X400File(outputFile);

        final List<X400SubsystemExchangePoint> x400SubsystemExchangePoints = 
            SubsystemSettingsManager.getAllSubsystemExchangePointsForSubsystem(x400SubsystemSettings, X400SubsystemExchangePoint.class);
        for (X400SubsystemExchangePoint x400SubsystemExchangePoint : x400SubsystemExchangePoints) {
            NodeX400FileElement addUA = new NodeX400FileElement(X400Elements.ADD_UA ,x400File );
            // The UA name is chosen from the transport type. An X.420 exchange point gets
            // LOCALX420UA, and every other type, X.435 included, gets LOCALX435UA.
            boolean isX420SubsystemExchangePoint = X420SubsystemExchangePoint.TRANSPORT_TYPE.equals(
                    x400SubsystemExchangePoint.getTransportType());
            if (isX420SubsystemExchangePoint) {
                addStringValueElement(X400Elements.UA_NAME, "LOCALX420UA", addUA);
            } else {
                addStringValueElement(X400Elements.UA_NAME, "LOCALX435UA", addUA);
            }
            addStringValueElement(X400Elements.USER_ALIAS, x400SubsystemExchangePoint.getAliasName(), addUA);
            // Message store use and subset matching come from each exchange point. The delivery
            // timeout is one subsystem-wide value from the configured user agent, identical in
            // every entry.
            new ValueX400FileElement(X400Elements.MESSAGE_STORE_USED, 
                    Boolean.valueOf(x400SubsystemExchangePoint.isExchangeThroughtMSP7()), addUA);
            new ValueX400FileElement(X400Elements.DELIVERY_TIMEOUT, Long.valueOf(x400SubsystemSettings.getUserAgent().getDeliveryTimeout()), addUA);
            new ValueX400FileElement(X400Elements.SUBSET_ADDR_USED, Boolean.valueOf(x400SubsystemExchangePoint.isMatchOrAddressSubset()), addUA);
            NodeX400FileElement uaOrAddress = new NodeX400FileElement(X400Elements.UA_OR_ADDR, addUA);
            X400Address x400Address = x400SubsystemExchangePoint.getX400Address();
            // A null address adds no attributes, leaving the UA_OR_ADDR node empty.
            addX400AddressAttributes(x400Address, uaOrAddress);
        }
        x400File.validate();
        return x400File;
    }
    
    /**
     * Builds the msp7.cfg file
     * @param outputFile
     * @return the built file
     */
    private X400File buildMSP7Config(File outputFile) {
        // When the settings have no message store, the file is still built and validated, just
        // without entries.
        MessageStore messageStore = x400SubsystemSettings.getMessageStore();
        
        X400File x400File = new X400File(outputFile);
        
        if(messageStore != null){
            // Size and fetch limit are always written. The minimum transfer speed and the
            // notification keep time are left out when zero or negative, so a value of 0 produces
            // no entry at all.
            new ValueX400FileElement(X400Elements.MS_MAX_MESSAGE_SIZE, Long.valueOf(messageStore.getMaxMessageSize()), x400File);
            new ValueX400FileElement(X400Elements.MS_MESSAGE_FETCH_LIMIT, Integer.valueOf(messageStore.getMessageFetchLimit()), x400File);
            
            if(messageStore.getMsMinTransferSpeed() > 0)
                new ValueX400FileElement(X400Elements.MS_MIN_TRANSFER_SPEED, Long.valueOf(messageStore.getMsMinTransferSpeed()), x400File);
            
            // -1 means no transport class is set
            if(messageStore.getTransportClass() != -1)
                new ValueX400FileElement(X400Elements.MS_TRANSPORT_CLASS, Integer.valueOf(messageStore.getTransportClass()), x400File);
            
            if(messageStore.getTimeToKeepSendingNotifications() > 0) {
                new ValueX400FileElement(X400Elements.MS_KEEP_SENDING_NOTIFICATION_TIME, Integer.valueOf(messageStore.getTimeToKeepSendingNotifications()), x400File);
            }
        }
        
        x400File.validate();
        return x400File;
    }

    /**
     * Builds the msp7.load file
     * @param outputFile
     * @return the built file
     */
    private X400File buildMSPP7Load(File outputFile) {
        // Only exchange points that have a MessageStoreP7 produce an MS_ADD_MS_USER entry. A null
        // or empty list, or exchange points without a store, leave the file empty.
        final List<X400SubsystemExchangePoint> x400SubsystemExchangePoints = 
            SubsystemSettingsManager.getAllSubsystemExchangePointsForSubsystem(x400SubsystemSettings, X400SubsystemExchangePoint.class);
        
        X400File x400File = new X400File(outputFile);
        
        if (x400SubsystemExchangePoints != null && x400SubsystemExchangePoints.size() != 0) {
            for (X400SubsystemExchangePoint x400SubsystemExchangePoint : x400SubsystemExchangePoints) {
                MessageStoreP7 messageStoreP7 = x400SubsystemExchangePoint.getMessageStoreP7();
                if(messageStoreP7 != null){
                    NodeX400FileElement msAddMsUser = new NodeX400FileElement(X400Elements.MS_ADD_MS_USER ,x400File );
                    // Same UA-name rule as the load_ua file. Each store user therefore carries the
                    // same UA name and alias as the uaLoad entry of the same exchange point.
                    if (X420SubsystemExchangePoint.TRANSPORT_TYPE.equals(x400SubsystemExchangePoint.getTransportType())) {
                        addStringValueElement(X400Elements.UA_NAME, "LOCALX420UA", msAddMsUser);
                    } else {
                        addStringValueElement(X400Elements.UA_NAME, "LOCALX435UA", msAddMsUser);
                    }
                    addStringValueElement(X400Elements.USER_ALIAS, x400SubsystemExchangePoint.getAliasName(), msAddMsUser);
                    // The calling PSAP holds only the local TSAP selector, skipped when empty. The
                    // called PSAP below holds the store's PSAP, SSAP and TSAP selectors plus its
                    // network address.
                    NodeX400FileElement callingPSAP = new NodeX400FileElement(X400Elements.CALLING_PSAP, msAddMsUser);
                    addStringValueElement(X400Elements.TSAP_SELECTOR, messageStoreP7.getLocalTSAP(), callingPSAP);
                    NodeX400FileElement calledPSAP = new NodeX400FileElement(X400Elements.CALLED_PSAP, msAddMsUser);
                    // These three selectors bypass the emptiness check of addStringValueElement,
                    // so they are added whatever their value, unlike the local TSAP above.
                    new ValueX400FileElement(X400Elements.PSAP_SELECTOR, messageStoreP7.getPsap(), calledPSAP);
                    new ValueX400FileElement(X400Elements.SSAP_SELECTOR, messageStoreP7.getSsap(), calledPSAP);
                    new ValueX400FileElement(X400Elements.TSAP_SELECTOR, messageStoreP7.getTsap(), calledPSAP);
                    NetworkAddress networkAddress = messageStoreP7.getNetworkAddress();
                    addNetworkAddressAttribute(networkAddress, calledPSAP);
                    // Timing, polling, inactivity, alert and retry settings of the store are
                    // written for every store user without any condition.
                    new ValueX400FileElement(X400Elements.TIME_BETWEEN_SUBMISSION, Long.valueOf(messageStoreP7.getTimeBetweenSubmissions()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.POLL_AT_SUBMISSION, Boolean.valueOf(messageStoreP7.isPoolAtSubmissions()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.SUBMIT_AT_POLL, Boolean.valueOf(messageStoreP7.isSubmitAtPool()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.MAX_INACTIVITY_TIME, Long.valueOf(messageStoreP7.getMaxInactivityTime()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.AUTO_ALERT, Boolean.valueOf(messageStoreP7.isAutoAlert()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.MAX_NR_OF_CON_ATTEMPTS, Long.valueOf(messageStoreP7.getMaxConnectionAttempts()), msAddMsUser);
                    new ValueX400FileElement(X400Elements.TIME_BETWEEN_CON_ATTEMPTS, Long.valueOf(messageStoreP7.getTimeBetweenConnectionAttempts()), msAddMsUser);
                    // Passwords are written only when the matching credentials object exists: the
                    // own password as USER_PASSWORD and the partner's as MS_PASSWORD.
                    UsernamePasswordCredentials ownPassword = messageStoreP7.getOwnPassword();
                    if (ownPassword != null){
                        new ValueX400FileElement(X400Elements.USER_PASSWORD, ownPassword.getPassword(), msAddMsUser);
                    }
                    UsernamePasswordCredentials partnerPassword = messageStoreP7.getPartnerPassword();
                    if (partnerPassword != null){
                        new ValueX400FileElement(X400Elements.MS_PASSWORD, partnerPassword.getPassword(), msAddMsUser);
                    }

                    // Each schedule becomes a WEEKLY_POLL_ENTRY or a MONTHLY_POLL_ENTRY, depending
                    // on its type string. The casts that follow rely on that string matching the
                    // subclass. A schedule with any other type string adds nothing.
                    List<MSP7Schedule> msp7Schedules = messageStoreP7.getMsp7Schedules();
                    if (msp7Schedules != null) {
                        for (MSP7Schedule msp7Schedule : msp7Schedules) {
                            if ("WEEKLY".equals(msp7Schedule.getType())) {
                                NodeX400FileElement weeklyPoolEntry = new NodeX400FileElement(X400Elements.WEEKLY_POLL_ENTRY, msAddMsUser);
                                // Weekly entries bound the days with START_DAY and STOP_DAY, each
                                // left out when empty. They then get the same start, stop and
                                // frequency nodes as monthly entries.
                                addStringValueElement(X400Elements.START_DAY, ((WeeklyMsp7Schedule)msp7Schedule).getStartDay(), weeklyPoolEntry);
                                addStringValueElement(X400Elements.STOP_DAY, ((WeeklyMsp7Schedule)msp7Schedule).getStopDay(), weeklyPoolEntry);
                                addMSP7ScheduleAttributes(msp7Schedule, weeklyPoolEntry);
                            }
                            else if ("MONTHLY".equals(msp7Schedule.getType())) {
                                NodeX400FileElement monthlyPoolEntry = new NodeX400FileElement(X400Elements.MONTHLY_POLL_ENTRY, msAddMsUser);
                                // Monthly entries give the month and a start and stop date as
                                // values before the shared time nodes.
                                new ValueX400FileElement(X400Elements.MONTH, ((MonthlyMsp7Schedule)msp7Schedule).getMonth(), monthlyPoolEntry);
                                new ValueX400FileElement(X400Elements.START_DATE, Integer.valueOf(((MonthlyMsp7Schedule)msp7Schedule).getStartDate()), monthlyPoolEntry);
                                new ValueX400FileElement(X400Elements.STOP_DATE, Integer.valueOf(((MonthlyMsp7Schedule)msp7Schedule).getStopDate()), monthlyPoolEntry);
                                addMSP7ScheduleAttributes(msp7Schedule, monthlyPoolEntry);
                            }
                        }
                    }
                            
                }
                
            }
        }
        x400File.validate();
        return x400File;
    }    
    

    /**
     * Builds the mta.load file
     * @param outputFile
     * @return the built file
     */
    private X400File buildMTALoad(File outputFile) {
        // The local MTA comes first, as an ADD_MTA entry with its name, fixed send and receive
        // password entries, and a PSAP holding only its TSAP selector. Remote MTAs follow, one
        // entry each. The local MTA's name is read without a null check, so the settings must
        // define one.
        X400File x400File = new X400File(outputFile);
        LocalMessageTransferAgent localMessageTransferAgent = x400SubsystemSettings.getLocalMessageTransferAgent();
        NodeX400FileElement addMTAElement = new NodeX400FileElement(X400Elements.ADD_MTA , x400File);
        addStringValueElement(X400Elements.MTA_NAME, localMessageTransferAgent.getName(), addMTAElement);
        new ValueX400FileElement(X400Elements.SND_PASSWORD, "", addMTAElement);
        new ValueX400FileElement(X400Elements.RCV_PASSWORD, "", addMTAElement);
        NodeX400FileElement psapLocalElement = new NodeX400FileElement(X400Elements.PSAP , addMTAElement);
        addStringValueElement(X400Elements.TSAP_SELECTOR, localMessageTransferAgent.getTsap(), psapLocalElement);
        
        // MTA_ADDR is added only when at least one of its address fields is set; see
        // addMTAAddrAttributes.
        addMTAAddrAttributes(localMessageTransferAgent, addMTAElement);
        
        List<RemoteMessageTransferAgent> remoteMessageTransferAgents = x400SubsystemSettings.getRemoteMTAs();
        if (remoteMessageTransferAgents != null) {
            for (RemoteMessageTransferAgent remoteMessageTransferAgent : remoteMessageTransferAgents) {
                NodeX400FileElement remoteMTAElement = new NodeX400FileElement(X400Elements.ADD_MTA , x400File);
                addStringValueElement(X400Elements.MTA_NAME, remoteMessageTransferAgent.getName(), remoteMTAElement);
                // The external name and ADMD are left out when empty. The passwords are added only
                // when credentials exist: the own password as SND_PASSWORD and the partner's as
                // RCV_PASSWORD.
                addStringValueElement(X400Elements.EXTERNAL_MTA_NAME, remoteMessageTransferAgent.getExternalName(), remoteMTAElement);
                addStringValueElement(X400Elements.ADMD, remoteMessageTransferAgent.getAdmd(), remoteMTAElement);
                UsernamePasswordCredentials ownPassword = remoteMessageTransferAgent.getOwnPassword();
                if (ownPassword != null){
                    new ValueX400FileElement(X400Elements.SND_PASSWORD, ownPassword.getPassword(), remoteMTAElement);
                }
                UsernamePasswordCredentials partnerPassword = remoteMessageTransferAgent.getPartnerPassword();
                if (partnerPassword != null) {
                    new ValueX400FileElement(X400Elements.RCV_PASSWORD, partnerPassword.getPassword(), remoteMTAElement);
                }

                NodeX400FileElement psapRemoteElement = new NodeX400FileElement(X400Elements.PSAP , remoteMTAElement);
                // Remote PSAP selectors go through addStringValueElement, so each is left out when
                // null or empty, unlike the called PSAP selectors in the MSP7 load file.
                addStringValueElement(X400Elements.PSAP_SELECTOR, remoteMessageTransferAgent.getPsap(), psapRemoteElement);
                addStringValueElement(X400Elements.SSAP_SELECTOR, remoteMessageTransferAgent.getSsap(), psapRemoteElement);
                addStringValueElement(X400Elements.TSAP_SELECTOR, remoteMessageTransferAgent.getTsap(), psapRemoteElement);
                // networkAddress stays null when forwarding fails. Then the PSAP gets no TCP or
                // X.25 address, while the rest of the entry is still written.
                NetworkAddress networkAddress = null;

                // With forwarding enabled, the remote host and port are not written directly. The
                // DMZ agent is asked for a permanent outbound forwarding address for them, and
                // that address, always marked as TCP, takes their place. For example, a remote MTA
                // at mtaB port 102 that the agent maps to dmz1 port 20102 is written as
                // dmz1:20102.
                if (x400SubsystemSettings.isForwardingEnabled()) {
                    NetworkAddress remoteMTA = remoteMessageTransferAgent.getNetworkAddress();
                    // The remote MTA's network address is dereferenced without a check here, so it
                    // must be set whenever forwarding is enabled.
                    InetSocketAddress remoteAddr = new InetSocketAddress(remoteMTA.getHost(), remoteMTA.getPort());
                    try {
                        InetSocketAddress dmzAddress = DmzAgentFactory.getInstance().getAgent().requestOutPermanentForwardingAddr(remoteAddr, null);
                        networkAddress = new NetworkAddress();
                        networkAddress.setHost(dmzAddress.getHostName());
                        networkAddress.setPort(dmzAddress.getPort());
                        networkAddress.setTCPAddress(true);
                    } catch (DmzException e) {
                        // A DmzException is logged with the remote address and subsystem name and
                        // not rethrown. The build goes on for the other MTAs, and this MTA keeps
                        // its entry without an address.
                        logger.error("Could not proxying outbound connection to : " + remoteAddr +
                                " for the subsystem: "  + x400SubsystemSettings.getName(), e);
                    }
                } else {
                    // Without forwarding, the configured address is used as it is, whether TCP or
                    // X.25.
                    networkAddress = remoteMessageTransferAgent.getNetworkAddress();
                }
                // The address is written before MTA_ADDR, so within each remote entry the PSAP
                // node comes ahead of the MTA address node.
                addNetworkAddressAttribute(networkAddress, psapRemoteElement);
                addMTAAddrAttributes(remoteMessageTransferAgent, remoteMTAElement);
            }
        }
        x400File.validate();
        return x400File;
    }    

    /**
     * Builds the mta.cfg file
     * @param outputFile
     * @return the built file
     */
    private X400File buildMTAConfig(File outputFile) {
        // The four timing and reload values of the local MTA are always written. LOCAL_MTA_NAME
        // uses the file-level check, so a blank name is left out.
        X400File x400File = new X400File(outputFile);
        LocalMessageTransferAgent localMTA = x400SubsystemSettings.getLocalMessageTransferAgent();
        new ValueX400FileElement(X400Elements.MTA_CHECK_DELIV_PERIOD, Long.valueOf(
                localMTA.getDeliveryPeriod()), x400File);
        new ValueX400FileElement(X400Elements.MTA_DEFAULT_TRANSFER_TIME, Long.valueOf(
                localMTA.getTransferTime()), x400File);
        new ValueX400FileElement(X400Elements.MTA_POLL_PERIOD, Long.valueOf(
                localMTA.getPollPeriod()), x400File);
        new ValueX400FileElement(X400Elements.RELOAD_CONFIG_AT_STARTUP, Boolean.valueOf(
                localMTA.isReloadConfigurationAtStartup()), x400File);
        addStringValueElement(X400Elements.LOCAL_MTA_NAME, localMTA.getName(), x400File);
        RemoteMessageTransferAgent defaultRemoteMTA = x400SubsystemSettings.getDefaultRemoteMTA();
        // DEFAULT_MTA_NAME is added only when the settings name a default remote MTA.
        if (defaultRemoteMTA != null) {
            addStringValueElement(X400Elements.DEFAULT_MTA_NAME, defaultRemoteMTA.getName(), x400File);
        }
        x400File.validate();
        return x400File;
    }

    /**
     * Builds the mtc.cfg file
     * @param outputFile
     * @return the built file
     */
    private X400File buildMTCConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        LocalMessageTransferAgent localMTA = x400SubsystemSettings.getLocalMessageTransferAgent();
        // Retry counts, RTS window and checkpoint sizes, connection limits and queue size are
        // always written from the local MTA.
        new ValueX400FileElement(X400Elements.MTC_NR_ATTEMPTS, Integer.valueOf(
                localMTA.getMaxConnectAttempts()), x400File);
        new ValueX400FileElement(X400Elements.MTC_TIME_NEXT_ATT, Integer.valueOf(
                localMTA.getMaxAttemptsTimer()), x400File);
        // dialogue mode: 1 = monolog, 2 = dialogue
        new ValueX400FileElement(X400Elements.MTC_DIALOGUE_MODE, Integer.valueOf(
                (localMTA.isUseMonolog() ? 1 : 2)), x400File);
        new ValueX400FileElement(X400Elements.RTS_WINDOW_SIZE, Integer.valueOf(
                localMTA.getRtsWindowSize()), x400File);
        new ValueX400FileElement(X400Elements.RTS_CHECKPOINT_SIZE, Integer.valueOf(
                localMTA.getRtsCheckPointSize()), x400File);
        new ValueX400FileElement(X400Elements.RTS_RECOVERY, Boolean.valueOf(
                localMTA.isUseRTSRecovery()), x400File);
        new ValueX400FileElement(X400Elements.MTC_MAX_NR_IN_CONNECTIONS, Integer.valueOf(
                localMTA.getMaxInConnections()), x400File);
        new ValueX400FileElement(X400Elements.MTC_MAX_NR_OUT_CONNECTIONS, Integer.valueOf(
                localMTA.getMaxOutConnections()), x400File);
        new ValueX400FileElement(X400Elements.MTC_IN_Q_MAX_SIZE, Integer.valueOf(
                localMTA.getMaxMessageQueued()), x400File);
        // Delivery report and notification keep times are written only when greater than zero, so
        // 0 leaves both out. The minimum transfer speed below is always written, even when 0.
        if(localMTA.getKeepDeliveryReportsTime() > 0) {
            new ValueX400FileElement(X400Elements.MTC_KEEP_SENDING_REPORT_TIME, Integer.valueOf(
                    localMTA.getKeepDeliveryReportsTime()), x400File);
        }
        if(localMTA.getKeepNotificationsTime() > 0) {
            new ValueX400FileElement(X400Elements.MTC_KEEP_SENDING_NOTIFICATION_TIME, Integer.valueOf(
                    localMTA.getKeepNotificationsTime()), x400File);
        }
        new ValueX400FileElement(X400Elements.MTC_MIN_TRANSFER_SPEED, Integer.valueOf(
                                 localMTA.getMinTransferSpeed()), x400File);
        x400File.validate();
        return x400File;
    } 

    /**
     * Builds the x25gw.cfg file
     * @param outputFile
     * @return the built file
     */
    private X400File buildX25gw(File outputFile) {
        X400File x400File = new X400File(outputFile);
        OSITP ositp = x400SubsystemSettings.getOsitp();
        // The inbound and outbound X.25 addresses and the link id are added directly from the
        // OSITP settings, which must be set. Only the call user data below is skipped when null,
        // empty or blank.
        new ValueX400FileElement(X400Elements.X25_IN_ADDRESS, ositp.getX25InboundAddress(), x400File);
        new ValueX400FileElement(X400Elements.X25_OUT_ADDRESS, ositp.getX25OutboundAddress(), x400File);
        new ValueX400FileElement(X400Elements.X25_LINK_ID, ositp.getX25LinkId(), x400File);
        if(!StringUtil.isNullEmptyOrBlank(ositp.getX25CallUserData()))
            new ValueX400FileElement(X400Elements.X25_CUD, ositp.getX25CallUserData(), x400File);
        
        // Log level, log size and the clean-at-startup flag are always written.
        new ValueX400FileElement(X400Elements.X25_LOG_LEVEL, Integer.valueOf(ositp.getX25LogLevel()), x400File);
        new ValueX400FileElement(X400Elements.X25_LOG_LEVEL_SIZE, Long.valueOf(ositp.getX25LogSize()), x400File);
        new ValueX400FileElement(X400Elements.X25_LOG_CLEAN_AT_STARTUP, Boolean.valueOf(ositp.isX25CleanLogAtStartup()), x400File);
        
        //Poll settings, only written on AIX
        if (OsInfo.isAix()){
            new ValueX400FileElement(X400Elements.X25_POLL_MAX, Integer.valueOf(ositp.getX25MaxPollIntervalMilisecs()), x400File);
            new ValueX400FileElement(X400Elements.X25_POLL_MIN, Integer.valueOf(ositp.getX25MinPollIntervalMilisecs()), x400File);
            new ValueX400FileElement(X400Elements.X25_POLL_INCREMENT, Integer.valueOf(ositp.getX25PollIncrement()), x400File);
        }
        x400File.validate();
        return x400File;
    }
    
    /**
     * Builds the tp.cfg file
     * @param outFile the file to output
     * @param fromFile the source
     * @return tp config
     */
    private X400File buildTPConfig(File outFile, File fromFile) {
        // Only the X.25 gateway and RFC 1006 presence flags are added from the OSITP settings. The
        // rest of the content depends on the tpConfig.master source given to the constructor.
        X400File x400File = new X400File(outFile, fromFile);
        OSITP ositp = x400SubsystemSettings.getOsitp();
        new ValueX400FileElement(X400Elements.X25GW_PRESENT, Boolean.valueOf(ositp.isX25GWPresent()), x400File);
        new ValueX400FileElement(X400Elements.RFC1006_PRESENT, Boolean.valueOf(ositp.isRfc1006Present()), x400File);
        x400File.validate();
        return x400File;
    }
    
    /**
     * Creates the ipm log configuration 
     * @param outputFile
     * @return the ipm log config file
     */
    private X400File buildIpmLogConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        // For non-X.420 settings getX420UA returns a default agent, and that agent's logging
        // configuration is used. If it is null, the file has no entries.
        addLoggingAttributes(getX420UA().getLoggingConfiguration(), x400File);
        x400File.validate();
        return x400File;
    }
    
    /**
     * Creates the pedi log configuration
     * @param outputFile
     * @return the pedi log configuration
     */
    private X400File buildPediLogConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        // Same fallback as the IPM log file, through getX435UA, for settings whose user agent is
        // not X.435.
        addLoggingAttributes(getX435UA().getLoggingConfiguration(), x400File);
        x400File.validate();
        return x400File;
    }
    
    /**
     * Creates the mta log configuration
     * @param outputFile
     * @return the mta log configuration
     */
    private X400File buildMTALogConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        LocalMessageTransferAgent mta = x400SubsystemSettings.getLocalMessageTransferAgent();
        // MTA and MTC logging are two separate settings of the same local MTA, read by the two
        // builders.
        addLoggingAttributes(mta.getMtaLogging(), x400File);
        x400File.validate();
        return x400File;
    }
    
    /**
     * Creates the mtc log configuration
     * @param outputFile
     * @return the mtc log configuration
     */
    private X400File buildMTCLogConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        LocalMessageTransferAgent mta = x400SubsystemSettings.getLocalMessageTransferAgent();
        addLoggingAttributes(mta.getMtcLogging(), x400File);
        x400File.validate();
        return x400File;
    }
    
    /**
     * Creates the msp7 log configuration
     * @param outputFile
     * @return the msp7 log configuration
     */
    private X400File buildMSP7LogConfig(File outputFile) {
        X400File x400File = new X400File(outputFile);
        MessageStore messageStore = x400SubsystemSettings.getMessageStore();
        // Unlike buildMSP7Config, this reads the message store without a null check, so the
        // settings must define one whenever buildConfiguration runs.
        addLoggingAttributes(messageStore.getLoggingConfiguration(),x400File);
        x400File.validate();
        return x400File;
    }
    
    
    /**
     * Writes the same four top-level log entries for every process: maximum log size,
     * rename-when-full flag, level on standard output and level on file. A null logging object
     * adds nothing, leaving an empty but still validated file.
     */
    private void addLoggingAttributes(X400Logging x400Logging, X400File x400File){
        if (x400Logging != null) {
            new ValueX400FileElement(X400Elements.MT_LOG_SIZE, Long.valueOf(
                    x400Logging.getMaxSizeOfLogSize()), x400File);
            new ValueX400FileElement(X400Elements.MT_LOG_FULL, Boolean.valueOf(
                    x400Logging.isRenameLogFile()), x400File);
            new ValueX400FileElement(X400Elements.MT_LOG_LEVEL, Integer.valueOf(
                    x400Logging.getLogLevelOnStdout()), x400File);
            new ValueX400FileElement(X400Elements.MT_LOG_LEVEL_FILE, Integer.valueOf(
                    x400Logging.getLogLevelOnFile()), x400File);
        }
    }
    
    /*
     * Adds the mta attribute elements (CN, ADMD etc)
     */
    private void addMTAAddrAttributes(MessageTransferAgent messageTransferAgent, NodeX400FileElement element){
        // The MTA_ADDR node is created only when at least one of CN, ADMD, PRMD, organization or
        // first organization unit is non-empty. Inside it each field is again left out when empty,
        // so an MTA with only an ADMD gets a node with a single ADMD entry.
        if((messageTransferAgent != null) &&
                (!StringUtil.isNullOrEmpty(messageTransferAgent.getCn()) ||
                        !StringUtil.isNullOrEmpty(messageTransferAgent.getAdmd()) ||
                        !StringUtil.isNullOrEmpty(messageTransferAgent.getPrmd()) ||
                        !StringUtil.isNullOrEmpty(messageTransferAgent.getOrganization()) ||
                        !StringUtil.isNullOrEmpty(messageTransferAgent.getOrganizationUnit1()))){
            NodeX400FileElement localMTAAddr = new NodeX400FileElement(X400Elements.MTA_ADDR, element);
            addStringValueElement(X400Elements.CN, messageTransferAgent.getCn(), localMTAAddr);
            addStringValueElement(X400Elements.ADMD, messageTransferAgent.getAdmd(), localMTAAddr);
            addStringValueElement(X400Elements.PRMD, messageTransferAgent.getPrmd(), localMTAAddr);
            addStringValueElement(X400Elements.ORG_NAME, messageTransferAgent.getOrganization(), localMTAAddr);
            addStringValueElement(X400Elements.ORG_UNIT_NAME_1, messageTransferAgent.getOrganizationUnit1(), localMTAAddr);
        }
    }
    
    /*
     * Adds the network address element (TCP or X25)
     */
    private void addNetworkAddressAttribute(NetworkAddress networkAddress,
            NodeX400FileElement element){
        if (networkAddress != null) {
            // TCP addresses are written as host:port; for example, host mta1 and port 102 become
            // mta1:102. Any other address is written from its X.25 address string, left out if
            // empty. A null address adds nothing.
            if (networkAddress.isTCPAddress()) {
                addStringValueElement(X400Elements.TCP_ADDRESS, networkAddress.getHost() + ":" + networkAddress.getPort(), element);
            } else {
                addStringValueElement(X400Elements.X25_ADDRESS, networkAddress.getX25Address(), element);
            }
        }    
    }
    
    /*
     * Adds the msp7 scheduling information to the file.
     */
    private void addMSP7ScheduleAttributes(MSP7Schedule msp7Schedule, NodeX400FileElement rootElement){
        
        // Start, stop and frequency each become a node holding HOUR, MIN and SEC values. For
        // example, a frequency of 1 hour 30 minutes is written as HOUR 1, MIN 30, SEC 0. A null
        // schedule adds nothing.
        if (msp7Schedule != null) {
            NodeX400FileElement startTime=new NodeX400FileElement(X400Elements.START_TIME, rootElement);
            new ValueX400FileElement(X400Elements.HOUR, Integer.valueOf(msp7Schedule.getStartTimeHours()), startTime);
            new ValueX400FileElement(X400Elements.MIN, Integer.valueOf(msp7Schedule.getStartTimeMinutes()), startTime);
            new ValueX400FileElement(X400Elements.SEC, Integer.valueOf(msp7Schedule.getStartTimeSeconds()), startTime);

            NodeX400FileElement stopTime=new NodeX400FileElement(X400Elements.STOP_TIME, rootElement);
            new ValueX400FileElement(X400Elements.HOUR, Integer.valueOf(msp7Schedule.getStopTimeHours()), stopTime);
            new ValueX400FileElement(X400Elements.MIN, Integer.valueOf(msp7Schedule.getStopTimeMinutes()), stopTime);
            new ValueX400FileElement(X400Elements.SEC, Integer.valueOf(msp7Schedule.getStopTimeSeconds()), stopTime);

            NodeX400FileElement frequency = new NodeX400FileElement(X400Elements.FREQUENCY, rootElement);
            new ValueX400FileElement(X400Elements.HOUR, Integer.valueOf(msp7Schedule.getFrequencyHours()), frequency);
            new ValueX400FileElement(X400Elements.MIN, Integer.valueOf(msp7Schedule.getFrequencyMinutes()), frequency);
            new ValueX400FileElement(X400Elements.SEC, Integer.valueOf(msp7Schedule.getFrequencySeconds()), frequency);
        }        
    }
    
    /**
     * Helper/utility method to add the O/R address elements for the given address
     * @param x400Address
     * @param orAddress
     */
    private void addX400AddressAttributes(X400Address x400Address, NodeX400FileElement orAddress){
        // A null address adds nothing, leaving the O/R address node empty. Each of the eight basic
        // attributes, CN through the fourth organization unit, is left out when null or empty.
        if (x400Address != null) {
            addStringValueElement(X400Elements.CN, x400Address.getCn(), orAddress);
            addStringValueElement(X400Elements.ADMD, x400Address.getAdmd(), orAddress);
            addStringValueElement(X400Elements.PRMD, x400Address.getPrmd(), orAddress);
            addStringValueElement(X400Elements.ORG_NAME, x400Address.getOrgName(), orAddress);
            addStringValueElement(X400Elements.ORG_UNIT_NAME_1, x400Address.getOrg_unit_name1(), orAddress);
            addStringValueElement(X400Elements.ORG_UNIT_NAME_2, x400Address.getOrg_unit_name2(), orAddress);
            addStringValueElement(X400Elements.ORG_UNIT_NAME_3, x400Address.getOrg_unit_name3(), orAddress);
            addStringValueElement(X400Elements.ORG_UNIT_NAME_4, x400Address.getOrg_unit_name4(), orAddress);
            
            //Since a GIVENNAME can not be specified without surname we must check if surname is there
            if (!StringUtil.isNullEmptyOrBlank(x400Address.getSurname())) { 
                NodeX400FileElement personalName = new NodeX400FileElement(X400Elements.PERSONAL_NAME, orAddress);
                // Surname is passed with required set to true, though the check above already
                // ensures it is not blank. Given name, initials and generation qualifier are left
                // out when empty.
                addStringValueElement(X400Elements.SURNAME, x400Address.getSurname(), personalName,true);
                addStringValueElement(X400Elements.GIVENNAME, x400Address.getGivenName(), personalName);
                addStringValueElement(X400Elements.INITIALS, x400Address.getInitials(), personalName);
                addStringValueElement(X400Elements.GQ, x400Address.getGq(), personalName);
            }   
            // COMMON_NAME is an attribute separate from CN above, written after the personal name
            // node.
            addStringValueElement(X400Elements.COMMON_NAME, x400Address.getCommonName(), orAddress);
        
            //Since a DDA_VALUE can not be specified without DDA_TYPE we must check values for that
            if (!StringUtil.isNullEmptyOrBlank(x400Address.getDda_type_1())) { 
                // The four domain-defined attributes follow one rule: each pair gets its own
                // numbered node when its type is not blank. Inside it the value is left out when
                // empty, so a type with no value writes only DDA_TYPE.
                NodeX400FileElement dda1 = new NodeX400FileElement(X400Elements.DOMAIN_DEF_ATTR_1, orAddress);
                addStringValueElement(X400Elements.DDA_TYPE, x400Address.getDda_type_1(), dda1);
                addStringValueElement(X400Elements.DDA_VALUE, x400Address.getDda_value_1(), dda1);
            }
            if (!StringUtil.isNullEmptyOrBlank(x400Address.getDda_type_2())) { 
                NodeX400FileElement dda2 = new NodeX400FileElement(X400Elements.DOMAIN_DEF_ATTR_2, orAddress);
                addStringValueElement(X400Elements.DDA_TYPE, x400Address.getDda_type_2(), dda2);
                addStringValueElement(X400Elements.DDA_VALUE, x400Address.getDda_value_2(), dda2);                
            }
            if (!StringUtil.isNullEmptyOrBlank(x400Address.getDda_type_3())) { 
                NodeX400FileElement dda3 = new NodeX400FileElement(X400Elements.DOMAIN_DEF_ATTR_3, orAddress);
                addStringValueElement(X400Elements.DDA_TYPE, x400Address.getDda_type_3(), dda3);
                addStringValueElement(X400Elements.DDA_VALUE, x400Address.getDda_value_3(), dda3);                
            }   
            if (!StringUtil.isNullEmptyOrBlank(x400Address.getDda_type_4())) { 
                NodeX400FileElement dda4 = new NodeX400FileElement(X400Elements.DOMAIN_DEF_ATTR_4, orAddress);
                addStringValueElement(X400Elements.DDA_TYPE, x400Address.getDda_type_4(), dda4);
                addStringValueElement(X400Elements.DDA_VALUE, x400Address.getDda_value_4(), dda4);                
            }   
            
        }
    }
    
    /**
     * Helper/utility method to add the elements for the given String
     * @param x400Element
     * @param value
     * @param nodeElement
     */
    private void addStringValueElement(X400Elements x400Element, 
            String value, NodeX400FileElement nodeElement){
        // Optional form: null and empty strings are skipped. Only the four-argument form with
        // required true writes them anyway.
        addStringValueElement(x400Element, value, nodeElement, false);
    }
    private void addStringValueElement(X400Elements x400Element, 
            String value, NodeX400FileElement nodeElement, boolean required) {
        // Under a node a string is skipped only when null or empty, so a value of spaces is still
        // written. With required true, even null is handed to the element.
        if(!StringUtil.isNullOrEmpty(value) || required) {
            new ValueX400FileElement(x400Element, value, nodeElement);
        }
    }

    /**
     * Helper/utiltiy method
     * @param x400Element
     * @param value
     * @param fileElement
     */
    private void addStringValueElement(X400Elements x400Element, 
            String value, X400File fileElement) {
        addStringValueElement(x400Element, value, fileElement, false);
    }
    private void addStringValueElement(X400Elements x400Element, 
            String value, X400File fileElement, boolean required) {
        // At file level the check is stricter and skips blank strings too. "  " is therefore
        // written under a node but not at the top level of a file.
        if(!StringUtil.isNullEmptyOrBlank(value) || required)
            new ValueX400FileElement(x400Element, value, fileElement);
    }

    /**
     * Writes the generated file buffers to disk.
     * note: the files will be written with ".tmp" extension, after the file has been 
     * written to disk it will be copied to the real filename. Files will be deleted.   
     * @throws IOException
     */
    public void writeFiles() throws IOException {
        // Writing stops at the first IOException, which is logged with the subsystem name and
        // rethrown. No rename happens then, so the files with plain names stay as they were.
        try {
            // HashMap iteration order is unspecified, so the order in which the buffered files are
            // written is not fixed.
            for(X400File x400File : x400Files.values()) 
                x400File.write();

        }
        catch(IOException e) {
            logger.error("Could not write configuration files for subsystem: " + 
                    x400SubsystemSettings.getName(), e);
            throw e;
        }
        //Delete old, and move the .tmp to the loaded name.
        for(FileNames fileName : x400Files.keySet()) {
            File file = new File(targetDirectory, fileName.name() + TMP_EXTENSION);
            // A missing .tmp file is skipped, so the plain-named file of that key stays untouched.
            if(file.exists()){
                //Delete old if any
                File f = new File(targetDirectory, fileName.name());
                if(f.exists()) 
                    FileUtil.delete(f);

                FileUtil.moveOrCopyAndDelete(file, f);
                FileUtil.delete(file);
            }
        }
    }
    /**
     * Convinient method to get the X435UserAgent, 
     * @return specified x435UserAgent or a dummy if the UserAgent is not X435
     */
    private X435UserAgent getX435UA(){
        X400UserAgent ua = x400SubsystemSettings.getUserAgent();
        // A null or non-X.435 user agent gives a new default X435UserAgent, so callers never see
        // null and read that object's default values. The cast cannot fail because of the
        // instanceof check.
        return (X435UserAgent) (ua instanceof X435UserAgent? ua : new X435UserAgent());
    }
    
    
    /**
     * Convinient method to get the X420UserAgent, 
     * @return specified x420UserAgent or a dummy if the UserAgent is not X420
     */
    private X420UserAgent getX420UA(){
        X400UserAgent ua = x400SubsystemSettings.getUserAgent();
        // Same fallback for X.420. buildIpmConfig and buildIpmLogConfig depend on it to produce
        // files for settings whose user agent is X.435.
        return (X420UserAgent) (ua instanceof X420UserAgent? ua : new X420UserAgent());
    }

}
