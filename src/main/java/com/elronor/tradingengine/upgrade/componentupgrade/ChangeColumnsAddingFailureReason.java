/*
 * Adds a hidden transaction.failure.reason column definition to each user's stored message-query
 * XML, as a TradingEngine schema upgrade step. executeUpgrade goes through all users and their
 * "ui" preferences, keeping only the last-query key and saved-query keys ending in ".value". It
 * parses each kept value with dom4j and lets updateColumnsWithFailureReason decide whether to
 * append the column. Changed values are written back and committed per user, with a transaction
 * opened only once a change is found. Errors are logged, the active transaction is rolled back and
 * the exception is rethrown, ending the run; commits for earlier users remain.
 */
package com.elronor.tradingengine.upgrade.componentupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.User;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ChangeColumnsAddingFailureReason extends ComponentUpgradeItem
{

    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingFailureReason");

    private static final String USER_SETTING_SAVEQUERIES = "transactions.msgfind.savedqueries";
    private static final String USER_SETTING_LASTQUERY = "transactions.msgfind.lastquery";
    private static final String FIELD_FAILURE_REASON = "transaction.failure.reason";

    @Override
    public String getVersion()
    {
        return "5.5.1.0.0.2367";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    /**
     * Add the field for Failure Reason in column display settings for message query
     *
     * @param connection
     * @throws Exception
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        // fixedSearches grows once per rewritten preference and fixedUsers once per successful
        // commit; they are used only in the summary log.
        int fixedSearches = 0;
        int fixedUsers = 0;

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);

        List<User> exists = (List<User>)query.execute();
        if ((exists != null) && (exists.size() > 0))
        {
            for (User user : exists)
            {
                // The Preference objects are changed in this set directly and the set is passed
                // back through setPreferences.
                Set<Preference> prefs = user.getPreferences("ui");
                if (prefs.size() > 0)
                {
                    boolean someWork = false;
                    for (Preference aPref : prefs)
                    {
                        String somePref = aPref.getKey();
                        // Examples: "transactions.msgfind.lastquery" is processed,
                        // "transactions.msgfind.savedqueries.1.value" is processed, and
                        // "transactions.msgfind.savedqueries.1.name" is skipped by the ".value"
                        // test.
                        if (!somePref.equals("transactions.msgfind.lastquery"))
                        {
                            if ((!somePref.startsWith("transactions.msgfind.savedqueries")) || (!somePref.endsWith(".value")))
                            {
                                continue;
                            }
                        }

                        String value = aPref.getValue();
                        try
                        {
                            // A value that is not well-formed XML throws here and is handled by
                            // the catch below, aborting the upgrade.
                            Document doc = DocumentHelper.parseText(value);
                            boolean addedFailureReasonColumn = updateColumnsWithFailureReason(doc);
                            if (addedFailureReasonColumn)
                            {
                                someWork = true;
                                fixedSearches++;
                                // The transaction starts only at a user's first actual change and
                                // stays active for the rest of that user's preferences until the
                                // commit below.
                                if (!entityManager.getTransaction().isActive())
                                {
                                    entityManager.getTransaction().begin();
                                }
                                // Stores the full re-serialized document in place of the old XML
                                // text.
                                aPref.setValue(doc.asXML());
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error("Failed to add Failure Reason", e);
                             if (entityManager.getTransaction().isActive())
                             {
                                 entityManager.getTransaction().rollback();
                             }
                            throw(e);
                        }
                    }
                    if (someWork)
                    {
                        // Committed per user, so earlier users keep their change if a later one
                        // fails.
                        user.setPreferences(prefs);
                        try
                        {
                            entityManager.getTransaction().commit();
                            fixedUsers++;
                        }
                        catch (Exception e)
                        {
                            logger.error("Error posting changed Prefs back to User " +
                                    user.getName());
                             if (entityManager.getTransaction().isActive())
                             {
                                 entityManager.getTransaction().rollback();
                             }
                            throw(e);
                        }
                    }
                }
            }
        }
        // Nothing is logged when no query needed the column.
        if (fixedSearches > 0)
        {
            logger.info("Upgraded " + fixedSearches + " queries for " + fixedUsers + " users.");
        }
    }

    /**
     * Appends a ColumnDefinition with Name transaction.failure.reason and IsEnabled false under
     * ColumnDefinitions, which the XML is expected to have, unless a definition with exactly that
     * Name text exists. Returns true only when it appended, so an already upgraded document is
     * left alone and the caller skips it.
     */
    private boolean updateColumnsWithFailureReason(Document doc)
    {
        boolean addedColumn = false;
        Element columnDefs = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions");
        Element e = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions/ColumnDefinition/Name[text()='transaction.failure.reason']");
        if (e == null)
        {
            Element element = columnDefs.addElement("ColumnDefinition");
            addElementWithText(element, "Name", "transaction.failure.reason");
            addElementWithText(element, "IsEnabled", "false");
            addedColumn = true;
        }
        return (addedColumn);
    }

    private Element addElementWithText(Element root, String name, String text)
    {
        // Null root or blank name: nothing is added and null is returned; blank text gives an
        // empty element.
        if ((root == null) || (StringUtil.isNullEmptyOrBlank(name)))
        {
            return null;
        }
        Element el = root.addElement(name);
        if (!StringUtil.isNullEmptyOrBlank(text))
        {
            el.addText(text);
        }
        return el;
    }

}
