/*
 * Holds the five parts of a proprietary document identifier (document id, usage code, PIP instance
 * id, reply tracking id, routing id) and converts between the joined string and those parts. The
 * two-argument constructor splits a string on the separator and assigns the pieces in that order,
 * while toString joins them back with the same separator. A blank usage code reads back as
 * "Production", and toString leaves it out when it equals that default. Empty slots are written
 * only when a later part has a value, so a parsed string rebuilds with its positions kept.
 */
package com.elronor.rosettanet.standards;

import com.dalrolia.util.StringUtil;

import java.util.regex.Pattern;

/*
 * This class encapsulates all of the pieces of a RosettaNet
 * ProprietaryDocumentIdentifier.
 *
 * These are things like Production/Test, RosettaNet Instance ID, etc.
 */
public class DocumentIdentification {

    public static final String DEFAULT_GLOBAL_USAGE_CODE = "Production";
    public static final String DEFAULT_SEPARATOR = ":";

    private String documentId;
    private String globalUsageCode;
    private String pipInstanceId;
    private String inReplyToTrackingId;
    private String initiatingRoutingId;

    private String separator;

    public DocumentIdentification(String separator) {
        // A null, empty or blank separator falls back to ":".
        this.separator = StringUtil.isNullEmptyOrBlank(separator) ? DEFAULT_SEPARATOR : separator;
    }

    public DocumentIdentification(String id, String separator) {
        this.separator =  StringUtil.isNullEmptyOrBlank(separator) ? DEFAULT_SEPARATOR : separator;

        // Pattern.quote makes the separator match literally, so "|" or "." do not act as regex
        // syntax. A null id yields no parts, leaving every field null. String.split drops trailing
        // empty pieces, so "D1:Test::" fills only the first two fields.
        String[] idComponents = id == null ? new String[]{} : id.split(Pattern.quote(this.separator));
        if (idComponents.length > 0) {
            this.setDocumentId(idComponents[0]);
        }
        if (idComponents.length > 1) {
            this.setGlobalUsageCode(idComponents[1]);
        }
        if (idComponents.length > 2) {
            this.setPipInstanceId(idComponents[2]);
        }
        if (idComponents.length > 3) {
            this.setInReplyToTrackingId(idComponents[3]);
        }
        if (idComponents.length > 4) {
            this.setInitiatingRoutingId(idComponents[4]);
        }
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return this.documentId;
    }

    public void setGlobalUsageCode(String globalUsageCode) {
        this.globalUsageCode = globalUsageCode;
    }

    public String getGlobalUsageCode() {
        // The raw field may stay null or blank, but readers always see "Production" in that case.
        return StringUtil.isNullEmptyOrBlank(this.globalUsageCode) ? DEFAULT_GLOBAL_USAGE_CODE : this.globalUsageCode;
    }

    public void setPipInstanceId(String pipInstanceId) {
        this.pipInstanceId = pipInstanceId;
    }

    public String getPipInstanceId() {
        return this.pipInstanceId;
    }

    public void setInReplyToTrackingId(String inReplyToTrackingId) {
        this.inReplyToTrackingId = inReplyToTrackingId;
    }

    public String getInReplyToTrackingId() {
        return this.inReplyToTrackingId;
    }

    public String getInitiatingRoutingId() {
        return this.initiatingRoutingId;
    }

    public void setInitiatingRoutingId(String initiatingRoutingId) {
        this.initiatingRoutingId = initiatingRoutingId;
    }

    public String toString() {
        StringBuffer id = new StringBuffer();
        if (!StringUtil.isNullEmptyOrBlank(this.getDocumentId())) {
            id.append(this.getDocumentId());
        }
        // The usage code is written only when it differs from the default, because the getter
        // never returns blank.
        if (!StringUtil.isNullEmptyOrBlank(this.getGlobalUsageCode()) && !DEFAULT_GLOBAL_USAGE_CODE.equals(this.getGlobalUsageCode())) {
            id.append(separator);
            id.append(this.getGlobalUsageCode());
        } else {
            //Be smart about inserting the separator. Only insert it if at least one of the remaining fields has
            //a value.
            if (!StringUtil.isNullEmptyOrBlank(this.getPipInstanceId())
                    || !StringUtil.isNullEmptyOrBlank(this.getInReplyToTrackingId())
                    || !StringUtil.isNullEmptyOrBlank(this.getInitiatingRoutingId())) {
                id.append(this.separator);
            }
        }

        // A blank PIP id still takes its separator when a reply or routing id follows, which keeps
        // the later parts in position.
        if (StringUtil.isNullEmptyOrBlank(this.getPipInstanceId())) {
            if (!StringUtil.isNullEmptyOrBlank(this.getInReplyToTrackingId())
                    || !StringUtil.isNullEmptyOrBlank(this.getInitiatingRoutingId())) {
                id.append(this.separator);                
            }
        } else {
            id.append(this.separator);
            id.append(this.getPipInstanceId());

        }
        // The same placeholder rule applies to the reply id when only a routing id follows.
        if (StringUtil.isNullEmptyOrBlank(this.getInReplyToTrackingId())) {
            if (!StringUtil.isNullEmptyOrBlank(this.getInitiatingRoutingId())) {
                id.append(this.separator);
            }
        } else {
            id.append(this.separator);
            id.append(this.getInReplyToTrackingId());
        }
        if (!StringUtil.isNullEmptyOrBlank(this.getInitiatingRoutingId())) {
            id.append(this.separator);
            id.append(this.getInitiatingRoutingId());
        }
        return id.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentIdentification that = (DocumentIdentification) o;

        // Compares the raw fields, not the getter values, so a null usage code and "Production"
        // are unequal even though both print the same.
        if (documentId != null ? !documentId.equals(that.documentId) : that.documentId != null) return false;
        if (globalUsageCode != null ? !globalUsageCode.equals(that.globalUsageCode) : that.globalUsageCode != null)
            return false;
        if (inReplyToTrackingId != null ? !inReplyToTrackingId.equals(that.inReplyToTrackingId) : that.inReplyToTrackingId != null)
            return false;
        if (initiatingRoutingId != null ? !initiatingRoutingId.equals(that.initiatingRoutingId) : that.initiatingRoutingId != null)
            return false;
        if (pipInstanceId != null ? !pipInstanceId.equals(that.pipInstanceId) : that.pipInstanceId != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = (documentId != null ? documentId.hashCode() : 0);
        // Hashes the same five raw fields as equals, with a factor of 29, so equal objects hash
        // alike.
        result = 29 * result + (globalUsageCode != null ? globalUsageCode.hashCode() : 0);
        result = 29 * result + (pipInstanceId != null ? pipInstanceId.hashCode() : 0);
        result = 29 * result + (inReplyToTrackingId != null ? inReplyToTrackingId.hashCode() : 0);
        result = 29 * result + (initiatingRoutingId != null ? initiatingRoutingId.hashCode() : 0);
        return result;
    }
}
