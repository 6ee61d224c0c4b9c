/*
 * Upgrade step that strips backslash, quote, ampersand and angle-bracket characters from the saved
 * and last-used search queries in each user's ui preferences. executeUpgrade loads every User and
 * walks its preferences: query XML values get the Name child of their root filtered, while
 * saved-query .key entries are filtered as plain strings. The first change for a user opens a
 * transaction on the shared EntityManager if none is active, and it is committed after that user's
 * preferences are set back. Any parse or commit failure is rethrown and ends the run.
 */
package com.elronor.cachet.upgrade.componentupgrade;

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

public class FilterSavedQueries extends ComponentUpgradeItem {

    private static final Logger logger = Logger.getLogger("com.elronor.cachet.upgrade.componentupgrade.FilterSavedQueries");

    private static final String USER_SETTING_SAVEQUERIES = "transactions.docfind.savedqueries";
    private static final String USER_SETTING_LASTQUERY = "transactions.docfind.lastquery";
    private static final String USER_SETTING_MSG_SAVEQUERIES = "transactions.msgfind.savedqueries";
    private static final String USER_SETTING_MSG_LASTQUERY = "transactions.msgfind.lastquery";
    /**
     * Each entry is removed wherever it occurs in a query name; both invalidCharExist(String) and
     * filterInvalidChars walk this whole list.
     */
    private static final String[] INV_QUERYNAME_CHARS = {"\\", "'", "\"", "&", "<", ">"};

    @Override
    public String getVersion() {
        return "5.5.1.0.0.2456";
    }

    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {

        logger.debug("Post-upgrading Preferences2 table to filter out " +
                     "invalid characters in saved queries");

        // userCount counts every loaded user, fixedSearches each rewritten preference, and
        // fixedUsers each user whose changes were committed.
        int userCount = 0;
        int fixedSearches = 0;
        int fixedUsers = 0;

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, User.class);
        List<User> exists = query.execute();

        String value;
        String somePref;
        boolean converted;

        // A null or empty user list skips all work, and the summary at the end is then not logged.
        if (exists != null && exists.size() > 0) {
            for (User user : exists) {
                userCount++;
                Set<Preference> prefs = user.getPreferences("ui");

                // Users without ui preferences are counted but left untouched.
                if (prefs.size() > 0) {
                    boolean someWork = false;

                    for (Preference aPref : prefs) {
                        somePref = aPref.getKey();

                        // Query bodies stored as XML: the last-query key itself, or any key under
                        // a saved-query prefix that ends in .value, for both the docfind and
                        // msgfind families.
                        if (somePref.equals(USER_SETTING_LASTQUERY) ||
                                (somePref.startsWith(USER_SETTING_SAVEQUERIES) && somePref.endsWith(".value")) ||
                                somePref.equals(USER_SETTING_MSG_LASTQUERY) ||
                                (somePref.startsWith(USER_SETTING_MSG_SAVEQUERIES) && somePref.endsWith(".value")))
                        {
                            value = aPref.getValue();
                            try {
                                // A value that is not well-formed XML makes parseText throw, and
                                // the rethrow below stops the whole upgrade.
                                Document doc = DocumentHelper.parseText(value);
                                converted = invalidCharExist(doc);

                                if (converted) {
                                    someWork = true;
                                    fixedSearches++;
                                    // The transaction begins lazily on the first changed
                                    // preference, so users with nothing to fix never open one;
                                    // later changes for the same user reuse it.
                                    if (!entityManager.getTransaction().isActive()) {
                                        entityManager.getTransaction().begin();
                                    }
                                    logger.debug("Value updated for preferences - " + somePref);

                                    // invalidCharExist edited the Document in place, so asXML
                                    // serialises the filtered name back into the stored value.
                                    aPref.setValue(doc.asXML());
                                }
                            } catch(Exception e) {
                                //At this time, we want to stop at error-time.
                                throw e;
                            }
                        }

                        // Saved-query entries ending in .key hold a plain string rather than XML,
                        // so they are checked and filtered directly.
                        if ((somePref.startsWith(USER_SETTING_SAVEQUERIES) && somePref.endsWith(".key")) ||
                                (somePref.startsWith(USER_SETTING_MSG_SAVEQUERIES) && somePref.endsWith(".key")))
                        {
                            value = aPref.getValue();
                            try {
                                converted = invalidCharExist(value);

                                if (converted) {
                                    someWork = true;
                                    fixedSearches++;
                                    if (!entityManager.getTransaction().isActive()) {
                                        entityManager.getTransaction().begin();
                                    }
                                    logger.debug("Value updated for preferences - " + somePref);

                                    aPref.setValue(filterInvalidChars(value));
                                }
                            } catch(Exception e) {
                                //At this time, we want to stop at error-time.
                                throw e;
                            }
                        }
                    }

                    // Commits happen per user, so users finished before a later failure keep their
                    // changes.
                    if (someWork) {
                        user.setPreferences(prefs);
                        try {
                            entityManager.getTransaction().commit();
                            fixedUsers++;
                        } catch (Exception e) {
                            logger.error("Error posting changed Prefs back to User " + user.getName());
                            //At this time, we want to stop at error-time.
                            throw e;
                        }
                    }
                }
            }
        }

        // The summary is logged only when at least one preference changed.
        if (fixedSearches > 0) {
            logger.info("Checked total " + userCount + " users and upgraded " + fixedSearches + " queries for " + fixedUsers + " users.");
        }
    }


    /**
     * Remove bad characters from the query name and return whether any were removed
     */
    private boolean invalidCharExist(Document doc) {
        boolean foundAndConverted = false;


        Element parent = doc.getRootElement();
        Element e;

        if (parent != null) {
            // Only the Name element directly under the root is examined, e.g. root Query gives the
            // path /Query/Name; XML text A&amp;B reads as A&B and is rewritten as AB.
            e = (Element) doc.selectSingleNode("/" + parent.getName() + "/Name");

            //Modify name of query  (remove bad chars).
            if (e != null && invalidCharExist(e.getText())) {
                e.setText(filterInvalidChars(e.getText()));
                foundAndConverted = true;
            }
        }

        return foundAndConverted;
    }

    /**
     * Find invalid characters in the String value
     */
    private boolean invalidCharExist(String value) {
        boolean foundAndConverted = false;
        // All six entries are scanned without stopping early; the result is true if any of them
        // occurs at least once.
        for (String invalidChar : INV_QUERYNAME_CHARS) {
            if (value.indexOf(invalidChar) > -1) {
                foundAndConverted = true;
            }
        }

        return foundAndConverted;
    }

    /**
     * filter invalid characters in the String value
     */
    private String filterInvalidChars(String value) {
        for (String invalidChar : INV_QUERYNAME_CHARS) {
            // String.replace removes every occurrence, so it's <new> becomes its new.
            if (value.indexOf(invalidChar) > -1) {
                value = value.replace(invalidChar, "");
            }
        }
        return value;
    }
}
