package com.elronor.ediintmsg;

import com.dalrolia.util.StringUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Each constant maps to its EDIINT header token. The maps below translate in both directions, so a
 * new constant needs an entry in both.
 */
public enum EdiintFeature {

	CEM,
	MULTIPLE_ATTACHMENTS,
	AS2_RELIABILITY;
	
	private static Map<EdiintFeature, String> mapUsageToString = new HashMap<EdiintFeature, String>();
	private static Map<String, EdiintFeature> mapStringToUsage = new HashMap<String, EdiintFeature>();
	static {
		// NOTE: Keys must be lowercase
		mapUsageToString.put(CEM, "CEM");
		// This key is lowercase because fromString lowercases its input before lookup. A
		// mixed-case key here could never be matched.
		mapStringToUsage.put("cem", CEM);
		mapUsageToString.put(MULTIPLE_ATTACHMENTS, "multiple-attachments");
		mapStringToUsage.put("multiple-attachments", MULTIPLE_ATTACHMENTS);
		mapUsageToString.put(AS2_RELIABILITY, "AS2-Reliability");
		mapStringToUsage.put("as2-reliability", AS2_RELIABILITY);
	}
	
    /**
     * Gets an EdiintFeature for the string value.
     * 
     * @param featureName The feature name.
     * @return EdiintFeature
     */
	public static EdiintFeature fromString(String featureName) {
		// Surrounding whitespace and case are ignored, so " Multiple-Attachments " parses. An
		// unknown or null name gives null.
		return featureName == null ? null : mapStringToUsage.get(featureName.trim().toLowerCase());
	}
	
	/**
	* Gets the string representation of this enum.  Names, and string value, are
	* defined according to the EDIINT specifications.
	*/
	public String toString() {
		// Returns the header spelling, such as "multiple-attachments", rather than the constant
		// name.
		return mapUsageToString.get(this);
	}
	
    /**
     * Get a set of EdiintFeatures from an EDIINT-Features header.
     * @param header header String value
     * @return Set&lt;EdiintFeature&gt; set of parsed EDIINT_Feature items
     */
	public static Set<EdiintFeature> fromHeader(String header) {
		// Returns an empty set rather than null when the header is absent or blank.
		Set<EdiintFeature> featureSet = EnumSet.noneOf(EdiintFeature.class);
		if (StringUtil.isNullEmptyOrBlank(header)) {
			return featureSet;
		}
		
		StringTokenizer tokenizer = new StringTokenizer(header, ",");
		while (tokenizer.hasMoreTokens()) {
			// Unknown tokens are dropped silently, and repeated tokens collapse into one entry.
			EdiintFeature feature = fromString(tokenizer.nextToken());
			if (feature != null) {
				featureSet.add(feature);
			}
		}
		return featureSet;
	}
	
    /**
     * Get a string suitable for placing in the EDIINT-Features header from a set of Edifeatures.
     * @param featureSet set of EDIINT_Features items
     * @return String contents of header
     */
	public static String toHeader(Set<EdiintFeature> featureSet) {
		if (featureSet == null || featureSet.isEmpty()) {
			// The packager omits the header whenever it gets null here.
			return null; // null means don't include it
		}
		
		StringBuilder features = new StringBuilder();
		for (EdiintFeature feature : featureSet) {
			features.append(feature.toString()).append(", ");
		}
		// Removes the trailing ", ". For example, {CEM, AS2_RELIABILITY} gives "CEM,
		// AS2-Reliability". Order follows the given set's iterator.
		return features.delete(features.length() - 2, features.length()).toString();
	}
}
