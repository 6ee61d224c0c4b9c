/*
 * Tracker query built from a peer's XML query that always runs locally. The constructor sets
 * defaults before loading the XML: a last-week range ending at the current whole second,
 * found-after criteria, and sorting by origination date. loadCustomXML reads the two result caps.
 * runNewQuery builds a fresh TrackerQuery capped at the global tracker limit, applies the
 * permitted party ids as the allowed involved parties, and executes it through QueryManager.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.common.system.SystemProperties;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class PeerQuery extends AbstractTrackerQuery {

	public PeerQuery(String queryXML) {
		init();
		loadXML(queryXML);
	}
	
	public void init()
	{
		setNow();
		
		runLocal = true;
		dateType = "transaction.originationDate";
		dateRangeType = "lastWeek";
		
		// Uses the time zone of now. Milliseconds are zeroed so that both range ends fall on whole
		// seconds.
		Calendar calendar = Calendar.getInstance(now.getTimeZone());
		calendar.set(Calendar.MILLISECOND, 0);

		dateRangeTo = calendar.getTime();
		dateRangeCriteria = calendar.getTime();
		dateRangeCriteriaType = "transaction.find.after";

		int defaultNumDays = getDefaultNumDays();
		// Example: if getDefaultNumDays returns 7, the from-date lies exactly seven days before
		// the to-date.
		calendar.add(Calendar.DAY_OF_YEAR, -defaultNumDays);
		dateRangeFrom = calendar.getTime();
		
		sortedField = "transaction.originationDate";
	}
	
	protected void addCustomMessageQueryElements(Element root) {
		Element columnSettings = root.addElement("ColumnSettings");
		addElementWithText(columnSettings, "SortedField", sortedField);
		addElementWithText(columnSettings, "SortAscending", Boolean
				.toString(sortAscending));
	}
	
	protected void loadCustomXML(Document doc)
	{
		// Set to true here so that a query loaded from XML still runs locally.
		runLocal = true;
		
        Element el = (Element)doc.selectSingleNode("/MessageQuery/MaxNumberOfSearchResults"); //$NON-NLS-1$
        if (el != null)
        {
                // The text is trimmed before parsing, and non-numeric text throws
                // NumberFormatException.
                maxNumberOfSearchResults = Integer.parseInt(el.getText().trim());
        }
        el = (Element)doc.selectSingleNode("/MessageQuery/MaxNumberOfGlobalTrackerSearchResults"); //$NON-NLS-1$
        if (el != null)
        {
            maxNumberOfGlobalTrackerSearchResults = Integer.parseInt(el.getText().trim());
        }
	}
	
	
	public QueryResults getMessageQueryResults() {
		return queryResults;
	}

	private void setNow() {
		now = Calendar.getInstance();
	}
	
	public int getMaxNumberOfGlobalTrackerSearchResults() {
	        // Zero means unset, so the system property is used, defaulting to 500.
	        return maxNumberOfGlobalTrackerSearchResults != 0 ? maxNumberOfGlobalTrackerSearchResults
	                        : SystemProperties.getValueAsInteger(
	                                        "ui.messages.defaultGlobalTrackerNumSearchResults", //$NON-NLS-1$
	                                        Integer.parseInt("500")); //$NON-NLS-1$
	}
	
	public int getMaxNumberOfSearchResults() {
	        // Zero means unset, so the system property is used, defaulting to 1000.
	        return maxNumberOfSearchResults != 0 ? maxNumberOfSearchResults
	                : SystemProperties.getValueAsInteger(
	                        "ui.messages.defaultNumSearchResults", //$NON-NLS-1$
	                        Integer.parseInt("1000")); //$NON-NLS-1$
	}
	
	public void setMaxNumberOfDaysToSearchOn(int maxNumberOfDaysToSearchOn) {
		// resetQuery is called before the new day limit is stored.
		resetQuery();
		this.maxNumberOfDaysToSearchOn = maxNumberOfDaysToSearchOn;
	}
	
	public String getDateRangeCriteriaType() {
		return dateRangeCriteriaType;
	}

	public void setDateRangeCriteriaType(String dateRangeCriteriaType) {
		this.dateRangeCriteriaType = dateRangeCriteriaType;
	}

        @Override
	protected QueryResults runNewQuery() throws SQLException
	{
		setNow();
		dateQueryCreationTime = new Date();
		query = new TrackerQuery();
		// Capped by the global tracker limit rather than the ordinary search limit.
		query.setMaxResults(getMaxNumberOfGlobalTrackerSearchResults());
		buildQuery(query);
		return QueryManager.getInstance().executeQuery(query);
	}

        @Override
	protected List<TrackerMessage> getMessagesFromResults() {
		// Returns only the first page, indices 0 up to messagesPerPage.
		return queryResults.getTrackerMessages(0, messagesPerPage);
	}

	@Override
	protected void updateQueryWithRolePermissions(TrackerQuery query) {
		query.setAllowedInvolvedPartyIds(permissionPartnerIds);
	}

	/**
	 * Sets the permissioned partner ids.
	 */
	public void setAllowedPartyIds(Collection<String> allowedPartyIds) 
	{
		permissionPartnerIds = allowedPartyIds;
	}


}
