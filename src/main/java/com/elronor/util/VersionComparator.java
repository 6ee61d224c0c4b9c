package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Take a standard Propositional-style version string and parse it up into its components so
 * that it can be compared to another.
 */
public class VersionComparator {

    private static org.apache.log4j.Logger  logger = org.apache.log4j.Logger.getLogger(VersionComparator.class.getName());

    /**
     * Number of pieces a version should be split into.
     */
    private static final int _versionSize = 8;

    /**
     * The version pieces.
     */
    private ArrayList<String> _al;

    /**
     * This is kept when no component is given: from the String constructor or null Properties.
     * Properties without a Component key give "Missing".
     */
    private String _component = "Unknown";

    ///////////////////////////////////////////////////////////////////////////
    // Notable keys in the version resource.
    ///////////////////////////////////////////////////////////////////////////

    /** Key for off the whole version string. */
    public static final String VERSION       = "Version";

    /** Key for the build number. */
    public static final String BUILDNUMBER    = "BuildNumber";

    /** Key for the component name. */
    public static final String COMPONENT     = "Component";

    private static final String _version = VersionComparator.VERSION;
    private static final String _buildNumber = VersionComparator.BUILDNUMBER;
    private static final String _componentName = VersionComparator.COMPONENT;


    ///////////////////////////////////////////////////////////////////////////
    // Assumptions about the version number that are setup in a Properties file:
    // <Version>5.0.0.0.0.0.2</Version>
    // <BuildNumber>7449</BuildNumber>
    // is divided up as:
    // 5.0.0.0.0.0.2_7449
    // ^1.2.3.4.5.6.7__8
    ///////////////////////////////////////////////////////////////////////////

    private static final int _superOffset  = 0;
    private static final int _majorOffset  = 1;
    private static final int _minorOffset  = 2;
    private static final int _branchOffset = 3;
    private static final int _hotfixOffset = 4;
    private static final int _sp1Offset    = 5;
    private static final int _sp2Offset    = 6;
    private static final int _buildOffset  = 7;
    /**
     * The String constructor scans from the last piece down to this offset for the build number.
     */
    private static final int _oldBuildOffset  = 5;		// besure _sp1Offset is properly set if you change this.


    /** Padding. */
    private static final String _pad = "0";

    ///////////////////////////////////////////////////////////////////////////
    // Run-of-the-mill comparison methods. Again, if you are looking for additional
    // comparison methods, look to the doit() method as well. There you can
    // completely control what is compared.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Compare versions. Starting at the leftmost offset and moving to the right,
     * keep comparing each offset of both versions until they are no longer equal
     * and return them, positive to indicate that this version is greater than
     * the passed in version, negative if this version is less than the passed in
     * version and zero if they are equal.
     */
    public static final int VC_SUPERRELEASE = 1;
    public static final int VC_SUPERRELEASE_BRANCH = 2;
    public static final int VC_SUPERRELEASE_BRANCH_BUILD = 3;
    public static final int VC_SUPERRELEASE_BRANCH_BUILD_COMPONENT = 4;
    public static final int VC_SUPERRELEASE_BUILD = 5;
    public static final int VC_SUPERRELEASE_BRANCH_SP1_BUILD = 6;
    public static final int VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD = 7;

    public VersionComparator(Properties versionResource) {
      parse(versionResource);
    }

    /**
     * Perform initial parsing, setup the set of integers for later comparison.
     */
    public VersionComparator(String versionResource) {
      parse(versionResource);
    }

    /**
     * Convert the given version string into its actual numbered constituents
     * so we can compare to another method easily -- not to be reparse each time
     * when we know the strings are already valid.
     */
    private void parse(Properties versionResource) {
        // These defaults apply only when the Properties object is null. Missing keys fall back to
        // the same values.
        String version     = "5.0.0";
        String build        = "0";
        String component   = null;

        if (versionResource != null) {
            version = versionResource.getProperty(_version, "5.0.0");
            build = versionResource.getProperty(_buildNumber, "0");
            component   = versionResource.getProperty(_componentName, "Missing");

        }

        logger.debug("version is " + version + " and build is " + build);

        // Split the string at each non-digit
        String[] strings = version.split("\\D");

        // Parse the whole thing up.
        parse(strings, build, component);
    }

    /**
     * Convert the given version string into its actual numbered constituents
     * so we can compare to another method easily -- not to be reparse each time
     * when we know the strings are already valid.
     * 
     * NOTE: the last non-zero component at offset 5 or later is taken as the build number
     * and replaced by 0 in the version.
     */
    private void parse(String versionResource) {
         // Break up according to the dots.
         String[] strings = versionResource.split("\\D");

         //  work backward looking out for the first non-zero offset
         //  This we assume is the build number
         int realbuildOffset = 0;
         // For "5.2.1.0.0.0.0.7449", piece 7 is the last non-"0" piece, so the build is "7449" and
         // that slot becomes "0". Strings with 5 or fewer pieces skip the loop and get build "0".
         for (int lp = strings.length - 1; lp >= _oldBuildOffset; --lp)
         {
        	 if(!strings[lp].equals(_pad))
        	 {
        		 realbuildOffset = lp;
        		 break;
        	 }
         }

         String build;
         // realbuildOffset stays 0 when no non-"0" piece was found at offset 5 or later.
         if(realbuildOffset < _oldBuildOffset)
         {
        	 build = _pad;
         }
         else
         {
        	 build = strings[realbuildOffset];
        	 strings[realbuildOffset] = _pad;
         }

        logger.debug("version is " + versionResource + " and build is " + build);

         // Parse the whole thing up.
         parse(strings, build, null);
    }

    /**
     * Takea  string array that has already been precut and a separate build string
     * and insert them into the specified offsets.
     */
    private void parse(String[] strings, String build, String component) {

        // Create an array to divide up the string.
        _al = new ArrayList<String>();

        logger.debug("strings array is size " + strings.length + " and build is still " + build);

        ///////////////////////////////////////////////////////////////////////////
        // Divide up the string.
        ///////////////////////////////////////////////////////////////////////////
        if (component != null) {
          _component = component;
        }

        // Start filling offsets.
        _al.addAll(Arrays.asList(strings));

        // The pieces are padded to 7, and the build is then inserted at offset 7. For example
        // "5.0.0" with build "7449" gives [5, 0, 0, 0, 0, 0, 0, 7449]. With more than 7 pieces,
        // the insertion pushes later pieces past offset 7, where they are neither compared nor
        // printed.
        for (int lp = strings.length; lp < _versionSize - 1; lp++) {
            _al.add(_pad);
        }

        _al.add(_buildOffset, build);
    }

    private String getIt(int offset) {
      // Offsets 0 to 7 always exist, because parse leaves at least 8 entries.
      return _al.get(offset);
    }

    public String getSuper() {
        return getIt(_superOffset);
    }

    public String getMajor() {
        return getIt(_majorOffset);
    }

    public String getMinor() {
        return getIt(_minorOffset);
    }

    public String getBranch() {
        return getIt(_branchOffset);
    }

    public String getHotfix() {
        return getIt(_hotfixOffset);
    }

    public String getServicepack1() {
        return getIt(_sp1Offset);
    }

    public String getServicepack2() {
        return getIt(_sp2Offset);
    }

    public String getBuild() {
        return getIt(_buildOffset);
    }

    public String getComponent() {
        return _component;
    }

    /**
     * Compare a VersionComparator with this one.
     * @return int 0 if equal, < 0 if this is less than, > 0 if this is greater than.
     */
    public int compare(Object object, int mode)
            throws IllegalArgumentException {
        // The argument must be a VersionComparator; any other type fails the cast below.
        if (object == null) {
          throw new IllegalArgumentException("Missing VersionComparator to compare to.");
        }

        // Modes are the VC_ constants 1 to 7.
        if (mode < VC_SUPERRELEASE || mode > VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD) {
          throw new IllegalArgumentException("Bad Comparison mode value.");
        }


        VersionComparator versionResource = (VersionComparator)object;
        int lastCompare = 0;
        int lp;

        // Go through the versions until they no longer equal one another.
        for (lp = 0; lp < _versionSize; lp++) {

            // Only offsets selected by the mode are compared, and the loop stops at the first
            // difference.
            if (doIt(lp, mode)) {
                String myString = getIt(lp);
                String otherString = versionResource.getIt(lp);

                // A longer component string counts as the larger number, so that e.g. "10" is greater than "9".
                if(myString.length()>otherString.length())
                    lastCompare=1;
                else
                    if(myString.length()<otherString.length())
                        lastCompare=-1;
                    else
                        lastCompare = getIt(lp).compareTo(versionResource.getIt(lp));

                if (lastCompare != 0) {
                    break;
                }
            }
        }

        // Special case
        // If they are all equal until now and the mode includes the component type
        // then compare the component.
        if (lastCompare == 0 && mode == VC_SUPERRELEASE_BRANCH_BUILD_COMPONENT) {
            // The component breaks ties only in mode 4. A blank component on this side orders it
            // lower, unless both are blank.
            String me = getComponent();
            String other = versionResource.getComponent();
            if (!(StringUtil.isNullEmptyOrBlank(me) || StringUtil.isNullEmptyOrBlank(other ))) {
                lastCompare = me.compareTo(other);
            }
            else if(StringUtil.isNullEmptyOrBlank(me))
            {
            	lastCompare = StringUtil.isNullEmptyOrBlank(other) ? 0 : -1;
            }
            else
            {
            	lastCompare=1;
            }
        }

        return lastCompare;
    }

    /**
     * Offsets 0 to 2 are always compared. Mode 2 adds branch and hotfix, and modes 3 and 4 also
     * add the build. Mode 5 adds only the build, mode 6 adds branch, hotfix, sp1 and build, and
     * mode 7 adds sp2 as well.
     */
    private boolean doIt(int now, int mode) {

        boolean shouldCompare = false;

        switch (now) {
            case _superOffset: {
                shouldCompare = true;
                break;
            }
            case _majorOffset: {
                shouldCompare = true;
                break;
            }
            case _minorOffset: {
                shouldCompare = true;
                break;
            }
            case _branchOffset: {

                if (mode >= VC_SUPERRELEASE_BRANCH
                    && mode <= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD
                    && mode != VC_SUPERRELEASE_BUILD) {
                    shouldCompare = true;
                }
                break;
            }
            case _hotfixOffset: {
                if (mode >= VC_SUPERRELEASE_BRANCH
                    && mode <= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD
                    && mode != VC_SUPERRELEASE_BUILD) {
                    shouldCompare = true;
                }
                break;
            }
            case _sp1Offset: {
                if (mode >= VC_SUPERRELEASE_BRANCH_SP1_BUILD
                    && mode <= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD) {
                    shouldCompare = true;
                }
                break;
            }
            case _sp2Offset: {
                if (mode >= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD
                    && mode <= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD) {
                    shouldCompare = true;
                }
                break;
            }
            case _buildOffset: {
                if (mode >= VC_SUPERRELEASE_BRANCH_BUILD
                    && mode <= VC_SUPERRELEASE_BRANCH_SP1_SP2_BUILD) {
                    shouldCompare = true;
                }
                break;
            }

        }

        return shouldCompare;
    }

    /**
     * When both service packs are "0", the lp++ skips sp2 as well. [5,0,0,0,0,0,0,7449] prints as
     * "5.0.0.0.0.7449", and with sp2 "2" it prints as "5.0.0.0.0.0.2.7449".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int lp = 0; lp < _versionSize; lp++) {
          if(lp==_superOffset)
          {
            sb.append(getIt(lp));

          }
          else if(lp==_sp1Offset)
          {
            // service packs are left out when both are zero
            if(!getIt(_sp1Offset).equals(_pad)||!getIt(_sp2Offset).equals(_pad))
            {
               sb.append('.').append(getIt(lp));
            }
            else
              lp++;
          }
          else
          { sb.append('.').append(getIt(lp));
          }

        }

        return sb.toString();
    }

    public String toFullString() {
      StringBuilder sb = new StringBuilder();
      sb.append(this._component).append(" ").append(this.toString());
      return sb.toString();
    }

}
