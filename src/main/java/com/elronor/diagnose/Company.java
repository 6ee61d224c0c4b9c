package com.elronor.diagnose;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.util.file.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The <code>Company</code> class contains company information.
 *
 */
public final class Company
{
    private static final Logger logger = Logger.getLogger(Company.class);
    /**
     * Built eagerly when the class loads, so the license manager must be initialized before
     * Company is first touched; Diagnose.main does this before constructing Diagnose.
     */
    private final static Company instance = new Company();

    private String company;
    private String beautifulCompany;

    /**
     * Construct a company object.
     */
    private Company()
    {
        company = LicenseManager.getInstance().getLicensee();
        // A null or blank licensee falls back to "unknown", so getCompany never returns a blank
        // name.
        if (StringUtils.isBlank(company)) {
            company = "unknown";
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to determine company name from conf/license.xml; using name: " + company);
            }
        }
        beautifulCompany = FileUtil.beautifyName(company);
    }

    /**
     * Gets the one and only instance of this class.
     */
    public static Company getInstance()
    {
        return instance;
    }

    /**
     * Get company name.
     */
    public String getCompany() { return company; }

    /**
     * Get "beautified" version of company name.
     */
    public String getBeautifulCompany() { return beautifulCompany; }
}
