package com.elronor.crossworks.certmgmt;

/**
 * <code>SecurityId</code> for Policy
 */
public class PolicyId extends SecurityId {

    public PolicyId(){
        super();
    }

    public PolicyId(String id){
        super(id);
    }

    /**
     * Prefix for the string id, Y
     *
     * @return the prefix
     */
    @Override
    protected String getPrefix() {
        // Prefix that SecurityId applies to policy ids, as in the "Y" returned here.
        return "Y";
    }
}
