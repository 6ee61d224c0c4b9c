/*
 * Adds a hidden transaction.coreId column definition to the message-query XML stored in users' UI
 * preferences, as a TradingEngine schema upgrade step. executeUpgrade walks every User and picks
 * the last-query preference and the saved-query preferences whose key ends in ".value". Each
 * chosen value is parsed with dom4j and passed to updateColumnsWithCoreId. A transaction is begun
 * at the first changed preference and committed once per user whose preferences changed, so users
 * with nothing to change cause no commit. Any failure is logged, rolled back and rethrown, which
 * stops the upgrade; users committed before it stay changed.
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

public class ChangeColumnsAddingCoreID extends ComponentUpgradeItem
{

    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.upgrade.componentupgrade.ChangeColumnsAddingCoreID");

    private static final String USER_SETTING_SAVEQUERIES = "transactions.msgfind.savedqueries";
    private static final String USER_SETTING_LASTQUERY = "transactions.msgfind.lastquery";

    @Override
    public String getVersion()
    {
        return "5.5.1.0.0.2402";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    /**
     * Add the field for Core ID in column display settings for message query
     *
     * @param connection
     * @throws Exception
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        // fixedSearches counts rewritten preference values and fixedUsers counts users whose
        // commit succeeded; both feed only the closing log line.
        int fixedSearches = 0;
        int fixedUsers = 0;

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);

        List<User> exists = (List<User>)query.execute();
        if ((exists != null) && (exists.size() > 0))
        {
            for (User user : exists)
            {
                // The preference objects in this set are edited in place and the same set is
                // handed back to the user after the loop.
                Set<Preference> prefs = user.getPreferences("ui");
                if (prefs.size() > 0)
                {
                    boolean someWork = false;
                    for (Preference aPref : prefs)
                    {
                        String somePref = aPref.getKey();
                        // Key filter: "transactions.msgfind.lastquery" passes;
                        // "transactions.msgfind.savedqueries.3.value" passes;
                        // "transactions.msgfind.savedqueries.3.name" is skipped because it does
                        // not end with ".value".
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
                            // Malformed XML makes parseText throw, which lands in the catch below
                            // and aborts the whole upgrade.
                            Document doc = DocumentHelper.parseText(value);
                            boolean addedCoreIdColumn = updateColumnsWithCoreId(doc);
                            if (addedCoreIdColumn)
                            {
                                someWork = true;
                                fixedSearches++;
                                // Begun lazily, so a user whose queries already have the column
                                // never opens a transaction; later changes for the same user reuse
                                // the active one.
                                if (!entityManager.getTransaction().isActive())
                                {
                                    entityManager.getTransaction().begin();
                                }
                                // The whole modified document is serialized back, replacing the
                                // stored value.
                                aPref.setValue(doc.asXML());
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error("Failed to add CoreId", e);
                             if (entityManager.getTransaction().isActive())
                             {
                                 entityManager.getTransaction().rollback();
                             }
                             throw(e);
                        }
                    }
                    if (someWork)
                    {
                        // One commit per changed user, so a failure for a later user does not undo
                        // users already committed.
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
        // Logged only when at least one query changed.
        if (fixedSearches > 0)
        {
            logger.info("Upgraded " + fixedSearches + " queries for " + fixedUsers + " users.");
        }
    }

    /**
     * Returns true only when it appended a column, so XML that already has a ColumnDefinition
     * named exactly transaction.coreId returns false and a rerun makes no change. A new definition
     * goes under ColumnDefinitions with IsEnabled false, which that element is expected to
     * contain.
     */
    private boolean updateColumnsWithCoreId(Document doc)
    {
        boolean addedColumn = false;
        Element columnDefs = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions");
        Element e = (Element)doc.selectSingleNode(
            "/MessageQuery/ColumnSettings/ColumnDefinitions/ColumnDefinition/Name[text()='transaction.coreId']");
        if (e == null)
        {
            Element element = columnDefs.addElement("ColumnDefinition");
            addElementWithText(element, "Name", "transaction.coreId");
            addElementWithText(element, "IsEnabled", "false");
            addedColumn = true;
        }
        return (addedColumn);
    }

    private Element addElementWithText(Element root, String name, String text)
    {
        // A null root or blank name adds nothing and returns null; blank text leaves the new
        // element empty.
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
