package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * A CRLSelector that chooses X.509 certificate revocation lists (CRLs) based on criteria specified in the selector.
 * <p>
 * Several examples of setting criteria on the X509CRLSelector:
 * <ul>
 * <li>Specify that only CRLs issued by <tt>CN = admin, O = corp</tt> should be returned: <br>
 * <tt>X500Name selectIssuer = X500Name.getInstance("&lt;CN=admin, O=corp&gt;");</tt> <br>
 * <tt>crlSelector.setIssuer(selectIssuer);</tt></li>
 * <li>Specify that only CRLs in effect on a given date should be returned: <br>
 * <tt>Calendar selectEffective = new GregorianCalendar (1996, 9, 22);</tt> <br>
 * <tt>crlSelector.setEffectiveOn(selectEffective.getTime());</tt></li>
 * </ul>
 * 
 * @see java.security.cert.CRLSelector
 */
public class X509CRLSelector implements CRLSelector {

    /**
     * Specify delta time in hours.
     */
    public static final int IN_HOURS = 10;

    /**
     * Specify delta time in days.
     */
    public static final int IN_DAYS = Calendar.DATE;

    /**
     * Specify delta time in months.
     */
    public static final int IN_MONTHS = Calendar.MONTH;

    /**
     * Specify delta time in years.
     */
    public static final int IN_YEARS = Calendar.YEAR;
    
    /**
     * Zero milliseconds, the Date epoch.
     */
    public static final Date BEG_OF_TIME = new Date(0);
    /**
     * 100,000,000,000,000 ms is about 3,170 years after the epoch. match() substitutes it for a
     * CRL without a next update, so such a CRL is treated as never expiring.
     */
    public static final Date END_OF_TIME = new Date(100000000000000L);

    protected X500Name issuer;
    protected String ldapAttributes;
    protected String ldapScope;
    protected String ldapFilter;
    protected String ldapExtensions;

    protected Date thisUpdate;
    protected Date nextUpdate;

    protected Date effectiveOn;
    protected Date ineffectiveBefore;
    protected Date ineffectiveBy;

    /**
     * Evaluates whether or not a CRL matches this selectors criteria. Tests the following:
     * <ul>
     * <li>Bail unless the CRL is an instance of X509CRL</li>
     * <li>Exact match of issuer distinguished names</li>
     * <li>Exact match of the value of the <tt>thisUpdate</tt> instance of java.util.Date</li>
     * <li>Exact match of the value of the <tt>nextUpdate</tt> instance of java.util.Date</li>
     * <li>Bail unless the CRL is effective at exactly the date and time specified by <tt>effectiveOn</tt></li>
     * <li>Bail unless the CRL's next update lies before <tt>ineffectiveBefore</tt></li>
     * <li>Bail unless the CRL's next update lies between now and <tt>ineffectiveBy</tt></li>
     * </ul>
     * A CRL without a next update is treated as valid until END_OF_TIME.
     * 
     * @param crl -
     *            CRL to match
     * @return boolean - CRL is matched
     */
    public boolean match(CRL crl) {
        // Non-X.509 CRLs never match, whatever criteria are set.
        if (!(crl instanceof X509CRL)) return false;
        X509CRL xCrl = (X509CRL) crl;

        // Each criterion left null is skipped, so a selector with nothing set matches every
        // X509CRL.
        if (issuer != null && !issuer.equals(xCrl.getIssuer())) return false;
        if (thisUpdate != null && !thisUpdate.equals(xCrl.getThisUpdate())) return false;
        // This compares the CRL's raw next update, before the END_OF_TIME substitution below. A
        // nextUpdate criterion therefore never matches a CRL without a next update.
        if (nextUpdate != null && !nextUpdate.equals(xCrl.getNextUpdate())) return false;

        Date crlNextUpdate = xCrl.getNextUpdate();
        // The substitution is local, and the CRL itself is not changed.
        if (crlNextUpdate == null) crlNextUpdate = END_OF_TIME;

        if (effectiveOn != null && !xCrl.isEffective(effectiveOn)) return false;
        if (ineffectiveBefore != null) {
            // Only CRLs whose next update is strictly before the limit are kept. A next update
            // equal to ineffectiveBefore is rejected, and so is a CRL without a next update for
            // any limit up to END_OF_TIME.
            if (ineffectiveBefore.compareTo(crlNextUpdate) <= 0) { return false; }
        }
        if (ineffectiveBy != null) {
            // The current time is read on every call, so the same CRL can stop matching as time
            // passes.
            Date now = new Date();
            // Rejects CRLs whose next update has already passed, then those expiring after
            // ineffectiveBy. A next update exactly equal to either bound is kept.
            if (crlNextUpdate.before(now)) return false;
            if (crlNextUpdate.after(ineffectiveBy)) { return false; }
        }
        return true;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("X509CRLSelector: [\n");
        // Only criteria that are set are listed.
        if (issuer != null)
            sb.append("Issuer: ").append(issuer).append("\n");
        if (ldapAttributes != null)
            sb.append("LDAP Attributes: ").append(ldapAttributes).append("\n");
        if (ldapScope != null)
            sb.append("LDAP Scope: ").append(ldapScope).append("\n");
        if (ldapFilter != null)
            sb.append("LDAP Filter: ").append(ldapFilter).append("\n");
        if (ldapExtensions != null)
            sb.append("LDAP Extensions: ").append(ldapExtensions).append("\n");
        if (thisUpdate != null)
            sb.append("This Update: ").append(thisUpdate).append("\n");
        if (nextUpdate != null)
            sb.append("Next Update: ").append(nextUpdate).append("\n");
        if (effectiveOn != null)
            sb.append("Effective On: ").append(effectiveOn).append("\n");
        if (ineffectiveBefore != null)
            sb.append("Ineffective Before: ").append(ineffectiveBefore).append("\n");
        if (ineffectiveBy != null)
            sb.append("Ineffective By: ").append(ineffectiveBy).append("\n");
        sb.append("]");
        return sb.toString();
    }

    protected boolean equalObjects(Object obj1, Object obj2) {
        // Null-safe comparison: two nulls are equal, and null against non-null is not.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }
    
    public boolean equals(Object other) {
        if (this == other) return true;
        // Uses instanceof, so a subclass instance with the same criteria compares equal to this
        // one.
        if (!(other instanceof X509CRLSelector)) return false;
        X509CRLSelector otherSelector = (X509CRLSelector) other;
        // Every criterion field takes part. The LDAP setters store blank strings as null, so blank
        // and unset compare equal.
        if (!equalObjects(issuer, otherSelector.issuer)) return false;
        if (!equalObjects(ldapAttributes, otherSelector.ldapAttributes)) return false;
        if (!equalObjects(ldapScope, otherSelector.ldapScope)) return false;
        if (!equalObjects(ldapFilter, otherSelector.ldapFilter)) return false;
        if (!equalObjects(ldapExtensions, otherSelector.ldapExtensions)) return false;
        if (!equalObjects(thisUpdate, otherSelector.thisUpdate)) return false;
        if (!equalObjects(nextUpdate, otherSelector.nextUpdate)) return false;
        if (!equalObjects(effectiveOn, otherSelector.effectiveOn)) return false;
        if (!equalObjects(ineffectiveBefore, otherSelector.ineffectiveBefore)) return false;
        if (!equalObjects(ineffectiveBy, otherSelector.ineffectiveBy)) return false;
        return true;
    }
    
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }
    
    /**
     * Makes a shallow copy of this selector.
     * 
     * @return X509CRLSelector - copy of this selector
     */
    public Object clone() {
        try {
            // CRLSelector extends Cloneable, so Object.clone succeeds and the catch exists only
            // for the checked exception. The copy shares the issuer and Date objects. The setters
            // replace those fields rather than modify them, so later setter calls on one copy do
            // not affect the other.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Unable to clone X509CRLSelector: " + e.toString());
        }
    }

    /**
     * Gets the desired X500Name for the issuer of an X509CRL.
     * 
     * @return The X500Name specifying the issuer distinguished name desired for an X509CRL.
     * @see #setIssuer(X500Name)
     */
    public X500Name getIssuer() {
        return issuer;
    }

    /**
     * Sets the required X500Name for the issuer of an X509CRL.
     * 
     * @param newIssuer -
     *            the desired X500Name or <code>null</code> for don't care
     * 
     * @see #getIssuer()
     */
    public void setIssuer(X500Name newIssuer) {
        // null clears the issuer criterion.
        issuer = newIssuer;
    }
    
    public void setIssuer(String newIssuer) throws com.elronor.crossworks.dnparser.ParseException {
        // Parses first and assigns only on success, so a ParseException leaves the previous issuer
        // in place.
        issuer = X500Name.getInstance(newIssuer);
    }
    
    /**
     * Gets the desired string of comma separated list of valid attribute values for properties to look up in nested
     * directory entries where the CRL is stored
     * 
     * @return A String representing the desired attribute values, or <code>null</code> if none has been set
     * 
     * @see #setLdapAttributes(String)
     */
    public String getLdapAttributes() {
        return ldapAttributes;
    }

    /**
     * Sets the desired string of comma separated list of valid attribute values for properties to look up in nested
     * directory entries where the CRL is stored
     * <p>
     * A blank value is stored as <code>null</code>.
     * 
     * @param value -
     *            the desired attribute values
     * 
     * @see #getLdapAttributes()
     */
    public void setLdapAttributes(String value) {
        // Null, empty or whitespace-only input clears the criterion, so whitespace is never kept
        // as an LDAP value.
        ldapAttributes = StringUtils.isBlank(value) ? null : value;
    }
    
    /**
     * Gets the desired string constant for scope of the lookup
     * 
     * @return the desired scope, or <code>null</code> if none has been set
     * 
     * @see #setLdapScope(java.lang.String)
     */
    public String getLdapScope() {
        return ldapScope;
    }

    /**
     * Sets the desired string constant for scope of the lookup
     * <p>
     * A blank value is stored as <code>null</code>.
     * 
     * @param value -
     *            the desired scope
     * 
     * @see #getLdapScope()
     */
    public void setLdapScope(String value) {
        ldapScope = StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Gets the desired string containing the filter for the lookup
     * 
     * @return The desired filter, or <code>null</code> if none has been set
     * 
     * @see #setLdapFilter(java.lang.String)
     */
    public String getLdapFilter() {
        return ldapFilter;
    }

    /**
     * Sets the desired String to filter the result with
     * <p>
     * A blank value is stored as <code>null</code>.
     * 
     * @param value -
     *            the desired filter
     * 
     * @see #getLdapFilter()
     */
    public void setLdapFilter(String value) {
        ldapFilter = StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Gets the extensions for the lookup
     * 
     * @return the desired extensions, or <code>null</code> if none has been set
     * 
     * @see #setLdapExtensions(java.lang.String)
     */
    public String getLdapExtensions() {
        return ldapExtensions;
    }

    /**
     * Sets the desired string containing the extensions for the lookup
     * <p>
     * A blank value is stored as <code>null</code>.
     * 
     * @param value -
     *            the desired extensions
     * 
     * @see #getLdapExtensions()
     */
    public void setLdapExtensions(String value) {
        ldapExtensions = StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Gets the nextUpdate criterion. The X509CRL selected must have exactly this next update time.
     * Millisecond values are ignored.
     * 
     * @return the nextUpdate criterion or null if none has been set
     * @see #setNextUpdate(Date)
     */
    public Date getNextUpdate() {
        // Returns a copy, so callers cannot change the stored criterion through the returned Date.
        return null == nextUpdate ? null : (Date) nextUpdate.clone();
    }

    /**
     * Gets the thisUpdate criterion. The X509CRL selected must have exactly this update time.
     * Millisecond values are ignored.
     * 
     * @return the thisUpdate criterion or null if none has been set
     * @see #setThisUpdate(Date)
     */
    public Date getThisUpdate() {
        return null == thisUpdate ? thisUpdate : (Date) thisUpdate.clone();
    }

    /**
     * Sets the nextUpdate criterion. The X509CRL selected must have exactly this next update time.
     * Millisecond values are stripped off.
     * 
     * @param nextUpdate -
     *            the nextUpdate criterion or null if none.
     * @see #getNextUpdate()
     */
    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = truncateMilliseconds(nextUpdate);
    }

    /**
     * Sets the thisUpdate criterion. The X509CRL selected must have exactly this update time.
     * Millisecond values are stripped off.
     * 
     * @param thisUpdate -
     *            the thisUpdate criterion or null if none.
     * @see #getThisUpdate()
     */
    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = truncateMilliseconds(thisUpdate);
    }

    /**
     * Sets criterion specifying that an X509CRL must be effective on a particular date and time.
     * The effective date and time parameter has a setting of 0 for the millisecond values.
     * 
     * @param effectiveOn -
     *            the effective on date and time
     */
    public void setEffectiveOn(Date effectiveOn) {
        this.effectiveOn = truncateMilliseconds(effectiveOn);
    }

    /**
     * Sets criterion specifying that an X509CRL must expire before a particular date and time. The ineffective
     * before date and time parameter has a setting of 0 for the millisecond values.
     * 
     * @param ineffectiveBefore -
     *            the ineffective before date and time
     */
    public void setIneffectiveBefore(Date ineffectiveBefore) {
        this.ineffectiveBefore = truncateMilliseconds(ineffectiveBefore);
    }

    /**
     * Sets criterion specifying that an X509CRL must expire before a particular date and time offset. The expiry
     * criterion has a setting of 0 for the millisecond values.
     * 
     * @param unit -
     *            one of IN_HOURS, IN_DAYS, IN_MONTHS, IN_YEARS
     * @param amount -
     *            the number of units specified by the unit of measure
     */
    public void setIneffectiveBy(int unit, int amount) {
        // Only the four unit constants are accepted. amount is not checked, so a negative value
        // puts the limit in the past.
        if (unit != IN_HOURS && unit != IN_DAYS && unit != IN_MONTHS && unit != IN_YEARS)
            throw new IllegalArgumentException("Invalid time unit of measure: " + unit);
        // The offset is measured from the time of this call, not from a later match(). For
        // example, (IN_DAYS, 7) fixes a limit seven days after the setter runs.
        Calendar calendar = Calendar.getInstance();
        // unit is used directly as a Calendar field. IN_HOURS is 10, the value of Calendar.HOUR,
        // and the other units are the Calendar constants themselves, so add() moves that field by
        // amount.
        calendar.add(unit, amount);
        // Routes through the Date setter, so milliseconds are cleared as for every other date
        // criterion.
        setIneffectiveBy(calendar.getTime());
    }

    /**
     * Sets criterion specifying that an X509CRL must expire before a particular date and time. The expiry criterion has
     * a setting of 0 for the millisecond values.
     * 
     * @param ineffectiveBy -
     *            the latest acceptable date and time the X509CRL will be in effect.
     */
    public void setIneffectiveBy(Date ineffectiveBy) {
        this.ineffectiveBy = truncateMilliseconds(ineffectiveBy);
    }

    /**
     * Keeps date criteria at whole-second precision, so the exact comparisons in match() line up
     * with CRL times, which X.509 encodes to the second.
     */
    protected Date truncateMilliseconds(Date date) {
        // null passes through, so every date setter also clears its criterion when given null.
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Clears only the millisecond field, so 10:15:30.750 becomes 10:15:30.000. A new Date is
        // returned, so the caller's Date is never held or changed.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Gets criterion specifying that an X509CRL must be effective on a particular date and time.
     * The effective date and time parameter has a setting of 0 for the millisecond values.
     * 
     * @return - the effective on date and time
     */
    public Date getEffectiveOn() {
        return null == effectiveOn ? null : (Date) effectiveOn.clone();
    }

    /**
     * Gets criterion specifying that an X509CRL must expire before a particular date and time. The ineffective
     * before date and time parameter has a setting of 0 for the millisecond values.
     * 
     * @return the ineffective before date and time
     */
    public Date getIneffectiveBefore() {
        return null == ineffectiveBefore ? null : (Date) ineffectiveBefore.clone();
    }

    /**
     * Gets criterion specifying that an X509CRL must expire before a particular date and time. The expiry criterion has
     * a setting of 0 for the millisecond values.
     * 
     * @return the latest acceptable date and time the X509CRL will be in effect.
     */
    public Date getIneffectiveBy() {
        return null == ineffectiveBy ? null : (Date) ineffectiveBy.clone();
    }
}
