/*
 * Checks the rules engine's action and collaboration trees against a built-in model of the
 * expected node layout and reports each difference, reloading both trees from the database on
 * every pass. main constructs the scanner, whose constructor parses options and calls initialize
 * to set up the registry, license, persistence and expected-node models. run then calls scanTrees
 * once per iteration, with a sleep between passes. Findings pass through reportInfo, reportWarning
 * or reportError, which print, log, count and collect them. At the end of each iteration
 * shouldSendEmail and sendEmail mail the collected text when the level and change rules allow.
 */
package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AssignMetadataAction;
import com.elronor.collaboration.rules.actions.AssignProductionFilenameAction;
import com.elronor.collaboration.rules.actions.BlockWatchAction;
import com.elronor.collaboration.rules.actions.ChildPayloadEater;
import com.elronor.collaboration.rules.actions.ClearContentMimeTypeAction;
import com.elronor.collaboration.rules.actions.ConsumedMessageSecurityAction;
import com.elronor.collaboration.rules.actions.EbicsMdnEater;
import com.elronor.collaboration.rules.actions.EdiintMdnEater;
import com.elronor.collaboration.rules.actions.EmailRequestEater;
import com.elronor.collaboration.rules.actions.GuaranteeRoutingIdsAction;
import com.elronor.collaboration.rules.actions.IgnoredMessageEater;
import com.elronor.collaboration.rules.actions.MessageEater;
import com.elronor.collaboration.rules.actions.MultipleRecipientAction;
import com.elronor.collaboration.rules.actions.Oftp1_3MdnEater;
import com.elronor.collaboration.rules.actions.Oftp2MdnEater;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseGenericMetadataDocAction;
import com.elronor.collaboration.rules.actions.PeerMessageAction;
import com.elronor.collaboration.rules.actions.PesitMdnEater;
import com.elronor.collaboration.rules.actions.RecognizeMessageEncodingAction;
import com.elronor.collaboration.rules.actions.RerouteAction;
import com.elronor.collaboration.rules.actions.SetPartyIdsAction;
import com.elronor.collaboration.rules.actions.ValidatePartyIdsAction;
import com.elronor.collaboration.rules.actions.WebTraderRoutingAction;
import com.elronor.collaboration.rules.actions.X400MdnEater;
import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.ediintmsg.cem.actions.IdentifyEdiintCemMessagesAction;
import com.elronor.ediintmsg.cem.actions.ProcessInboundCemRequestAction;
import com.elronor.ediintmsg.cem.actions.ProcessInboundCemResponseAction;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.rosettanet.collaboration.rules.actions.ParseRosettaNetMetadataDocAction;
import com.elronor.rosettanet.collaboration.rules.actions.ParseRosettaNetServiceContentAction;
import com.elronor.rosettanet.collaboration.rules.actions.RosettaNetSignalEater;
import com.elronor.util.ElapsedTime;
import com.elronor.util.GINetUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.collaboration.rules.actions.EbxmlMshSignalEater;
import com.elronor.webservices.collaboration.rules.actions.ParseEbxmlMsgMetadataDocAction;
import com.elronor.webservices.collaboration.rules.actions.ParseWSMsgMetadataDocAction;
import com.elronor.webservices.collaboration.rules.actions.SoapFaultEater;
import com.elronor.webservices.collaboration.rules.actions.WaitingProcessingStateAction;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Holds the whole run's state in instance fields: options from parseArgs, counts carried between
 * iterations, the current iteration's message text and counters, and the expected-tree models. The
 * methods must therefore be called on one instance, in the order main and run use.
 */
public class TreeScan
{
    // configurable options
    private String licenseFile = ClusterLicense.defaultLicenseFile;
    /**
     * Assigned in initialize, before initializeExpectedCollaborationNodes reads protocol licences
     * from it. licenseFile, which defaults to ClusterLicense.defaultLicenseFile and can be changed
     * with -license, names the file it loads.
     */
    private LicenseManager licenseMgr;
    /**
     * Number of scan iterations, from -iterations; 0 makes run loop without end, and parseArgs
     * rejects negative values.
     */
    private int iterations = 1;
    /**
     * Seconds to wait between iterations, from -sleep; parseArgs accepts only values above zero,
     * and run multiplies the value by 1000 for Thread.sleep.
     */
    private int sleepTime = 30;

    /**
     * Singletons fetched once in initialize; getActionTree and getCollaborationTree use them to
     * reload the trees on every iteration.
     */
    private ActionManager actionManager;
    private CollaborationManager collaborationManager;
    /**
     * Persistence context used for the root-node queries; it is emptied with
     * PersistenceUtil.evictAll before each tree load.
     */
    private EntityManager entityManager;

    // keeps track of counts from last iteration
    private int lastNumberOfLocalParties = -1;
    /**
     * Count of exchanges seen by the previous iteration. Like the community count just before it,
     * -1 marks that no scan has happened yet, so the first iteration never reports a change.
     */
    private int lastNumberOfExchangePoints = -1;

    // minimum number of counts required in order not to get an error message
    private int minNumberOfLocalParties;
    /**
     * Both thresholds come from -minCommunities and -minExchanges and default to 0. Since a
     * collection size is never negative, the below-minimum error can only appear when the option
     * is given.
     */
    private int minNumberOfExchangePoints;

    // iteration messages
    private String iterationStartedMessage;
    /**
     * The start and finish banners are kept in fields so sendEmail can frame the mail body with
     * them. iterationMessages collects every report and summary line of the current iteration,
     * each one ending in CRLF.
     */
    private String iterationFinishedMessage;
    private String iterationMessages;
    /**
     * Body text of the last e-mail that was actually sent; shouldSendEmail skips a mail whose text
     * equals it. sendEmail updates it only after a successful send, so a failed send is tried
     * again in the next iteration.
     */
    private String lastEmailMessages = "";
    /**
     * Per-iteration tallies, incremented by the report methods and reset by run at the start of
     * each iteration; shouldSendEmail bases its decision on them.
     */
    private int iterationInfoCount;
    private int iterationWarningCount;
    private int iterationErrorCount;

    // notification options
    private List<InternetAddress> emailAddresses = new ArrayList<InternetAddress>();
    /**
     * Only one of the four level flags is true at a time, because -emailLevel clears them all
     * before setting one. Without that option only errors trigger mail. The recipients in
     * emailAddresses come from repeated -emailTo options.
     */
    private boolean emailLevelAll;
    private boolean emailLevelInfo;
    private boolean emailLevelWarn;
    private boolean emailLevelError = true;

    // the valid action tree details
    private Collection<ExpectedActionNodes> expectedActionNodeGroups;

    // the valid collaboration tree details;
    private ExpectedCollaborationNodes expectedCollaborationNodes;

    /**
     * Printed by the constructor when parseArgs rejects the arguments; -emailTo may repeat, and
     * each occurrence adds one recipient.
     */
    private static final String USAGE = "TreeScan\n"
        + "[-license|-l < file>]\n"
        + "[-iterations|-i <integer>]\n"
        + "[-sleep|-s <seconds>]\n"
        + "[-emailTo|-et <address>]...\n"
        + "[-emailLevel|-el error|warn|info|all]\n"
        + "[-minCommunities|-mc <integer>]\n"
        + "[-minExchanges|-me <integer>]";

    /**
     * Shown at start-up when recipients were given but no SMTP server is defined. sendEmail also
     * shows it each time it finds no server, and no mail goes out in that case.
     */
    private static final String NO_SMTP_SERVER = "E-mail notification "
        + "has been requested, but no global SMTP server has been "
        + "configured.\nNo e-mail notifications will be sent until a global "
        + "SMTP server is configured.";

    /**
     * Long network name from GINetUtil, used for the sender address, the mail subject and the SMTP
     * local host name. emailFrom stays null when that sender address cannot be parsed.
     */
    private String networkName;
    private InternetAddress emailFrom;

    // action tree node names
    private static final String NODE_CSOS2 = "Csos2";
    /**
     * Node names shared by the expected CSOS layout and the community lookup.
     * CsosDuplicateOrderCheck is both an expected node and one of the places whose numeric
     * children are collected as community identifiers.
     */
    private static final String NODE_IS_CSOS_PURCHASE_ORDER = "IsCsosPurchaseOrder";
    private static final String NODE_SET_PARTY_IDS = "SetPartyIds";
    private static final String NODE_IS_SIGNED_ORDER = "IsSignedOrder";
    private static final String NODE_IS_PENDING_ORDER = "IsPendingOrder";
    private static final String NODE_SIGNED_ORDER = "SignedOrder";
    private static final String NODE_CSOS_DUPLICATE_ORDER_CHECK = "CsosDuplicateOrderCheck";
    private static final String NODE_PENDING_ORDER = "PendingOrder";

    /**
     * Line terminator for the e-mail body built from iterationMessages.
     */
    private static final String CRLF = "\r\n";

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.TreeScan");

    /**
     * Any Throwable escaping construction or run is logged and printed. The process then exits
     * with status 0 in every case, so the exit code does not tell success from failure.
     */
    public static void main(String[] args)
    {
        try
        {
            (new TreeScan(args)).run();
        }
        catch (Throwable t)
        {
            String msg = "Caught unexpected exception";
            logger.warn(msg, t);
            System.out.println(msg + ": " + t);
        }
        System.exit(0);
    }

    /**
     * Invalid arguments end the process right after the usage text, before any initialization. The
     * SMTP check runs after initialize and only reports the problem; scanning still proceeds.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
    private TreeScan(String[] args)
    {
        if (!parseArgs(args))
        {
            System.out.println("Usage: " + USAGE);
            System.exit(0);
        }

        initialize();

        if (!emailAddresses.isEmpty() && ServerDefinitionManager.getList(SmtpServerDefinition.class).isEmpty())
        {
            System.err.println(NO_SMTP_SERVER);
            logger.error(NO_SMTP_SERVER);
        }
    }

    /**
     * Walks the arguments once, and each recognised option consumes the next argument as its value
     * by advancing i. Returns false, which leads to the usage message, for an unknown option, a
     * missing value, a non-integer or an out-of-range number. An unparseable e-mail address is
     * only logged and dropped. Repeated options let later values override earlier ones, except
     * -emailTo, which accumulates. Example: -i 3 -s 10 gives three iterations ten seconds apart.
     */
    private boolean parseArgs(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            if ("-license".equalsIgnoreCase(args[i])
                || "-l".equalsIgnoreCase(args[i]))
            {
                // Skip to the option's value; a flag at the end of the argument list has no value
                // and is rejected.
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                licenseFile = args[i];
            }
            else if ("-iterations".equalsIgnoreCase(args[i])
                || "-i".equalsIgnoreCase(args[i]))
            {
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                try
                {
                    iterations = Integer.parseInt(args[i]);
                    // Zero is allowed here and means run indefinitely.
                    if (iterations < 0)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if ("-sleep".equalsIgnoreCase(args[i])
                || "-s".equalsIgnoreCase(args[i]))
            {
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                try
                {
                    sleepTime = Integer.parseInt(args[i]);
                    // Zero is refused, so iterations never follow each other without a pause.
                    if (sleepTime <= 0)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if ("-minCommunities".equalsIgnoreCase(args[i])
                || "-mc".equalsIgnoreCase(args[i]))
            {
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                try
                {
                    minNumberOfLocalParties = Integer.parseInt(args[i]);
                    if (minNumberOfLocalParties < 0)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if ("-minExchanges".equalsIgnoreCase(args[i])
                || "-me".equalsIgnoreCase(args[i]))
            {
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                try
                {
                    minNumberOfExchangePoints = Integer.parseInt(args[i]);
                    if (minNumberOfExchangePoints < 0)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if ("-emailTo".equalsIgnoreCase(args[i])
                || "-et".equalsIgnoreCase(args[i]))
            {
                i++;
                if (i >= args.length)
                {
                    return false;
                }
                try
                {
                    emailAddresses.add(new InternetAddress(args[i]));
                }
                catch (AddressException e)
                {
                    // A bad address does not stop parsing; the remaining recipients are still
                    // used.
                    String msg = "Unable to send e-mail to "
                        + args[i] + ", address will be ignored";
                    System.err.println(msg + ": " + e);
                    logger.error(msg, e);
                }
            }
            else if ("-emailLevel".equalsIgnoreCase(args[i])
                || "-el".equalsIgnoreCase(args[i]))
            {
                // All level flags are cleared before the value is read, so the last -emailLevel
                // given decides alone. The clearing happens even when the value is missing, but
                // parseArgs then returns false anyway.
                emailLevelError = false;
                emailLevelWarn = false;
                emailLevelInfo = false;
                emailLevelAll = false;

                i++;
                if (i >= args.length)
                {
                    return false;
                }

                // Level names are matched without regard to case; any other word rejects the whole
                // command line.
                if ("all".equalsIgnoreCase(args[i]))
                {
                    emailLevelAll = true;
                }
                else if ("info".equalsIgnoreCase(args[i]))
                {
                    emailLevelInfo = true;
                }
                else if ("warn".equalsIgnoreCase(args[i]))
                {
                    emailLevelWarn = true;
                }
                else if ("error".equalsIgnoreCase(args[i]))
                {
                    emailLevelError = true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets up shared services in order: file registry, license manager, tree managers, entity
     * manager, network name and sender address, and finally the expected-node models. Registry,
     * license and address failures are reported and tolerated, so the scan can still run with less
     * information. The expected-node builders come last because both ask the license manager which
     * groups and protocols are licensed.
     */
    private void initialize()
    {
        FileRegistry registry = FileRegistry.getInstance();
        try
        {
            registry.initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        }
        catch (FileRegistry.InitializationException e)
        {
            String msg = "Unable to initialize file registry";
            System.err.println(msg + ": " + e);
            logger.error(msg, e);
        }

        try
        {
            // licenseMgr is assigned before initialize is called, so a LicenseException from
            // initialize still leaves the instance in place for later license queries.
            licenseMgr = LicenseManager.getInstance();
            licenseMgr.initialize(licenseFile);
        }
        catch (LicenseException e)
        {
            String msg = "Unable to initialize license manager, "
                + "no license information will be available";
            System.err.println(msg + ": " + e);
            logger.warn(msg, e);
        }

        actionManager = ActionManager.getInstance();
        collaborationManager = CollaborationManager.getInstance();

        // The same entity manager serves every iteration, which is why the tree loaders evict it
        // before reading.
        entityManager = PersistenceUtil.currentEntityManager();

        networkName = GINetUtil.getInstance().getLongNetworkName();
        try
        {
            // The sender address is treeScan@ followed by the network name.
            emailFrom = new InternetAddress("treeScan@" + networkName);
        }
        catch (AddressException e)
        {
            String msg = "Unable to set from address to treeScan@"
                + networkName + ", e-mails will be sent without a From header";
            System.err.println(msg + ": " + e);
            logger.error(msg, e);
        }

        initializeExpectedActionNodes();
        initializeExpectedCollaborationNodes();
    }

    /**
     * Run the configured number of iterations; zero iterations means run forever.
     */
    private void run()
    {
        // With iterations equal to 0 the condition stays true forever; otherwise iteration counts
        // from 1 to iterations. Example: -i 3 gives iterations 1, 2 and 3, with two sleeps between
        // them.
        for (int iteration = 1;
             iterations == 0 || iteration <= iterations;
             iteration++)
        {
            // There is no wait before the first scan. An interrupt during the sleep just ends the
            // wait early, and the next iteration starts.
            if (iteration != 1)
            {
                try
                {
                    Thread.sleep(sleepTime * 1000);
                }
                catch (InterruptedException e)
                {
                }
            }

            // Counters and message text must be cleared here, before scanTrees, because the report
            // methods add to them and shouldSendEmail and sendEmail read them at the end of this
            // iteration.
            iterationInfoCount = 0;
            iterationWarningCount = 0;
            iterationErrorCount = 0;
            iterationMessages = "";

            iterationStartedMessage =
                ">>>>> Iteration " + iteration + " started "
                    + (new Date()).toString() + " >>>>>";
            System.out.println();
            System.out.println(iterationStartedMessage);
            if (logger.isInfoEnabled())
            {
                logger.info(iterationStartedMessage);
            }

            scanTrees();

            // The three summary lines are appended to iterationMessages too. The mail body
            // therefore includes the counts, and a change in any count alone makes the text differ
            // from lastEmailMessages.
            String msg = "    Infos: " + iterationInfoCount;
            System.out.println(msg);
            if (logger.isInfoEnabled())
            {
                logger.info(msg);
            }
            appendIterationMessage(msg);

            msg = " Warnings: " + iterationWarningCount;
            System.out.println(msg);
            if (logger.isInfoEnabled())
            {
                logger.info(msg);
            }
            appendIterationMessage(msg);

            msg = "   Errors: " + iterationErrorCount;
            System.out.println(msg);
            if (logger.isInfoEnabled())
            {
                logger.info(msg);
            }
            appendIterationMessage(msg);

            iterationFinishedMessage =
                "<<<<< Iteration " + iteration + " finished "
                    + (new Date()).toString() + " <<<<<";
            System.out.println(iterationFinishedMessage);
            if (logger.isInfoEnabled())
            {
                logger.info(iterationFinishedMessage);
            }

            // Decided after the finish banner is built, since sendEmail puts both banners around
            // the collected text.
            if (shouldSendEmail())
            {
                sendEmail();
            }
        }
    }

    /**
     * Runs one full check. It verifies that each tree has exactly one root, loads both trees
     * fresh, and derives the community and exchange sets. It then checks the sizes of those sets
     * against thresholds and against the last iteration, and finishes with the structural scans.
     * The sets found here serve as the reference that every location is compared with later.
     */
    private void scanTrees()
    {
        // A missing or duplicated root is reported but does not stop the scan; the trees are still
        // fetched through the managers below.
        checkRootNodes(ActionManager.getInstance(), "action tree");
        checkRootNodes(CollaborationManager.getInstance(), "collaboration tree");

        ActionNode actionTree = getActionTree();
        CollaborationNode collaborationTree = getCollaborationTree();

        // Communities are the union of numeric child names from four places in both trees, so a
        // community present in any one of them counts.
        Collection<String> localParties = findLocalParties(actionTree,
                                                           collaborationTree);

        // The threshold, emptiness and change checks can all fire together. Example: with -mc 3
        // and no communities found, one error and one warning are reported. If the previous
        // iteration saw 2, an info about the change from 2 to 0 is added as well.
        if (localParties.size() < minNumberOfLocalParties)
        {
            reportError("Number of communities (" + localParties.size()
                + ") is less than minimum threshold ("
                + minNumberOfLocalParties + ")");
        }

        if (localParties.isEmpty())
        {
            reportWarning("Did not find any communities in action or collaboration tree");
        }

        if (lastNumberOfLocalParties != -1
            && lastNumberOfLocalParties != localParties.size())
        {
            reportInfo("Number of communities changed from " +
                lastNumberOfLocalParties + " to " + localParties.size());
        }
        // Stored after the comparison, so the next iteration compares against this one.
        lastNumberOfLocalParties = localParties.size();

        // Exchanges are taken only from the numeric children of the action tree's SenderReceiver
        // node.
        Collection<String> exchangePoints = findExchangePoints(actionTree);

        if (exchangePoints.size() < minNumberOfExchangePoints)
        {
            reportError("Number of exchanges (" + exchangePoints.size()
                + ") is less than minimum threshold ("
                + minNumberOfExchangePoints + ")");
        }

        if (exchangePoints.isEmpty())
        {
            reportWarning("Did not find any exchanges in action or collaboration tree");
        }

        if (lastNumberOfExchangePoints != -1
            && lastNumberOfExchangePoints != exchangePoints.size())
        {
            reportInfo("Number of exchanges changed from " +
                lastNumberOfExchangePoints + " to " + exchangePoints.size());
        }
        lastNumberOfExchangePoints = exchangePoints.size();

        // Both scans report per-location differences from the sets found above.
        scanActionTree(actionTree, localParties, exchangePoints);
        scanCollaborationTree(collaborationTree, localParties);
    }

    /**
     * Runs the manager's root-node query through the shared entity manager and requires exactly
     * one result. A failing query is reported as an error and ends the check. Zero roots gives one
     * error, and several roots give one error listing all their names separated by commas.
     */
    @SuppressWarnings("unchecked")
    private void checkRootNodes(DecisionTreeManager manager, String treeType)
    {
        LegacyQuery query = manager.getRootNodeQuery(entityManager);
        List results;
        try
        {
            results = query.execute();
        }
        catch (Exception e)
        {
            reportError("Unable to query for root nodes in "
                + treeType + ": " + e);
            return;
        }

        if (results.size() < 1)
        {
            reportError("No root node found for " + treeType);
        }
        else if (results.size() > 1)
        {
            StringBuilder nodeNames = new StringBuilder();
            for (Object node : results)
            {
                if (nodeNames.length() > 0)
                {
                    nodeNames.append(", ");
                }
                // Each result is cast to DecisionNode to read its name for the message.
                nodeNames.append(((DecisionNode) node).getName());
            }
            reportError("More than one root node found for "
                + treeType + ": " + nodeNames);
        }
    }

    /**
     * Collects numeric child names from four nodes: the CSOS duplicate-order check and
     * MessageValidation in the action tree, and MdnProcessing and NormalMessageProcessing in the
     * collaboration tree. A HashSet removes duplicates, so a community listed in all four places
     * is counted once. A missing node contributes nothing, because findNumericChildren accepts
     * null. The CSOS node is looked up with findFirstNode, while the others use findFirstChild on
     * the root.
     */
    private Collection<String> findLocalParties(ActionNode actionTree,
                                                CollaborationNode collaborationTree)
    {
        HashSet<String> localParties = new HashSet<String>();

        localParties.addAll(findNumericChildren(
            actionTree.findFirstNode(NODE_CSOS_DUPLICATE_ORDER_CHECK)));
        localParties.addAll(findNumericChildren(
            actionTree.findFirstChild("MessageValidation")));

        localParties.addAll(findNumericChildren(
            collaborationTree.findFirstChild("MdnProcessing")));
        localParties.addAll(findNumericChildren(
            collaborationTree.findFirstChild("NormalMessageProcessing")));

        if (logger.isDebugEnabled())
        {
            logger.debug("Found " + localParties.size() +
                " communities: " + localParties);
        }

        return localParties;
    }

    /**
     * Same idea as findLocalParties with a single source: the numeric children of SenderReceiver
     * in the action tree.
     */
    private Collection<String> findExchangePoints(ActionNode actionTree)
    {
        HashSet<String> exchangePoints = new HashSet<String>();

        exchangePoints.addAll(findNumericChildren(
            actionTree.findFirstChild("SenderReceiver")));

        if (logger.isDebugEnabled())
        {
            logger.debug("Found " + exchangePoints.size()
                + " exchanges: " + exchangePoints);
        }

        return exchangePoints;
    }

    /**
     * Return the names of the children of a node that are numeric;
     * an empty list if the node is null.
     */
    private List<String> findNumericChildren(DecisionNode node)
    {
        List<String> children = new ArrayList<String>();

        if (node != null)
        {
            // Only direct children are examined, and non-numeric names such as ToFromXML are
            // skipped. Because a List is returned, two children with the same numeric name both
            // appear.
            for (DecisionNode child : node.getChildNodes())
            {
                if (isNumeric(child.getName()))
                {
                    children.add(child.getName());
                }
            }
        }

        return children;
    }

    /**
     * Checks the action tree root itself, which must be named root and carry neither selection
     * criteria nor actions. It then checks each expected group under the root. Finally it compares
     * the community and exchange lists against the sets from scanTrees. The elapsed time is logged
     * only at info level.
     */
    private void scanActionTree(ActionNode root,
                                Collection<String> localParties,
                                Collection<String> exchangePoints)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Start scan of action tree");
        }

        ElapsedTime et = new ElapsedTime();

        if (logger.isDebugEnabled())
        {
            logger.debug("Action tree has "
                + root.getChildNodeCount() + " children");
        }

        if (!"root".equals(root.getName()))
        {
            reportError("Action tree root node is named \""
                + root.getName() + "\" instead of \"root\"");
        }

        if (root.getSelectionCriteria() != null)
        {
            reportError("Action tree root node has unexpected selection criteria");
        }

        if (root.getActionCount() != 0)
        {
            reportError("Action tree root node has "
                + root.getActionCount() + " unexpected actions");
        }

        // Groups are checked independently. The CSOS group is required only when CSOS is licensed,
        // so an unlicensed system without CSOS nodes produces no error for it.
        for (ExpectedActionNodes expectedActionNodes :
                expectedActionNodeGroups)
        {
            scanActionNodes(root, root.getName(), expectedActionNodes);
        }

        scanActionTreeLocalParties(root, localParties);
        scanActionTreeExchangePoints(root, exchangePoints);

        if (logger.isInfoEnabled())
        {
            logger.info("Finish scan of action tree; elapsed time: " + et);
        }
    }

    private void scanCollaborationTree(CollaborationNode root,
                                       Collection<String> localParties)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Start scan of collaboration tree");
        }

        ElapsedTime et = new ElapsedTime();

        if (logger.isDebugEnabled())
        {
            logger.debug("Collaboration tree has "
                + root.getChildNodeCount() + " children");
        }

        if (!"root".equals(root.getName()))
        {
            reportError("Collaboration tree root node is named \""
                + root.getName() + "\" instead of \"root\"");
        }

        if (root.getSelectionCriteria() != null)
        {
            reportError("Collaboration tree root node has unexpected selection criteria");
        }

        if (root.getBuildingBlockCount() != 0)
        {
            reportError("Collaboration tree root node has "
                + root.getBuildingBlockCount() + " unexpected building blocks");
        }

        scanCollaborationNodes(root, root.getName(), expectedCollaborationNodes);
        scanCollaborationTreeLocalParties(root, localParties);

        if (logger.isInfoEnabled())
        {
            logger.info("Finish scan of collaboration tree: elapsed time = " + et);
        }
    }

    /**
     * Checks one group of expected nodes among root's children, recursing into child groups. It
     * first tests whether any node of the group exists: if none does, a required group yields a
     * single error and an optional one is skipped silently. Once any node exists, every listed
     * node becomes mandatory. Example: in the CSOS group, a tree with Csos2 present is fully
     * checked whatever the licence. Children not named in the group are never reported.
     */
    private void scanActionNodes(ActionNode root,
                                 String rootName,
                                 ExpectedActionNodes expectedNodes)
    {
        boolean foundAny = false;

        for (ExpectedActionNode expectedNode : expectedNodes.nodes)
        {
            if (root.findFirstChild(expectedNode.name) != null)
            {
                foundAny = true;
                break;
            }
        }

        if (!foundAny)
        {
            if (expectedNodes.required)
            {
                reportError("Did not find any of the required "
                    + expectedNodes.name + " nodes under the "
                    + rootName + " node in the action tree");
            }
            return;
        }

        // Lookups are by name, so the order of nodes in the tree is not checked, and only the
        // first child with a given name is examined.
        for (ExpectedActionNode expectedNode : expectedNodes.nodes)
        {
            ActionNode node = (ActionNode) root.findFirstChild(expectedNode.name);
            if (node == null)
            {
                reportError("Did not find required "
                    + rootName + "/" + expectedNode.name
                    + " node in the action tree");
                continue;
            }

            // != binds tighter than ^, so this is criteria XOR (criteria present). It reports when
            // criteria are expected but absent, or present but not expected.
            if (expectedNode.criteria ^ node.getSelectionCriteria() != null)
            {
                reportError((expectedNode.criteria ? "Did not find expected"
                                                   : "Found unexpected")
                    + " selection criteria in "
                    + rootName + "/" + expectedNode.name
                    + " node in the action tree");
            }

            // Actions are compared by fully qualified class name in both directions. A node listed
            // with no action names gets an empty varargs array, so it must have no actions at all.
            List<String> expectedActions =
                Collections.emptyList();
            if (expectedNode.actions != null)
            {
                expectedActions = Arrays.asList(expectedNode.actions);
            }

            List<String> foundActions =
                new ArrayList<String>();
            // foundActions is a List, so an action class attached twice passes both checks without
            // a duplicate report.
            for (Action action : node.getActions())
            {
                foundActions.add(action.getClass().getName());
            }

            for (String expectedAction : expectedActions)
            {
                if (!foundActions.contains(expectedAction))
                {
                    reportError(rootName + "/" + expectedNode.name
                        + " node in the action tree does not contain expected action: "
                        + expectedAction);
                }
            }

            for (String foundAction : foundActions)
            {
                if (!expectedActions.contains(foundAction))
                {
                    reportError(rootName + "/" + expectedNode.name
                        + " node in the action tree contains unexpected action: "
                        + foundAction);
                }
            }

            // The path used in messages grows by node name, for example
            // root/CustomMetadataNodes/AssignProductionFilename.
            if (expectedNode.children != null)
            {
                scanActionNodes(node, rootName + "/" + node.getName(), expectedNode.children);
            }
        }
    }

    /**
     * Mirrors scanActionNodes for the collaboration tree: the same any-found gate, the same
     * mandatory-once-found rule, the same criteria XOR check and the same recursion. Instead of
     * actions it checks building blocks, looked up by type name in the node's building-block map.
     */
    private void scanCollaborationNodes(CollaborationNode root,
                                        String rootName,
                                        ExpectedCollaborationNodes expectedNodes)
    {
        boolean foundAny = false;

        for (ExpectedCollaborationNode expectedNode : expectedNodes.nodes)
        {
            if (root.findFirstChild(expectedNode.name) != null)
            {
                foundAny = true;
                break;
            }
        }

        if (!foundAny)
        {
            if (expectedNodes.required)
            {
                reportError("Did not find any of the required "
                    + expectedNodes.name + " nodes under the "
                    + rootName + " node in the collaboration tree");
            }
            return;
        }

        for (ExpectedCollaborationNode expectedNode : expectedNodes.nodes)
        {
            CollaborationNode node = (CollaborationNode)
                root.findFirstChild(expectedNode.name);
            if (node == null)
            {
                reportError("Did not find required "
                    + rootName + "/" + expectedNode.name
                    + " node in the collaboration tree");
                continue;
            }

            if (expectedNode.criteria ^ node.getSelectionCriteria() != null)
            {
                reportError((expectedNode.criteria ? "Did not find expected"
                                                   : "Found unexpected")
                    + " selection criteria in "
                    + rootName + "/" + expectedNode.name
                    + " node in the collaboration tree");
            }

            // Building-block checks are skipped only for a null array. A node built with no blocks
            // has an empty array, so it runs the loop below with nothing to check.
            if (expectedNode.buildingBlocks == null)
            {
                continue;
            }

            Map<String, Object> buildingBlocks = node.getBuildingBlocks();

            for (ExpectedBuildingBlock expectedBuildingBlock :
                    expectedNode.buildingBlocks)
            {
                // How a block is checked depends on its key collection. Null or empty keys mean
                // any non-map value, one key means a BusinessProtocol of that type, and two or
                // more keys mean a map holding every key. Example: with AS2 and PGP licensed,
                // NormalMessageProcessing's BusinessProtocol block must be a map containing both
                // AS2 and PGP. With only AS2 licensed, it must be a single AS2 protocol.
                Object buildingBlock = buildingBlocks.get(
                    expectedBuildingBlock.type);
                if (buildingBlock == null)
                {
                    reportError(rootName + "/" + node.getName()
                        + " node in the collaboration tree does not contain expected building block: "
                        + expectedBuildingBlock.type);
                }
                else if (expectedBuildingBlock.keys == null
                    || expectedBuildingBlock.keys.isEmpty())
                {
                    // A map where no keys were expected is only a warning, not an error.
                    if (buildingBlock instanceof Map<?, ?>)
                    {
                        reportWarning("Building block " + expectedBuildingBlock.type
                            + " in " + rootName + "/" + node.getName()
                            + " node in the collaboration tree is an unexpected map");
                    }
                }
                else if (expectedBuildingBlock.keys.size() == 1)
                {
                    // The single-key case casts straight to BusinessProtocol and compares its
                    // getType with the one expected name.
                    BusinessProtocol bp = (BusinessProtocol) buildingBlock;
                    String expectedType = expectedBuildingBlock.keys.iterator().next();
                    if (!expectedType.equals(bp.getType()))
                    {
                        reportError("Building block " + expectedBuildingBlock.type
                            + " in " + rootName + "/" + node.getName()
                            + " node in the collaboration tree is of the wrong type: expected "
                            + expectedType + ", got " + bp.getType());
                    }
                }
                else if (!(buildingBlock instanceof Map<?, ?>))
                {
                    reportError("Building block " + expectedBuildingBlock.type
                        + " in " + rootName + "/" + node.getName()
                        + " node in the collaboration tree is expected to be a map");
                }
                else
                {
                    Map<String, Object> bbMap =
                        (Map<String, Object>) buildingBlock;
                    // Only missing keys are reported; extra keys in the map are accepted.
                    for (String bbKey : expectedBuildingBlock.keys)
                    {
                        if (!bbMap.containsKey(bbKey))
                        {
                            reportError("Building block " + expectedBuildingBlock.type
                                + " in " + rootName + "/" + node.getName()
                                + " node in the collaboration tree"
                                + " does not contain expected key: " + bbKey);
                        }
                    }
                }
            }

            if (expectedNode.children != null)
            {
                scanCollaborationNodes(node, rootName + "/" + node.getName(), 
                                       expectedNode.children);
            }
        }
    }

    /**
     * Compares the community set with the numeric children of the CSOS duplicate-order check, when
     * that node exists, and of MessageValidation. MessageValidation is compared even when it is
     * absent; it then yields an empty list, so every community is reported missing there.
     */
    private void scanActionTreeLocalParties(ActionNode root,
                                            Collection<String> expectedLocalParties)
    {
        DecisionNode node = root.findFirstNode(NODE_CSOS_DUPLICATE_ORDER_CHECK);
        if (node != null)
        {
            compareLocalParties(NODE_CSOS_DUPLICATE_ORDER_CHECK
                + " in action tree", expectedLocalParties, findNumericChildren(node));
        }

        compareLocalParties("MessageValidation in action tree", expectedLocalParties,
                            findNumericChildren(root.findFirstChild("MessageValidation")));
    }

    /**
     * Same comparison for MdnProcessing and NormalMessageProcessing in the collaboration tree; an
     * absent node likewise reports every community as missing.
     */
    private void scanCollaborationTreeLocalParties(CollaborationNode root,
                                                   Collection<String> expectedLocalParties)
    {
        compareLocalParties("MdnProcessing in collaboration tree", expectedLocalParties,
                            findNumericChildren(root.findFirstChild("MdnProcessing")));

        compareLocalParties("NormalMessageProcessing in collaboration tree", expectedLocalParties,
                            findNumericChildren(root.findFirstChild("NormalMessageProcessing")));
    }

    /**
     * Compares SenderReceiver's numeric children with the exchange set. It then requires each
     * numeric child to have sender and receiver children, reporting each missing one as a warning
     * rather than an error.
     */
    private void scanActionTreeExchangePoints(ActionNode root,
                                              Collection<String> expectedExchangePoints)
    {
        DecisionNode node = root.findFirstChild("SenderReceiver");

        compareExchangePoints("SenderReceiver in action tree",
                              expectedExchangePoints, findNumericChildren(node));

        if (node == null)
        {
            return;
        }

        for (DecisionNode child : node.getChildNodes())
        {
            if (isNumeric(child.getName()))
            {
                DecisionNode grandchild = child.findFirstChild("sender");
                if (grandchild == null)
                {
                    reportWarning(root + "/" + "SenderReceiver"
                        + "/" + child.getName()
                        + " node in action tree does not contain expected child: sender");
                }

                grandchild = child.findFirstChild("receiver");
                if (grandchild == null)
                {
                    reportWarning(root + "/" + "SenderReceiver"
                        + "/" + child.getName()
                        + " node in action tree does not contain expected child: receiver");
                }
            }
        }
    }

    /**
     * Computes a two-way set difference. Every expected party missing from this location is an
     * error, and every party found here but not expected is also an error. Example: expected {100,
     * 200} and found [100, 300] give one error for the missing 200 and one for the unexpected 300.
     */
    private void compareLocalParties(String location,
                                     Collection<String> expectedParties,
                                     Collection<String> foundParties)
    {
        for (String expectedParty : expectedParties)
        {
            if (!foundParties.contains(expectedParty))
            {
                reportError(location +
                    " does not contain expected local party: " + expectedParty);
            }
        }

        for (String foundParty : foundParties)
        {
            if (!expectedParties.contains(foundParty))
            {
                reportError(location + " contains unexpected community: "
                    + foundParty);
            }
        }
    }

    /**
     * Same two-way difference, applied to exchanges.
     */
    private void compareExchangePoints(String location,
                                       Collection<String> expectedExchangePoints,
                                       Collection<String> foundExchangePoints)
    {
        for (String expectedExchangePoint : expectedExchangePoints)
        {
            if (!foundExchangePoints.contains(expectedExchangePoint))
            {
                reportError(location + " does not contain expected exchange: "
                    + expectedExchangePoint);
            }
        }

        for (String foundExchangePoint : foundExchangePoints)
        {
            if (!expectedExchangePoints.contains(foundExchangePoint))
            {
                reportError(location + " contains unexpected exchange: "
                    + foundExchangePoint);
            }
        }
    }

    /**
     * Reloads the action tree from the database on every call, then evicts the entity manager and
     * the level-2 cache before reading the tree. The scan therefore sees rules changed since the
     * previous iteration. Only the final read is timed.
     */
    private ActionNode getActionTree()
    {
        // Assume that the tree changed since the last iteration
        // and refresh from the database.
        actionManager.getActionTreeFromDB();

        // need to evict everything from the persistence cache so that any
        // new rules take effect
        PersistenceUtil.evictAll(entityManager);
        CacheManager.clearAllLevel2Cache();

        ElapsedTime et = new ElapsedTime();
        ActionNode root = actionManager.getActionTree();
        if (logger.isDebugEnabled())
        {
            logger.debug("Time to get action tree: " + et);
        }

        return root;
    }

    /**
     * Refreshes the collaboration manager and clears both persistence caches before reading the
     * tree, the same order as getActionTree; only getCollaborationTree is timed.
     */
    private CollaborationNode getCollaborationTree()
    {
        // need to evict everything from the persistence cache so that any
        // new rules take effect
        collaborationManager.refresh();
        PersistenceUtil.evictAll(entityManager);
        CacheManager.clearAllLevel2Cache();

        ElapsedTime et = new ElapsedTime();
        CollaborationNode root = collaborationManager.getCollaborationTree();
        if (logger.isDebugEnabled())
        {
            logger.debug("Time to get collaboration tree = " + et);
        }

        return root;
    }

    /**
     * Each report method prints the message, logs it, appends it to the iteration text with a
     * level prefix and bumps its counter. Infos are logged only when info logging is enabled, but
     * they are always counted and mailed.
     */
    private void reportInfo(String msg)
    {
        System.out.println("\tInfo: " + msg);
        if (logger.isInfoEnabled())
        {
            logger.info(msg);
        }
        appendIterationMessage("\tInfo: " + msg);
        iterationInfoCount++;
    }

    private void reportWarning(String msg)
    {
        System.out.println("\tWarning: " + msg);
        logger.warn(msg);
        appendIterationMessage("\tWarning: " + msg);
        iterationWarningCount++;
    }

    private void reportError(String msg)
    {
        System.out.println("\tError: " + msg);
        logger.error(msg);
        appendIterationMessage("\tError: " + msg);
        iterationErrorCount++;
    }

    /**
     * Uses plain string concatenation for each message. The text grows for the whole iteration and
     * is reset in run.
     */
    private void appendIterationMessage(String msg)
    {
        iterationMessages += (msg + CRLF);
    }

    /**
     * Returns true when every character is an ASCII digit from 0 to 9; no sign, space or decimal
     * point is accepted. Example: 0042 is numeric, while 12a and -5 are not. A name with no
     * characters passes, because the loop body never runs.
     */
    private boolean isNumeric(String string)
    {
        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) < '0'
                || '9' < string.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds two groups checked under the action tree root: Default, always required, and CSOS,
     * required only when the license allows CSOS. Each entry names a node, says whether it must
     * carry selection criteria and lists the exact action class names it must hold. Child groups
     * describe nodes one level down. The groups are built only once, here, so licence changes
     * during a run are not picked up.
     */
    private void initializeExpectedActionNodes()
    {
        expectedActionNodeGroups = new LinkedList<ExpectedActionNodes>();

        ExpectedActionNodes nodes = new ExpectedActionNodes("Default", true);

        nodes.nodes.add(new ExpectedActionNode("EmailRequestEater", false,
            EmailRequestEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ConsumedSecurity", false,
            ConsumedMessageSecurityAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("MultipleRecipientHandler", true,
            MultipleRecipientAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ClearContentMimeType", false,
            ClearContentMimeTypeAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("AutoRecognizer", true,
            RecognizeMessageEncodingAction.class.getName()));
        // Entries with no action names, such as Splitters, require the node to have no actions.
        nodes.nodes.add(new ExpectedActionNode("Splitters", false));
        nodes.nodes.add(new ExpectedActionNode("ParseEdiControlId", true,
            ParseEdiAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ParseGenericMetadataDoc", true,
            ParseGenericMetadataDocAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("CheckWaitProcessing", true,
            WaitingProcessingStateAction.class.getName()));
        // SenderReceiver's child group requires only ToFromXML. Its numeric exchange children are
        // not listed, so scanActionNodes does not flag them.
        ExpectedActionNode node = new ExpectedActionNode("SenderReceiver", true);
        nodes.nodes.add(node);
        ExpectedActionNodes childNodes = new ExpectedActionNodes(node.name, true);
        node.children = childNodes;
        childNodes.nodes.add(new ExpectedActionNode("ToFromXML", true));
        nodes.nodes.add(new ExpectedActionNode("PluginActionTree", false));
        nodes.nodes.add(new ExpectedActionNode("SetPartyIdsForCustomMetadataNodes", true,
            SetPartyIdsAction.class.getName()));
        node = new ExpectedActionNode("CustomMetadataNodes", true);
        nodes.nodes.add(node);
        childNodes = new ExpectedActionNodes(node.name, true);
        node.children = childNodes;
        childNodes.nodes.add(new ExpectedActionNode("AssignProductionFilename", true,
            AssignProductionFilenameAction.class.getName()));
        childNodes.nodes.add(new ExpectedActionNode("Custom", true));
        nodes.nodes.add(new ExpectedActionNode("DefaultRoutingIDSetter", false,
            GuaranteeRoutingIdsAction.class.getName()));
        node = new ExpectedActionNode("EdiintCem", true,
            IdentifyEdiintCemMessagesAction.class.getName());
        nodes.nodes.add(node);
        childNodes = new ExpectedActionNodes(node.name, true);
        node.children = childNodes;
        childNodes.nodes.add(new ExpectedActionNode("ProcessInboundCemRequest", true,
            ProcessInboundCemRequestAction.class.getName()));
        childNodes.nodes.add(new ExpectedActionNode("ProcessInboundCemResponse", true,
            ProcessInboundCemResponseAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("PeerMessage", true,
            PeerMessageAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("WebTraderRouter", false,
            WebTraderRoutingAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("MDNEater", false,
            EdiintMdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("EbicsMdnEater", false,
            EbicsMdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("PesitMdnEater", false,
            PesitMdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("X400MdnEater", false,
            X400MdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("Oftp1_3MdnEater", false,
            Oftp1_3MdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("Oftp2MdnEater", false,
            Oftp2MdnEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("CustomActionNodes", true));
        nodes.nodes.add(new ExpectedActionNode("IgnoredEater", false,
            IgnoredMessageEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("MessageRerouting", true,
            RerouteAction.class.getName()));
        node = new ExpectedActionNode("MessageValidation", true);
        nodes.nodes.add(node);
        childNodes = new ExpectedActionNodes(node.name, true);
        node.children = childNodes;
        childNodes.nodes.add(new ExpectedActionNode("PartyIdResolution", false,
            ValidatePartyIdsAction.class.getName()));
        childNodes.nodes.add(new ExpectedActionNode("BlockWatch", false,
            BlockWatchAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("Te2TxIntegration", false));
        nodes.nodes.add(new ExpectedActionNode("MessagePurge", false));
        nodes.nodes.add(new ExpectedActionNode("ChildPayloadEater", true,
            ChildPayloadEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("RejectedMessageEater", true,
            MessageEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ParserEbxmlMsgMetadataDoc", true,
            ParseEbxmlMsgMetadataDocAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ParserWSMsgMetadataDoc", true,
            ParseWSMsgMetadataDocAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("SoapFaultEater", false,
            SoapFaultEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("EbxmlMshSignalEater", false,
            EbxmlMshSignalEater.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ParseRnifMetadataDoc", true,
            ParseRosettaNetMetadataDocAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("ParseRnifServiceContent", true,
            ParseRosettaNetServiceContentAction.class.getName()));
        nodes.nodes.add(new ExpectedActionNode("RosettaNetSignalEater", false,
            RosettaNetSignalEater.class.getName()));

        expectedActionNodeGroups.add(nodes);

        // Whether this group is required comes from the license; if it is not required and no
        // Csos2 node exists, the group is skipped silently.
        nodes = new ExpectedActionNodes("CSOS", LicenseManager.getInstance().isCsosLicensed());

        // The CSOS action classes are given as name strings rather than class references; they are
        // still compared with getClass().getName().
        node = new ExpectedActionNode(NODE_CSOS2, false,
            "com.elronor.csos.actions.IdentifyCsosOrdersAction",
            "com.elronor.csos.actions.IdentifyCsosRelatedAction");
        nodes.nodes.add(node);
        childNodes = new ExpectedActionNodes(node.name, true);
        // The layout is Csos2/IsCsosPurchaseOrder followed by six nodes. CsosDuplicateOrderCheck
        // among them has no criteria and no actions, and its numeric children are read as
        // communities.
        ExpectedActionNode purchaseOrderNode =
            new ExpectedActionNode(NODE_IS_CSOS_PURCHASE_ORDER, true);
        node.children = childNodes;
        childNodes.nodes.add(purchaseOrderNode);
        ExpectedActionNodes grandchildNodes =
            new ExpectedActionNodes(purchaseOrderNode.name, true);
        purchaseOrderNode.children = grandchildNodes;
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_SET_PARTY_IDS, true,
            ValidatePartyIdsAction.class.getName()));
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_IS_SIGNED_ORDER, true,
            AssignMetadataAction.class.getName()));
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_IS_PENDING_ORDER, true,
            AssignMetadataAction.class.getName()));
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_SIGNED_ORDER, true,
            "com.elronor.csos.actions.SignedOrdersAction"));
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_CSOS_DUPLICATE_ORDER_CHECK,
            false));
        grandchildNodes.nodes.add(new ExpectedActionNode(NODE_PENDING_ORDER, true,
            "com.elronor.csos.actions.PendingOrdersAction"));

        expectedActionNodeGroups.add(nodes);
    }

    /**
     * Create the expected collaboration tree nodes, adding child nodes
     * based on which protocols are licensed.
     */
    private void initializeExpectedCollaborationNodes()
    {
        // nmpBusinessProtocols gathers every licensed protocol for NormalMessageProcessing, while
        // peerBusinessProtocols gathers only AS1, AS2, AS3 and ASx for the peer nodes. The number
        // of names collected decides how scanCollaborationNodes checks those BusinessProtocol
        // blocks.
        Collection<String> nmpBusinessProtocols =
            new ArrayList<String>();
        Collection<String> peerBusinessProtocols =
            new ArrayList<String>();

        ExpectedCollaborationNodes nodes = new ExpectedCollaborationNodes("Default", true);
        expectedCollaborationNodes = nodes;

        // MdnProcessing needs a ReliableMessaging block that is not a map. Its children are one
        // MDN node per licensed protocol, each with a single-type BusinessProtocol block. If no
        // such protocol is licensed, the child group is empty but still required, which produces
        // the did-not-find-any error.
        ExpectedCollaborationNode node = new ExpectedCollaborationNode(
            "MdnProcessing", true,
            new ExpectedBuildingBlock(BuildingBlockType.ReliableMessaging.toString(), null));

        nodes.nodes.add(node);
        ExpectedCollaborationNodes childNodes =
            new ExpectedCollaborationNodes(node.name, true);
        node.children = childNodes;

        if (licenseMgr.isProtocolLicensed("messageProtocolAs1"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "As1Mdns", true, createBPBuildingBlock("AS1")));
            nmpBusinessProtocols.add("AS1");
            peerBusinessProtocols.add("AS1");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolAs2"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "As2Mdns", true, createBPBuildingBlock("AS2")));
            nmpBusinessProtocols.add("AS2");
            peerBusinessProtocols.add("AS2");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolAs3"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "As3Mdns", true, createBPBuildingBlock("AS3")));
            nmpBusinessProtocols.add("AS3");
            peerBusinessProtocols.add("AS3");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolSmime"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "AsxMdns", true, createBPBuildingBlock("ASx")));
            nmpBusinessProtocols.add("ASx");
            peerBusinessProtocols.add("ASx");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolEmail"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "EmailMdns", true, createBPBuildingBlock("Email")));
            nmpBusinessProtocols.add("Email");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolRosettaNet"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "RosettaNet11Signals", true,
                createBPBuildingBlock("RosettaNet_1_1")));
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "RosettaNet20Signals", true,
                createBPBuildingBlock("RosettaNet_2_0")));
            nmpBusinessProtocols.add("RosettaNet_1_1");
            nmpBusinessProtocols.add("RosettaNet_2_0");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolOdetteFTP"))
        {
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "Oftp1_3Mdns", true, createBPBuildingBlock("Oftp_1_3")));
            childNodes.nodes.add(new ExpectedCollaborationNode(
                "Oftp2Mdns", true, createBPBuildingBlock("Oftp_2_0")));
            nmpBusinessProtocols.add("Oftp_1_3");
            nmpBusinessProtocols.add("Oftp_2_0");
        }

        // No MdnProcessing/SynchronyMdn node

        if (licenseMgr.isProtocolLicensed("synchronyTransfer"))
        {
            // PeSIT and the protocols below join only the NormalMessageProcessing list; none of
            // them gets an MdnProcessing child.
            nmpBusinessProtocols.add("PeSIT");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolWebServices"))
        {
            nmpBusinessProtocols.add("webservices");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolX420"))
        {
            nmpBusinessProtocols.add("X420");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolX435"))
        {
            nmpBusinessProtocols.add("X435");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolPGP"))
        {
            nmpBusinessProtocols.add("PGP");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolCXML"))
        {
            nmpBusinessProtocols.add("cXML");
        }

        if (licenseMgr.isProtocolLicensed("messageProtocolEbicsClient"))
        {
            nmpBusinessProtocols.add("EBICS");
        }
        if (licenseMgr.isProtocolLicensed("messageProtocolAs4"))
        {
            nmpBusinessProtocols.add("AS4");
        }

        // Example: with only AS2 licensed, the list is [AS2] and the block must be an AS2
        // BusinessProtocol. With nothing licensed, the list is empty and only the block's presence
        // and non-map form are checked.
        nodes.nodes.add(new ExpectedCollaborationNode(
            "NormalMessageProcessing", true,
            new ExpectedBuildingBlock(BuildingBlockType.ReliableMessaging.toString(), null),
            new ExpectedBuildingBlock(BuildingBlockType.BusinessProtocol.toString(),
                                      nmpBusinessProtocols)));

        // Created without building blocks, so only the node's existence and its lack of selection
        // criteria are checked.
        nodes.nodes.add(new ExpectedCollaborationNode(
            "IntegrationDeliveryRouting", true));

        // PeerMessage itself must not carry criteria. Its two children each need a
        // TransportRetryCount block and a BusinessProtocol block checked against the peer list.
        node = new ExpectedCollaborationNode(
            "PeerMessage", false);
        nodes.nodes.add(node);
        childNodes = new ExpectedCollaborationNodes(node.name, true);
        node.children = childNodes;

        childNodes.nodes.add(new ExpectedCollaborationNode(
            "PeerMessagePing", true,
            new ExpectedBuildingBlock(BuildingBlockType.TransportRetryCount.toString(), null),
            new ExpectedBuildingBlock(BuildingBlockType.BusinessProtocol.toString(),
                                      peerBusinessProtocols)));
        childNodes.nodes.add(new ExpectedCollaborationNode(
            "PeerNetworkTracker", true,
            new ExpectedBuildingBlock(BuildingBlockType.TransportRetryCount.toString(), null),
            new ExpectedBuildingBlock(BuildingBlockType.BusinessProtocol.toString(),
                                      peerBusinessProtocols)));
    }

    /**
     * Create a business protocol building block that is expected to be of
     * the given protocol type.
     */
    ExpectedBuildingBlock createBPBuildingBlock(String bpName)
    {
        // A one-element key list makes scanCollaborationNodes require a BusinessProtocol whose
        // getType equals bpName.
        return new ExpectedBuildingBlock(BuildingBlockType.BusinessProtocol.toString(),
                                         Arrays.asList(new String[]{bpName}));
    }

    /**
     * Contains expected nodes in a collaboration tree.
     */
    static class ExpectedCollaborationNodes
    {
        /**
         * name appears in the did-not-find-any message. required decides whether a group with none
         * of its nodes present is an error or is skipped silently.
         */
        String name;
        boolean required;
        Collection<ExpectedCollaborationNode> nodes;

        ExpectedCollaborationNodes(String name, boolean required)
        {
            this.name = name;
            this.required = required;
            nodes = new LinkedList<ExpectedCollaborationNode>();
        }
    }

    /**
     * Contains details of an expected node in the collaboration tree.
     */
    static class ExpectedCollaborationNode
    {
        /**
         * criteria true means the node must have selection criteria, and false means it must have
         * none. children, when set, is the group scanned beneath this node.
         */
        String name;
        boolean criteria;
        ExpectedBuildingBlock[] buildingBlocks;
        ExpectedCollaborationNodes children;

        ExpectedCollaborationNode(String name, boolean criteria, ExpectedBuildingBlock... buildingBlocks)
        {
            this.name = name;
            this.criteria = criteria;
            this.buildingBlocks = buildingBlocks;
        }
    }

    /**
     * Contains details of an expected building block of a collaboration node.
     */
    static class ExpectedBuildingBlock
    {
        /**
         * type is the key looked up in the node's building-block map. keys selects the kind of
         * check: null or empty, exactly one entry, or several.
         */
        String type;
        Collection<String> keys;

        ExpectedBuildingBlock(String type, Collection<String> keys)
        {
            this.type = type;
            this.keys = keys;
        }
    }

    //
    // Methods for e-mail
    //

    private boolean shouldSendEmail()
    {
        // Mails only when three conditions hold: the text differs from the last mail sent,
        // recipients exist, and the level is met. The levels are all (always), info (any report),
        // warn (any warning or error) and error (any error). Example: level warn with 3 infos and
        // no warnings or errors sends nothing. Repeating exactly the same errors in the next
        // iteration also sends nothing.
        return !iterationMessages.equals(lastEmailMessages)
            && !emailAddresses.isEmpty()
            && (emailLevelAll
                || (emailLevelInfo
                    && (iterationInfoCount
                        + iterationWarningCount
                        + iterationErrorCount) > 0)
                || (emailLevelWarn
                    && (iterationWarningCount
                        + iterationErrorCount) > 0)
                || (emailLevelError
                    && iterationErrorCount > 0));
    }

    private void sendEmail()
    {
        // Uses the first SMTP server definition. With none defined, the mail is dropped for this
        // iteration and lastEmailMessages is left unchanged, so a later iteration can still send
        // it.
        List list = ServerDefinitionManager.getList(SmtpServerDefinition.class);
        if (list.size() == 0)
        {
            System.err.println(NO_SMTP_SERVER);
            logger.error(NO_SMTP_SERVER);
            return;
        }
        SmtpServerDefinition server = (SmtpServerDefinition) list.get(0);

        Properties props = new Properties();
        // SMTP authentication is switched on only when the server has a non-blank user id.
        if (!StringUtil.isNullEmptyOrBlank(server.getUserId()))
        {
            props.put("mail.smtp.auth", "true");
        }
        Session session = Session.getInstance(props);
        SMTPTransport transport = null;
        try
        {
            // The content is sent as "text/plain".
            SMTPMessage message = new SMTPMessage(session);
            // With emailFrom null, setFrom leaves the message without a From header, matching the
            // message logged by initialize.
            message.setFrom(emailFrom);
            message.setSubject("treeScan Notification From " + networkName);
            message.setContent(iterationStartedMessage + CRLF
                               + iterationMessages
                               + iterationFinishedMessage + CRLF,
                               "text/plain");
            // All recipients receive the same message through a single sendMessage call.
            Address[] addresses = emailAddresses.toArray(
                new InternetAddress[emailAddresses.size()]);
            // Host, port and credentials come from the server definition; setLocalHost makes the
            // network name the client host name in the SMTP greeting.
            transport = new SMTPTransport(session,
                new URLName("smtp", server.getHostName(), server.getPort(), null,
                            server.getUserId(), server.getPassword()));
            transport.setLocalHost(networkName);
            transport.connect();
            transport.sendMessage(message, addresses);
            // Recorded only after sendMessage returns, so a failed attempt leaves the old text in
            // place and the same report is tried again.
            lastEmailMessages = iterationMessages;
        }
        catch (MessagingException e)
        {
            String msg = "Failed to send notification e-mail";
            System.err.println(msg + ": " + e);
            logger.error(msg, e);
        }
        finally
        {
            // Errors while closing are ignored, so they cannot hide the outcome of the send.
            if (transport != null)
            {
                try
                {
                    transport.close();
                }
                catch (MessagingException e)
                {
                }
            }
        }
    }

    /**
     * Group of expected action-tree nodes, with the same required semantics as
     * ExpectedCollaborationNodes. nodes keeps insertion order, but lookups are by name.
     */
    static class ExpectedActionNodes
    {
        String name;
        boolean required;
        Collection<ExpectedActionNode> nodes;

        ExpectedActionNodes(String name, boolean required)
        {
            this.name = name;
            this.required = required;
            nodes = new LinkedList<ExpectedActionNode>();
        }
    }

    /**
     * Expected action node. criteria works as for collaboration nodes, actions lists the exact
     * fully qualified action class names the node must hold, and children is the group checked
     * beneath it.
     */
    static class ExpectedActionNode
    {
        String name;
        boolean criteria;
        String[] actions;
        ExpectedActionNodes children;

        ExpectedActionNode(String name, boolean criteria, String... actions)
        {
            this.name = name;
            this.criteria = criteria;
            this.actions = actions;
        }
    }
}
