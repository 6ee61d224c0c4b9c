/*
 * Adds hidden column definitions for produced and consumed message size to every user's stored
 * message-query XML, as a TradingEngine schema upgrade step. executeUpgrade scans each user's "ui"
 * preferences for the last-query key and saved-query keys ending in ".value". It parses each with
 * dom4j and calls updateColumn once per size field. A preference whose XML gained either column is
 * re-serialized, a transaction being begun on the first such change. Each changed user is then
 * committed separately. On any failure the active transaction is rolled back and the exception
 * rethrown, ending the run; users committed earlier keep their change.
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

public class ChangeColumnsAddingMessageSize extends ComponentUpgradeItem
{

    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingFailureReason");

    private static final String USER_SETTING_SAVEQUERIES = "transactions.msgfind.savedqueries";
    private static final String USER_SETTING_LASTQUERY = "transactions.msgfind.lastquery";
    private static final String FIELD_MESSAGE_SIZE_PRODUCED = "transaction.producedMessageSize";
    private static final String FIELD_MESSAGE_SIZE_CONSUMED = "transaction.consumedMessageSize";

    @Override
    public String getVersion()
    {
        return "5.10.0.0.0.4728";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    /**
     * Add the fields for message size in column display settings for message query
     *
     * @param connection
     * @throws Exception
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        // fixedSearches counts rewritten preference values, not columns, and fixedUsers counts
        // users whose commit went through.
        int fixedSearches = 0;
        int fixedUsers = 0;

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);
        List<User> exists = (List<User>)query.execute();
        if ((exists != null) && (exists.size() > 0))
        {
            for (User user : exists)
            {
                // These Preference objects are modified directly and the same set is handed back
                // to the user after the loop.
                Set<Preference> prefs = user.getPreferences("ui");
                if (prefs.size() > 0)
                {
                    boolean someWork = false;
                    for (Preference aPref : prefs)
                    {
                        String somePref = aPref.getKey();
                        // Examples: "transactions.msgfind.lastquery" and
                        // "transactions.msgfind.savedqueries.2.value" are processed;
                        // "transactions.msgfind.savedqueries.2.name" fails the ".value" test and
                        // is skipped.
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
                            // Malformed XML throws here and goes to the catch below, aborting the
                            // whole upgrade.
                            Document doc = DocumentHelper.parseText(value);
                            // Both calls run before the results are combined, so a document
                            // missing both columns gets both in one pass. Example: produced
                            // present and consumed absent gives false and true, one column is
                            // added and fixedSearches grows by 1.
                            boolean addedProducedMessageSizeColumn = updateColumn(doc, FIELD_MESSAGE_SIZE_PRODUCED);
                            boolean addedConsumedMessageSizeColumn = updateColumn(doc, FIELD_MESSAGE_SIZE_CONSUMED);

                            if (addedProducedMessageSizeColumn || addedConsumedMessageSizeColumn)
                            {
                                someWork = true;
                                fixedSearches++;
                                // Begun only at a user's first real change and reused for that
                                // user's later preferences until the commit.
                                if (!entityManager.getTransaction().isActive())
                                {
                                    entityManager.getTransaction().begin();
                                }
                                // The complete modified document replaces the stored value.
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
                        // One commit per changed user, so a later failure does not undo users
                        // already committed.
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
        // Summary is logged only when some query changed.
        if (fixedSearches > 0)
        {
            logger.info("Upgraded " + fixedSearches + " queries for " + fixedUsers + " users.");
        }
    }

    /**
     * The column name is placed inside a quoted XPath text() predicate, so it must not contain a
     * single quote; both names passed here qualify. Returns true only when a new ColumnDefinition
     * with that Name and IsEnabled false was appended under ColumnDefinitions, which the document
     * is expected to have.
     */
    private boolean updateColumn(Document doc, String column)
    {
        boolean addedColumn = false;
        Element columnDefs = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions");
        Element e = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions/ColumnDefinition/Name[text()='" + column + "']");
        if (e == null)
        {
            Element element = columnDefs.addElement("ColumnDefinition");
            addElementWithText(element, "Name", column);
            addElementWithText(element, "IsEnabled", "false");
            addedColumn = true;
        }
        return (addedColumn);
    }

    private Element addElementWithText(Element root, String name, String text)
    {
        // Null root or blank name adds nothing and returns null; blank text leaves the element
        // without content.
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
